/*
 * Built for interstitial parts of subtype dialog. It adds no fields, and getWhere looks up the
 * inherited id as an AD_WHERE value on each call.
 */
package com.brirelin.common.ads.storage.v2;

import com.brirelin.common.Constants;

public class AdSelfPromoInterstitialToDialogPart extends AdPart {
    public AdSelfPromoInterstitialToDialogPart(Constants.AD_TYPE adType, String subType, String id, int weight, AdPartLoc loc, int minSdk, int maxSdk) {
        super(adType, subType, id, weight, loc, minSdk, maxSdk);
    }

    public Constants.AD_WHERE getWhere() {
        return Constants.AD_WHERE.getValueById(id);
    }
}
