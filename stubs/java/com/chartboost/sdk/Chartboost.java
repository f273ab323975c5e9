// Stand-in for the Chartboost SDK: no ads; loads report no fill.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

public class Chartboost {
    private static ChartboostDelegate delegate;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static boolean onBackPressed() {
        return false;
    }

    public static void setShouldPrefetchVideoContent(boolean prefetch) {
    }

    public static void setShouldRequestInterstitialsInFirstSession(boolean request) {
    }

    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static boolean hasInterstitial(String location) {
        return false;
    }

    /**
     * Only posts NO_AD_FOUND to the delegate and never requests anything, unlike Chartboost, which
     * fetches an ad and may call didCacheInterstitial.
     */
    public static void cacheInterstitial(String location) {
        noFill(location, false);
    }

    /**
     * Never shows anything; Chartboost would show a cached interstitial here.
     */
    public static void showInterstitial(String location) {
        noFill(location, false);
    }

    public static void cacheMoreApps(String location) {
        noFill(location, true);
    }

    public static void showMoreApps(String location) {
        noFill(location, true);
    }

    private static void noFill(final String location, final boolean moreApps) {
        final ChartboostDelegate d = delegate;
        if (d != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (moreApps) {
                        d.didFailToLoadMoreApps(location, CBError.CBImpressionError.NO_AD_FOUND);
                    } else {
                        d.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                    }
                }
            });
        }
    }
}
