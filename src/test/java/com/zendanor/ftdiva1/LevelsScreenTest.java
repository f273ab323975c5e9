/*
 * Drives the levels screen through its real list rows, dialogs and buttons. Setup always goes main
 * menu, start, levels activity, with saved progress and optional config edits applied first.
 * Downloads go either to the inherited server or to a Gate, a small socket server run by the test
 * itself. A Gate either holds each request until the test releases it or drops it unanswered,
 * which lets a test stop, restart or fail a download at a chosen moment. Row checks rebuild each
 * row from the adapter and read its header, result text and the one visible icon, so every
 * assertion reflects the adapter's current state.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirelin.template.AppUtils;
import com.brirelin.template.ftclike.ftdexg3like.FTDExg3LikeLevelsActivity;
import com.brirelin.template.levelpack.storage.LevelPackSD;
import com.brirelin.template.levelpack.storage.Round;
import com.zendanor.ftdiva1.levelpack.storage.Level;
import com.zendanor.ftdiva1.levelpack.storage.LevelSD;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The levels screen as a new user reaches it (main menu, start), with level downloads from the stand-in server.
 * Levels 1-3 are bundled, 4-6 downloadable (stubs/server/data/levels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelsScreenTest extends ServerTest {
	private FTDApplication app;
	private ActivityController<FTDExg3LikeLevelsActivity> controller;
	private FTDExg3LikeLevelsActivity levels;
	private ListView list;
	/** Config changes: 8 levels expected (2 coming soon), one other game with more levels. */
	private static final String[] MORE_LEVELS = {"\"expectedLevels\":6", "\"expectedLevels\":8",
			"\"maxMoreLevels\":0,\"moreLevels\":[]", "\"maxMoreLevels\":1,\"moreLevels\":[{\"packageId\":\"com.other.game\",\"text\":{\"en\":\"Other game\"}}]"};
	/**
	 * A config entry with a single download server on the fixed port. Tests replace it with a Gate
	 * entry so that every request goes to the Gate.
	 */
	private static final String DOWNLOAD_SERVERS = "\"downloadServers\":[{\"ip\":\"127.0.0.1\",\"port\":\"18089\",\"name\":\"/levels/\",\"weight\":1}]";

	@Test
	public void rowsShowBundledDownloadableComingSoonAndMoreLevels() throws Exception {
		open(0, MORE_LEVELS);

		// 6 available levels, plus 2 coming-soon rows (8 expected minus 6), plus 1 more-levels
		// row, make 9 rows.
		assertEquals(6 + 2 + 1, list.getAdapter().getCount());
		// The result column reads found/total differences. A downloadable level that is not on the
		// device shows "---" and no icon, and a coming-soon row shows an empty result.
		assertRow(0, "#1", "0/4", R.id.play);
		assertRow(1, "#2", "0/5", R.id.lock);
		assertRow(3, "#4", "---", 0);
		assertRow(6, "#7", "", 0);
		assertEquals("Coming soon", text(row(6), R.id.restart_label));
		assertRow(8, levels.getString(R.string.more_levels), "", 0);
		assertEquals("Other game", text(row(8), R.id.restart_label));
	}

	@Test
	public void unreadableSavedProgressShowsTheLevelsUnplayed() throws Exception {
		FTDApplication app = (FTDApplication) org.robolectric.RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPrefsName(), 0).edit().putString("lp_saved_data", "unreadable").commit();
		open(0);

		assertRow(0, "#1", "0/4", R.id.play);
	}

	@Test
	public void filterNarrowsTheList() throws Exception {
		open(1);
		Spinner spinner = (Spinner) levels.findViewById(R.id.spinner);

		spinner.setSelection(2); // finished
		ShadowLooper.idleMainLooper();
		// With only round 0 finished, the finished filter keeps 1 row and the unfinished filter
		// keeps the other 5 of the 6.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("#1", text(row(0), R.id.header));
		spinner.setSelection(1); // unfinished
		ShadowLooper.idleMainLooper();
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("#2", text(row(0), R.id.header));
	}

	@Test
	public void openRoundShowsHelpOnceThenStartsTheGame() throws Exception {
		open(1);

		// Round 1 is open because round 0 is finished. On the first visit, the help overlay comes
		// up and no activity starts until help_ok is clicked.
		tap(1);
		assertEquals(View.VISIBLE, levels.findViewById(R.id.help).getVisibility());
		assertNull(shadowOf(levels).getNextStartedActivity());
		levels.findViewById(R.id.help_ok).performClick();
		assertEquals(FTDActivity.class.getName(), shadowOf(levels).getNextStartedActivity().getComponent().getClassName());
		// Opening a new round sets the current round and leaves the selected index at -1.
		// Replaying a finished round sets the selected index to the tapped row, as the next test
		// checks.
		assertEquals(1, app.getCurrentRound());
		assertEquals(-1, app.getSelectedRoundIdx());

		// The second tap goes straight to the game, so the help overlay is shown only once.
		tap(1);
		assertEquals(FTDActivity.class.getName(), shadowOf(levels).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void finishedRoundStartsReplay() throws Exception {
		open(1);

		tap(0);
		assertEquals(FTDActivity.class.getName(), shadowOf(levels).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, app.getSelectedRoundIdx());
	}

	@Test
	public void lockedRoundShowsItsMessage() throws Exception {
		open(0);

		tap(1);
		assertEquals(levels.getString(R.string.level_locked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Finish level #1 first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(levels).getNextStartedActivity());
	}

	@Test
	public void levelReachedBySkippingStaysOpen() throws Exception {
		open(1);
		tap(1);
		levels.findViewById(R.id.help_ok).performClick();
		final FTDActivity game = Robolectric.buildActivity(FTDActivity.class, shadowOf(levels).getNextStartedActivity()).setup().get();
		try {
			// Finds 3 of level #2's differences, then skips to the next level with next, the
			// confirm button and continue. After that it waits for #3's counter to reset to "Found
			// 0 of" before finding 1 difference there.
			findDifferences(game, 3);
			game.findViewById(R.id.bttn_next).performClick();
			yes();
			game.findViewById(R.id.dialog_continue).performClick();
			waitFor(() -> text(game.getWindow().getDecorView(), R.id.change_status_txt).startsWith("Found 0 of"));
			findDifferences(game, 1);
		} finally {
			// The game is always finished, even after a failed step, so that no game activity is
			// left running into other tests.
			game.finishGame();
		}
		// Restarting and resuming the activity makes it rebuild its rows from saved progress. #2
		// shows 3/5 and #3 shows 1/3, and both keep the play icon even though #2 was never
		// finished.
		controller.pause().stop().restart().resume();

		assertRow(1, "#2", "3/5", R.id.play);
		assertRow(2, "#3", "1/3", R.id.play);
		tap(2);
		assertEquals(FTDActivity.class.getName(), shadowOf(levels).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void levelPicturesShowWhenTheScreenIsOpenedASecondTime() throws Exception {
		// The screen is opened and destroyed twice, so the second pass checks that pictures load
		// again in a newly built activity.
		for (int opened = 0; opened < 2; opened++) {
			open(0);
			final ImageView image = (ImageView) row(0).findViewById(R.id.image);
			// the level's 720x480 picture, scaled down, in place of the 48x48 loading placeholder
			waitFor(() -> image.getDrawable().getIntrinsicWidth() * 2 == image.getDrawable().getIntrinsicHeight() * 3);
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void comingSoonAndMoreLevelsTiles() throws Exception {
		open(0, MORE_LEVELS);

		// Row 6 is the first coming-soon row and row 8 is the more-levels row, as set up by
		// MORE_LEVELS.
		tap(6);
		assertEquals(levels.getString(R.string.this_level_will_come_soon), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tap(8);
		Intent store = shadowOf(levels).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.other.game", store.getDataString());
		// Tapping the other game's row also records its package id in the reward preferences.
		assertTrue(app.getSharedPreferences("advar_reward_prefs", 0).getString("reward_data_key", "").contains("com.other.game"));
	}

	@Test
	public void tappedLevelDownloadsAndBecomesPlayable() throws Exception {
		// With 3 rounds finished, round index 3 (level #4) is unlocked but not yet downloaded, so
		// tapping it asks to download.
		open(3);

		tap(3);
		assertEquals(levels.getString(R.string.download_level), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		yes();
		waitFor(levelExists(4));

		assertTrue(server.getRequestPaths().contains("/levels/ftdiva1_4"));
		// Once the level is unzipped into the levels directory, the downloaded zip is gone from
		// the cache.
		assertFalse(new File(AppUtils.getCacheDir(app), "ftdiva1_4.zip").exists());
		assertRow(3, "#4", "0/3", R.id.play);
		Round round = levels.getRounds(false).get(3);
		assertEquals(new File(AppUtils.getLevelsDir(app), "ftdiva1_4"), round.getLevelPackDir());
		assertTrue(new File(round.getLevelPackDir(), round.getLevel().getBg()).isFile());
	}

	@Test
	public void downloadButtonsFetchSeveralLevels() throws Exception {
		open(0);

		levels.findViewById(R.id.download_5_bttn).performClick();
		// The dialog and the toast both count 3 levels, which are the downloadable levels 4 to 6.
		assertEquals(String.format(levels.getString(R.string.download_n_levels), 3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		yes();
		assertEquals(String.format(levels.getString(R.string.downloading_n_levels), 3), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, levels.findViewById(R.id.download_all_bttn).getVisibility());
		waitFor(levelExists(4));
		waitFor(levelExists(5));
		waitFor(levelExists(6));
	}

	@Test
	public void downloadInProgressCanBeStopped() throws Exception {
		// A Gate that holds requests. It must be closed in the finally block so that its thread
		// stops accepting.
		Gate gate = new Gate(false);
		try {
			open(3, DOWNLOAD_SERVERS, "\"downloadServers\":[" + gate.server(1) + "]");
			tap(3);
			yes();
			// Waits until the request has reached the Gate, so the download is definitely in
			// progress before the second tap.
			waitFor(gateHit(gate));

			tap(3);
			assertEquals(levels.getString(R.string.break_download), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			yes();
			assertFalse(app.isLevelDownloaded("ftdiva1", 4));
			gate.open.countDown();
			// the stopped download's thread ends once the gate has answered
			final ThreadPoolExecutor downloads = ReflectionHelpers.getField(
					ReflectionHelpers.getField(ReflectionHelpers.getField(app, "downloadQueue"), "queue"), "executor");
			waitFor(() -> gate.answered.get() > 0 && downloads.getActiveCount() == 0);
			// The Gate did answer, but the stopped download does not install the level.
			assertFalse(app.isLevelExists("ftdiva1", 4));
			tap(3);
			// A stopped download is offered again as a repeat, not as a new download.
			assertEquals(levels.getString(R.string.repeat_download), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		} finally {
			gate.socket.close();
		}
	}

	@Test
	public void failedServerGivesWayToTheNext() throws Exception {
		Gate failing = new Gate(true);
		try {
			// The failing Gate is put first in the server list with weight 1000000, next to the
			// config's own servers. The test needs the Gate to have been hit while the level still
			// arrives from another server.
			open(3, "\"downloadServers\":[", "\"downloadServers\":[" + failing.server(1000000) + ",");
			tap(3);
			yes();
			waitFor(levelExists(4));
			assertTrue(failing.hits.get() > 0);
		} finally {
			failing.socket.close();
		}
	}

	@Test
	public void allServersFailingShowsServerNotResponds() throws Exception {
		Gate failing = new Gate(true);
		try {
			// With the failing Gate as the only server, no download can succeed. The error toast
			// carries the server-not-responding text plus a code line.
			open(3, DOWNLOAD_SERVERS, "\"downloadServers\":[" + failing.server(1) + "]");
			tap(3);
			yes();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return (levels.getString(R.string.server_not_responds_try_later) + "\ncode:999").equals(ShadowToast.getTextOfLatestToast());
				}
			});
			assertFalse(app.isLevelExists("ftdiva1", 4));
		} finally {
			failing.socket.close();
		}
	}

	@Test
	public void corruptLevelIsDownloadedAgain() throws Exception {
		open(3);
		tap(3);
		yes();
		waitFor(levelExists(4));
		File info = new File(AppUtils.getLevelsDir(app), "ftdiva1_4/info.json");
		// Overwriting info.json with invalid JSON is enough for the level to count as corrupted,
		// so tapping it offers a corrupted-level dialog.
		FileUtils.writeStringToFile(info, "{broken");

		tap(3);
		assertEquals(levels.getString(R.string.corrupted_level), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		yes();
		// The wait ends when the level is no longer corrupted, which happens once the fresh
		// download has replaced the broken file.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !app.isLevelCorrupted("ftdiva1", 4);
			}
		});
	}

	@Test
	public void pendingDownloadIsUnzippedOnReturn() throws Exception {
		open(3);
		File zip = new File(AppUtils.getCacheDir(app), "ftdiva1_5.zip");
		// Builds a finished download by hand: the zip is fetched straight into the cache and its
		// download info is saved. Only the return to the screen (restart, start, resume) has to
		// install it.
		FileUtils.copyURLToFile(new URL("http://127.0.0.1:" + server.getPort() + "/levels/ftdiva1_5"), zip);
		app.saveDownloadInfo("ftdiva1_5", 7, Uri.fromFile(zip));
		app.markLevelPurchased("ftdiva1", 5);

		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(app.isLevelExists("ftdiva1", 5));
		// After unzipping, the zip is removed from the cache, and the row shows #5 with 0/4 and
		// the play icon.
		assertFalse(zip.exists());
		assertRow(4, "#5", "0/4", R.id.play);
	}

	@Test
	public void inFlightDownloadIsNotForgottenOnReturn() throws Exception {
		Gate gate = new Gate(false);
		try {
			// The Gate holds the request so the download is still running when the activity
			// restarts.
			open(3, DOWNLOAD_SERVERS, "\"downloadServers\":[" + gate.server(1) + "]");
			tap(3);
			yes();
			waitFor(gateHit(gate));

			controller.pause().stop().restart().start().resume();
			// Restarting the activity does not drop the download in progress: the level still
			// counts as downloaded, and it arrives once the Gate is released.
			assertTrue(app.isLevelDownloaded("ftdiva1", 4));
			gate.open.countDown();
			waitFor(levelExists(4));
			assertRow(3, "#4", "0/3", R.id.play);
		} finally {
			gate.socket.close();
		}
	}

	/**
	 * Main menu, start, levels screen, with the given number of first rounds finished and, when changes (pairs of
	 * from/to texts) are given, the stand-in server's config changed by them.
	 */
	private void open(int finishedRounds, String... changes) throws Exception {
		FTDMainActivity main = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		app = (FTDApplication) main.getApplication();
		// Waits until the server config has reached the app, which shows as 6 available levels.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getAvailableLevelCount() == 6;
			}
		});
		// Applies each from/to pair to the config file text. Each from-text must appear, and the
		// failed assertion names the text that is missing. The count is fixed at 6 here.
		if (changes.length > 0) {
			String config = FileUtils.readFileToString(new File("stubs/server/data/config.json"), StandardCharsets.UTF_8)
					.replace("${port}", String.valueOf(server.getPort())).replace("${availableLevels}", "6");
			for (int i = 0; i < changes.length; i += 2) {
				assertTrue(changes[i], config.contains(changes[i]));
				config = config.replace(changes[i], changes[i + 1]);
			}
			app.createVersionCallback().postExecute(config);
		}
		// Marks every difference found in the rounds whose index is below finishedRounds. All
		// rounds are still added, so the saved pack covers every round. For example,
		// finishedRounds 1 fills only round 0, which gives "0/4" for #1 in one test and "#1" in
		// the finished filter in another.
		if (finishedRounds > 0) {
			LevelPackSD<LevelSD> sd = new LevelPackSD<LevelSD>();
			for (Round<Level, LevelSD> round : app.getRounds(null)) {
				for (int i = 0; round.getIdx() < finishedRounds && i < round.getLevelSD().getMaxDiff(); i++) {
					round.getLevelSD().setDifferenceFound(i);
				}
				sd.addLevelSD(round.getLevelSD());
			}
			app.saveLevelPackSD(sd);
		}
		main.findViewById(R.id.start).performClick();
		// The levels activity is built from the intent the menu started, so it gets whatever the
		// menu put in it.
		controller = Robolectric.buildActivity(FTDExg3LikeLevelsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		levels = controller.get();
		// Runs posted work so the list is filled before the first row is read.
		ShadowLooper.idleMainLooper();
		list = (ListView) levels.findViewById(R.id.list);
	}

	/**
	 * Builds a new view for the position from the adapter instead of reading the list's laid-out
	 * children, so rows that are off screen can be checked too.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private void tap(int position) {
		// The position also serves as the item id. The looper is then idled so that dialogs and
		// activity starts from the click have happened before the next assertion.
		list.performItemClick(row(position), position, position);
		ShadowLooper.idleMainLooper();
	}

	private static void yes() {
		// Always answers the latest dialog, so it must be called right after the dialog that the
		// previous step opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Header and result texts; shownIcon is the one of lock/play/replay that shows (0: none). */
	private void assertRow(int position, String header, String result, int shownIcon) {
		View row = row(position);
		assertEquals(header, text(row, R.id.header));
		assertEquals(result, text(row, R.id.result));
		// Each of the three icons is checked. The one named must be VISIBLE and the others
		// INVISIBLE, with the assertion message naming the row and the icon.
		for (int icon : new int[]{R.id.lock, R.id.play, R.id.replay}) {
			assertEquals(header + " icon " + levels.getResources().getResourceEntryName(icon),
					icon == shownIcon ? View.VISIBLE : View.INVISIBLE, row.findViewById(icon).getVisibility());
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Existence alone is not enough: a level that is still half written or broken must not end the
	 * wait.
	 */
	private Callable<Boolean> levelExists(final int levelId) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return app.isLevelExists("ftdiva1", levelId) && !app.isLevelCorrupted("ftdiva1", levelId);
			}
		};
	}

	private static Callable<Boolean> gateHit(final Gate gate) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return gate.hits.get() > 0;
			}
		};
	}

	/**
	 * A download (or ad) server of the test's own on a free port: a failing one drops every request unanswered; otherwise
	 * each request waits until the gate opens and is then answered from the stand-in server.
	 */
	static class Gate extends Thread {
		/**
		 * Port 0 takes a free port, with a backlog of 50, and the socket is bound to loopback
		 * only.
		 */
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final CountDownLatch open = new CountDownLatch(1);
		final AtomicInteger hits = new AtomicInteger();
		final AtomicInteger answered = new AtomicInteger();
		final boolean failing;

		/**
		 * The thread starts in the constructor and is a daemon, so a Gate that is never closed
		 * cannot keep the test JVM alive.
		 */
		Gate(boolean failing) throws Exception {
			this.failing = failing;
			setDaemon(true);
			start();
		}

		/**
		 * A JSON entry of the same shape as the config's download servers, pointing at this Gate
		 * with the given weight.
		 */
		String server(int weight) {
			return "{\"ip\":\"127.0.0.1\",\"port\":\"" + socket.getLocalPort() + "\",\"name\":\"/levels/\",\"weight\":" + weight + "}";
		}

		@Override
		public void run() {
			// Closing the socket makes accept throw. The exception is caught and the loop then
			// sees the socket closed and ends.
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					// Takes the path from the request line. For example, "GET /levels/ftdiva1_4
					// HTTP/1.1" gives "/levels/ftdiva1_4".
					String path = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().split(" ")[1];
					hits.incrementAndGet();
					// A failing Gate, or a held one not released within 20 seconds, closes the
					// connection without any reply. Either way hits was already counted, and
					// answered is not.
					if (!failing && open.await(20, TimeUnit.SECONDS)) {
						// Fetches the same path from the inherited server and relays it with
						// Content-Length and Connection: close. The client therefore reads exactly
						// the zip and then sees the end of the stream.
						byte[] zip = IOUtils.toByteArray(new URL("http://127.0.0.1:" + server.getPort() + path));
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + zip.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						s.getOutputStream().write(zip);
						answered.incrementAndGet();
					}
				} catch (Exception e) {
					// closed, or the client gave up
				}
			}
		}
	}
}
