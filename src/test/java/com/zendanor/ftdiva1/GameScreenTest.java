/*
 * Plays the game screen through real taps, clicks and dialogs. start builds FTDActivity, waits
 * until the loop has filled the status text or shown the coming-soon view, and records the
 * activity in started so @After finishes every loop thread. tap and tapItem give level image
 * coordinates that go through the panes' touch handling; marks counts views beside a pane, one
 * more for each found difference; played reads the private sound pool by reflection. Level 1
 * starts with 4 differences and 50 coins.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelin.template.ftclike.FTCGameLikeActivity;
import com.zendanor.ftdiva1.levelpack.storage.LevelItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The game screen (FTDActivity) as the manifest's application runs it: taps go through the panes' PhotoViewAttacher
 * touch handling, buttons are clicked, the game loop's thread is waited for with bounded waits.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest extends ServerTest {
	private final List<FTDActivity> started = new ArrayList<>();

	@After
	public void stopLoops() {
		for (FTDActivity a : started) a.finishGame();
	}

	private FTDApplication app() {
		return (FTDApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the game screen and waits until the loop plays and the found marks are restored. */
	private FTDActivity start() throws Exception {
		// setup takes the activity through resume, but the game loop fills the status text later,
		// hence the wait.
		final FTDActivity a = Robolectric.buildActivity(FTDActivity.class).setup().get();
		started.add(a);
		// When no level is playable the coming-soon view shows and the status text stays empty, so
		// either condition ends the wait.
		waitFor(() -> a.findViewById(R.id.soon).getVisibility() == View.VISIBLE || text(a, R.id.change_status_txt).length() > 0);
		return a;
	}

	private static String text(FTDActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tapItem(FTDActivity a, ImageView pane, int i) {
		// Taps the item's mark point, which hits only where a zone covers that point;
		// hitsAreJudgedByZonesNotByTheMarkPoint shows that is not always so.
		LevelItem item = a.getRound().getLevel().getItems().get(i);
		tap(a, pane, item.getX(), item.getY());
	}

	private static int marks(ImageView pane) {
		// Counts every child of the pane's parent, the pane included, so tests compare differences
		// such as left + 2 rather than absolute counts.
		return ((ViewGroup) pane.getParent()).getChildCount();
	}

	private static boolean played(FTDActivity a, int rawId) throws Exception {
		// soundPool is private to FTCGameLikeActivity, so the field is looked up on that class,
		// not on FTDActivity.
		java.lang.reflect.Field f = FTCGameLikeActivity.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(a)).wasResourcePlayed(rawId);
	}

	private static void click(FTDActivity a, int id) {
		a.findViewById(id).performClick();
		// Runs what the click posted, such as a dialog, before the test reads it.
		ShadowLooper.idleMainLooper();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// ---- jobs

	@Test
	public void levelLoadsPictureOverlayLevelAndCoins() throws Exception {
		FTDActivity a = start();
		assertEquals("Level 1", text(a, R.id.level));
		assertEquals("50", text(a, R.id.coins));
		assertEquals("Found 0 of 4", text(a, R.id.change_status_txt));
		// Both panes and the items overlay must have a picture once the level is loaded.
		assertNotNull(a.bgImage.getDrawable());
		assertNotNull(a.bgImage2.getDrawable());
		assertNotNull(a.itemsImage.getDrawable());
		assertEquals(View.VISIBLE, a.itemsImage.getVisibility());
	}

	@Test
	public void downloadedLevelLoadsFromTheLevelsDir() throws Exception {
		// The game data must be refreshed from the server before level 4 can be downloaded; it is
		// then marked purchased and the test waits until it exists.
		app().refresh(false);
		waitFor(() -> !app().getCurrentVersion().getGameData().isInitial());
		app().startDownload(new com.brirelin.template.ftclike.FTCGameLikeApplication.RestDownloadSource("ftdiva1_4", app().getDownloadServerChooser(), app().getRequestDebugInfo(0)), "ftdiva1_4", "#4");
		app().markLevelPurchased("ftdiva1", 4);
		waitFor(() -> app().isLevelExists("ftdiva1", 4));
		// Round indices start at 0, so 3 is level 4, which has 3 differences.
		app().setCurrentRound(3);
		FTDActivity a = start();
		assertEquals("Level 4", text(a, R.id.level));
		assertTrue(a.getRound().isExternal());
		assertNotNull(a.itemsImage.getDrawable());
		tapItem(a, a.bgImage, 0);
		assertEquals("Found 1 of 3", text(a, R.id.change_status_txt));
	}

	@Test
	public void tapOnDifferenceInEitherPaneMarksBothPanes() throws Exception {
		FTDActivity a = start();
		int left = marks(a.bgImage), right = marks(a.bgImage2);
		tapItem(a, a.bgImage, 0);
		assertEquals("Found 1 of 4", text(a, R.id.change_status_txt));
		assertTrue(played(a, R.raw.bonus));
		// The second find is tapped on the other pane; each find adds one mark to each pane, hence
		// +2 on both sides.
		tapItem(a, a.bgImage2, 1);
		assertEquals("Found 2 of 4", text(a, R.id.change_status_txt));
		assertEquals(left + 2, marks(a.bgImage));
		assertEquals(right + 2, marks(a.bgImage2));
		assertFalse(played(a, R.raw.wrong));
	}

	@Test
	public void threeQuickMissesPlayWrongSoundAndOfferHint() throws Exception {
		FTDActivity a = start();
		// (10, 470) hits no zone of level 1; two misses play the wrong sound without a dialog, the
		// third brings the hint offer, and nothing counts as found.
		tap(a, a.bgImage, 10, 470);
		tap(a, a.bgImage2, 10, 470);
		assertTrue(played(a, R.raw.wrong));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap(a, a.bgImage, 10, 470);
		assertEquals(a.getString(R.string.use_hint), dialogMessage());
		assertEquals("Found 0 of 4", text(a, R.id.change_status_txt));
	}

	@Test
	public void hintChargesCostAndBlinksAreaOverUnfoundDifference() throws Exception {
		FTDActivity a = start();
		tapItem(a, a.bgImage, 0);
		click(a, R.id.bttn_help);
		assertEquals(String.format(a.getString(R.string.do_you_really_want_to_get_a_clue), 10), dialogMessage());
		confirm();
		// The hint costs 10: 50 - 10 = 40.
		assertEquals("40", text(a, R.id.coins));
		final ImageView hint = a.getHintView();
		waitFor(() -> hint.getVisibility() == View.VISIBLE);
		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) hint.getLayoutParams();
		// Maps the hint's centre from pane pixels back through the pane width and 720; e.g. margin
		// 100, drawable 40 wide and pane 360 wide give (100 + 20) / 360 * 720 = 240.
		float cx = (lp.leftMargin + hint.getDrawable().getIntrinsicWidth() / 2f) / a.bgImage.getWidth() * 720;
		boolean overUnfound = false;
		for (LevelItem item : a.getRound().getLevel().getItems())
			overUnfound |= !item.isFound() && Math.abs(item.getX() - cx) < 5;
		assertTrue(overUnfound);
	}

	@Test
	public void loopGoesOnOnceAfterTheScreenIsLeftAndResumed() throws Exception {
		org.robolectric.android.controller.ActivityController<FTDActivity> c = Robolectric.buildActivity(FTDActivity.class).setup();
		final FTDActivity a = c.get();
		started.add(a);
		waitFor(() -> text(a, R.id.change_status_txt).length() > 0);
		// The loop thread is read by reflection so the test can prove that leaving and resuming
		// ends the first thread and leaves a single loop running.
		GameLoop loop = org.robolectric.util.ReflectionHelpers.<FindTheChangesView>getField(a, "gameController").getLoop();
		Thread first = org.robolectric.util.ReflectionHelpers.getField(loop, "thread");
		c.pause().stop().restart().start().resume();
		assertFalse(first.isAlive());
		finishRound(a);
		click(a, R.id.dialog_continue);
		waitFor(() -> text(a, R.id.change_status_txt).equals("Found 0 of 5"));
	}

	@Test
	public void hintWithoutEnoughCoinsOffersCoinShop() throws Exception {
		FTDActivity a = start();
		// 50 - 45 = 5, less than the 10-coin hint, so confirming opens the coin shop and the
		// balance stays 5.
		app().changeCoins(-45);
		click(a, R.id.bttn_help);
		assertEquals(a.getString(R.string.you_do_not_have_enough_coins_for_tips), dialogMessage());
		confirm();
		assertEquals("5", text(a, R.id.coins));
		assertEquals(com.bravaren.template.buycoins.BuyCoinsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void zoomStepsKeepPanesInStep() throws Exception {
		FTDActivity a = start();
		// Each zoom step adds 0.8 to the scale, from 1.8 to 2.6, and all three attachers keep the
		// same display rect, so a tap after zooming still finds item 3.
		click(a, R.id.bttn_zoom);
		assertEquals(1.8f, a.attacher.getScale(), 0.01f);
		assertEquals(a.attacher.getDisplayRect().left, a.attacher2.getDisplayRect().left, 0.01f);
		click(a, R.id.bttn_zoom);
		assertEquals(2.6f, a.attacher2.getScale(), 0.01f);
		assertEquals(a.attacher.getDisplayRect().right, a.itemsAttacher.getDisplayRect().right, 0.01f);
		tapItem(a, a.bgImage2, 3);
		assertEquals("Found 1 of 4", text(a, R.id.change_status_txt));
	}

	@Test
	public void skipNeedsHalfFoundThenChargesAndEndsWithNoCoins() throws Exception {
		FTDActivity a = start();
		// With nothing found, skipping only explains the half-found rule and its cost of 20; after
		// 2 of 4 it asks to confirm, charges 50 - 20 = 30 and ends the round with 0 coins earned.
		click(a, R.id.bttn_next);
		assertEquals(String.format(a.getString(R.string.postpone_na_logic), 20), dialogMessage());
		tapItem(a, a.bgImage, 0);
		tapItem(a, a.bgImage, 1);
		click(a, R.id.bttn_next);
		assertEquals(a.getString(R.string.do_you_really_want_to_postpone_level), dialogMessage());
		confirm();
		assertEquals("30", text(a, R.id.coins));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dialog_round_end).getVisibility());
		assertEquals("0", text(a, R.id.dialog_coins));
		click(a, R.id.dialog_continue);
		assertEquals("Level 2", text(a, R.id.level));
	}

	@Test
	public void findingAllEndsRoundWithCoinsShareAndContinue() throws Exception {
		FTDActivity a = start();
		// Finding all 4 pays 5 (50 + 5 = 55); the share intent wraps one whose text starts with
		// the reached level and game id, and continuing opens level 2 with 5 differences while
		// round 0 stays finished.
		finishRound(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.dialog_round_end).getVisibility());
		assertEquals("5", text(a, R.id.dialog_coins));
		assertEquals("55", text(a, R.id.coins));
		click(a, R.id.dialog_share);
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(String.format(a.getString(R.string.i_have_reached_level), 2, app().getGameId())));
		click(a, R.id.dialog_continue);
		waitFor(() -> text(a, R.id.change_status_txt).equals("Found 0 of 5"));
		assertEquals("Level 2", text(a, R.id.level));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.dialog_round_end).getVisibility());
		assertTrue(app().getRounds(null).get(0).isFinished());
	}

	@Test
	public void progressIsKeptAndFoundMarksRestored() throws Exception {
		FTDActivity a = start();
		// Item 2's find survives finishing and restarting, and tapping it again counts as a miss
		// with the wrong sound.
		tapItem(a, a.bgImage, 2);
		int left = marks(a.bgImage);
		a.finishGame();
		FTDActivity b = start();
		assertEquals("Found 1 of 4", text(b, R.id.change_status_txt));
		assertEquals(left, marks(b.bgImage));
		assertTrue(b.getRound().getLevel().getItems().get(2).isFound());
		tapItem(b, b.bgImage, 2);
		assertEquals("Found 1 of 4", text(b, R.id.change_status_txt));
		assertTrue(played(b, R.raw.wrong));
	}

	@Test
	public void replayOfFinishedRoundStartsCleanAndPaysReplayReward() throws Exception {
		finishRound(start());
		// Selecting round 0 again replays level 1 from 0 found; skipping is refused with the
		// replay message, and finishing pays 5 more: 55 + 5 = 60.
		app().setSelectedRoundIdx(0);
		FTDActivity a = start();
		assertEquals("Level 1", text(a, R.id.level));
		assertEquals("Found 0 of 4", text(a, R.id.change_status_txt));
		tapItem(a, a.bgImage, 0);
		tapItem(a, a.bgImage, 1);
		click(a, R.id.bttn_next);
		assertEquals(a.getString(R.string.postpone_na_replay), dialogMessage());
		for (int i = 2; i < 4; i++) tapItem(a, a.bgImage, i);
		assertEquals("5", text(a, R.id.dialog_coins));
		assertEquals("60", text(a, R.id.coins));
	}

	@Test
	public void comingSoonWhenNoPlayableLevelIsLeft() throws Exception {
		app().refresh(false);
		waitFor(() -> !app().getCurrentVersion().getGameData().isInitial());
		// Round index 2 is level 3; after it is finished, continuing shows the coming-soon view
		// with the available and total level counts, and the levels button opens the levels
		// screen.
		app().setCurrentRound(2);
		FTDActivity a = start();
		assertEquals("Level 3", text(a, R.id.level));
		finishRound(a);
		click(a, R.id.dialog_continue);
		assertEquals(View.VISIBLE, a.findViewById(R.id.soon).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.game_root).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.coming_soon_data).getVisibility());
		assertEquals(String.valueOf(app().getAvailableLevelCount()), text(a, R.id.levels_has));
		assertEquals(String.valueOf(app().getTotalLevelCount()), text(a, R.id.levels_expected));
		click(a, R.id.bttn_levels);
		assertEquals(app().getLevelsActivityClass().getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void soundButtonTurnsSoundOff() throws Exception {
		FTDActivity a = start();
		// With sound off a find still counts but no bonus sound is played; a second click turns
		// sound back on.
		click(a, R.id.bttn_sound);
		assertFalse(app().isSoundEnabled());
		tapItem(a, a.bgImage, 0);
		assertEquals("Found 1 of 4", text(a, R.id.change_status_txt));
		assertFalse(played(a, R.raw.bonus));
		click(a, R.id.bttn_sound);
		assertTrue(app().isSoundEnabled());
	}

	@Test
	public void authorLinkShowsWhenLevelNamesItsAuthor() throws Exception {
		FTDActivity a = start();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.author_link).getVisibility());
		a.finishGame();
		app().setCurrentRound(1);
		a = start();
		assertEquals("(C) Jane Doe", text(a, R.id.copyright));
		assertEquals(View.VISIBLE, a.findViewById(R.id.author_link).getVisibility());
		click(a, R.id.author_link);
		assertEquals("https://example.org/jane", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void backLeavesTheGame() throws Exception {
		FTDActivity a = start();
		// Back finishes the activity.
		a.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	// ---- rules

	@Test
	public void hitsAreJudgedByZonesNotByTheMarkPoint() throws Exception {
		app().setCurrentRound(1); // level 2: item 3 is marked at (180,395) with zones at (120,395) and (240,395), r 30
		FTDActivity a = start();
		tap(a, a.bgImage, 180, 395);
		assertEquals("Found 0 of 5", text(a, R.id.change_status_txt));
		tap(a, a.bgImage, 410, 80); // 50 from the zone (360,80) of r 42
		assertEquals("Found 0 of 5", text(a, R.id.change_status_txt));
		tap(a, a.bgImage2, 250, 400);
		// (250, 400) on the right pane is about 11 from the zone at (240, 395), within its r 30,
		// so item 3 is found.
		assertEquals("Found 1 of 5", text(a, R.id.change_status_txt));
		assertTrue(a.getRound().getLevel().getItems().get(3).isFound());
		tap(a, a.bgImage, 120, 395); // the other zone of the found item
		assertEquals("Found 1 of 5", text(a, R.id.change_status_txt));
	}

	@Test
	public void rewardIsLoweredByHintsDownToTheFloor() throws Exception {
		FTDActivity a = start();
		// Three hints at 10 each: 50 - 30 = 20; the round reward of 5 drops to 1, giving 20 + 1 =
		// 21.
		for (int i = 0; i < 3; i++) {
			click(a, R.id.bttn_help);
			confirm();
		}
		assertEquals("20", text(a, R.id.coins));
		finishRound(a);
		assertEquals("1", text(a, R.id.dialog_coins));
		assertEquals("21", text(a, R.id.coins));
	}
}
