/*
 * Shows a list of app offers, each carrying a coin amount, plus an optional button that opens the
 * coin purchase screen. onCreate keeps the buy button only when in-app purchase is on and the
 * intent does not ask to remove it. The purchase screen is opened with a flag that removes its own
 * free-coins button. onStart reloads the offers each time and binds them to the list. Tapping an
 * offer requests a reward for its package and opens its store page, and onResume claims pending
 * rewards.
 */
package com.brirelin.template;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravaren.template.BaseActivity;
import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.bravaren.template.buycoins.BuyCoinsActivity;
import com.brirelin.coins.AppsForCoinsItem;
import com.brirelin.common.Constants;

import java.util.List;

public class AppsForCoinsActivity extends BaseActivity {

	private List<AppsForCoinsItem> promoOffers;

	public ASimpleApplication getSimpleApp() {
		return (ASimpleApplication) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_get_coins);

        Intent intent = getIntent();
        // Stays false when the intent or extra is missing or reading it throws.
        boolean removeBuyCoinsButton = false;
        try {
            if (intent != null) {
                removeBuyCoinsButton = intent.getBooleanExtra("removeBuyCoinsBttn", false);
            }
        } catch (Exception e) {

        }

		View getCoinsButton = findViewById(R.id.get_coins);
		if (TemplateApplication.getInstance().isInAppPurchase() && !removeBuyCoinsButton) {
			getCoinsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(AppsForCoinsActivity.this, BuyCoinsActivity.class).putExtra("removeFreeCoinsBttn",true));
				}
			});
		}
		else {
			// Without the purchase option, the button is removed from its parent rather than
			// hidden.
			final ViewGroup pa = ((ViewGroup) getCoinsButton.getParent());
			pa.removeView(getCoinsButton);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		final ListView listView = (ListView) findViewById(R.id.listview);
		// Reloaded on every onStart, so returning to the screen rebuilds the adapter with the
		// current offers.
		promoOffers = getSimpleApp().getAppsForCoins(true, true, true);
		listView.setAdapter(new PromoAdapter(this, promoOffers));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores taps when there is no list or the position is past its end.
				if (promoOffers == null || promoOffers.size() <= position) {
					return;
				}
				AppsForCoinsItem item = promoOffers.get(position);
				final String source = item.getPackageName();
				Utils.logEvent("Promo", "List", source);
				// The reward request is made before the store page opens and is tagged with the
				// COINS_FOR_APPS_LIST placement id.
				getSimpleApp().getAdManager().getRewardManager().requestReward(source, item.getCoins(), item.getName(), Constants.AD_WHERE.COINS_FOR_APPS_LIST.getId());
				// Opens the store details page for the package through an ACTION_VIEW intent.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + source));
				startActivity(intent);
			}
		});
	}

    @Override
    protected void onResume() {
        super.onResume();
        getSimpleApp().claimPendingRewards();
    }

    public class PromoAdapter extends BaseAdapter {

		private List<AppsForCoinsItem> offers;
		private Context context;

		@Override
		public Object getItem(int position) {
			return getOffer(position);
		}

		public PromoAdapter(Context context, List<AppsForCoinsItem> offers) {
			this.offers = offers;
			this.context = context;
		}

		@Override
		public int getCount() {
			return offers.size();
		}

		public AppsForCoinsItem getOffer(int index) {
			return offers.get(index);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0, so the click handler identifies offers by position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// Reuses the recycled row when one is given and inflates li_promo_app only otherwise.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.li_promo_app, null);
			}
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView description = (TextView) view.findViewById(R.id.description);
			TextView coins = (TextView) view.findViewById(R.id.coins);
			AppsForCoinsItem app = getOffer(position);
			name.setText(app.getName());
			description.setText(app.getDescription());
			coins.setText(app.getCoins() + "");
			return view;
		}
	}
}
