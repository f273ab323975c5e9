// Stand-in for the AdBuddiz SDK: no ads; shows report no fill.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdBuddiz {
    private static AdBuddizDelegate delegate;

    public static void setPublisherKey(String publisherKey) {
    }

    public static void setDelegate(AdBuddizDelegate adBuddizDelegate) {
        delegate = adBuddizDelegate;
    }

    public static void cacheAds(Activity activity) {
    }

    public static boolean isReadyToShowAd(Activity activity) {
        return false;
    }

    /**
     * Always posts NO_MORE_AVAILABLE_ADS and shows nothing, where AdBuddiz shows a ready ad.
     */
    public static void showAd(Activity activity) {
        final AdBuddizDelegate d = delegate;
        if (d != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    d.didFailToShowAd(AdBuddizError.NO_MORE_AVAILABLE_ADS);
                }
            });
        }
    }

    public static void onDestroy() {
    }
}
