/*
 * Tracks one ad attempt at a time: attempt stores the vendor being tried, and closed reports how
 * that attempt ended and then forgets it. closed writes counters through the statistic helper,
 * with online-only variants, and when the network is up it also sends a closeAd REST request. That
 * request carries the closing vendor, the attempted vendor and two optional parameters. An attempt
 * started while another is still pending first closes the old one as SITE.
 */
package com.brirelin.advar.interstitial;

import android.util.Log;

import com.brirelin.common.Constants.AD_TYPE;
import com.brirelin.common.advar.mobile.IAdStatisticHelper;
import com.brirelin.common.advar.mobile.IAdVarStatLogger;
import com.brirelin.common.advar.mobile.IAdVarStatLoggerHelper;
import com.brirelin.common.rest.RestProvider;
import com.brirelin.common.rest.RestUtils;

public class AdVarStatLogger implements IAdVarStatLogger {

    /**
     * The vendor of the pending attempt, or null when none is open; closed always resets it.
     */
    private AD_TYPE attemptVendor;
    private IAdVarStatLoggerHelper loggerHelper;

    private String appId;
    private RestProvider restProvider;

    private IAdStatisticHelper statisticHelper;

    public AdVarStatLogger(String appId, RestProvider restProvider, IAdVarStatLoggerHelper loggerHelper, IAdStatisticHelper statisticHelper) {
        this.appId = appId;
        this.restProvider = restProvider;
        this.loggerHelper = loggerHelper;
        this.statisticHelper = statisticHelper;
        this.attemptVendor = null;
    }

    @Override
    public AD_TYPE getAttemptVendor() {
        return attemptVendor;
    }

    @Override
    public void attempt(AD_TYPE vendorId) {
        if (vendorId != null) {
            if (attemptVendor != null) {// previous attempt was not closed yet, close it first
                // Closing the old attempt sends its stats and request and resets attemptVendor to
                // null before the new vendor is stored. Unless the old vendor was SITE itself, the
                // SITE close also counts a fail for it.
                closed(AD_TYPE.SITE, "wnc", "wnc_" + attemptVendor.getId());
            }
            attemptVendor = vendorId;
        }
    }

    /**
     * The literal "null" keeps stat values and the query parameter non-null when no attempt is
     * pending.
     */
    private String attemptVendorId() {
        return attemptVendor != null ? attemptVendor.getId() : "null";
    }

    @Override
    public void closed(AD_TYPE vendorId, String param1, String param2) {
        if (vendorId != null) {
            // If the network check throws, the close is treated as offline: online counters and
            // the REST request are skipped.
            boolean isOnLine = false;
            try {
                isOnLine = loggerHelper.isNetworkAvailable();
            } catch (Exception e) {
                Log.e("varrav_cmn", "AdVarStatLogger ex in closed cannot check isOnline vendorId:" + vendorId + " attemptVendor:" + attemptVendor + " param1:" + param1 + " param2:" + param2 + " e:" + e);
            }
            // With no statistic helper, only the REST request is made.
            if (statisticHelper != null) {
                try {
                    statAdVarEvent("attempt", attemptVendorId(), isOnLine);
                    // Enum identity comparison. When no attempt is pending, attemptVendor is null,
                    // so every close then also counts a fail.
                    if (vendorId != attemptVendor) {
                        statAdVarEvent("fail", attemptVendorId(), isOnLine);
                    }
                    statAdVarEvent("close", vendorId.getId(), isOnLine);

                    if (vendorId == AD_TYPE.SITE) {
                        statAdVarStat("AdVarStat_site", param1, attemptVendorId(), isOnLine);
                        statisticHelper.statisticEvent("AdVarStat_site_cmn", "why", param1);
                        statisticHelper.statisticEvent("AdVarStat_site_cmn", "who", attemptVendorId());
                        statisticHelper.statisticEvent("AdVarStat_site_cmn_" + param1, "who", attemptVendorId());
                        if (isOnLine) {
                            statisticHelper.statisticEvent("AdVarStat_site_cmn_online", "why", param1);
                            statisticHelper.statisticEvent("AdVarStat_site_cmn_online", "who", attemptVendorId());
                            statisticHelper.statisticEvent("AdVarStat_site_cmn_" + param1 + "_online", "who", attemptVendorId());
                        }
                    }
                    if (vendorId == AD_TYPE.SELF_GAME) {
                        statisticHelper.statisticEvent("AdVarStat_promo_cmn", "whom", param1);
                        if (isOnLine) {
                            statisticHelper.statisticEvent("AdVarStat_promo_cmn_online", "whom", param1);
                        }
                    }
                } catch (Exception e) {
                    Log.e("varrav_cmn", "AdVarStatLogger ex in closed !statAdVarStat vendorId:" + vendorId + " attemptVendor:" + attemptVendor + " param1:" + param1 + " param2:" + param2 + " e:" + e);
                }
            }
            // The path is built as, for example, appId "a", closing id "s", no attempt and param1
            // "x", which gives "android/v1/closeAd/a?vendorId=s&ivendorId=null&p1=x". p1 and p2
            // appear only when non-null.
            if (isOnLine) {
                try {
                    restProvider.callRestRequest(RestUtils.getRestCmd("android/v1/closeAd/" + appId + "?vendorId=" + vendorId.getId() + "&ivendorId=" + attemptVendorId() + (param1 != null ? "&p1=" + param1 : "") + (param2 != null ? "&p2=" + param2 : ""), loggerHelper.getAdVarStatServerInfo(), null), null);
                } catch (Exception e) {
                    Log.e("varrav_cmn", "AdVarStatLogger ex in closed !sendClose vendorId:" + vendorId + " attemptVendor:" + attemptVendor + " param1:" + param1 + " param2:" + param2 + " e:" + e);
                }
            }
            // Reset happens even when stats or the request failed, so the next close without an
            // attempt reports "null".
            attemptVendor = null;
        }
    }


    private void statAdVarEvent(String key, String value, boolean isOnLine) {
        statAdVarStat("AdVarStat", key, value, isOnLine);
    }

    /**
     * Each call writes the pair once as key=value and once under "_by_vendor" with key and value
     * swapped. For example, ("AdVarStat", "close", "s", true) writes AdVarStat close=s,
     * AdVarStat_by_vendor s=close, and the same two under "_online". Failures are logged, not
     * thrown.
     */
    private void statAdVarStat(String statKey, String key, String value, boolean isOnLine) {
        try {
            statisticHelper.statisticEvent(statKey, key, value);
            statisticHelper.statisticEvent(statKey + "_by_vendor", value, key);
            if (isOnLine) {
                statisticHelper.statisticEvent(statKey + "_online", key, value);
                statisticHelper.statisticEvent(statKey + "_online_by_vendor", value, key);
            }
        } catch (Exception e) {
            Log.e("varrav_cmn", "AdVarStatLogger ex in statAdVarStat eventName: " + statKey + " key:" + key + " value:" + value + " e:" + e);
        }
    }

}
