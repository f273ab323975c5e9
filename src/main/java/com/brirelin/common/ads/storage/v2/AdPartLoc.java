/*
 * Pairs a list of location codes with a locType that says how the list applies. The deserializer
 * lowercases both, so they compare directly with the lowercase LOC_TYPE_IN and LOC_TYPE_OUT
 * constants.
 */
package com.brirelin.common.ads.storage.v2;

import java.util.List;

public class AdPartLoc {
    public static final transient String LOC_TYPE_IN = "in";
    public static final transient String LOC_TYPE_OUT = "out";

    private List<String> locs;
    private String locType;

    public AdPartLoc() {
    }

    public AdPartLoc(List<String> locs, String locType) {
        this.locs = locs;
        this.locType = locType;
    }

    public List<String> getLocs() {
        return locs;
    }

    public String getLocType() {
        return locType;
    }

    @Override
    public String toString() {
        return "AdPartLoc{" +
                "locs=" + locs +
                ", locType='" + locType + '\'' +
                '}';
    }
}
