/*
 * Combines the helper contracts with install checks, debug info for a request id, and the
 * statistics server address.
 */
package com.brirelin.common.advar.mobile;

import com.brirelin.common.storage.ServerInfo;
import com.brirelin.core.AdHelper;

public interface IAdManagerHelper extends AdHelper, IAdLimiter, IAdStatisticHelper, IAdVarInitialDataProvider {
    boolean isFullVersion();

    boolean isAppInstalled(String packageId);

    String getRequestDebugInfo(long id);

    ServerInfo getStatisticServerInfo();
}
