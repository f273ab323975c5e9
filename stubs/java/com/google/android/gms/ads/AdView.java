// Stand-in for the Google Mobile Ads SDK: no ads; a banner stays an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Only logs and never loads, where AdMob's AdView requests and shows a banner.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdsStandIn", "AdMob banner: no fill");
    }

    public void destroy() {
    }
}
