/*
 * Checks how coins are earned and spent, starting each test from the 50-coin balance the
 * assertions build on. The billing result is switched with InAppBillingService.setPaid and reset
 * after every test. Install and rate rewards are paid when an activity comes back to the
 * foreground, so tests drive the pause-to-resume cycle, and settle gives the background
 * installed-apps scan time to post its result.
 */
package com.zendanor.ftdiva1;

import static com.zendanor.ftdiva1.SettingsTest.answer;
import static com.zendanor.ftdiva1.SettingsTest.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.bravaren.template.buycoins.BuyCoinsActivity;
import com.bravaren.template.getcoins.GetCoinsActivity;
import com.brirelin.common.Constants;
import com.brirelin.template.AppsForCoinsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Coins: the coin shop through the billing stand-in, apps for coins, the self-promo list, the rate award, the
 * in-game ad-free buttons and the coin rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest extends ServerTest {

	@After
	public void unpaid() {
		// setPaid is called on the class, so without this reset a paid setting would carry into
		// the next test's purchases.
		InAppBillingService.setPaid(false);
	}

	@Test
	public void coinShopSellsFivePacksOnlyWhenTheStoreSaysPaid() {
		ActivityController<BuyCoinsActivity> c = Robolectric.buildActivity(BuyCoinsActivity.class).setup();
		BuyCoinsActivity a = c.get();
		FTDApplication app = (FTDApplication) a.getApplication();
		// Lets work posted during setup run before the button labels are read.
		ShadowLooper.idleMainLooper();
		// Parallel arrays: the i-th button must be labelled with the i-th pack, e.g. buy2500
		// starts with "2500 coins".
		int[] packs = {400, 900, 2500, 7000, 25000};
		int[] ids = {R.id.buy400, R.id.buy900, R.id.buy2500, R.id.buy7000, R.id.buy25000};
		for (int i = 0; i < ids.length; i++) {
			assertTrue(((Button) a.findViewById(ids[i])).getText().toString().startsWith(packs[i] + " coins"));
		}

		a.findViewById(R.id.buy400).performClick();
		ShadowLooper.idleMainLooper();
		// Unpaid: only a toast, and the balance stays at the starting 50.
		assertEquals(a.getString(R.string.coins_not_purchased), ShadowToast.getTextOfLatestToast());
		assertEquals(50, app.getCoinsCount());

		InAppBillingService.setPaid(true);
		a.findViewById(R.id.buy900).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.purchased_n_coins, 900), ShadowToast.getTextOfLatestToast());
		// 50 + 900 = 950, and no purchase is left pending in the billing service afterwards.
		assertEquals(950, app.getCoinsCount());
		assertTrue(InAppBillingService.getPurchases().isEmpty());

		a.findViewById(R.id.get_free_coins_bttn).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AppsForCoinsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("removeBuyCoinsBttn", false));
	}

	@Test
	public void appsForCoinsPaysAnInstalledAppOnceOnReturn() throws Exception {
		// the main menu asks the server for the ad config, whose list block names the promoted apps
		FTDApplication app = (FTDApplication) Robolectric.buildActivity(FTDMainActivity.class).setup().get().getApplication();
		// The list screen fills from the config's list block, so it opens only once that block is
		// present.
		waitFor(() -> app.getAdManager().getAdVarData().getAdBlock(Constants.AD_WHERE.COINS_FOR_APPS_LIST) != null);
		ActivityController<AppsForCoinsActivity> c = Robolectric.buildActivity(AppsForCoinsActivity.class).setup();
		AppsForCoinsActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Other Game", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("100", ((TextView) row.findViewById(R.id.coins)).getText().toString());

		list.performItemClick(row, 0, 0);
		assertEquals("market://details?id=com.example.other", shadowOf(a).getNextStartedActivity().getData().toString());
		// Coming back before the app is installed pays nothing.
		c.pause().stop().restart().start().resume();
		assertEquals(50, app.getCoinsCount());

		install(app, "com.example.other");
		c.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		// After the install the return pays the row's 100: 50 + 100 = 150, shows a toast and drops
		// the row.
		assertEquals(150, app.getCoinsCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.received_the_award) + " 100"));
		assertEquals(0, list.getAdapter().getCount());

		c.pause().stop().restart().start().resume();
		// A second reward request for the same app is refused, and one more return leaves the
		// balance at 150.
		assertFalse(app.getAdManager().getRewardManager().requestReward("com.example.other", 100, "Other Game", "cfa_li"));
		c.pause().stop().restart().start().resume();
		assertEquals(150, app.getCoinsCount());
	}

	@Test
	public void selfPromoListPaysTheOfferedAppOnceItIsInstalled() throws Exception {
		ActivityController<GetCoinsActivity> c = Robolectric.buildActivity(GetCoinsActivity.class).setup();
		GetCoinsActivity a = c.get();
		FTDApplication app = (FTDApplication) a.getApplication();
		// The list is filled by the installed-apps scan, so it is read only after settle.
		settle();
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Another Game", ((TextView) row.findViewById(R.id.name)).getText().toString());

		list.performItemClick(row, 0, 0);
		assertEquals("market://details?id=com.example.another", shadowOf(a).getNextStartedActivity().getData().toString());
		// back from the store before the install has finished
		c.pause().stop().restart().start().resume();
		settle();
		install(app, "com.example.another");
		c.pause().stop().restart().start().resume();
		settle();
		// Paid once the app is installed and the screen comes back.
		assertEquals(50 + app.getPromoReward(), app.getCoinsCount());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Another Game"));

		c.pause().stop().restart().start().resume();
		settle();
		assertEquals(50 + app.getPromoReward(), app.getCoinsCount());
	}

	@Test
	public void rateDialogAtTheConfiguredPlaysPaysTheRateAwardOnce() {
		ActivityController<FTDActivity> c = Robolectric.buildActivity(FTDActivity.class).setup();
		FTDActivity a = c.get();
		FTDApplication app = (FTDApplication) a.getApplication();
		// One below the configured count, so the continue click right after reaches the rate
		// dialog.
		app.setGameplaysCount(app.getRateDialogGameplays() - 1);
		a.findViewById(R.id.dialog_continue).performClick();
		AlertDialog rate = latestDialog();
		assertEquals(a.getString(R.string.rate_this_game), shadowOf(rate).getTitle().toString());
		answer(rate, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getData().toString());

		// The rate award is paid on return and shown in the coin view; a further return pays
		// nothing more.
		c.pause().stop().restart().start().resume();
		assertEquals(50 + app.getRateReward(), app.getCoinsCount());
		assertEquals(String.valueOf(50 + app.getRateReward()), ((TextView) a.findViewById(R.id.coins)).getText().toString());
		c.pause().stop().restart().start().resume();
		assertEquals(50 + app.getRateReward(), app.getCoinsCount());
	}

	@Test
	public void inGameAdFreeButtonHidesOnceBought() {
		FTDActivity a = Robolectric.buildActivity(FTDActivity.class).setup().get();
		FTDApplication app = (FTDApplication) a.getApplication();
		// Buying ad-free costs all 50 coins, sets status 100, hides the button and shows the plus
		// icon.
		assertEquals(a.getString(R.string.remove_ads, 50), SettingsTest.confirm(a, R.id.ad_free_bttn));
		assertEquals(0, app.getCoinsCount());
		assertEquals(100, app.getAdsFreeStatus());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ad_free_bttn).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_free_plus_icon).getVisibility());
	}

	@Test
	public void chargesNeverTakeTheBalanceBelowZero() {
		FTDApplication app = (FTDApplication) org.robolectric.RuntimeEnvironment.getApplication();
		// A charge of 51 would go below zero, so it is refused with balance and total spent
		// unchanged; 50 brings both to 0 and 50, and a zero change succeeds.
		assertFalse(app.changeCoins(-51));
		assertEquals(50, app.getCoinsCount());
		assertEquals(0, app.getTotalSpent());
		assertTrue(app.changeCoins(-50));
		assertEquals(0, app.getCoinsCount());
		assertEquals(50, app.getTotalSpent());
		assertTrue(app.changeCoins(0));
	}

	private static void install(FTDApplication app, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Unlike a bare PackageInfo, this one also carries an ApplicationInfo with the same
		// package name.
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Lets the installed-apps scan of updateSelfPromoApps finish and post its result. */
	private static void settle() throws InterruptedException {
		// Ten 50 ms sleeps, each followed by running the main looper, about half a second in all.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
