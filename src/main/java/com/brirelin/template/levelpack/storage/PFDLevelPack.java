/*
 * LevelPack variant that adds a package id and a condition description map, both set through
 * setters unlike the inherited fields.
 */
package com.brirelin.template.levelpack.storage;

import java.util.Map;

public class PFDLevelPack extends LevelPack {

    private String packageId;
    private Map<String, String> conditionDesc;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public Map<String, String> getConditionDesc() {
        return conditionDesc;
    }

    public void setConditionDesc(Map<String, String> conditionDesc) {
        this.conditionDesc = conditionDesc;
    }

    @Override
    public String toString() {
        // Prints its own fields first, then appends the LevelPack text.
        return "PFDLevelPack{" +
                "packageId='" + packageId + '\'' +
                ", conditionDesc=" + conditionDesc +
                "} " + super.toString();
    }
}
