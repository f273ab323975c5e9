/*
 * Posts the level config file to the application's version callback, with the port and the count
 * of available levels filled in. It then checks two things against the rounds that result: how
 * rounds lock one another, and how pending downloads are counted. Calling the helper again on the
 * same application replaces the config it had before.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirelin.template.levelpack.storage.Round;
import com.zendanor.ftdiva1.levelpack.storage.Level;
import com.zendanor.ftdiva1.levelpack.storage.LevelSD;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Rules the levels screen rests on, in the cases LevelsScreenTest does not reach: round lock, pending level ids
 * (the download status is driven through the screen there). The game data is the stand-in server's config, handed
 * to the app's own config callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {

	/**
	 * The availableLevels number sets how many rounds the app counts. In the last test a value of
	 * 2 still leaves three rounds listed.
	 */
	private static FTDApplication app(int availableLevels) throws Exception {
		FTDApplication app = (FTDApplication) RuntimeEnvironment.getApplication();
		app.createVersionCallback().postExecute(FileUtils.readFileToString(new File("stubs/server/data/config.json"), StandardCharsets.UTF_8)
				.replace("${port}", "18089").replace("${availableLevels}", String.valueOf(availableLevels)));
		return app;
	}

	@Test
	public void levelNotDownloadedYetDoesNotLockTheNext() throws Exception {
		FTDApplication app = app(6);
		List<Round<Level, LevelSD>> rounds = app.getRounds(null);

		// Round index 3 is level #4, the first one not yet on the device. It is locked behind
		// round 2, but round 4 is not locked behind it, so a level that has not been downloaded
		// does not pass its lock on.
		assertTrue(app.isRoundLocked(rounds.get(3), rounds.get(2)));
		assertFalse(app.isRoundLocked(rounds.get(4), rounds.get(3)));
	}

	@Test
	public void pendingLevelIdsFollowTheFirstBatch() throws Exception {
		FTDApplication app = app(6);

		assertTrue(app.hasLevelsToDownload());
		// Marking levels 4 to 6 as purchased is enough to clear the download notice.
		for (int levelId = 4; levelId <= 6; levelId++) {
			app.markLevelPurchased("ftdiva1", levelId);
		}
		assertFalse(app.hasLevelsToDownload());

		// After a config with only 2 levels is posted, nothing is pending.
		app = app(2);
		assertEquals(0, app.getPendingLevelCount());
		assertEquals(3, app.getRounds(null).size());
	}
}
