/*
 * Holder for a pack info file that Gson fills reflectively; fields absent from the JSON keep their
 * defaults, so levels is null when the key is missing.
 */
package com.brirelin.template.levelpack.storage;

import java.util.List;

/**
 * Contents of a level pack info file: {"version":1,"levels":[...]}.
 */
public class Levels<L extends ILevel> {

    private int version;
    private List<L> levels;

    public int getVersion() {
        return version;
    }

    public List<L> getLevels() {
        return levels;
    }
}
