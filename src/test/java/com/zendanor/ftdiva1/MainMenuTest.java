/*
 * Starts the main menu activity for each test and acts on one of its real views, then checks the
 * next started intent, a dialog, a text or an application setting. Some tests pause, stop and
 * restart the menu to check that it reads coins and progress again. Others wait for the server
 * config or the ad config to arrive before acting, using the inherited waitFor. The application
 * object is shared within a test, so settings changed through it affect the menus built
 * afterwards.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelin.template.ftclike.ftd3like.FTD3LikeSettingsActivity;
import com.brirelin.template.ftclike.ftdexg3like.FTDExg3LikeLevelsActivity;
import com.brirelin.template.levelpack.storage.LevelPackSD;
import com.brirelin.template.levelpack.storage.Round;
import com.zendanor.ftdiva1.levelpack.storage.Level;
import com.zendanor.ftdiva1.levelpack.storage.LevelSD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs of the main menu (FTDMainActivity, the launcher), each run through its real views.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends ServerTest {

	@Test
	public void startOpensLevelsScreen() {
		FTDMainActivity menu = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		menu.findViewById(R.id.start).performClick();
		// The start button opens the levels screen directly.
		assertStarted(menu, FTDExg3LikeLevelsActivity.class);
	}

	@Test
	public void coinsAndProgressAreReReadOnReturn() {
		ActivityController<FTDMainActivity> controller = Robolectric.buildActivity(FTDMainActivity.class).setup();
		FTDMainActivity menu = controller.get();
		FTDApplication app = (FTDApplication) menu.getApplication();
		// The menu is paused and stopped before the data changes, so only the restart path can
		// pick up the new values.
		controller.pause().stop();
		// away from the menu: coins spent and the first level finished, saved as the game screen does
		app.setCoinsCount(7);
		List<Round<Level, LevelSD>> rounds = app.getRounds(null);
		LevelSD first = rounds.get(0).getLevelSD();
		// Finishing every difference of round 0 and saving all rounds is what the progress title
		// then counts as 1 of the available levels.
		for (int i = 0; i < first.getMaxDiff(); i++) {
			first.setDifferenceFound(i);
		}
		LevelPackSD<LevelSD> saved = new LevelPackSD<LevelSD>();
		for (Round<Level, LevelSD> round : rounds) {
			saved.addLevelSD(round.getLevelSD());
		}
		app.saveLevelPackSD(saved);
		controller.restart().resume();
		// The coins text shows the new count, 7, after the restart.
		assertEquals("7", text(menu, R.id.ftd3like_menu_coins));
		// the progress title is redrawn by the refresh hook after the notice update
		assertEquals("1/" + app.getAvailableLevelCount(), text(menu, R.id.ftd3like_menu_progress_title));
	}

	@Test
	public void shareSendsReachedLevelWithStoreLinkThroughChooser() {
		FTDMainActivity menu = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		menu.findViewById(R.id.bttn_share).performClick();
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// With no saved progress, the reached level is 1. The text also ends with the game's store
		// link.
		assertTrue(text, text.startsWith("I have reached level 1 "));
		assertTrue(text, text.endsWith(" https://play.google.com/store/apps/details?id=com.zendanor.ftdiva1"));
	}

	@Test
	public void licenceAsksThenOpensLicencePage() {
		FTDMainActivity menu = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		menu.findViewById(R.id.bttn_cc).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The licence button shows a dialog first, and no page opens until its positive button is
		// clicked.
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(menu).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent page = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://creativecommons.org/licenses/by-sa/4.0/", page.getDataString());
	}

	@Test
	public void settingsOpensSettingsScreen() {
		FTDMainActivity menu = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		menu.findViewById(R.id.bttn_settings).performClick();
		assertStarted(menu, FTD3LikeSettingsActivity.class);
	}

	@Test
	public void flagSwitchesLanguageAndRebuildsMenuOnlyOnChange() {
		FTDMainActivity menu = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		// Picking the German flag stores the locale, finishes the menu and starts a new one.
		menu.findViewById(R.id.bttn_flag_de).performClick();
		assertEquals("de", ((FTDApplication) menu.getApplication()).getGameLocale());
		assertTrue(menu.isFinishing());
		Intent restart = shadowOf(menu).getNextStartedActivity();
		assertEquals(FTDMainActivity.class.getName(), restart.getComponent().getClassName());

		// The menu rebuilt from that intent runs in German.
		FTDMainActivity rebuilt = Robolectric.buildActivity(FTDMainActivity.class, restart).setup().get();
		assertEquals("de", rebuilt.getResources().getConfiguration().locale.getLanguage());
		// the same flag again: nothing happens
		rebuilt.findViewById(R.id.bttn_flag_de).performClick();
		// Picking the same flag again neither finishes the menu nor starts anything.
		assertFalse(rebuilt.isFinishing());
		assertNull(shadowOf(rebuilt).getNextStartedActivity());
	}

	@Test
	public void noticeOffersDownloadableLevels() throws Exception {
		final FTDMainActivity menu = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		final View download = menu.findViewById(R.id.notice_download_bttn);
		// the server's config announces more levels than are bundled
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return download.getVisibility() == View.VISIBLE;
			}
		});
		// The visible download button goes with a pending download count and the new-levels notice
		// text.
		assertTrue(((FTDApplication) menu.getApplication()).hasLevelsToDownload());
		assertEquals(menu.getString(R.string.new_levels_are_available_for_download), text(menu, R.id.notice_txt));
		// The notice button leads to the levels screen.
		download.performClick();
		assertStarted(menu, FTDExg3LikeLevelsActivity.class);
	}

	@Test
	public void backShowsExitPromoFromAdConfigElseCloses() throws Exception {
		FTDMainActivity menu = launchWithAdConfig().get();
		// Once the ad config has arrived, Back shows an exit promo titled "Get 50 coins" and keeps
		// the menu open. Only the negative button closes it.
		menu.onBackPressed();
		AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(promo.isShowing());
		assertEquals("Get 50 coins", shadowOf(promo).getTitle().toString());
		assertFalse(menu.isFinishing());
		promo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.isFinishing());

		// ad-free bought in the settings: the exit promo is limited, Back closes at once
		((FTDApplication) menu.getApplication()).setAdsFreeStatus(200);
		// A new menu built after the ad-free status is set finishes at once on Back, with no
		// promo.
		FTDMainActivity adFree = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		adFree.onBackPressed();
		assertTrue(adFree.isFinishing());
	}

	@Test
	public void bannerIsChosenAgainWhenTheAdConfigArrivesOnTheFirstStart() throws Exception {
		ActivityController<FTDMainActivity> controller = launchWithAdConfig();
		ViewGroup adview = (ViewGroup) controller.get().findViewById(R.id.adview);
		// The banner area holds exactly one image. Clicking it opens the store page of the package
		// named in the ad config, which shows the banner was chosen from the config that arrived
		// after start.
		assertEquals(1, adview.getChildCount());
		ImageView banner = (ImageView) adview.getChildAt(0);
		banner.performClick();
		assertEquals("market://details?id=com.example.other", shadowOf(controller.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void seventeenTapsOnTitleForceOnlineMode() {
		FTDMainActivity menu = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		FTDApplication app = (FTDApplication) menu.getApplication();
		View title = menu.findViewById(R.id.ftd3like_menu_game_name);
		// Sixteen taps on the title change nothing, and the seventeenth switches the app to
		// available.
		for (int i = 0; i < 16; i++) {
			title.performClick();
		}
		assertFalse(app.isAvailable());
		title.performClick();
		assertTrue(app.isAvailable());
	}

	private static ActivityController<FTDMainActivity> launchWithAdConfig() throws Exception {
		ActivityController<FTDMainActivity> controller = Robolectric.buildActivity(FTDMainActivity.class).setup();
		final FTDApplication app = (FTDApplication) controller.get().getApplication();
		// Returns only after the ad manager holds the server's ad data, so back and banner tests
		// act on the loaded ad config.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getAdManager().hasAdVarServerData();
			}
		});
		return controller;
	}

	private static void assertStarted(FTDMainActivity menu, Class<?> screen) {
		// Reads and consumes the next started intent, so each call checks the next activity start
		// in turn.
		assertEquals(screen.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(FTDMainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
