/*
 * Adds a win-screen banner and interstitial to a level-based game activity and drives the
 * end-of-level flow. onCreate builds both ad objects, picks the interstitial kind from the app's
 * configured type, and registers both as listeners on the app's ad manager. The lifecycle methods
 * pass start, stop, pause and resume on to the interstitial, and onDestroy undoes the registration
 * before nulling both fields. So the other methods here assume both fields are set, which holds
 * only between onCreate and onDestroy. When a level ends, onLevelSkipped records the result, shows
 * the win screen and calls the interstitial.
 */
package com.brirelin.template;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.brirelin.advar.interstitial.BannerManager;
import com.brirelin.advar.interstitial.InterstitialManager;
import com.brirelin.advar.interstitial.InterstitialManagerAutoCache;
import com.brirelin.common.Constants;
import com.brirelin.common.advar.mobile.IInterstitialManager;

public abstract class ASimpleGameActivity<T extends LevelGameState> extends ABaseGameActivity<T> {

    /**
     * Banner shown in the win layout. It is also handed to InterstitialManager in the WITH_PRELOAD
     * case, so it must exist before createInterstitialManager runs.
     */
    private BannerManager winScreenBanner;
    protected IInterstitialManager winScreenInterstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout admobWinLl = (LinearLayout) findViewById(R.id.admob_win_ll);
        winScreenBanner = new BannerManager(this, admobWinLl, Constants.AD_WHERE.GAME_WIN_SCREEN_BANNER, getApp().getAdManager());

        // This must come after the banner is built, because the WITH_PRELOAD branch passes
        // winScreenBanner to its constructor and would otherwise pass null.
        winScreenInterstitial = createInterstitialManager(Constants.AD_WHERE.GAME_WIN_SCREEN_INTERSTITIAL, getApp().getInterstitialManagerType());

