/*
 * Runs the settings screen: a sound toggle, a full progress reset, and three tiers of ad removal
 * bought with coins. Tiers are stored as an ads-free status of 100, 200 or 300 and checked through
 * isAdsFreeBelow. Tier prices are read on each resume. The price of an upgrade is reduced by the
 * price of the highest tier already owned. onCreate must run before onResume, because it looks up
 * the button fields that onResume and updateAdButtons use. Buttons for tiers already owned are
 * hidden after every resume and after each purchase.
 */
package com.brirelin.template.ftclike.ftd3like;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.brirelin.template.AppUtils;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeApplication;

public class FTD3LikeSettingsActivity extends Activity {

	/**
	 * Declared as the base application type but cast to FTD3LikeApplication, so the running
	 * application must be that class.
	 */
	public FTCGameLikeApplication getGameApplication() {
		return (FTD3LikeApplication) getApplication();
	}
	
	/**
	 * Anonymous listeners use this to pass the activity as a context, since this inside them is
	 * the listener.
	 */
	public FTD3LikeSettingsActivity getActivity() {
		return this;
	}
	
	/**
	 * onCreate calls this before any view lookup, so an override that swaps the layout must still
	 * provide the same view ids.
	 */
	public void setContentLayout() {
		setContentView(R.layout.ac_settings_ftd3like);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
		
		TextView soundState = (TextView) findViewById(R.id.sound_state);
		// Writes the stored value back unchanged, only so the label text and colour match it on
		// open.
		setSoundState(getGameApplication().isSoundEnabled());
		
		soundState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap inverts whatever is currently stored, not what the label shows.
				setSoundState(!(getGameApplication().isSoundEnabled()));
			}
		});
		
		Button reset = (Button) findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.showConfirmDialog(getActivity(), getString(R.string.reset_all_the_progress_the_game), getString(R.string.settings_reset_dlg_desc), new Runnable() {
					@Override
					public void run() {
						// The reset runs only on Yes; this screen does not redraw anything after
						// it.
						TemplateApplication.getInstance().resetRound();
					}
				}, null, getString(R.string.yes), getString(R.string.no));
			}
		});
		
		// Kept in fields because onResume and updateAdButtons both need them, and those run after
		// onCreate.
		adFreeButton = (ImageButton) findViewById(R.id.ad_free_bttn);
		addFreePlusButton = (ImageButton) findViewById(R.id.add_free_plus_icon);
		addFreePlusPlusButton = (ImageButton) findViewById(R.id.add_free_plus_plus_icon);
	}
	
	protected ImageButton adFreeButton;
	protected ImageButton addFreePlusButton;
	protected ImageButton addFreePlusPlusButton;
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateAdButtons();
		
		// With the feature off, all ad-removal views are hidden and no purchase listeners are
		// attached.
		if (!getGameApplication().isFeatureOneEnabled()) {
			View ad_free_txt = findViewById(R.id.ad_free_txt);
			ad_free_txt.setVisibility(View.INVISIBLE);
			adFreeButton.setVisibility(View.INVISIBLE);
			addFreePlusButton.setVisibility(View.INVISIBLE);
			addFreePlusPlusButton.setVisibility(View.INVISIBLE);
		} else {
			
			// Prices are read once per resume into final locals that the listeners capture; a
			// price change while the screen is open only shows after the next resume.
			final int counterOne = getGameApplication().getCounterOne();
			final int counterTwo = getGameApplication().getCounterTwo();
			final int counterThree = getGameApplication().getCounterThree();
			
			adFreeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(String.format(getString(R.string.remove_ads), counterOne));
					builder.setMessage(getString(R.string.remove_ads_desc));
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The status is checked again when Yes is pressed; if the tier is
							// already owned, the press does nothing and no coins are taken.
							if (getGameApplication().isAdsFreeBelow(100)) {
								// The status is raised only when changeCoins returns true; on
								// false a not-enough-coins dialog opens instead.
								if (TemplateApplication.getInstance().changeCoins(-counterOne)) {
									Utils.logEvents("add_free", new String[]{"Status"}, new String[]{"Confirmed"});
									getGameApplication().setAdsFreeStatus(100);
									updateAdButtons();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(getString(R.string.not_enough_coins));
									int has = getGameApplication().getCoinsCount();
									// The message shows the current balance next to the price, for
									// example 40 coins held against a price of 100.
									builder.setMessage(String.format(getString(R.string.you_do_not_have_enough_coins), has, counterOne));
									builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {}
									});
									builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Yes here leads to the coin shop rather than retrying
											// the purchase.
											TemplateApplication.getInstance().openCoinsShop(getActivity());
										}
									});
									builder.show();
								}
							}
						}
					});
					builder.show();
				}
			});
			
			addFreePlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This is an upgrade price. With counterOne 100 and counterTwo 250, an owner
					// of the first tier is asked for 150 and anyone else for 250.
					int actualCostCounterTwo = counterTwo;
					if (!getGameApplication().isAdsFreeBelow(100)) {
						actualCostCounterTwo -= counterOne;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(String.format(getString(R.string.remove_ads_plus), actualCostCounterTwo));
					builder.setMessage(getString(R.string.remove_ads_desc_plus));
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					// The price is fixed when the dialog is built, so the title and the deduction
					// use the same number.
					final int cost = actualCostCounterTwo;
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Buying tier two also covers tier one, because updateAdButtons hides
							// every button below the status reached.
							if (getGameApplication().isAdsFreeBelow(200)) {
								if (TemplateApplication.getInstance().changeCoins(-cost)) {
									Utils.logEvents("add_free_plus", new String[]{"Status"}, new String[]{"Confirmed"});
									getGameApplication().setAdsFreeStatus(200);
									updateAdButtons();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(getString(R.string.not_enough_coins));
									int has = getGameApplication().getCoinsCount();
									builder.setMessage(String.format(getString(R.string.you_do_not_have_enough_coins), has, cost));
									builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {}
									});
									builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											TemplateApplication.getInstance().openCoinsShop(getActivity());
										}
									});
									builder.show();
								}
							}
						}
					});
					builder.show();
				}
			});
			
			addFreePlusPlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Subtract the price of the highest tier owned. With prices 100, 250 and 400,
					// a tier-two owner pays 150, a tier-one owner 300, and anyone else 400.
					int actualCostCounterThree = counterThree;
					if (!getGameApplication().isAdsFreeBelow(200)) {
						actualCostCounterThree -= counterTwo;
					} else {
						if (!getGameApplication().isAdsFreeBelow(100)) {
							actualCostCounterThree -= counterOne;
						}
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(String.format(getString(R.string.remove_ads_plus_plus), actualCostCounterThree));
					builder.setMessage(getString(R.string.remove_ads_desc_plus_plus));
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					final int cost = actualCostCounterThree;
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A successful purchase sets the status to 300, so the next
							// updateAdButtons call hides all three buttons and the caption.
							if (getGameApplication().isAdsFreeBelow(300)) {
								if (TemplateApplication.getInstance().changeCoins(-cost)) {
									Utils.logEvents("add_free_plus_plus", new String[]{"Status"}, new String[]{"Confirmed"});
									getGameApplication().setAdsFreeStatus(300);
									updateAdButtons();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(getString(R.string.not_enough_coins));
									int has = getGameApplication().getCoinsCount();
									builder.setMessage(String.format(getString(R.string.you_do_not_have_enough_coins), has, cost));
									builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {}
									});
									builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											TemplateApplication.getInstance().openCoinsShop(getActivity());
										}
									});
									builder.show();
								}
							}
						}
					});
					builder.show();
				}
			});
		}
	}
	
	/**
	 * This only ever hides views, and nothing in this screen makes them visible again. The caption
	 * goes only when the top tier is owned, while lower tiers each hide their own button.
	 */
	public void updateAdButtons() {
		if (!getGameApplication().isAdsFreeBelow(100)) {
			adFreeButton.setVisibility(View.INVISIBLE);
		}
		if (!getGameApplication().isAdsFreeBelow(200)) {
			addFreePlusButton.setVisibility(View.INVISIBLE);
		}
		if (!getGameApplication().isAdsFreeBelow(300)) {
			addFreePlusPlusButton.setVisibility(View.INVISIBLE);
			View ad_free_txt = findViewById(R.id.ad_free_txt);
			ad_free_txt.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The new state is stored first and then read back from the application, so the label and its
	 * green or yellow colour reflect what was actually saved.
	 */
	private void setSoundState(boolean newState) {
		getGameApplication().setSoundEnabled(newState);
		TextView soundState = (TextView) findViewById(R.id.sound_state);
		soundState.setText(getGameApplication().isSoundEnabled() ? R.string.on : R.string.off);
		soundState.setTextColor(getGameApplication().isSoundEnabled() ? getResources().getColor(R.color.ftd3like_green) : getResources().getColor(R.color.ftd3like_yellow));
	}
}
