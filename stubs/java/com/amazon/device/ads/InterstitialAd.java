// Stand-in for the Amazon Mobile Ads SDK: no ads; loads report no fill.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private AdListener listener;

    /**
     * Ignores the context, which the SDK's interstitial uses to load and show ads.
     */
    public InterstitialAd(Context context) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        final AdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onAdFailedToLoad(InterstitialAd.this, new AdError("no fill"));
                }
            });
        }
        return true;
    }

    public boolean isReady() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean showAd() {
        return false;
    }
}
