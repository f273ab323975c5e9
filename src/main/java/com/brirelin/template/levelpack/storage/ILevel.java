package com.brirelin.template.levelpack.storage;

/**
 * One level of a level pack, as read from the pack's info file.
 */
public interface ILevel {

    /**
     * File name of the level background, relative to the pack directory or asset folder.
     */
    String getBg();
}