        getApp().getAdManager().addAdVarListener(winScreenBanner);
        getApp().getAdManager().addAdVarListener(winScreenInterstitial);
    }

    /**
     * Maps the configured type to a manager. A null type falls back to
     * AdDefaults.defaultManagerType before the switch, which would otherwise throw on null.
     * AUTO_CACHE and any unlisted value give InterstitialManagerAutoCache, and WITH_PRELOAD gives
     * InterstitialManager bound to the win banner.
     */
    private IInterstitialManager createInterstitialManager(Constants.AD_WHERE where, Constants.InterstitialManagerType interstitialMgrType) {
        IInterstitialManager interstitialMgr;

        if (interstitialMgrType == null) {
            Log.e("varrav_tmplt", "ASimpleGameActivity: createInterstitialManager interstitialMgrType == null -> use DEFAULT_INTERSTITIAL_MGR_TYPE:" + AdDefaults.defaultManagerType);
            interstitialMgrType = AdDefaults.defaultManagerType;
        }

        switch (interstitialMgrType) {
            case AUTO_CACHE:
                interstitialMgr = new InterstitialManagerAutoCache(where, this, getApp().getAdManager(), getApp().getAdStatLogger(), getApp());
                break;
            case WITH_PRELOAD:
                interstitialMgr = new InterstitialManager(where, this, getApp().getAdManager(), winScreenBanner, false);
                break;
            default:
                Log.e("varrav_tmplt", "ASimpleGameActivity: createInterstitialManager interstitialMgrType " + interstitialMgrType + " is unknown -> use InterstitialManagerAutoCache");
                interstitialMgr = new InterstitialManagerAutoCache(where, this, getApp().getAdManager(), getApp().getAdStatLogger(), getApp());
                break;
        }
        return interstitialMgr;
    }

    @Override
    public void onStart() {
        super.onStart();

        winScreenInterstitial.onStart();
    }

    @Override
    public void onStop() {
        // The interstitial stops before the activity's own onStop, the reverse of onStart, where
        // it starts after super.
        winScreenInterstitial.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
	    // Both ad objects are destroyed and unregistered from the app-wide ad manager before the
	    // fields are nulled, so the manager keeps no listener tied to this ended activity.
	    winScreenBanner.onDestroy();
        winScreenInterstitial.onDestroy();
		getApp().getAdManager().removeAdVarListener(winScreenBanner);
		getApp().getAdManager().removeAdVarListener(winScreenInterstitial);
		winScreenBanner = null;
        winScreenInterstitial = null;

	    super.onDestroy();
    }

	@Override
	protected void onPause() {
		super.onPause();
        winScreenInterstitial.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        winScreenInterstitial.onResume();
        // Pending rewards are claimed on every resume.
        getApp().claimPendingRewards();
	}

    @Override
    public void onBackPressed() {
        // The interstitial gets the first chance at the back press. goBack runs only when the
        // interstitial reports that it did not handle it.
        if (!winScreenInterstitial.onBackPressedOnUiThread()) {
            goBack();
        }
    }

	public abstract void goBack();

    @Override
    protected void onLevelShown() {

    }

    @Override
	public ASimpleApplication getApp() {
		return (ASimpleApplication) getApplication();
	}

	public abstract float getCoinDivisor();

	public abstract void recordLevelResult();

	/**
	 * When a round is selected for replay, coinBalance is divided by getCoinDivisor's result, e.g. 30 / 1.5
	 * = 20.
	 */
	protected void applyCoinMultiplier() {
		final boolean roundSelected = getApp().isRoundSelected();
		if (roundSelected) {
			coinBalance /= getCoinDivisor();
		}
	}

	public void showWinScreen() {
		final boolean roundSelected = getApp().isRoundSelected();
		// Without a selected round, onLevelStart fires right away, before the delayed dialog.
		if (!roundSelected) {
			onLevelStart();
		}
		// The dialog work below runs either at once or later on handler, depending on
		// getLevelIndex at the end of this method.
		final Runnable showDialog = new Runnable() {

			@Override
			public void run() {
				applyCoinMultiplier();

				// Coins are credited unless letter hints are on and the round is already
				// completed. In that same case the dialog shows 0 with the already-obtained note.
				if (!getApp().hasLetterHints() || !getApp().isRoundCompleted()) {
					getApp().changeCoins(coinBalance);
				}

				Animation alpha = new AlphaAnimation(0, 1);
				alpha.setDuration(400);
				roundEndDialog.setVisibility(View.VISIBLE);
				roundEndDialog.startAnimation(alpha);

				if (getApp().hasLetterHints() && getApp().isRoundCompleted()) {
					dialogCoinsText.setText("0" + "\n" + "("
							+ getString(R.string.coins_per_level_have_been_obtained) + ")");
				}
				else {
					dialogCoinsText.setText(coinBalance + "");
				}

                dialogContinueView.setVisibility(View.INVISIBLE);
                // getContinueDelay is in ms, and 0 shows the continue view at once.
                int delay = getContinueDelay();
                if (delay == 0) {
                    dialogContinueView.setVisibility(View.VISIBLE);
                } else {
                    int showDelay = delay;
                    // When isAdsFreeBelow(100) is false, the wait is cut to a third, e.g. 3000 ms
                    // becomes 1000 ms.
                    if (!getApp().isAdsFreeBelow(100)) {
                        showDelay /= 3;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialogContinueView.setVisibility(View.VISIBLE);
                        }
                    }, showDelay);
                }

                // The round is completed and advanced here only when no round is selected for replay.
                if (!getApp().isRoundSelected()) {
				    // Completion is marked only if the level reports itself finished, but
				    // nextRound runs either way.
				    if(currentLevel.isFinished()) {
				        getApp().markRoundCompleted();
				    }

					getApp().nextRound();
				}

                // Errors here are logged and swallowed, so the dialog that is already visible
                // stays up.
                try {
                    recordLevelResult();
                    // A SELF_GAME last interstitial type is passed to the banner as null; any
                    // other type is passed as it is.
                    winScreenBanner.manageBannerAd(winScreenInterstitial.getLastInterstitialAdType() == Constants.AD_TYPE.SELF_GAME ? null : winScreenInterstitial.getLastInterstitialAdType());
                } catch (Exception e) {
                    Log.e("varrav_tmplt", "ASimpleGameActivity: cannot manageWinScreenBanner in testWin  e:" + e, e);
                }

			}
		};
		// The result of getLevelIndex() is used as the delay in milliseconds. 0 runs the dialog
		// work synchronously, while e.g. 500 posts it to handler to run 500 ms later.
		if (getLevelIndex() == 0) {
			showDialog.run();
		} else {
			handler.postDelayed(showDialog, getLevelIndex());
		}
	}

    @Override
    protected void onLevelSkipped() {
        // Nothing happens unless the current level is flagged as finished or skipped. The
        // interstitial is requested after the win screen has been shown or scheduled.
        if (currentLevel.isFinishedOrSkipped()) {
            recordLevelResult();
            showWinScreen();
            winScreenInterstitial.callInterstitial();
        }
    }

    @Override
    public boolean isLevelPackMode() {
        // Despite the name, this call has side effects: it unloads the banner, stops the gameplay
        // ad and preloads the next one. Errors are logged, and the result is the negation of
        // isRoundSelected.
        try {
            winScreenBanner.unloadBanner();
            winScreenInterstitial.stopShowAdInGameplay();
            winScreenInterstitial.tryToPreload();
        } catch (Exception e) {
            Log.e("varrav_tmplt", "ASimpleGameActivity: cannot unmanageWinScreenBanner in continueClicked e:" + e, e);
        }
        return !getApp().isRoundSelected();
    }

}
