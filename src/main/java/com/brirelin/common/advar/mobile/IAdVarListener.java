/*
 * Callback passing the IAdManager so listeners can read refreshed data.
 */
package com.brirelin.common.advar.mobile;

/**
 * Told when the ad manager has stored new ad-var data from the server.
 */
public interface IAdVarListener {
    void adVarServerDataChanged(IAdManager adManager);
}
