/*
 * Game state for one round, tying a level and its saved data to its index and, when given, the
 * pack directory; replay and finished checks go to the saved data.
 */
package com.brirelin.template.levelpack.storage;

import com.brirelin.template.LevelGameState;

import java.io.File;

public class Round<L extends ILevel, LSD extends ILevelSD> extends LevelGameState {

    private int idx;

    private L level;

    private File levelPackDir;

    private LSD levelSD;

    public Round(int idx, L level, File levelPackDir, LSD levelSD) {
        this.idx = idx;
        this.level = level;
        this.levelPackDir = levelPackDir;
        this.levelSD = levelSD;
    }

    public boolean isExternal() {
        // External exactly when a pack directory was given.
        return levelPackDir != null;
    }

    @Override
    public L getLevel() {
        return level;
    }

    @Override
    public void replay() {
        // Delegates to the saved data, so a null levelSD throws here and in isFinished.
        levelSD.replay();
    }

    public File getLevelPackDir() {
        return levelPackDir;
    }

    public LSD getLevelSD() {
        return levelSD;
    }

    @Override
    public int getIdx() {
        return idx;
    }

    @Override
    public boolean isFinished() {
        return levelSD.isFinnished();
    }

    @Override
    public String toString() {
        return "Round{" +
                "idx=" + idx +
                ", level=" + level +
                ", levelPackDir=" + levelPackDir +
                ", levelSD=" + levelSD +
                '}';
    }

}
