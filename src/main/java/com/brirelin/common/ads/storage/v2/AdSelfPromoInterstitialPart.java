/*
 * Self-promo part for interstitial blocks. It adds a package id, a reward, a default locale and
 * the port and land string maps from the JSON. Apart from packageId through IPackgeable, these
 * values are reachable only through toString.
 */
package com.brirelin.common.ads.storage.v2;

import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.data.IPackgeable;

import java.util.Map;

public class AdSelfPromoInterstitialPart extends AdPart implements IPackgeable {
    private String packageId;
    private String defaultLoc;
    private int reward;
    private Map<String, String> port;
    private Map<String, String> land;

    public AdSelfPromoInterstitialPart(Constants.AD_TYPE adType, String subType, String id, int weight, String packageId, int reward, String defaultLoc, Map<String, String> port, Map<String, String> land, AdPartLoc loc, int minSdk, int maxSdk) {
        // Stores the maps as given; either one may be null when the JSON lacks that member.
        super(adType, subType, id, weight, loc, minSdk, maxSdk);

        this.packageId = packageId;
        this.defaultLoc = defaultLoc;
        this.reward = reward;
        this.port = port;
        this.land = land;
    }

    @Override
    public String getPackageId() {
        return packageId;
    }

    @Override
    public String toString() {
        return "AdSelfPromoInterstitialPart{" +
                "packageId='" + packageId + '\'' +
                ", defaultLoc='" + defaultLoc + '\'' +
                ", reward=" + reward +
                ", port=" + port +
                ", land=" + land +
                " " + super.toString() +
                '}';
    }
}
