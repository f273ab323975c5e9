/*
 * Single-getter supplier of fallback AdVarData for use before any server response.
 */
package com.brirelin.common.advar.mobile;

import com.brirelin.common.ads.storage.v2.AdVarData;

/**
 * Supplies the built-in ad-var data used until server data arrives.
 */
public interface IAdVarInitialDataProvider {
    AdVarData getInitialAdVarData();
}
