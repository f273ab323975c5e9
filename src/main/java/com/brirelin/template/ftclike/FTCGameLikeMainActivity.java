/*
 * Runs the game's main menu screen: it wires the menu buttons, may show a dialog announcing more
 * levels, and rebuilds a notice area each time the screen resumes and each time the application
 * reports a loaded version. The notice shows an update prompt or, failing that, a new-level-packs
 * prompt, plus at most one promo message. That message is picked at random by weight through
 * pickPromoMessage and getWeight, which drop messages filtered out by locale or naming an
 * installed app, and can cut the weight of ones that cannot be rewarded. Back first lets help
 * close, then either leaves directly or leaves the exit to the promo dialog's callbacks. The
 * activity registers as a version listener in onCreate and unregisters in onDestroy.
 */
package com.brirelin.template.ftclike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravaren.template.TemplateApplication;
import com.brirelin.advar.interstitial.SelfPromoDialog;
import com.brirelin.common.Constants.AD_TYPE;
import com.brirelin.common.Constants.AD_WHERE;
import com.brirelin.common.Constants.NOT_REWARDABLE_PROCESS;
import com.brirelin.common.IVersionListener;
import com.brirelin.common.ads.storage.v2.AdPartLoc;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.common.storage.GameVersion;
import com.brirelin.common.storage.PromoMessage;
import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.ASimpleMainActivity;
import com.brirelin.template.AppUtils;
import com.brirelin.template.R;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class FTCGameLikeMainActivity extends ASimpleMainActivity<FTCGameLikeLevelPackActivity>
		implements IVersionListener {

	/**
	 * Counts taps on the licence text. Nothing resets it, so taps add up for the life of this
	 * activity instance.
	 */
	protected int clickCount;
	protected ImageButton cooperateButton;
	/**
	 * Created in onCreate, then destroyed and set to null in onDestroy. onBackPressed uses it
	 * without a null check.
	 */
	protected SelfPromoDialog exitPromoDialog;

	/**
	 * Seeded from the clock in onCreate and used only to draw the promo message.
	 */
	protected Random random;
	
	@Override
	protected ASimpleApplication getSimpleApp() {
		return getGameApplication();
	}

	@Override
	public void showLayout() {
		setContentView(R.layout.ac_main_cc);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		random = new Random(System.currentTimeMillis());
		getGameApplication().addVersionListener(this);
		// Only the dialog's positive button turns the announcement off. Closing it any other way
		// leaves it on, so it can appear again on the next create.
		if (getGameApplication().shouldAnnounceMoreLevels()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
			builder.setTitle(getString(R.string.new_levels))
					.setMessage(getString(R.string.new_levels_desc))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									getGameApplication()
											.disableMoreLevelsAnnouncement();
								}
							});

			builder.show();
		}

		// Each view lookup is null-checked, so a layout without that view simply gets no listener.
		ImageButton imageBttn = (ImageButton) findViewById(R.id.license_bttn);
		View v;
		if (imageBttn != null) {
			imageBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://creativecommons.org/licenses/by/2.0/deed.en"));
					startActivity(browserIntent);
				}
			});
		}

		TextView textView = (TextView) findViewById(R.id.textView_lic);
		if (textView != null) {
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// tapping the licence text often enough forces online mode
					clickCount++;
					// Because the test is >= 17, every tap from the seventeenth onward calls
					// setForcedOnline(true) again.
					if (clickCount >= 17) {
						getGameApplication().setForcedOnline(true);
					}
				}
			});
		}

		if ((v = findViewById(R.id.more_levels)) != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// NEW_TASK with CLEAR_TOP: if the level pack activity is already in the task,
					// the activities above it are finished rather than a second copy being stacked
					// on top.
					Intent i = new Intent(asActivity(), getLevelPackActivityClass());
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		
		if ((v = findViewById(R.id.bttn_pp)) != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Any exception while reading the privacy URL, including a null anywhere
						// along the chain, is swallowed, and then no dialog appears.
						final String privacyUrl = getGameApplication().getCurrentVersion().getGameData().getPrivacyUrl();
						AppUtils.showConfirmDialog(
								asActivity(),
								getString(R.string.privacy2_dialog_title),
								getString(privacyUrl != null ? R.string.privacy2_dialog_body : R.string.privacy2_dialog_body_no_link),
								new Runnable() {
									@Override
									public void run() {
										try {
											startActivity(
													new Intent(Intent.ACTION_VIEW, 
															privacyUrl != null ?
																	Uri.parse(privacyUrl)
																	: Uri.parse("market://details?id=" + TemplateApplication.getInstance().getPackageName())
															));
										} catch (Exception e) {
										}
									}
								},
								null,
								getString(R.string.yes),
								getString(R.string.no)
						);
					} catch (Exception e) {
					}
				}
			});
		}

		cooperateButton = (ImageButton) findViewById(R.id.cooperate_bttn);
		if (cooperateButton != null) {
			// Hidden at start, and no code in this class makes it visible again.
			cooperateButton.setVisibility(View.INVISIBLE);
		}

		// Both callbacks call the superclass onBackPressed directly, skipping this class's
		// override so the exit promo is not shown a second time.
		exitPromoDialog = new SelfPromoDialog(AD_WHERE.EXIT_GAME_TEXT_DIALOG,
				this, getGameApplication().getAdManager(),
				getGameApplication(), new Runnable() {
					@Override
					public void run() {
						FTCGameLikeMainActivity.super.onBackPressed();
					}
				}, new Runnable() {
					@Override
					public void run() {
						FTCGameLikeMainActivity.super.onBackPressed();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The notice is rebuilt from the current state before refresh(true). versionLoaded
		// rebuilds it again whenever the application reports a version.
		getGameApplication().setUserActivity(true);
		updateNotice();
		getGameApplication().refresh(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getGameApplication().removeVersionListener(this);
		// The dialog is released here and is only ever built again in onCreate.
		exitPromoDialog.destroy();
		exitPromoDialog = null;
	}

	@Override
	public void versionLoaded() {
		updateNotice();
	}

	protected void updateNotice() {
		refreshViews();
		ImageButton ib = (ImageButton) findViewById(R.id.notice_bttn);
		TextView tView = (TextView) findViewById(R.id.notice_txt);
		final TextView tvPromo = (TextView) findViewById(R.id.server_message);
		// Every notice view is hidden and its listeners cleared first, so nothing from an earlier
		// call survives. The branches below then turn on only what the current state needs. All
		// three views are used without null checks, so the layout must contain them.
		ib.setVisibility(View.INVISIBLE);
		tView.setVisibility(View.INVISIBLE);
		tvPromo.setVisibility(View.INVISIBLE);
		ib.setOnClickListener(null);
		tvPromo.setOnClickListener(null);
		// A new server version takes precedence. The new-level-packs prompt appears only when
		// there is no update.
		if (getGameApplication().hasNewServerVersion()) {
			ib.setVisibility(View.VISIBLE);
			tView.setVisibility(View.VISIBLE);
			tView.setText(R.string.update_the_game);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String packageId = getGameApplication().getPackageName();
					// The store target is the latest version's new package id when it is non-null
					// and non-empty, and otherwise this app's own package. For example, an empty
					// new id falls back to getPackageName().
					String newPackageId = getGameApplication().getLatestVersion() != null
								&& getGameApplication().getLatestVersion().getNewPackageId() != null 
								&& !getGameApplication().getLatestVersion().getNewPackageId().isEmpty()
							? getGameApplication().getLatestVersion().getNewPackageId()
							: packageId;
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ newPackageId));
					startActivity(browserIntent);
				}
			});
		} else if (getGameApplication().hasNewLevelPacks()) {
			ib.setVisibility(View.VISIBLE);
			tView.setVisibility(View.VISIBLE);
			tView.setText(R.string.new_levels_are_available);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When refreshInstalledApps returns true, the level pack screen opens.
					// Otherwise the user is sent to the same store page as in the update branch.
					if (getGameApplication().refreshInstalledApps()) {
						Intent i = new Intent(asActivity(), getLevelPackActivityClass());
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					} else {
						String packageId = getGameApplication().getPackageName();
						String newPackageId = getGameApplication().getLatestVersion() != null
									&& getGameApplication().getLatestVersion().getNewPackageId() != null 
									&& !getGameApplication().getLatestVersion().getNewPackageId().isEmpty()
								? getGameApplication().getLatestVersion().getNewPackageId()
								: packageId;
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri
										.parse("market://details?id="
												+ newPackageId));
						startActivity(browserIntent);
					}
				}
			});
		}

		GameVersion v = getGameApplication().getLatestVersion();
		if (v != null) {
			final String locale = LocaleUtils.getLocale(getGameApplication());
			// With DEVIDE, a message whose package cannot be rewarded still competes, but at one
			// sixth of its weight.
			final PromoMessage message = pickPromoMessage(v.getPromoMessages(), NOT_REWARDABLE_PROCESS.DEVIDE, locale);
			if (message != null) {
				tvPromo.setVisibility(View.VISIBLE);
				String color = message.getColor();
				// An unparsable colour falls back to red. A null colour leaves the text view's
				// current colour as it is.
				if (color != null) {
					try {
						tvPromo.setTextColor(Color.parseColor(color));
					} catch (Exception e) {
						Log.e("studio_tmplt",
								"FTCGameLikeMainActivity manageNotice bad color:" + color);
						try {
							tvPromo.setTextColor(Color.RED);
						} catch (Exception ee) {
						}
					}
				}
				Map messageText = message.getText();
				if (messageText != null) {
					try {
						tvPromo.setText(LocaleUtils.localize(locale, message.getText(), null));
					} catch (Exception e) {
						Log.e("studio_tmplt",
								"FTCGameLikeMainActivity manageNotice bad text:" + messageText);
					}
				}
				// A link takes priority: a message with a link never reaches requestReward or the
				// package store page.
				final String link = message.getLink();
				if (link != null) {
					tvPromo.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse(link)));
									} catch (Exception e) {
										Log.e("studio_tmplt",
												"FTCGameLikeMainActivity manageNotice bad link:" + link);
									}
								}
							}
					);
				} else {
					tvPromo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (message.getPackageId() != null) {
									// The click is registered with the reward manager, using
									// reward amount 0 and the main-menu-notice placement id,
									// before the store page opens.
									getGameApplication().getAdManager().getRewardManager().requestReward(
											message.getPackageId(), 0, null, AD_WHERE.MAIN_MENU_NOTICE.getId()
									);
								}
							} catch (Exception e) {
								Log.e("studio_tmplt",
										"FTCGameLikeMainActivity manageNotice bad packageId:" + message.getPackageId());
							}
							// Runs even if registering the click failed. A message with no package
							// opens nothing.
							if (message.getPackageId() != null) {
								try {
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + message.getPackageId())));
								} catch (Exception e) {
									Log.e("studio_tmplt",
											"FTCGameLikeMainActivity manageNotice bad packageId:" + message.getPackageId());
								}
							}
						}
					});
				}
			}
		}
	}

	// weighted random choice among the promo messages
	private PromoMessage pickPromoMessage(List<PromoMessage> promoMessages,
										  final NOT_REWARDABLE_PROCESS notRewardableProcess,
										  String locale) {
		// A null list yields no message. Each weight is computed twice, once for the total and
		// once while walking the list, so both passes rely on getWeight giving the same answer.
		if (promoMessages == null) {
			return null;
		}
		int total = 0;
		for (PromoMessage pm : promoMessages) {
			total += getWeight(pm, notRewardableProcess, locale);
		}
		// A total of zero, for example when every message is filtered out, returns null and leaves
		// the promo view hidden.
		if (total > 0) {
			int rnd = Math.abs(random.nextInt()) % total;
			int idx = 0;
			for (PromoMessage pm : promoMessages) {
				int w = getWeight(pm, notRewardableProcess, locale);
				// idx is the running sum of weights. With weights 3, 0 and 5 the total is 8: rnd 0
				// to 2 picks the first message, and rnd 3 to 7 picks the third. A zero weight
				// never matches.
				if (rnd < (idx += w)) {
					return pm;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns 0 to exclude a message. Otherwise it returns its weight, possibly reduced when its
	 * package cannot be rewarded.
	 */
	private int getWeight(final PromoMessage pm, final NOT_REWARDABLE_PROCESS notRewardableProcess, String locale) {
		if (pm == null) {
			return 0;
		}
		AdPartLoc loc = pm.getLoc();
		if (loc != null) {
			try {
				// A loc type of "in" keeps the message only for listed locales, and "out" drops it
				// for listed locales. Any other type means no locale filter. The locale is
				// lowercased, but the list entries are compared as stored. Exceptions are logged
				// and the message is kept.
				if (loc.getLocType().equalsIgnoreCase("in")) {
					if (!loc.getLocs().contains(locale.toLowerCase())) {
						return 0;
					}
				} else if (loc.getLocType().equalsIgnoreCase("out")) {
					if (loc.getLocs().contains(locale.toLowerCase())) {
						return 0;
					}
				}
			} catch (Exception e) {
				Log.e("advar studio", "while getWeight promoMessage:" + pm + "locale:" + locale + " e:" + e, e);
			}
		}
		String packageId = pm.getPackageId();
		// A message without a package gets its full weight, with no install or reward checks.
		if (packageId == null || packageId.isEmpty()) {
			return pm.getWeight();
		}
		// A message promoting an app that is already installed is never shown.
		if (getGameApplication().isAppInstalled(packageId)) {
			return 0;
		}
		try {
			if (!getGameApplication().getAdManager().getRewardManager().canReward(packageId)) {
				switch (notRewardableProcess) {
				case DEVIDE:
					// Integer division: a weight of 30 becomes 5, and any weight below 6 becomes
					// 0, which excludes the message. The default case treats unknown values like
					// DEVIDE.
					return pm.getWeight() / 6;
				case SKIP:
					return 0;
				case USE_AS_IS:
					return pm.getWeight();
				default:
					return pm.getWeight() / 6;
				}
			}
		} catch (Exception e) {
			// If the reward check throws, the message keeps its full weight.
			Log.e("studio_tmplt", "FTCGameLikeMainActivity getWeight promoMessage:" + pm + " e:" + e, e);
		}
		return pm.getWeight();
	}

	/**
	 * Both level pack intents in this class use this class, so an override changes where both
	 * lead.
	 */
	public Class<FTCGameLikeLevelPackActivity> getLevelPackActivityClass() {
		return FTCGameLikeLevelPackActivity.class;
	}

	protected FTCGameLikeApplication getGameApplication() {
		// The cast assumes the application object is an FTCGameLikeApplication. Any other type
		// throws ClassCastException.
		return (FTCGameLikeApplication) getApplication();
	}

	@Override
	protected void onStartGame() {
		getGameApplication().setCurrentLevelPackId(null);
	}

	/**
	 * Runs before the notice is rebuilt and before Back leaves the screen; it has nothing to redraw here.
	 */
	protected void refreshViews() {
	}

	@Override
	public void onBackPressed() {
		// A true result means help was open and has been closed, and that uses up this Back press.
		if (hideHelpIfShown()) {
			return;
		}
		refreshViews();
		// Back is handled only once hideHelpIfShown declines. When a SELF_GAME promo is shown,
		// leaving is left to the SelfPromoDialog callbacks set in onCreate.
		if (exitPromoDialog.showPromo().getAdType() != AD_TYPE.SELF_GAME) {
			super.onBackPressed();
		}
	}

}
