/*
 * Self-promo part for banner blocks. It adds a package id, a reward, a default locale and three
 * string maps taken from the JSON members port, portPc and land, and any of these maps is null
 * when its JSON member is absent.
 */
package com.brirelin.common.ads.storage.v2;

import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.data.IPackgeable;

import java.util.Map;

public class AdSelfPromoBannerPart extends AdPart implements IPackgeable {
    private String packageId;
    /**
     * Filled from the JSON member defLocale.
     */
    private String defaultLoc;
    private int reward;
    private Map<String, String> port;
    private Map<String, String> portPc;
    private Map<String, String> land;

    public AdSelfPromoBannerPart(Constants.AD_TYPE adType, String subType, String id, int weight, String packageId, int reward, String defaultLoc, Map<String, String> port, Map<String, String> portPc, Map<String, String> land, AdPartLoc loc, int minSdk, int maxSdk) {
        // The AdPart fields go to the superclass constructor first. The rest are stored as given,
        // so the maps are shared with the caller rather than copied.
        super(adType, subType, id, weight, loc, minSdk, maxSdk);

        this.packageId = packageId;
        this.defaultLoc = defaultLoc;
        this.reward = reward;
        this.port = port;
        this.portPc = portPc;
        this.land = land;
    }

    @Override
    public String getPackageId() {
        return packageId;
    }

    public String getDefaultLoc() {
        return defaultLoc;
    }

    public int getReward() {
        return reward;
    }

    public Map<String, String> getPort() {
        return port;
    }

    public Map<String, String> getPortPc() {
        return portPc;
    }

    public Map<String, String> getLand() {
        return land;
    }

    @Override
    public String toString() {
        // Lists its own fields first, then appends the AdPart text inside the same braces.
        return "AdSelfPromoBannerPart{" +
                "packageId='" + packageId + '\'' +
                ", defaultLoc='" + defaultLoc + '\'' +
                ", reward=" + reward +
                ", port=" + port +
                ", portPc=" + portPc +
                ", land=" + land +
                " " + super.toString() +
                '}';
    }
}
