/*
 * Keeps each level's saved data for one pack in add order and derives finished counts and, through
 * a given calculator, progress.
 */
package com.brirelin.template.levelpack.storage;

import com.brirelin.template.levelpack.ProgressCalculator;

import java.util.ArrayList;
import java.util.List;

public class LevelPackSD<LSD extends ILevelSD> {

    private List<LSD> levelsSavedData = new ArrayList<LSD>();

    public LSD getLevelSD(int index, LSD initLevelSD) {
        // Positions past the saved data return the given initial value, e.g. with 3 entries index
        // 3 returns initLevelSD; a negative index makes get throw.
        if (index < levelsSavedData.size()) {
            return levelsSavedData.get(index);
        }

        return initLevelSD;
    }

    public void addLevelSD(LSD levelSD) {
        levelsSavedData.add(levelSD);
    }

    public List<LSD> getLevelsSavedData() {
        return levelsSavedData;
    }

    public boolean isCompleted(int index) {
        // True when at least index entries are saved, e.g. 2 entries gives true for index 2 and
        // false for 3.
        return levelsSavedData.size() >= index;
    }

    public float getProgress(ProgressCalculator<LSD> progressCalculator) {
        return progressCalculator.calculateProgress(levelsSavedData);
    }

    public int getFinnishedCount() {
        int finished = 0;

        for (LSD levelSD : levelsSavedData) {
            finished = levelSD.isFinnished() ? finished + 1 : finished;
        }

        return finished;
    }

    @Override
    public String toString() {
        return "LevelPackSD{" +
                "levelsSavedData=" + levelsSavedData +
                '}';
    }
}
