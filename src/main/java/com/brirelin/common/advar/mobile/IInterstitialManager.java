/*
 * Interstitial control: preload and show calls, activity-style lifecycle callbacks and back-press
 * handling. It is also an init checker and an ad configuration listener, so it can be passed to
 * choseAd.
 */
package com.brirelin.common.advar.mobile;

import com.brirelin.common.Constants;

public interface IInterstitialManager extends IAdTypeInitChecker, IAdVarListener {
    void tryToPreload();

    void callInterstitial();

    void stopShowAdInGameplay();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onStart();

    Constants.AD_TYPE getLastInterstitialAdType();

    boolean onBackPressedOnUiThread();
}
