/*
 * Data holder for one level pack's metadata: id, list index, star threshold, level count, version,
 * display strings and status flags. Only the four-argument constructor assigns fields; the rest
 * have no setters here and start at 0, null or false.
 */
package com.brirelin.template.levelpack.storage;

import java.util.Map;

public class LevelPack {

    private String id;
    private int idx;
    private int starTreshold;
    private int levelCount;

    private int version;
    private String desc;
    private String category;
    private String restrict;
    private String weight;
    private String icon;
    private Map<String, String> title;

    private boolean embedded = false;
    private boolean deprecate = false;
    private boolean terminate = false;

    /**
     * Leaves version at 0, so a pack built here reports isUnderConstruction as true.
     */
    public LevelPack(String id, int idx, int starTreshold, int levelCount) {
        this.id = id;
        this.idx = idx;
        this.starTreshold = starTreshold;
        this.levelCount = levelCount;
    }

    /**
     * Every field keeps its default: null ids and strings, zero counts and false flags.
     */
    public LevelPack() {

    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public int getLevelCount() {
        return levelCount;
    }

    /**
     * Returns the value held in starTreshold; the getter and field spell the name differently.
     */
    public int getStarThreshold() {
        return starTreshold;
    }

    public int getVersion() {
        return version;
    }

    public boolean isUnderConstruction() {
        // Any version below 1 counts as under construction, e.g. the default 0 gives true and 1
        // gives false.
        return version < 1;
    }

    public String getCategory() {
        return category;
    }

    public String getRestrict() {
        return restrict;
    }

    public String getWeight() {
        return weight;
    }

    public String getIcon() {
        return icon;
    }

    public Map<String, String> getTitle() {
        return title;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public boolean isDeprecate() {
        return deprecate;
    }

    public boolean isTerminate() {
        return terminate;
    }

    public int getIdx() {
        return idx;
    }

    @Override
    public String toString() {
        // idx is not included in this text.
        return "LevelPack{" +
                "id='" + id + '\'' +
                ", starTreshold=" + starTreshold +
                ", levelCount=" + levelCount +
                ", version=" + version +
                ", desc='" + desc + '\'' +
                ", category='" + category + '\'' +
                ", restrict='" + restrict + '\'' +
                ", weight='" + weight + '\'' +
                ", icon='" + icon + '\'' +
                ", title=" + title +
                ", embedded=" + embedded +
                ", deprecate=" + deprecate +
                ", terminate=" + terminate +
                '}';
    }
}
