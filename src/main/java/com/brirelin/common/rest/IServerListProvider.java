/*
 * Contract that supplies the list of servers of type T for a chooser to select from.
 */
package com.brirelin.common.rest;

import com.brirelin.common.storage.ServerInfo;

import java.util.List;

/**
 * Supplies the servers a ServerChooser picks from. Must not return null.
 */
public interface IServerListProvider<T extends ServerInfo> {
    List<T> getServers();
}
