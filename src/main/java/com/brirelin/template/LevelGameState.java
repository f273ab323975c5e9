/*
 * Base state for one level, keeping a finished-or-skipped flag that starts false and leaving the
 * level, index, completion check and replay to subclasses.
 */
package com.brirelin.template;

import com.bravaren.template.Question;
import com.brirelin.template.levelpack.storage.ILevel;

public abstract class LevelGameState extends Question {

	public abstract ILevel getLevel();

	public abstract int getIdx();
    protected boolean isFinishedOrSkipped = false;

	public abstract boolean isFinished();

    @Override
    public boolean isFinishedOrSkipped() {
        return isFinishedOrSkipped;
    }

    @Override
    public void setFinishedOrSkipped(boolean finishedOrSkipped) {
        this.isFinishedOrSkipped = finishedOrSkipped;
    }

	public abstract void replay();
}
