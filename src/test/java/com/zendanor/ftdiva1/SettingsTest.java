/*
 * Drives the settings screen through clicks on its views and its AlertDialogs, then checks the
 * application's stored state. Each flow clicks a view, takes the newest dialog after idling the
 * main looper, and presses one of its buttons through answer. answer idles again so the click
 * reaches the dialog's listener. confirm combines these steps for a "yes" answer and returns the
 * dialog title, which carries the price. The ad-free checks assume the app starts with 50 coins
 * and no ad-free tier.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.bravaren.template.buycoins.BuyCoinsActivity;
import com.brirelin.template.ftclike.ftd3like.FTD3LikeSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen: sound toggle, progress reset with confirmation, ad-free tiers bought with coins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {

	@Test
	public void soundTogglesAndResetClearsEveryRoundOnlyOnYes() {
		FTD3LikeSettingsActivity a = Robolectric.buildActivity(FTD3LikeSettingsActivity.class).setup().get();
		FTDApplication app = (FTDApplication) a.getApplication();
		TextView sound = (TextView) a.findViewById(R.id.sound_state);
		// Sound starts on. One click turns both the label and the application's setting off.
		assertEquals(a.getString(R.string.on), sound.getText().toString());
		sound.performClick();
		assertEquals(a.getString(R.string.off), sound.getText().toString());
		assertFalse(app.isSoundEnabled());

		// Two rounds are advanced so reset has something to clear: "no" keeps round 2, "yes"
		// brings it back to 0.
		app.nextRound();
		app.nextRound();
		a.findViewById(R.id.reset).performClick();
		answer(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, app.getCurrentRound());
		a.findViewById(R.id.reset).performClick();
		answer(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, app.getCurrentRound());
	}

	@Test
	public void adFreeTiersChargeTheirPriceLessTheOwnedTierOrOfferTheShop() {
		FTD3LikeSettingsActivity a = Robolectric.buildActivity(FTD3LikeSettingsActivity.class).setup().get();
		FTDApplication app = (FTDApplication) a.getApplication();
		assertEquals(50, app.getCoinsCount());

		// not enough coins: nothing charged, the shop is offered
		assertEquals(a.getString(R.string.remove_ads_plus_plus, 200), confirm(a, R.id.add_free_plus_plus_icon));
		AlertDialog shortage = latestDialog();
		assertEquals(a.getString(R.string.you_do_not_have_enough_coins, 50, 200), shadowOf(shortage).getMessage().toString());
		answer(shortage, AlertDialog.BUTTON_POSITIVE);
		assertEquals(BuyCoinsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(50, app.getCoinsCount());
		assertEquals(0, app.getAdsFreeStatus());

		// The base tier costs exactly the 50 coins owned. Buying it leaves 0 coins, sets the
		// ad-free status to 100 and hides its button.
		assertEquals(a.getString(R.string.remove_ads, 50), confirm(a, R.id.ad_free_bttn));
		assertEquals(0, app.getCoinsCount());
		assertEquals(100, app.getAdsFreeStatus());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ad_free_bttn).getVisibility());

		app.setCoinsCount(1000);
		a.findViewById(R.id.add_free_plus_plus_icon).performClick();
		// A tier's price is its full price less the owned tier's. With the 50-coin tier owned,
		// plus-plus costs 200 - 50 = 150. After plus is bought for 70 (full price 120), plus-plus
		// costs 200 - 120 = 80.
		assertEquals(a.getString(R.string.remove_ads_plus_plus, 150), shadowOf(latestDialog()).getTitle().toString());
		answer(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(a.getString(R.string.remove_ads_plus, 70), confirm(a, R.id.add_free_plus_icon));
		assertEquals(a.getString(R.string.remove_ads_plus_plus, 80), confirm(a, R.id.add_free_plus_plus_icon));
		assertEquals(1000 - 70 - 80, app.getCoinsCount());
		// With the top tier owned the status is 300, and every ad-free control is hidden.
		assertEquals(300, app.getAdsFreeStatus());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.add_free_plus_icon).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.add_free_plus_plus_icon).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ad_free_txt).getVisibility());
	}

	/** Taps the button, answers "yes" and returns the confirmation's title. */
	static String confirm(android.app.Activity a, int buttonId) {
		a.findViewById(buttonId).performClick();
		AlertDialog dialog = latestDialog();
		String title = shadowOf(dialog).getTitle().toString();
		answer(dialog, AlertDialog.BUTTON_POSITIVE);
		return title;
	}

	/** Taps a button of the dialog; the dialog hands the tap on through the main looper. */
	static void answer(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Idles first so a dialog shown from a posted task already exists. Returns the most recently
	 * shown dialog, which may already be closed.
	 */
	static AlertDialog latestDialog() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
}
