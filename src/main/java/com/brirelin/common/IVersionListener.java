/*
 * Single no-argument callback; implementers must fetch the newly loaded config themselves.
 */
package com.brirelin.common;

/**
 * Told when a new config (game version) has been loaded.
 */
public interface IVersionListener {
    void versionLoaded();
}
