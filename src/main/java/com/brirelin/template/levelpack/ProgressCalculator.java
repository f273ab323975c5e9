package com.brirelin.template.levelpack;

import com.brirelin.template.levelpack.storage.ILevelSD;

import java.util.List;

/**
 * Implementations would be customized depending how progress is defined.
 */
public interface ProgressCalculator<LSD extends ILevelSD> {

    /**
     * Calculates the progress of the given saved level data.
     */
    float calculateProgress(List<LSD> levelsSavedData);

}
