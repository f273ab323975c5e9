package com.zendanor.ftdiva1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.brirelin.template.AppUtils;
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
 * Rules the levels screen rests on: round lock, pending level ids, download status. The game data is the
 * stand-in server's config, handed to the app's own config callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {

	private static FTDApplication app(int availableLevels) throws Exception {
		FTDApplication app = (FTDApplication) RuntimeEnvironment.getApplication();
		app.createVersionCallback().postExecute(FileUtils.readFileToString(new File("stubs/server/data/config.json"), StandardCharsets.UTF_8)
				.replace("${port}", "18089").replace("${availableLevels}", String.valueOf(availableLevels)));
		return app;
	}

	@Test
	public void roundIsLockedUntilThePreviousOneIsFinished() throws Exception {
		FTDApplication app = app(6);
		List<Round<Level, LevelSD>> rounds = app.getRounds(null);

		assertFalse(app.isRoundLocked(rounds.get(0), null));
		assertTrue(app.isRoundLocked(rounds.get(1), rounds.get(0)));
		for (int i = 0; i < rounds.get(0).getLevelSD().getMaxDiff(); i++) {
			rounds.get(0).getLevelSD().setDifferenceFound(i);
		}
		assertFalse(app.isRoundLocked(rounds.get(1), rounds.get(0)));
		// a level not downloaded yet does not lock the one after it
		assertFalse(app.isRoundLocked(rounds.get(4), rounds.get(3)));
	}

	@Test
	public void pendingLevelIdsFollowTheFirstBatch() throws Exception {
		FTDApplication app = app(6);
		List<Round<Level, LevelSD>> rounds = app.getRounds(null);

		assertEquals(3, app.getPendingLevelCount());
		assertEquals(6, rounds.size());
		assertFalse(rounds.get(2).getLevelSD().isNotDownloaded());
		assertTrue(rounds.get(3).getLevelSD().isNotDownloaded() && rounds.get(5).getLevelSD().isNotDownloaded());
		assertTrue(app.hasLevelsToDownload());
		for (int levelId = 4; levelId <= 6; levelId++) {
			app.markLevelPurchased("ftdiva1", levelId);
		}
		assertFalse(app.hasLevelsToDownload());

		app = app(2);
		assertEquals(0, app.getPendingLevelCount());
		assertEquals(3, app.getRounds(null).size());
	}

	@Test
	public void downloadStatus() throws Exception {
		FTDApplication app = app(6);
		File zip = new File(AppUtils.getCacheDir(app), "ftdiva1_4.zip");

		app.saveDownloadInfo("ftdiva1_4", 5, Uri.fromFile(zip));
		assertTrue(app.isLevelDownloaded("ftdiva1", 4));
		app.unzipPendingDownloads(); // the zip is not there yet: the download is still in flight
		assertTrue(app.isLevelDownloaded("ftdiva1", 4));
		app.stopDownload("ftdiva1_4");
		assertFalse(app.isLevelDownloaded("ftdiva1", 4));

		File info = new File(AppUtils.getLevelsDir(app), "ftdiva1_4/info.json");
		FileUtils.copyFile(new File("stubs/server/data/levels/ftdiva1_4/info.json"), info);
		assertTrue(app.isLevelExists("ftdiva1", 4));
		assertFalse(app.isLevelCorrupted("ftdiva1", 4));
		FileUtils.writeStringToFile(info, "{broken", StandardCharsets.UTF_8);
		assertTrue(app.isLevelExists("ftdiva1", 4));
		assertTrue(app.isLevelCorrupted("ftdiva1", 4));
	}
}
