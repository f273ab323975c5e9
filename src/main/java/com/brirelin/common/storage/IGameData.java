/*
 * Defines the contract for the app-specific game data that GameVersion carries.
 */
package com.brirelin.common.storage;

public interface IGameData {
    boolean isInitial();
    String getNewVerId();
    String getPrivacyUrl();
}
