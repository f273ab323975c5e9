/*
 * Self-promo part for dialog blocks. It holds a package id, a reward, a default locale and six
 * string maps: icon, title, body, the no-reward variants titleNR and bodyNR, and name. The
 * getDefault methods pick the entry for defaultLoc out of a map and give null when the map is
 * absent or has no such key.
 */
package com.brirelin.common.ads.storage.v2;

import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.data.IPackgeable;

import java.util.Map;

public class AdSelfPromoDialogPart extends AdPart implements IPackgeable {
    private String packageId;
    private String defaultLoc;
    private int reward;
    private Map<String, String> icon;
    private Map<String, String> title;
    private Map<String, String> body;
    private Map<String, String> titleNR;
    private Map<String, String> bodyNR;
    private Map<String, String> name;

    /**
     * The parameter order puts body before titleNR and bodyNR, unlike the field order, so callers
     * must pass them in this order.
     */
    public AdSelfPromoDialogPart(Constants.AD_TYPE adType, String subType, String id, int weight, String packageId, int reward, String defaultLoc, Map<String, String> icon, Map<String, String> title, Map<String, String> body, Map<String, String> titleNR, Map<String, String> bodyNR, Map<String, String> name, AdPartLoc loc, int minSdk, int maxSdk) {
        super(adType, subType, id, weight, loc, minSdk, maxSdk);

        this.packageId = packageId;
        this.defaultLoc = defaultLoc;
        this.reward = reward;
        this.icon = icon;
        this.title = title;
        this.body = body;
        this.titleNR = titleNR;
        this.bodyNR = bodyNR;
        this.name = name;
    }

    @Override
    public String getPackageId() {
        return packageId;
    }

    /**
     * The Loc getters return the whole per-locale map rather than a single value.
     */
    public Map<String, String> getBodyLoc() {
        return body;
    }

    public Map<String, String> getNameLoc() {
        return name;
    }

    public Map<String, String> getTitleLoc() {
        return title;
    }

    public Map<String, String> getBodyNR() {
        return bodyNR;
    }

    public Map<String, String> getTitleNR() {
        return titleNR;
    }

    public Map<String, String> getIcon() {
        return icon;
    }

    public String getDefaultBody() {
        // Example: body {"en":"Play now","fr":"Jouez"} with defaultLoc en returns Play now; with
        // defaultLoc null or de it returns null.
        return body == null ? null : body.get(defaultLoc);
    }

    public String getDefaultTitle() {
        return title == null ? null : title.get(defaultLoc);
    }

    public String getDefaultName() {
        return name == null ? null : name.get(defaultLoc);
    }

    /**
     * Reads titleNR, which is kept apart from title; choosing which of the two to show is left to
     * the caller.
     */
    public String getDefaultTitleNoReward() {
        return titleNR == null ? null : titleNR.get(defaultLoc);
    }

    public String getDefaultBodyNoReward() {
        return bodyNR == null ? null : bodyNR.get(defaultLoc);
    }

    public int getReward() {
        return reward;
    }

    public String getDefaultLoc() {
        return defaultLoc;
    }

    @Override
    public String toString() {
        return "AdSelfPromoDialogPart{" +
                "packageId='" + packageId + '\'' +
                ", defaultLoc='" + defaultLoc + '\'' +
                ", reward=" + reward +
                ", icon=" + icon +
                ", title=" + title +
                ", body=" + body +
                ", name=" + name +
                ", titleNR=" + titleNR +
                ", bodyNR=" + bodyNR +
                " " + super.toString() +
                '}';
    }
}
