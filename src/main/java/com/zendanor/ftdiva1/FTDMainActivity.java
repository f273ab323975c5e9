/*
 * Supplies the game-specific parts the main menu base class asks for: the game name, the levels
 * screen its start button opens, and a progress title. onMenuRefreshed writes that title into the
 * menu's progress view, so the finished count is rebuilt from the application's rounds on every
 * menu refresh.
 */
package com.zendanor.ftdiva1;

import android.widget.TextView;

import com.brirelin.template.ftclike.ftdexg3like.FTDExg3LikeLevelsActivity;
import com.brirelin.template.ftclike.ftdexg3like.FTDExg3LikeMainActivity;
import com.brirelin.template.levelpack.storage.Round;

import java.util.List;

/**
 * Launcher: the main menu of the game. Its start button opens the levels screen.
 */
public class FTDMainActivity extends FTDExg3LikeMainActivity {

	@Override
	public String getGameName() {
		return getString(R.string.app_name);
	}

	/**
	 * Finished levels out of the available ones, e.g. "2/3".
	 */
	@Override
	public String getProgressTitle() {
		// When getRounds yields null the loop is skipped and the title still shows the available
		// total, e.g. "0/3".
		int finished = 0;
		List<Round> rounds = getFtd3Application().getRounds(null);
		if (rounds != null) {
			for (Round round : rounds) {
				// a level not downloaded yet has no differences and would count as finished
				if (!round.getLevelSD().isNotDownloaded() && round.getLevelSD().isFinnished()) {
					finished++;
				}
			}
		}
		return finished + "/" + getFtd3Application().getAvailableLevelCount();
	}

	@Override
	public void onMenuRefreshed() {
		((TextView) findViewById(R.id.ftd3like_menu_progress_title)).setText(getProgressTitle());
	}

	@Override
	public Class getLevelsActivityClass() {
		return FTDExg3LikeLevelsActivity.class;
	}
}
