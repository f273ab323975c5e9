/*
 * Base description of one ad entry: its ad type, an optional subtype, an id, a weight that
 * AdBlock.getAdParts uses as a minimum threshold, an optional location rule and a minSdk/maxSdk
 * pair. The ad type is kept as its id string, and getAdType turns it back into the enum on each
 * call.
 */
package com.brirelin.common.ads.storage.v2;

import com.brirelin.common.Constants;

public class AdPart {
    protected String adType; // AD_TYPE
    protected String subType;
    protected String id;
    protected int weight;
    protected AdPartLoc loc;
    protected int minSdk;
    protected int maxSdk;

    public AdPart() {
    }

    /**
     * Short form that sets minSdk and maxSdk to 0.
     */
    public AdPart(Constants.AD_TYPE adType, String subType, String id, int weight, AdPartLoc loc) {
        this(adType.getId(), subType, id, weight, loc, 0, 0);
    }

    public AdPart(Constants.AD_TYPE adType, String subType, String id, int weight, AdPartLoc loc, int minSdk, int maxSdk) {
        this(adType.getId(), subType, id, weight, loc, minSdk, maxSdk);
    }

    private AdPart(String adType, String subType, String id, int weight, AdPartLoc loc, int minSdk, int maxSdk) {
        this.adType = adType;
        this.subType = subType;
        this.id = id;
        this.weight = weight;
        this.loc = loc;
        this.minSdk = minSdk;
        this.maxSdk = maxSdk;
    }

    public String getAdTypeId() {
        return adType;
    }

    public String getSubTypeId() {
        return subType;
    }

    public String getId() {
        return id;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Changes the weight in place, which changes what later getAdParts calls with a threshold
     * return for the block that holds this part.
     */
    public void ___setWeight(int weight) {
        this.weight = weight;
    }

    public AdPartLoc getLoc() {
        return loc;
    }

    public Constants.AD_TYPE getAdType() {
        return Constants.AD_TYPE.getValueById(adType);
    }

    public int getMinSdk() {
        return minSdk;
    }

    public int getMaxSdk() {
        return maxSdk;
    }

    @Override
    public String toString() {
        // Shows both the raw id string and the result of looking it up, so the two can be compared
        // side by side.
        return "AdPart{" +
                "adType='" + adType + '\'' + " (" + getAdType() + ")" +
                ", subType='" + subType + '\'' +
                ", id='" + id + '\'' +
                ", weight=" + weight +
                ", loc=" + loc +
                ", minSdk=" + minSdk +
                ", maxSdk=" + maxSdk +
                '}';
    }
}
