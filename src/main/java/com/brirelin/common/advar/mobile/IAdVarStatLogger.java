/*
 * Ad statistics contract keyed by AD_TYPE vendor, with closes carrying two free-form string
 * parameters.
 */
package com.brirelin.common.advar.mobile;

import com.brirelin.common.Constants.AD_TYPE;

/**
 * Logs ad attempts and their closes.
 */
public interface IAdVarStatLogger {
    AD_TYPE getAttemptVendor();

    void attempt(AD_TYPE vendorId);

    void closed(AD_TYPE vendorId, String param1, String param2);
}
