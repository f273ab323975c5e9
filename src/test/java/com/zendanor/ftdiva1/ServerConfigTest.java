/*
 * Checks how the app fetches, stores and shows the game config from the stub server. Each test
 * records how many times the server has seen the config path, starts activities, and idles the
 * main looper through waitFor until the application holds a latest version. It then compares the
 * request count, the main menu views, the levels screen and the stored data. One test swaps the
 * shared server for one with other data and always restarts it on the default data and port 18089,
 * because later tests rely on that. setNetwork fakes the connection state and is shared with the
 * update-check tests.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.brirelin.common.rest.RestProviderVolley;
import com.brirelin.common.storage.GameVersion;
import com.brirelin.common.utils.ZipUtil;
import com.brirelin.template.ftclike.ftdexg3like.FTDExg3LikeLevelsActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import stubserver.StubServer;

/**
 * Game config from the server: fetched when the main menu resumes (or the network returns), stored for the next
 * start, and shown by the main menu's notice and promo message and by the levels screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest extends ServerTest {
	/**
	 * The config request path. count matches it exactly, so a path with a query string would not
	 * be counted.
	 */
	private static final String CONFIG_PATH = "/config/com.zendanor.ftdiva1";

	/** Waits until every request the app has sent is answered and the answer delivered. */
	private static void waitForAnswers() throws Exception {
		// Uses reflection to reach into the shared RestProviderVolley's queue and get the set of
		// requests not yet finished. The set is read under its own lock because the queue's
		// threads change it.
		final Set<?> inFlight = ReflectionHelpers.getField(ReflectionHelpers.getField(RestProviderVolley.getInstance(), "mRequestQueue"), "mCurrentRequests");
		// An empty set means every request has finished. waitFor keeps idling the main looper
		// meanwhile, so answers posted to it are delivered.
		waitFor(() -> {
			synchronized (inFlight) {
				return inFlight.isEmpty();
			}
		});
	}

	/**
	 * Sets the active network to a connected Wi-Fi network when on, or to none when off. Changing
	 * this shadow state sends no broadcast, so tests send CONNECTIVITY_ACTION themselves.
	 */
	static void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Counts every request for exactly this path over the server's whole life. Tests therefore
	 * compare against a count taken before their own steps.
	 */
	private static long count(String path) {
		return server.getRequestPaths().stream().filter(path::equals).count();
	}

	private static String text(FTDMainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mainMenuFetchesConfigStoresItAndRefreshesMenuAndLevelsScreen() throws Exception {
		final FTDApplication app = (FTDApplication) RuntimeEnvironment.getApplication();
		// Before any config is fetched, the levels screen has 3 rounds. The same instance is
		// checked again at the end to show it refreshed itself.
		FTDExg3LikeLevelsActivity levels = Robolectric.buildActivity(FTDExg3LikeLevelsActivity.class).setup().get();
		assertEquals(3, levels.getRounds(false).size());
		long before = count(CONFIG_PATH);
		ActivityController<FTDMainActivity> controller = Robolectric.buildActivity(FTDMainActivity.class).setup();
		FTDMainActivity menu = controller.get();
		// setup runs onResume, which starts the config fetch. Waiting for getLatestVersion ties
		// the checks below to the delivered answer.
		waitFor(() -> app.getLatestVersion() != null);

		// Exactly one request: a second fetch during start-up would push the count above before +
		// 1.
		assertEquals(before + 1, count(CONFIG_PATH));
		int available = app.getLatestVersion().getGameData().getAvailableLevels();
		assertTrue(available > 3);
		assertEquals(available, app.getAvailableLevelCount());
		// The progress title is completed rounds over available rounds, so with no round played
		// and N levels on the server it reads "0/N".
		assertEquals("0/" + available, text(menu, R.id.ftd3like_menu_progress_title));
		// The server has more levels but no higher version. The menu therefore offers the level
		// download and hides both the update button and the promo message.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.notice_download_bttn).getVisibility());
		assertEquals(menu.getString(R.string.new_levels_are_available_for_download), text(menu, R.id.notice_txt));
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.notice_bttn).getVisibility());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.server_message).getVisibility());
		assertEquals(available, levels.getRounds(false).size());

		// resuming again within the code's 3 hours asks nothing
		controller.pause().resume();
		// Pause and resume run the resume check again. waitForAnswers makes sure any request it
		// sent has been answered before the count is compared.
		waitForAnswers();
		assertEquals(before + 1, count(CONFIG_PATH));

		// the next start reads the stored game data
		app.initDependencies();
		assertEquals(available, app.getCurrentVersion().getGameData().getAvailableLevels());
	}

	@Test
	public void higherServerVersionShowsUpdateNoticeAndPromoWithItsLink() throws Exception {
		// Replaces the shared server with one serving the data-newer directory, chosen through the
		// stubserver.data property the server reads when it starts. The finally block clears the
		// property and restarts on the default data, so later tests see the usual config.
		server.stop();
		System.setProperty("stubserver.data", "stubs/server/data-newer");
		try {
			server = StubServer.start(18089);
			final FTDApplication app = (FTDApplication) RuntimeEnvironment.getApplication();
			FTDMainActivity menu = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
			waitFor(() -> app.getLatestVersion() != null);

			// A higher server version switches the notice to the update button and text, hides the
			// download button, and shows the promo message taken from the config.
			assertEquals(View.VISIBLE, menu.findViewById(R.id.notice_bttn).getVisibility());
			assertEquals(menu.getString(R.string.update_the_game), text(menu, R.id.notice_txt));
			assertEquals(View.INVISIBLE, menu.findViewById(R.id.notice_download_bttn).getVisibility());
			assertEquals(View.VISIBLE, menu.findViewById(R.id.server_message).getVisibility());
			assertEquals("Try our new game", text(menu, R.id.server_message));
			// Clicking the promo message must start an ACTION_VIEW intent carrying the link from
			// the config.
			menu.findViewById(R.id.server_message).performClick();
			Intent opened = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("https://example.org/newgame", opened.getDataString());
		} finally {
			System.clearProperty("stubserver.data");
			server.stop();
			server = StubServer.start(18089);
		}
	}

	@Test
	public void networkReturningReachesObserversAndFetchesConfig() throws Exception {
		final FTDApplication app = (FTDApplication) RuntimeEnvironment.getApplication();
		long before = count(CONFIG_PATH);
		// With no active network, starting the menu must not send the config request.
		// waitForAnswers ensures nothing is still in flight before counting.
		setNetwork(false);
		Robolectric.buildActivity(FTDMainActivity.class).setup();
		waitForAnswers();
		assertEquals(before, count(CONFIG_PATH));

		setNetwork(true);
		// Restoring the shadow network alone goes unnoticed by the app. The broadcast is what
		// reaches its receivers and starts the fetch.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> app.getLatestVersion() != null);
		assertEquals(before + 1, count(CONFIG_PATH));
	}

	@Test
	public void versionComparison() {
		FTDApplication app = (FTDApplication) RuntimeEnvironment.getApplication();
		// Before any latest version is set, both checks report false.
		assertFalse(app.hasNewServerVersion());
		assertFalse(app.hasNewLevelPacks());
		// Each row is server version, game version and level-packs version. The test expects an
		// update only for a higher server or game version, {2,1,0} and {1,2,0}, and none for
		// {0,1,0} or {1,0,0}. New level packs are expected only for {1,1,1}, not for the lower
		// {1,1,-1}.
		int[][] serverGamePacks = {{1, 1, 0}, {2, 1, 0}, {1, 2, 0}, {0, 1, 0}, {1, 0, 0}, {1, 1, 1}, {1, 1, -1}};
		boolean[] newVersion = {false, true, true, false, false, false, false};
		boolean[] newPacks = {false, false, false, false, false, true, false};
		for (int i = 0; i < serverGamePacks.length; i++) {
			GameVersion latest = new GameVersion();
			latest.setServerVersion(serverGamePacks[i][0]);
			latest.setGameVersion(serverGamePacks[i][1]);
			latest.setLevelPacksVersion(serverGamePacks[i][2]);
			app.setLatestVersion(latest);
			assertEquals(Arrays.toString(serverGamePacks[i]), newVersion[i], app.hasNewServerVersion());
			assertEquals(Arrays.toString(serverGamePacks[i]), newPacks[i], app.hasNewLevelPacks());
		}
	}

	/**
	 * The timeout turns an endless loop on bad input into a failure instead of a hung build.
	 */
	@Test(timeout = 10000)
	public void emptyOrCutZippedConfigFailsInsteadOfLooping() throws Exception {
		// Zips a real config, then feeds unzipByteArray an empty array and the first half of the
		// zipped bytes. Both inputs must throw IOException.
		byte[] zipped = ZipUtil.zipByteArray(FileUtils.readFileToByteArray(new File("stubs/server/data/config.json")));
		for (byte[] bad : new byte[][]{new byte[0], Arrays.copyOf(zipped, zipped.length / 2)}) {
			try {
				ZipUtil.unzipByteArray(bad);
				fail("no IOException for " + bad.length + " bytes");
			} catch (IOException expected) {
			}
		}
	}
}
