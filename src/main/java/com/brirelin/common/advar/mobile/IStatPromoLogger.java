/*
 * Promo statistics contract; both methods share package, placement and type string arguments.
 */
package com.brirelin.common.advar.mobile;

/**
 * Reports promo clicks (waits) and rewarded installs to the statistic server.
 */
public interface IStatPromoLogger {
    void statPromo(String packageName, String where, String type);

    void statWaitPromo(String packageName, String where, String type);
}
