/*
 * Runs one game screen: onCreate binds views, prices three coin-bought ad-removal tiers, wires the
 * sound toggle, round-end dialog and share button, has the subclass fill the level pack and build
 * the field, then loads the current or selected round. Each level carries a reward balance in
 * coinBalance, which loadLevel and replayLevel reset, deductCoins lowers after a paid hint and
 * clearCoins zeroes after a paid skip. onStart registers the screen for coin updates, pays a
 * pending rate reward and hides tiers already owned; onDestroy unregisters it. Subclasses provide
 * the layout, levels, game field and level start through the abstract hooks, called in that order
 * by onCreate.
 */
package com.brirelin.template;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.bravaren.template.BaseActivity;
import com.bravaren.template.QuestionList;
import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.bravaren.template.getcoins.PromoApp;
import com.brirelin.common.Constants;
import com.brirelin.common.network.NetworkUtil;
import com.brirelin.template.levelpack.storage.ILevel;

import java.util.Random;

/**
 * This is the base game screen for one level type. It also implements CoinsListener, so onCoinsChanged
 * receives balance changes while it is registered in onStart.
 */
public abstract class ABaseGameActivity<T extends LevelGameState> extends BaseActivity implements TemplateApplication.CoinsListener {
	protected ImageButton authorLinkButton;
	protected ImageButton pLinkButton;
	/**
	 * Level being played, set by loadLevel or replayLevel; null while loadLevel has found no
	 * level.
	 */
	protected T currentLevel;
	protected TextView copyrightText;
	/**
	 * Filled by setupLevelPack during onCreate; replayLevel reads items from it directly, and the
	 * non-pack continue path reads its size.
	 */
	protected QuestionList<T> levelPack = new QuestionList<T>();

	private TextView levelLabel;
	private TextView coinsLabel;
	private View gameRoot;
	private View soonView;
	protected View roundEndDialog;
	protected ViewGroup adContainer;
	protected TextView dialogCoinsText;
	protected View dialogContinueView;
	protected Handler handler = new Handler();
	/**
	 * Reward balance of the current level, not the player's wallet, which TemplateApplication
	 * holds.
	 */
	protected int coinBalance;
	protected Random random = new Random(System.currentTimeMillis());
	protected ImageButton removeAdsButton;
	protected ImageButton addFreePlusButton; // Plus
	protected ImageButton addFreePlusPlusButton;
	protected ImageButton soundButton;

