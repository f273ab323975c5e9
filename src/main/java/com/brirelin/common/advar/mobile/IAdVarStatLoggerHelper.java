/*
 * Stat logger hooks: a connectivity check and the ServerInfo target for reports.
 */
package com.brirelin.common.advar.mobile;

import com.brirelin.common.storage.ServerInfo;

/**
 * Gives the stat logger the network state and the server to report closes to.
 */
public interface IAdVarStatLoggerHelper {
    boolean isNetworkAvailable();

    ServerInfo getAdVarStatServerInfo();
}
