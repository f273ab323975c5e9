/*
 * Abstract game activity for this variant; it only fixes the generic level and save-data bounds of
 * FTCGameLikeActivity.
 */
package com.brirelin.template.ftclike.ftdsmi2like;

import com.brirelin.template.ftclike.FTCGameLikeActivity;
import com.brirelin.template.levelpack.storage.ILevel;
import com.brirelin.template.levelpack.storage.ILevelSD;

public abstract class FTDSmi2LikeActivity<L extends ILevel, LSD extends ILevelSD> extends FTCGameLikeActivity<L, LSD> {}