	/**
	 * Casts the Application, so the app must run with an ASimpleApplication subclass or every call
	 * through this throws ClassCastException.
	 */
	public ASimpleApplication getApp() {
		return (ASimpleApplication) getApplication();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.e("acme_tmplt", "ABaseGameActivity onNewIntent intent: " + intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before every findViewById below, so each lookup sees the view hierarchy as
		// setupViews leaves it.
		setupViews();
		
		gameRoot = findViewById(R.id.game_root);
		soonView = findViewById(R.id.soon);
		levelLabel = (TextView) findViewById(R.id.level);
		coinsLabel = (TextView) findViewById(R.id.coins);
		copyrightText = (TextView) findViewById(R.id.copyright);
		authorLinkButton = (ImageButton) findViewById(R.id.author_link);
		pLinkButton = (ImageButton) findViewById(R.id.plink);
		roundEndDialog = findViewById(R.id.dialog_round_end);
		View adRoot = findViewById(R.id.adview_root);
		// The ad container is optional in the layout; later uses check it for null.
		adContainer = adRoot == null ? null : (ViewGroup) adRoot;
		dialogCoinsText = (TextView) findViewById(R.id.dialog_coins);
		dialogContinueView = findViewById(R.id.dialog_continue);

		// The first two tier buttons are used without null checks in this method and in
		// updateAdButtons, so the layout must contain them; only the third is optional.
		removeAdsButton = (ImageButton) findViewById(R.id.ad_free_bttn);
		addFreePlusButton = (ImageButton) findViewById(R.id.add_free_plus_icon);
		addFreePlusPlusButton = (ImageButton) findViewById(R.id.add_free_plus_plus_icon);

		if (getApp().isFeatureOneEnabled()) {
			// Prices are read once here and captured by the listeners, so a price change in
			// settings takes effect only when the screen is recreated.
			final int counterOne = getApp().getCounterOne();
			final int counterTwo = getApp().getCounterTwo();
			int counterThree = getApp().getCounterThree();

			removeAdsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
					String title = String.format(getString(R.string.remove_ads), counterOne);
					builder.setTitle(title);
					builder.setMessage(getString(R.string.remove_ads_desc));
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The code reads isAdsFreeBelow(n) as "tier n not yet owned" and
							// setAdsFreeStatus(n) as granting it. The check is repeated at confirm
							// time so a tier already owned is not charged again; in that case Yes
							// does nothing.
							if (getApp().isAdsFreeBelow(100)) {
								// A false return from changeCoins is treated as a short balance:
								// the status is unchanged and the player is offered the coin shop.
								if (TemplateApplication.getInstance().changeCoins(-counterOne)) {
									Utils.logEvents("add_free", new String[]{"Status"}, new String[]{"Confirmed"});
									getApp().setAdsFreeStatus(100);
									updateAdButtons();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(ABaseGameActivity.this);
									builder.setTitle(getString(R.string.not_enough_coins));
									String message = String.format(getString(R.string.you_do_not_have_enough_coins), getApp().getCoinsCount(), counterOne);
									builder.setMessage(message);
									builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											TemplateApplication.getInstance().openCoinsShop(ABaseGameActivity.this);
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
				public void onClick(View view) {
					// Example: with counterOne 50 and counterTwo 120, a player who owns the first
					// tier is shown and charged 70; otherwise 120.
					int finalCost = counterTwo;
					// credit the price of the tier already bought
					if(!getApp().isAdsFreeBelow(100)) {
						finalCost -= counterOne;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
					String title = String.format(getString(R.string.remove_ads_plus), finalCost);
					builder.setTitle(title);
					builder.setMessage(getString(R.string.remove_ads_desc_plus));
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// The price shown in the title is the price charged on Yes, fixed when the
					// dialog opened.
					final int confirmedCost = finalCost;
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (getApp().isAdsFreeBelow(200)) {
								if (TemplateApplication.getInstance().changeCoins(-confirmedCost)) {
									Utils.logEvents("add_free_plus", new String[]{"Status"}, new String[]{"Confirmed"});
									getApp().setAdsFreeStatus(200);
									updateAdButtons();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(ABaseGameActivity.this);
									builder.setTitle(getString(R.string.not_enough_coins));
									String message = String.format(getString(R.string.you_do_not_have_enough_coins), getApp().getCoinsCount(), confirmedCost);
									builder.setMessage(message);
									builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											TemplateApplication.getInstance().openCoinsShop(ABaseGameActivity.this);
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

			if (addFreePlusPlusButton != null) {
				addFreePlusPlusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Example with prices 50, 120 and 200: owning tier 200 costs 80, owning
						// only tier 100 costs 150, owning neither costs 200.
						int finalCost = counterThree;

						// credit the price of the highest tier already bought
						if (!getApp().isAdsFreeBelow(200)) {
							finalCost -= counterTwo;
						} else if (!getApp().isAdsFreeBelow(100)) {
							finalCost -= counterOne;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
						String title = String.format(getString(R.string.remove_ads_plus_plus), finalCost);
						builder.setTitle(title);
						builder.setMessage(getString(R.string.remove_ads_desc_plus_plus));
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						final int confirmedCost = finalCost;
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (getApp().isAdsFreeBelow(300)) {
									if (TemplateApplication.getInstance().changeCoins(-confirmedCost)) {
										Utils.logEvents("add_free_plus_plus", new String[]{"Status"}, new String[]{"Confirmed"});
										getApp().setAdsFreeStatus(300);
										updateAdButtons();
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(ABaseGameActivity.this);
										builder.setTitle(getString(R.string.not_enough_coins));
										String message = String.format(getString(R.string.you_do_not_have_enough_coins), getApp().getCoinsCount(), confirmedCost);
										builder.setMessage(message);
										builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										});
										builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												TemplateApplication.getInstance().openCoinsShop(ABaseGameActivity.this);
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
		} else {
			// Without the feature all tier buttons are hidden, and they never get click listeners.
			removeAdsButton.setVisibility(View.INVISIBLE);
			addFreePlusButton.setVisibility(View.INVISIBLE);
			if (addFreePlusPlusButton != null) {
				addFreePlusPlusButton.setVisibility(View.INVISIBLE);
			}
		}

		soundButton = (ImageButton) findViewById(R.id.bttn_sound);
		if(soundButton != null) {
			// The icon follows the stored sound setting; the click flips the setting and then
			// re-reads it to pick the icon.
			soundButton.setImageResource(getApp().isSoundEnabled() ? R.drawable.bttn_pause_sound_bg : R.drawable.bttn_pause_sound_bg_d);
			soundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getApp().setSoundEnabled(!getApp().isSoundEnabled());
					soundButton.setImageResource(getApp().isSoundEnabled() ? R.drawable.bttn_pause_sound_bg : R.drawable.bttn_pause_sound_bg_d);
				}
			});
		}

		// A full version hides the round-end coin count and its title.
		if(getApp().isFullVersion()) {
			dialogCoinsText.setVisibility(View.INVISIBLE);
			findViewById(R.id.got_coins_title).setVisibility(View.INVISIBLE);
		}

		// Must run before the first loadLevel or replayLevel below, which read the pack.
		setupLevelPack(levelPack);

		final ViewGroup gameField = (ViewGroup) findViewById(R.id.game_field);
		setupGameField(gameField);

		// Ends the round: hides the dialog, empties the ad container, logs the finished round,
		// counts one more gameplay and loads the next level.
		dialogContinueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				roundEndDialog.setVisibility(View.INVISIBLE);

				if (adContainer != null) adContainer.removeAllViews();

				Utils.logEvent("Game", "Round complete", "" + TemplateApplication.getInstance().getCurrentRound());

				TemplateApplication.getInstance().incrementGameplays();
				if (isLevelPackMode()) {

					// Loads whatever getCurrentRound now returns; previewWrongLevels is false, so
					// a missing level shows the unavailable view instead of level 0.
					loadLevel(TemplateApplication.getInstance().getCurrentRound(), false);
					// The rate dialog needs an exact match of the gameplay count, and when it
					// shows, the promo dialog is skipped for that round.
					if(getApp().isRateDialogEnabled() && TemplateApplication.getInstance().getGameplaysCount() == getApp().getRateDialogGameplays()) {
						showRateDialog();
					} else if(getApp().getIngamePromoDlgType() != Constants.IngamePromoDlgType.NONE) {
						int round = TemplateApplication.getInstance().getCurrentRound();
						if(round > 3) {
							round += 1; // 0 based
							// getPromoDialogRoundInterval() must not be zero, or the modulo throws
							// ArithmeticException. With a setting of 5 the dialog shows at 0-based
							// rounds 4, 9, 14 and so on, because those become 5, 10, 15 after the
							// +1.
							if(round % getApp().getPromoDialogRoundInterval() == 0) {
								showPromoDialog();
							}
						}
					}
				}
				else {
					// Passes the pack size, the index just past the last stored item, to
					// createLevel.
					loadLevel(levelPack.getItems().size(), false);
				}
			}});

		findViewById(R.id.dialog_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlurryAgent.logEvent("Share Button");
				// Adds 1 to the 0-based round so the shared text shows the level number the player
				// sees, followed by a store link built from the package name.
				String text = String.format(getString(R.string.i_have_reached_level), TemplateApplication.getInstance().getCurrentRound() + 1, TemplateApplication.getInstance().getGameId()) +  " https://play.google.com/store/apps/details?id=" + TemplateApplication.getInstance().getPackageName();
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(share, getString(R.string.tell)));
			}});

		// An empty listener makes the view clickable, so taps on the unavailable screen are
		// consumed and do not reach the game views beneath it.
		soonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Sets the label once; later changes arrive through onCoinsChanged after onStart registers
		// the listener.
		coinsLabel.setText(String.valueOf(TemplateApplication.getInstance().getCoinsCount()));
		// When a round is selected for replay, getSelectedRoundIdx() is used as a level index and replayed,
		// not the current round. It must therefore be a valid levelPack index.
		if(!getApp().isRoundSelected()) {
			// With previewWrongLevels true, a current round with no level falls back to level 0.
			loadLevel(TemplateApplication.getInstance().getCurrentRound(), true);
		} else {
			replayLevel(getApp().getSelectedRoundIdx());
		}
	}
	

