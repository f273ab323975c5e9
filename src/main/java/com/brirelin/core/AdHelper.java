package com.brirelin.core;

import java.util.Set;

/**
 * Helper that supplies app ids, their labels and the package id.
 */

public interface AdHelper {

    /**
     *
     * @return the known app ids
     */
    public Set<String> getAppIds();

    /**
     *
     * @param appId to find its label
     * @return the label of that app
     */
    public String getAppLabel(String appId);

    /**
     * Returns the package id this helper supplies alongside the app ids and labels.
     */
    public String getPackageId();

}
