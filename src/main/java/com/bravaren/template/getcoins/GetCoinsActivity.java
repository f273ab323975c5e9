/*
 * Shows ways to earn coins: a list of pending promoted apps and, when in-app purchase is enabled,
 * an entry that opens BuyCoinsActivity. The list is rebuilt in onStart from the application's
 * pending promo apps, and tapping a row logs it, stores its app id as an int preference set to 1
 * and opens its store page.
 */
package com.bravaren.template.getcoins;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravaren.template.BaseActivity;
import com.bravaren.template.R;
import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.bravaren.template.buycoins.BuyCoinsActivity;

import java.util.List;

public class GetCoinsActivity extends BaseActivity {

    /**
     * Refreshed in onStart and read by the row click handler, so the click index refers to the
     * same list the adapter shows.
     */
    private List<PromoApp> promoApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_get_coins);

        View view = findViewById(R.id.get_coins);
        // Without in-app purchase the entry is removed from its parent instead of being wired to
        // the shop.
        if (!TemplateApplication.getInstance().isInAppPurchase()) {
            ((ViewGroup) view.getParent()).removeView(view);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(GetCoinsActivity.this, BuyCoinsActivity.class));
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ListView listView = (ListView) findViewById(R.id.listview);
        // Doing this in onStart rather than onCreate rebuilds the adapter each time the activity
        // becomes visible, so the list reflects the current pending promo apps.
        listView.setAdapter(new PromoAdapter(this, promoApps = TemplateApplication.getInstance().getPendingPromoApps()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Guards against a null list or an index past its end before reading the tapped
                // entry.
                if (promoApps != null && promoApps.size() > i) {
                    Utils.logEvent("Promo", "List", promoApps.get(i).getAppId());
                    TemplateApplication.getInstance().setIntPref(promoApps.get(i).getAppId(), 1);
                    // The store link is the market scheme with the app id appended as the id
                    // parameter.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promoApps.get(i).getAppId())));
                }
            }
        });
    }
}
