/*
 * Self-promo part for list blocks, holding a package id, a reward, a default locale and icon,
 * title and body string maps. It mirrors the dialog part without the no-reward texts and name. Its
 * getDefault methods look up defaultLoc in a map and return null when the map is null or lacks
 * that key.
 */
package com.brirelin.common.ads.storage.v2;

import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.data.IPackgeable;

import java.util.Map;

public class AdSelfPromoListPart extends AdPart implements IPackgeable {
    private String packageId;
    private String defaultLoc;
    private int reward;
    private Map<String, String> icon;
    private Map<String, String> title;
    private Map<String, String> body;

    public AdSelfPromoListPart(Constants.AD_TYPE adType, String subType, String id, int weight, String packageId, int reward, String defaultLoc, Map<String, String> icon, Map<String, String> title, Map<String, String> body, AdPartLoc loc, int minSdk, int maxSdk) {
        super(adType, subType, id, weight, loc, minSdk, maxSdk);

        this.packageId = packageId;
        this.defaultLoc = defaultLoc;
        this.reward = reward;
        this.icon = icon;
        this.title = title;
        this.body = body;
    }

    @Override
    public String getPackageId() {
        return packageId;
    }

    /**
     * Returns the whole per-locale map; getDefaultBody returns a single entry from it.
     */
    public Map<String, String> getBodyLoc() {
        return body;
    }

    public Map<String, String> getTitleLoc() {
        return title;
    }

    public Map<String, String> getIcon() {
        return icon;
    }

    public String getDefaultBody() {
        return body == null ? null : body.get(defaultLoc);
    }

    /**
     * Example: title {"en":"Puzzle"} with defaultLoc en gives Puzzle; with defaultLoc de, or with
     * no title map, it gives null.
     */
    public String getDefaultTitle() {
        return title == null ? null : title.get(defaultLoc);
    }

    public int getReward() {
        return reward;
    }

    public String getDefaultLoc() {
        return defaultLoc;
    }

    @Override
    public String toString() {
        return "AdSelfPromoListPart{" +
                "packageId='" + packageId + '\'' +
                ", defaultLoc='" + defaultLoc + '\'' +
                ", reward=" + reward +
                ", icon=" + icon +
                ", title=" + title +
                ", body=" + body +
                " " + super.toString() +
                '}';
    }
}
