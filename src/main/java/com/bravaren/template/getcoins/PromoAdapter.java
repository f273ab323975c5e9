/*
 * Adapts a list of PromoApp entries to rows of the li_promo_app layout, each showing the app's
 * name and description together with the application's promo reward.
 */
package com.bravaren.template.getcoins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravaren.template.R;
import com.bravaren.template.TemplateApplication;

import java.util.List;

public class PromoAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held as given, not copied, so the adapter shows whatever list the caller passes; getCount
     * needs it to be non-null.
     */
    private List<PromoApp> promoApps;

    public PromoAdapter(Context context, List<PromoApp> promoApps) {
        this.promoApps = promoApps;
        this.context = context;
    }

    @Override
    public int getCount() {
        return promoApps.size();
    }

    @Override
    public Object getItem(int position) {
        return getPromoApp(position);
    }

    public PromoApp getPromoApp(int position) {
        return promoApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused with only its texts reset; a new one is inflated without a
        // parent.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.li_promo_app, null);
        }

        TextView name = (TextView) view.findViewById(R.id.name);
        TextView description = (TextView) view.findViewById(R.id.description);
        TextView coins = (TextView) view.findViewById(R.id.coins);

        name.setText(getPromoApp(position).getName());
        description.setText(getPromoApp(position).getDescription());
        // The reward shown is one application-wide value, the same in every row.
        coins.setText(String.valueOf(TemplateApplication.getInstance().getPromoReward()));

        return view;
    }
}
