// Stand-in for the Amazon Mobile Ads SDK: no ads; loads report no fill.
package com.amazon.device.ads;

import android.graphics.Rect;

public class DefaultAdListener implements AdListener {
    public DefaultAdListener() {
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
    }

    @Override
    public void onAdExpanded(Ad ad) {
    }

    @Override
    public void onAdCollapsed(Ad ad) {
    }

    @Override
    public void onAdDismissed(Ad ad) {
    }

    @Override
    public void onAdResized(Ad ad, Rect rect) {
    }

    @Override
    public void onAdExpired(Ad ad) {
    }
}
