/*
 * Picks a server at random, with probability proportional to its weight, from the list an
 * IServerListProvider supplies. Servers marked unavailable are keyed by their ip:port+name string
 * and count as weight zero until clearUnavailableServers runs. The constructor fetches the list
 * and makes a first choice, so the provider must already be usable at that point. rechooseServer
 * refetches the list, while choseNextServer redraws from the cached one.
 */
package com.brirelin.common.rest;

import com.brirelin.common.storage.ServerInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ServerChooser<T extends ServerInfo> {
    protected T choosedServer;
    protected Set<String> currentlyUnavailableServersIp;
    private Random rnd;
    protected List<T> servers;
    protected IServerListProvider listProvider;

    public ServerChooser(IServerListProvider listProvider) {
        this.listProvider = listProvider;
        currentlyUnavailableServersIp = new HashSet<>();
        rnd = new Random(System.currentTimeMillis());

        rechooseServer();
    }

    public final void rechooseServer() {
        servers = listProvider.getServers();
        choseNextServer();
    }

    /**
     * Returns zero for null entries and for servers whose address string is in the unavailable
     * set, so those are never picked.
     */
    public int getAdWeight(T adInfo) {
        return (adInfo == null || currentlyUnavailableServersIp.contains(RestUtils.getRestCmdServerPart(adInfo)))
                ? 0 : adInfo.getWeight();
    }

    public boolean choseNextServer() {
        choosedServer = null;
        int weightSum = 0;
        for (T adInfo : servers) {
            weightSum += getAdWeight(adInfo);
        }
        // If every weight is zero, choosedServer stays null and false is returned.
        if (weightSum > 0) {
            // With weights 2, 0, 3 the sum is 5 and choosen falls in 0..4: values 0 and 1 select
            // the first server and 2 to 4 the third, while the zero-weight server never widens the
            // range.
            int choosen = Math.abs(rnd.nextInt()) % weightSum;
            int accumulatedSum = 0;
            for (T adInfo: servers) {
                accumulatedSum += getAdWeight(adInfo);
                if (choosen < accumulatedSum) {
                    choosedServer = adInfo;
                    break;
                }
            }
            return isServerChosed();
        } else {
            return isServerChosed();
        }
    }

    public void markCurrentServerAsUnavailable() {
        T server = getServer();
        if (server != null) {
            currentlyUnavailableServersIp.add(RestUtils.getRestCmdServerPart(server));
        }
    }

    public void clearUnavailableServers(boolean reeshoseServer) {
        currentlyUnavailableServersIp.clear();
        if (reeshoseServer) {
            choseNextServer();
        }
    }

    public boolean isServerChosed() {
        return choosedServer != null;
    }

    public String getServerIp() {
        return !isServerChosed() ? null : choosedServer.getIp();
    }

    public String getServerPort() {
        return !isServerChosed() ? null : choosedServer.getPort();
    }

    public String getServerName() {
        return !isServerChosed() ? null : choosedServer.getName();
    }

    public T getServer() {
        return choosedServer;
    }
}
