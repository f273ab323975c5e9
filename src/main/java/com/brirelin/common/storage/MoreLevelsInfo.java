/*
 * Holds a package id and a string-to-string text map read-only; nothing in the class assigns the
 * fields, so they start as null.
 */
package com.brirelin.common.storage;

import java.util.Map;

public class MoreLevelsInfo {
    private String packageId;
    private Map<String, String> text;

    public String getPackageId() {
        return packageId;
    }

    public Map<String, String> getText() {
        return text;
    }

    @Override
    public String toString() {
        return "MoreLevelsInfo{" +
                "packageId='" + packageId + "'" +
                "text='" + text + "'" +
                "}";
    }
}
