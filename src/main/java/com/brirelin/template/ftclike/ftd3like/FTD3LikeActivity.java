/*
 * Gives the game activity its round lookup and application access for this game type. getRoundAt
 * and findPlayableRound walk the shared roundProvider list to pick the next round to play. The
 * levels button opens the level list activity supplied by the application.
 */
package com.brirelin.template.ftclike.ftd3like;

import android.content.Intent;
import android.view.View;

import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.LevelGameState;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeActivity;
import com.brirelin.template.ftclike.FTCGameLikeApplication;
import com.brirelin.template.levelpack.storage.ILevel;
import com.brirelin.template.levelpack.storage.ILevelSD;
import com.brirelin.template.levelpack.storage.Round;

public abstract class FTD3LikeActivity<L extends ILevel, LSD extends ILevelSD> extends FTCGameLikeActivity<L, LSD> {

	@Override
	public LevelGameState getRoundAt(int i) {
		// Round lookup always goes through findPlayableRound, so a finished round at index i is
		// skipped in favour of a later unfinished one.
		return findPlayableRound(i);
	}
	
	@Override
	public FTCGameLikeApplication getGameApplication() {
		return getFtdApplication();
	}
	
	@Override
	public ASimpleApplication getSimpleApplication() {
		return getFtdApplication();
	}
	
	public FTD3LikeApplication getFtdApplication() {
		// The cast only holds when the manifest's application class extends FTD3LikeApplication.
		return (FTD3LikeApplication) getApplication();
	}

	@Override
	public void initLevelsButton() {
		super.initLevelsButton();
		
		View bttn = findViewById(R.id.bttn_levels);
		if (bttn != null) {
			bttn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), getFtdApplication().getLevelsActivityClass());
					// CLEAR_TOP ends activities above an existing level list instance instead of
					// stacking another copy on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);	
				}
			});
		}
	}

	/**
	 * Returns the first unfinished round starting from the given index,
	 * or null if a not downloaded round comes first.
	 */
	@Override
	public Round<L, LSD> findPlayableRound(int currRoundIdx) {
		// Rounds are taken in list order, and those whose idx is below currRoundIdx are skipped.
		// For example, with rounds 0 to 4 and currRoundIdx 2, where round 2 is finished and round
		// 3 is not, round 3 is returned. If round 3 is not downloaded, null comes back even when
		// round 4 could be played.
		if (currRoundIdx < roundProvider.getRoundList().size()) {
			for (Round round : roundProvider.getRoundList()) {
				if (currRoundIdx <= round.getIdx()) {
					if (round.getLevelSD().isNotDownloaded()) {
						return null;
					}
					if (!round.getLevelSD().isFinnished()) {
						return round;
					}
				}
			}
		}
		return null;
	}
}
