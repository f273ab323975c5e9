package com.brirelin.core;

import java.util.Set;

/**
 * Helper that supplies app ids, their keys and the package id.
 */

public interface AdHelper {

    /**
     *
     * @return the known app ids
     */
    public Set<String> getAppIds();

    /**
     *
     * @param appId to find its key
     * @return the key for that appId
     */
    public String resolveKey(String appId);

    /**
     * Returns the package id this helper supplies alongside the app ids and keys.
     */
    public String getPackageId();

}
