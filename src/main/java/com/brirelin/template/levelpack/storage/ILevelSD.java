/*
 * Saved state of one level: finished flag, progress, replay reset and download status.
 */
package com.brirelin.template.levelpack.storage;

/**
 * Saved data of one level.
 */
public interface ILevelSD {

    boolean isFinnished();

    float getProgress();

    void replay();

    boolean isNotDownloaded();
}
