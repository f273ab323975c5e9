/*
 * Holds one item's position, mark type and zones as stored data, plus an index and found flag that
 * are transient and set at run time through init or setFound.
 */
package com.zendanor.ftdiva1.levelpack.storage;

import java.util.List;

public class LevelItem {
    private int x;
    private int y;
    private int markType;
    private List<LevelItemZone> zones;
    /**
     * transient, so these two are not kept by serialization and read false and 0 on a restored
     * item until init is called.
     */
    private transient boolean found;
    private transient int idx;

    public LevelItem() {
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getMarkType() {
        return markType;
    }

    public List<LevelItemZone> getZones() {
        return zones;
    }


    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public int getIdx() {
        return idx;
    }

    public void init(int idx, boolean found) {
        this.idx = idx;
        this.found = found;
    }

    @Override
    public String toString() {
        return "LevelItem{" +
                "x=" + x +
                ", y=" + y +
                ", markType=" + markType +
                ", zones=" + zones +
                ", found=" + found +
                '}';
    }
}
