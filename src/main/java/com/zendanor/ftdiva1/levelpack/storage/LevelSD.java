/*
 * Tracks which differences of a level are found as a list of 0/1 status codes, one per difference,
 * and derives progress and completion from it.
 */
package com.zendanor.ftdiva1.levelpack.storage;

import com.brirelin.template.levelpack.storage.ILevelSD;

import java.util.ArrayList;
import java.util.List;

public class LevelSD implements ILevelSD {
    public static final int DIFF_STATUS_NOT_FOUND = 0;
    public static final int DIFF_STATUS_FOUND = 1;

    private List<Integer> differenceStatus;

    public LevelSD(int diffs) {
        init(diffs);
    }

    private void init(int diffs) {
        differenceStatus = new ArrayList<>();
        for (int i = 0; i < diffs; i++) {
            differenceStatus.add(DIFF_STATUS_NOT_FOUND);
        }
    }

    /**
     * idx must be in 0 to diffs - 1, otherwise the list throws IndexOutOfBoundsException.
     */
    public void setDifferenceFound(int idx) {
        differenceStatus.set(idx, DIFF_STATUS_FOUND);
    }

    public boolean isDifferenceFound(int idx) {
        return differenceStatus.get(idx) == DIFF_STATUS_FOUND;
    }

    public List<Integer> getDifferenceStatus() {
        return differenceStatus;
    }

    /**
     * Returns true for a level with no differences, since nothing in the list is unfound.
     */
    @Override
    public boolean isFinnished() {
        for (Integer td : differenceStatus) {
            if (td == DIFF_STATUS_NOT_FOUND) {
                return false;
            }
        }
        return true;
    }

    public int getFoundDiff() {
        int num = 0;
        for (Integer td : differenceStatus) {
            if (td == DIFF_STATUS_FOUND) {
                num++;
            }
        }
        return num;
    }

    public int getMaxDiff() {
        return differenceStatus.size();
    }

    @Override
    public float getProgress() {
        // 3 found of 5 gives 0.6; an empty list gives 0 instead of dividing by zero.
        return getMaxDiff() == 0 ? 0f : (float) getFoundDiff() / (float) getMaxDiff();
    }


    @Override
    public void replay() {
        // Resets every entry to not found while keeping the count.
        init(differenceStatus.size());
    }

    @Override
    public boolean isNotDownloaded() {
        // An empty status list is read as a level whose data is not downloaded.
        return getMaxDiff() == 0;
    }
}
