/*
 * Runs real activities against the test HTTP server from ServerTest and checks its request log,
 * Robolectric's shown dialogs and the analytics log lines read by flurry(). fetchConfig starts the
 * version check and waits until server data is present; requested looks only at paths logged after
 * this test instance was made. Network and loader work finish asynchronously, so results are
 * polled with waitFor, and the game field lets the @After method stop any game loop a test
 * started.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirelin.advar.interstitial.AdManager;
import com.brirelin.common.Constants;
import com.brirelin.common.advar.mobile.IAdManager;
import com.brirelin.common.advar.mobile.IAdVarListener;
import com.brirelin.template.ftclike.ftdexg3like.FTDExg3LikeLevelsActivity;
import com.brirelin.template.levelpack.storage.LevelPackSD;
import com.brirelin.template.levelpack.storage.Round;
import com.zendanor.ftdiva1.levelpack.storage.Level;
import com.zendanor.ftdiva1.levelpack.storage.LevelSD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ads, self-promotion and stats of the running app, with the ad SDK stand-ins (which never fill) and the stand-in
 * server's ad config (stubs/server/data/advar/config.json).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends ServerTest {
	/**
	 * Server paths are built from the app's own package, so this must match it; OTHER is the app
	 * the server's config promotes.
	 */
	private static final String PKG = "com.zendanor.ftdiva1";
	private static final String OTHER = "com.example.other";

	private final FTDApplication app = (FTDApplication) RuntimeEnvironment.getApplication();
	private FTDActivity game;
	/** Requests the stand-in server got before this test. */
	private final int before = server.getRequestPaths().size();

	@After
	public void stopGameLoop() {
		if (game != null) game.finishGame();
	}

	@Test
	public void configIsFetchedStoredToldAndUsedOnNextStart() throws Exception {
		final List<IAdManager> told = new ArrayList<>();
		app.getAdManager().addAdVarListener(new IAdVarListener() {
			@Override
			public void adVarServerDataChanged(IAdManager adManager) {
				told.add(adManager);
			}
		});
		// No block exists for this place before any fetch, so its later presence comes from the
		// fetched config.
		assertNull(app.getAdManager().getAdBlock(Constants.AD_WHERE.GAME_WIN_SCREEN_INTERSTITIAL));

		// Setting up the launcher is what sends the hello and config requests.
		Robolectric.buildActivity(FTDMainActivity.class).setup();
		waitFor(() -> app.getAdManager().hasAdVarServerData());

		assertTrue(requested("/advar/hello/" + PKG) && requested("/advar/config/" + PKG));
		// The listener fires exactly once, with the app's own manager.
		assertEquals(Arrays.asList(app.getAdManager()), told);
		// A manager built afterwards loads only what was stored, so version 2 and the block show
		// the fetched config survives into a later start.
		AdManager nextStart = new AdManager(app, app, app, false, false, "UTF-8", false);
		assertEquals(2, nextStart.getAdVarData().getVersion());
		assertNotNull(nextStart.getAdBlock(Constants.AD_WHERE.GAME_WIN_SCREEN_INTERSTITIAL));
		// sent once per install from the app's start, which may come before this test's first count
		waitFor(() -> server.getRequestPaths().contains("/stat/new/" + PKG));
	}

	@Test
	public void levelsScreenBannerShowsFetchedPromoAndOpensStoreWithRewardRequest() throws Exception {
		fetchConfig();
		FTDExg3LikeLevelsActivity levels = Robolectric.buildActivity(FTDExg3LikeLevelsActivity.class).setup().get();
		// The banner is the first child of the ad container; its drawable appears only after the
		// resource request completes.
		ImageView banner = (ImageView) ((ViewGroup) levels.findViewById(R.id.admob_ll)).getChildAt(0);
		waitFor(() -> banner.getDrawable() != null);
		assertTrue(requested("/advar/resource/" + PKG));

		// The click opens the store page for OTHER and reports a wait stat tagged with this
		// place's id, pl_b.
		banner.performClick();
		assertEquals("market://details?id=" + OTHER, shadowOf(levels).getNextStartedActivity().getDataString());
		waitFor(() -> requested("/stat/wait/" + PKG + "/pl_b/" + OTHER));

		// a device without an app store
		shadowOf(app).checkActivities(true);
		banner.performClick();
		// With checkActivities on, nothing resolves the store intent, so the second click starts
		// no activity.
		assertNull(shadowOf(levels).getNextStartedActivity());
	}

	@Test
	public void blankBannerShowsWhenThePromotedAppIsInstalled() throws Exception {
		fetchConfig();
		// Installed before the screen opens, so the promo for OTHER is not shown and the banner
		// carries the packaged resource image instead.
		install(OTHER);
		FTDExg3LikeLevelsActivity levels = Robolectric.buildActivity(FTDExg3LikeLevelsActivity.class).setup().get();
		ImageView banner = (ImageView) ((ViewGroup) levels.findViewById(R.id.admob_ll)).getChildAt(0);
		assertEquals(com.brirelin.advar.R.drawable.baner_thank_640_100_en, shadowOf(banner.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void roundEndShowsInGamePromoDialogAndBannerAndRewardsTheInstall() throws Exception {
		fetchConfig();
		ActivityController<FTDActivity> controller = Robolectric.buildActivity(FTDActivity.class).setup();
		game = controller.get();
		finishRound(game);

		// the dialog comes again with the icon fetched from the server's resource/
		waitFor(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Get 50 coins", shadowOf(dialog).getTitle().toString());
		assertEquals("Install Other Game and get 50 coins", shadowOf(dialog).getMessage().toString());
		// The round-end screen's win banner slot holds an image banner as well as the dialog.
		assertTrue(((ViewGroup) game.findViewById(R.id.admob_win_ll)).getChildAt(0) instanceof ImageView);
		// the ad stat server of the ad config
		assertTrue(requested("/advar/stat/android/v1/closeAd/" + PKG));
		assertTrue(flurry().contains("logEvent AdVarStat_promo_cmn {whom=" + OTHER + "}"));

		// The positive button opens the store for OTHER and reports a wait stat for the ig_td
		// place.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=" + OTHER, shadowOf(game).getNextStartedActivity().getDataString());
		waitFor(() -> requested("/stat/wait/" + PKG + "/ig_td/" + OTHER));

		// Coins are read before the install; taking the activity through pause to resume lets the
		// reward check see OTHER installed, send the promo stat and add the 50 coins named in the
		// dialog.
		int coins = app.getCoinsCount();
		install(OTHER);
		controller.pause().stop().restart().start().resume();
		waitFor(() -> requested("/stat/promo/" + PKG + "/ig_td/" + OTHER));
		assertEquals(coins + 50, app.getCoinsCount());
		assertTrue(flurry().contains("logEvent Promo Installed AdVar W {ig_td=" + OTHER + "}"));
	}

	@Test
	public void inGamePromoDialogAnsweredBeforeItsIconArrivesIsNotShownAgain() throws Exception {
		// the ad server holds the icon until the gate opens
		LevelsScreenTest.Gate gate = new LevelsScreenTest.Gate(false);
		try {
			// The first ${port} in the config file becomes the gate's port and every other one
			// 18089, and rechooseServer makes the manager pick again among this config's servers.
			AdChoiceTest.useConfig(app, org.apache.commons.io.FileUtils.readFileToString(new java.io.File("stubs/server/data/advar/config.json"), "UTF-8")
					.replaceFirst("\\$\\{port\\}", String.valueOf(gate.socket.getLocalPort())).replace("${port}", "18089"));
			app.getAdManager().getServerChooser().rechooseServer();
			game = Robolectric.buildActivity(FTDActivity.class).setup().get();
			finishRound(game);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Get 50 coins", shadowOf(dialog).getTitle().toString());
			// Answered while the icon request is still held by the closed gate.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

			gate.open.countDown();
			waitFor(() -> gate.answered.get() > 0);
			// Idles the main looper for about a second after the icon arrives so any delayed
			// re-show has time to run before the count is checked.
			for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) ShadowLooper.idleMainLooper();
			assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		} finally {
			// Closing in finally frees the gate's port even when an assertion fails.
			gate.socket.close();
		}
	}

	@Test
	public void inGamePromoDialogShowsWhenNoLevelIsLeft() throws Exception {
		fetchConfig();
		List<Round<Level, LevelSD>> rounds = app.getRounds(null);
		LevelPackSD<LevelSD> saved = new LevelPackSD<LevelSD>();
		for (Round<Level, LevelSD> round : rounds) {
			// Marks every difference of every round found and saves them, so the game opens on the
			// coming-soon view; the promo dialog must still appear there.
			for (int i = 0; i < round.getLevelSD().getMaxDiff(); i++) round.getLevelSD().setDifferenceFound(i);
			saved.addLevelSD(round.getLevelSD());
		}
		app.saveLevelPackSD(saved);
		game = Robolectric.buildActivity(FTDActivity.class).setup().get();

		assertEquals(View.VISIBLE, game.findViewById(R.id.soon).getVisibility());
		assertEquals("Get 50 coins", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void roundEndSdkPartThatDoesNotFillFallsThrough() throws Exception {
		// The only interstitial part is an SDK part that never fills; with loadAnthrAdIfFail the
		// manager logs the attempt and the failure, goes on to the site path, and reports closeAd
		// to the listed stat server, which is this test's server, yet shows no dialog.
		AdChoiceTest.useConfig(app, "{'version':99,'blocks':{'ws_i':{'probability':100,'type':'interstitial',"
				+ "'parts':[{'adType':'am','id':'ca-app-pub-0/1','weight':10}]}},'loadAnthrAdIfFail':true,"
				+ "'adVarStatServers':[{'ip':'127.0.0.1','port':'18089','name':'/advar/stat/','weight':1}]}");
		game = Robolectric.buildActivity(FTDActivity.class).setup().get();
		finishRound(game);

		List<String> events = flurry();
		assertTrue(events.contains("logEvent AdVarStat {attempt=am}"));
		assertTrue(events.contains("logEvent AdVarStat {fail=am}"));
		assertTrue(events.contains("logEvent AdVarStat_site_cmn_ntc {who=am}"));
		waitFor(() -> requested("/advar/stat/android/v1/closeAd/" + PKG));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void roundEndUsesThePreloadingManagerWhenTheConfigNamesIt() throws Exception {
		// withPreload selects the preloading manager; the ws_i part points by id at the ig_td
		// dialog block, whose title and body come from titleNR and bodyNR.
		AdChoiceTest.useConfig(app, "{'version':99,'interstitialMgrType':'withPreload','preloadIntst':true,'blocks':{"
				+ "'ws_i':{'probability':100,'type':'interstitial','parts':[{'adType':'sg','subType':'dialog','id':'ig_td','weight':1}]},"
				+ "'ig_td':{'probability':100,'type':'dialog','parts':[{'adType':'sg','packageId':'" + OTHER + "','weight':1,"
				+ "'icon':{},'titleNR':{'en':'Preloaded'},'bodyNR':{'en':'Try it'}}]}}}");
		game = Robolectric.buildActivity(FTDActivity.class).setup().get();
		finishRound(game);

		assertEquals("Preloaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// the auto-caching manager would have logged its attempt
		assertFalse(flurry().contains("logEvent AdVarStat {attempt=sg}"));
	}

	@Test
	public void privacyDialogShowsOnLauncherStartsUntilAccepted() {
		String title = app.getString(com.brirelin.advar.R.string.privacy_dialog_title);
		Robolectric.buildActivity(FTDMainActivity.class).setup();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(refused).getTitle().toString());
		refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		Robolectric.buildActivity(FTDMainActivity.class).setup();
		AlertDialog accepted = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(refused, accepted);
		assertEquals(title, shadowOf(accepted).getTitle().toString());
		accepted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Robolectric.buildActivity(FTDMainActivity.class).setup();
		assertEquals(accepted, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(flurry().contains("logEvent Privacy {" + app.getString(com.brirelin.advar.R.string.privacy_dialog_body) + "=accept}"));
	}

	private boolean requested(String path) {
		List<String> paths = server.getRequestPaths();
		// Only the slice after before is searched, and a path must match exactly.
		return paths.subList(before, paths.size()).contains(path);
	}

	private void fetchConfig() throws Exception {
		// tryToCheckVersion only starts the fetch, so readiness is polled.
		app.getAdManager().tryToCheckVersion();
		waitFor(() -> app.getAdManager().hasAdVarServerData());
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Registers just the package name with Robolectric's package manager.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static List<String> flurry() {
		// Messages logged under the analytics tag, in logging order.
		List<String> events = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryStandIn")) events.add(item.msg);
		return events;
	}
}