	public void setLinks(final String authorName, final String url, final boolean isPLink) {
		if (copyrightText != null) {
			copyrightText.setText("");
			copyrightText.setOnClickListener(null);
			if (authorName != null) {
				copyrightText.setText("(C) " + authorName);
				if (url != null) {
					copyrightText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logLinkClick(authorName, isPLink);
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (Exception e) {
							}
						}
					});
				}
			}

		}

		if (authorLinkButton != null) {
			authorLinkButton.setOnClickListener(null);
			authorLinkButton.setVisibility(View.INVISIBLE);
			// Equivalent to url != null && (!isPLink || pLinkButton == null): the author button
			// stands in for a missing plink button.
			if ((url != null && !isPLink) || (url != null && isPLink && pLinkButton == null)) {
				authorLinkButton.setVisibility(View.VISIBLE);
				authorLinkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logLinkClick(authorName, isPLink);
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {
						}
					}
				});
			}

		}

		if (pLinkButton != null) {
			pLinkButton.setOnClickListener(null);
			pLinkButton.setVisibility(View.INVISIBLE);
			if (url != null && isPLink) {
				pLinkButton.setVisibility(View.VISIBLE);
				pLinkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logLinkClick(authorName, isPLink);
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {
						}
					}
				});
			}
		}
	}

	/**
	 * Logs three separate events; any exception is swallowed so logging cannot stop the link from
	 * opening. authorName may be null when only the buttons are wired.
	 */
	private void logLinkClick(String authorName, boolean isPLink) {
		try {
			Utils.logEvent("click_link", "isPLink", ""+isPLink);
			Utils.logEvent("click_link", "authorName", authorName);
			Utils.logEvent("click_link", "isOnline", "" + NetworkUtil.isNetworkOn(getApp()));
		} catch (Exception e) {}
	}

	/**
	 * Always true here; an override returning false sends the continue button down the pack-size
	 * path.
	 */
	public boolean isLevelPackMode() {
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		final Button dialogButton = (Button) findViewById(R.id.dialog_full_version);
		if(dialogButton != null) {
			// The full-version button is offered only to non-full versions with a configured
			// package that is not yet installed; otherwise it is detached from its parent.
			if(!getApp().isFullVersion() && getApp().getStringSettingThree() != null && !getApp().isAppInstalled(getApp().getStringSettingThree())) {
				dialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FlurryAgent.logEvent("Open Buy Full Version Screen");
						AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
						builder.setTitle(getString(R.string.full_version));
						builder.setMessage(getString(R.string.full_version_desc));
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApp().getStringSettingThree())));
							}
						});
						builder.show();
					}});
			} else {
				getApp().removeViewFromParent(dialogButton);
			}
		}

		LinearLayout view = (LinearLayout)findViewById(R.id.coins_ll);
		getApp().removeViewIfFullVersion(view);

		// Registered on every start but cleared only in onDestroy, so updates keep arriving while
		// the screen is stopped.
		TemplateApplication.getInstance().setCoinsListener(this);
		// The pending flag is cleared before crediting, so one rate click pays at most once. The
		// amount, getRateReward(), matches the reward promised in the rate dialog text.
		if (TemplateApplication.getInstance().isRateAwardPending()) {
			TemplateApplication.getInstance().setRateAward(false);
			// The reward is paid only under the same free-and-not-full condition that makes the
			// rate dialog promise it; otherwise the pending flag is simply dropped.
			if (TemplateApplication.getInstance().isFreeVersion() && !getApp().isFullVersion()) {
				TemplateApplication.getInstance().changeCoins(TemplateApplication.getInstance().getRateReward());
			}
		}
		// Runs on each start so a tier bought on another screen hides its button on return.
		updateAdButtons();
	}

	/**
	 * Only hides buttons, never shows them, so a hidden tier button stays hidden for the life of
	 * the screen.
	 */
	public void updateAdButtons() {
		if (!getApp().isAdsFreeBelow(100)) {
			removeAdsButton.setVisibility(View.INVISIBLE);
		}
		if (!getApp().isAdsFreeBelow(200)) {
			addFreePlusButton.setVisibility(View.INVISIBLE);
		}
		if (!getApp().isAdsFreeBelow(300) && addFreePlusPlusButton != null) {
			addFreePlusPlusButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TemplateApplication.getInstance().setCoinsListener(null);
	}

	/**
	 * Outside the full version the balance is checked before asking and charged again on Yes; if
	 * that charge fails the hint does not run. A full version asks without a price and runs the
	 * hint free, with no reward deduction. The message argument is not shown in any branch.
	 */
	protected void showHintDialog(final int coins, String title, String message, final Runnable runnable) {
		if (!getApp().isFullVersion()) {
			if (!TemplateApplication.getInstance().canChangeCoins(-coins)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
				builder.setTitle(getString(R.string.not_enough_coins));
				builder.setMessage(getString(R.string.you_do_not_have_enough_coins_for_tips));
				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TemplateApplication.getInstance().openCoinsShop(ABaseGameActivity.this.asActivity());
					}
				});
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
				builder.setTitle(title);
				builder.setMessage(String.format(
						getString(R.string.do_you_really_want_to_get_a_clue), coins));
				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (TemplateApplication.getInstance().changeCoins(-coins)) {

							// Logging failures, including a null current level, are caught so they
							// cannot block the hint.
							try {
								ILevel level = getCurrentLevel().getLevel();
								Utils.logEvent("UseHint", "OnLevel", getApp().getCurrentLevelPackId() + "_" + level.getBg());
							} catch (Exception e) {
								Log.e("acme_tmplt", "UseHint flurry e:" + e, e);
							}

							// After a paid hint, the level's reward is reduced by
							// getRewardDeduction(), floored in deductCoins.
							deductCoins(TemplateApplication.getInstance().getRewardDeduction());
							if (runnable != null) {
								runnable.run();
							}
						}
					}
				});
				builder.show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
			builder.setTitle(title);
			builder.setMessage(getString(R.string.do_you_really_want_to_get_a_clue_fv));
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					try {
						ILevel level = getCurrentLevel().getLevel();
						Utils.logEvent("UseHint", "OnLevel", getApp().getCurrentLevelPackId() + "_" + level.getBg());
					} catch (Exception e) {
						Log.e("acme_tmplt", "UseHint flurry e:" + e, e);
					}

					if (runnable != null) {
						runnable.run();
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * Receives replay as true from replayLevel, and from loadLevel the previewWrongLevels flag,
	 * which is true only on the first load in onCreate.
	 */
	protected abstract void startLevel(int levelIndex, final T level, boolean replay);

	protected abstract void setupGameField(ViewGroup gameField);

	protected abstract void setupLevelPack(final QuestionList<T> levelPack);

	public abstract void showAdvarPromo(boolean shouldUsePref);

	public abstract void setupViews();

	/**
	 * May return null, meaning no level exists at that index; loadLevel then shows the unavailable
	 * view.
	 */
	public abstract T createLevel(final int levelIndex);

	public abstract void showLevelUnavailable();

	protected abstract int getContinueDelay();

	protected abstract void onLevelStart();

	protected abstract int getLevelIndex();

	protected abstract void onLevelShown();

	protected abstract void onLevelSkipped();

	/**
	 * Same flow as showHintDialog, but a paid skip marks the level finished, zeroes its reward,
	 * runs the callback and then calls onLevelSkipped, in that order. A full version skips without
	 * charge and keeps the reward balance.
	 */
	protected void showSkipDialog(final int coins, String title, String message,
	                              final Runnable runnable) {
		if (!getApp().isFullVersion()) {
			if (!TemplateApplication.getInstance().canChangeCoins(-coins)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.not_enough_coins));
				builder.setMessage(getString(R.string.you_do_not_have_enough_coins_for_skip_level));
				builder.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TemplateApplication.getInstance().openCoinsShop(asActivity());
							}
						});
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);
				builder.setMessage(getString(R.string.do_you_really_want_to_postpone_level));
				builder.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (TemplateApplication.getInstance().changeCoins(-coins)) {

									try {
										ILevel level = getCurrentLevel().getLevel();
										Utils.logEvent("UseSkip", "OnLevel", getApp().getCurrentLevelPackId() + "_" + level.getBg());
									} catch (Exception e) {
										Log.e("acme_tmplt", "UseSkip flurry e:" + e, e);
									}

									getCurrentLevel().setFinishedOrSkipped(true);
									// Zeroing bypasses the minimum-reward floor that deductCoins
									// keeps.
									clearCoins();
									if (runnable != null) {
										runnable.run();
									}
									onLevelSkipped();
								}
							}
						});
				builder.show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(getString(R.string.do_you_really_want_to_postpone_level_fv));
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						ILevel level = getCurrentLevel().getLevel();
						Utils.logEvent("UseSkip", "OnLevel", getApp().getCurrentLevelPackId() + "_" + level.getBg());
					} catch (Exception e) {
						Log.e("acme_tmplt", "UseSkip flurry e:" + e, e);
					}

					getCurrentLevel().setFinishedOrSkipped(true);
					if (runnable != null) {
						runnable.run();
					}
					onLevelSkipped();
				}
			});
			builder.show();
		}
	}

	/**
	 * Rate sets the pending award, which onStart pays when the player returns from the store;
	 * Cancel pushes the count back as described below.
	 */
	private void showRateDialog() {
			new AlertDialog.Builder(asActivity())
					.setTitle(getString(R.string.rate_this_game))
					.setMessage(TemplateApplication.getInstance().isFreeVersion() && !getApp().isFullVersion() ? String.format(getString(R.string.if_you_like_our_game), TemplateApplication.getInstance().getRateReward())
							: getString(R.string.if_you_like_our_game_no_reward))
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Utils.logEvent("Feedback", "Rate dialog", "no");
									// Pushes the gameplay count below zero so that the equality
									// check on continue fires again only after 5 ×
									// getRateDialogGameplays() + 1 more rounds. For example, with a
									// setting of 10 the count becomes -41 and matches 10 again
									// after 51 increments.
									TemplateApplication.getInstance().setGameplaysCount(-(getApp().getRateDialogGameplays() * 4 + 1));
								}
							})
					.setPositiveButton(getString(R.string.rate),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Utils.logEvent("Feedback", "Rate dialog", "yes");
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
											+ TemplateApplication.getInstance().getPackageName())));
									TemplateApplication.getInstance().setRateAward(true);
								}
							}).show();
	}

	/**
	 * Returns whether a dialog was shown; a promo type with no app to pick returns false and shows
	 * nothing. The continue handler ignores the result.
	 */
	private boolean showPromoDialog() {
		boolean result = false;
		Constants.IngamePromoDlgType type = getApp().getIngamePromoDlgType();

		if (type == Constants.IngamePromoDlgType.ANCLIX) {
			final PromoApp promoApp = getApp().pickRandomAd();

			if (promoApp != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
				String message;
				if(!getApp().isFullVersion()) {
					message = String.format(getString(R.string.get_n_coins_for_the_installation),
							TemplateApplication.getInstance().getPromoReward(), promoApp.getName(), promoApp.getDescription());
				} else {
					message = String.format(getString(R.string.get_n_coins_for_the_installation_fv), promoApp.getName(), promoApp.getDescription());
				}
				builder.setTitle(promoApp.getName())
						.setMessage(message)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Utils.logEvents("Promo", new String[]{"Dialog", "Id"}, new String[]{"no", promoApp.getAppId()});
									}
								})
						.setPositiveButton(getString(R.string.install),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Utils.logEvents("Promo", new String[]{"Dialog", "Id"}, new String[]{"yes", promoApp.getAppId()});
										// For non-full versions, stores 1 under the promoted app's
										// id before opening its store page.
										if(!getApp().isFullVersion()) TemplateApplication.getInstance().setIntPref(promoApp.getAppId(), 1);

										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promoApp.getAppId())));
									}
								}).show();
				result = true;
			}
		} else if (type == Constants.IngamePromoDlgType.ADVAR) {
			showAdvarPromo(true);
			result = true;
		}
		return result;
	}

	private void loadLevel(final int index, boolean previewWrongLevels) {
		// The reward balance below is reset even when no level is found.
		currentLevel = createLevel(index);
		// Each level starts its reward balance at getRoundReward(). Hints lower it and skips
		// clear it.
		coinBalance = TemplateApplication.getInstance().getRoundReward();
		if (currentLevel == null && previewWrongLevels) {
			currentLevel = createLevel(0);
		}
		if(currentLevel != null) {
			// The stored round changes only when a level exists, so a missing index leaves
			// progress where it was.
			TemplateApplication.getInstance().setCurrentRound(currentLevel.getIdx());
		}

		if (currentLevel == null) {
			gameRoot.setVisibility(View.INVISIBLE);
			soonView.setVisibility(View.VISIBLE);

			showLevelUnavailable();
			showAdvarPromo(false);
		} else {
			// Adds 1 so the label is 1-based.
			levelLabel.setText(getString(R.string.level) + " " + (currentLevel.getIdx() + 1));
			gameRoot.setVisibility(View.VISIBLE);
			soonView.setVisibility(View.INVISIBLE);

			startLevel(currentLevel.getIdx(), currentLevel, previewWrongLevels);
			onLevelShown();
		}
	}

	/**
	 * Takes the level straight from the pack instead of createLevel and does not update the stored
	 * current round, so replaying leaves progress untouched.
	 */
	private void replayLevel(final int index) {
		currentLevel = levelPack.getItem(index);
		currentLevel.replay();
		coinBalance = TemplateApplication.getInstance().getRoundReward();

		levelLabel.setText(getString(R.string.level) + " " + (currentLevel.getIdx() + 1));
		gameRoot.setVisibility(View.VISIBLE);
		soonView.setVisibility(View.INVISIBLE);

		startLevel(currentLevel.getIdx(), currentLevel, true);
		onLevelShown();
	}

	/**
	 * The reward balance never drops below getMinRoundReward(). For example, with a balance of 10, a
	 * floor of 3 and a deduction of 4, the result is 6. A deduction of 8 clamps to 3.
	 */
	protected void deductCoins(final int coins) {
		// The floor also lifts a balance that was already low: after clearCoins sets 0, a
		// deduction of 2 with a floor of 3 yields 3.
		coinBalance -= coins;
		if (coinBalance < TemplateApplication.getInstance().getMinRoundReward()) {
			coinBalance = TemplateApplication.getInstance().getMinRoundReward();
		}
	}
	
	@Override
	public void onCoinsChanged(final int coins) {
		// The listener may be called off the UI thread; runOnUiThread posts the label update, or
		// runs it at once when already on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				coinsLabel.setText(String.valueOf(coins));					
			}});

	}

	protected void clearCoins() {
		coinBalance = 0;
	}

	/**
	 * Null after loadLevel found no level at the requested index.
	 */
	public T getCurrentLevel() {
		return currentLevel;
	}

}
