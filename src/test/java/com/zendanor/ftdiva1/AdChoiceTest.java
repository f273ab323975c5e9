/*
 * Drives AdManager.choseAd against hand-built ad configs. Each test writes a JSON config through
 * use, which wraps the block fragments built by banner and part into a version 99 config and hands
 * it to useConfig. It then asks for one place and compares what chose returns: a package id, an ad
 * type id, or "si:" plus the fallback reason. The app caches installed packages, so install resets
 * that cache after each change.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.brirelin.advar.interstitial.AdManager;
import com.brirelin.coins.RewardController;
import com.brirelin.common.Constants.AD_TYPE;
import com.brirelin.common.Constants.AD_WHERE;
import com.brirelin.common.Constants.NOT_REWARDABLE_PROCESS;
import com.brirelin.common.ads.storage.data.IPackgeable;
import com.brirelin.common.ads.storage.v2.AdPart;
import com.brirelin.common.advar.mobile.SomeStringReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules by which the ad manager picks a part of a place's block (AdManager.choseAd with the app as its helper).
 * Each block is built so that at most one part can win, or none.
 */
@RunWith(RobolectricTestRunner.class)
public class AdChoiceTest extends ServerTest {
	/**
	 * The Robolectric application, so the ad manager, preferences and package manager are shared
	 * by every call within one test.
	 */
	private final FTDApplication app = (FTDApplication) RuntimeEnvironment.getApplication();

	/** Makes the app's ad manager use the given config as if the server had sent it. */
	static void useConfig(FTDApplication app, String json) {
		AdManager adManager = (AdManager) app.getAdManager();
		// commit() writes synchronously, so the stored copy already holds the JSON when the
		// manager stores it over the data loaded on top of the app's initial data.
		app.getSharedPreferences("advar_prefs", Context.MODE_PRIVATE).edit().putString("k_s_av_d", json).commit();
		adManager.storeServerAdVarData(json, adManager.loadStoredAdVarData(app.getInitialAdVarData()));
	}

	/**
	 * Example: banner("pl_b", 100, part("a", 0, "")) gives
	 * 'pl_b':{'probability':100,'type':'banner','parts':[{'adType':'sg','packageId':'a','weight':0}]}.
	 */
	private static String banner(String where, int probability, String... parts) {
		return "'" + where + "':{'probability':" + probability + ",'type':'banner','parts':[" + String.join(",", parts) + "]}";
	}

	/**
	 * extra is spliced right after the weight, so a non-empty one must begin with a comma, as the
	 * locale and icon fragments do.
	 */
	private static String part(String pkg, int weight, String extra) {
		return "{'adType':'sg','packageId':'" + pkg + "','weight':" + weight + extra + "}";
	}

	private void use(String... blocks) {
		useConfig(app, "{'version':99,'blocks':{" + String.join(",", blocks) + "}}");
	}

	/** Package of the chosen part, or "si:<reason>" for the site fallback. */
	private String chose(AD_WHERE where, NOT_REWARDABLE_PROCESS notRewardable) {
		// The reason starts as "-" and is filled in by choseAd; chose reads it only when the
		// result is the site type.
		SomeStringReason reason = new SomeStringReason("-");
		AdPart part = app.getAdManager().choseAd(where, null, notRewardable, null, reason);
		// Checked in this order: site fallback first, then packageable parts by package id,
		// otherwise the type id, e.g. "am" for the SDK interstitial part.
		return part.getAdType() == AD_TYPE.SITE ? "si:" + reason.getReason()
				: part instanceof IPackgeable ? ((IPackgeable) part).getPackageId() : part.getAdType().getId();
	}

	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		app.resetInstalledAppsCache();
	}

	@Test
	public void weightsAndProbabilityDecide() {
		use(banner("ws_b", 100, part("a", 0, ""), part("b", 3, "")),
				banner("pl_b", 100, part("a", 0, "")),
				banner("def_b", 0, part("b", 3, "")));
		assertEquals("b", chose(AD_WHERE.GAME_WIN_SCREEN_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
		assertEquals("si:ca8", chose(AD_WHERE.LEVEL_PACKS_LIST_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
		assertEquals("si:ca3", chose(AD_WHERE.GAME_DEFAULT_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
		assertEquals("si:ca2", chose(AD_WHERE.MAIN_MENU_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
	}

	@Test
	public void installedAppsAreLeftOutAndRewardedOnesCountLess() {
		use(banner("ws_b", 100, part("inst", 10, ""), part("b", 1, "")),
				banner("pl_b", 100, part("rew", 5, "")),
				banner("def_b", 100, part("rew", 6, "")));
		// "inst" carries weight 10 but is installed, so the weight-1 part is the only candidate
		// left.
		install("inst");
		assertEquals("b", chose(AD_WHERE.GAME_WIN_SCREEN_BANNER, NOT_REWARDABLE_PROCESS.USE_AS_IS));

		RewardController rewards = app.getAdManager().getRewardManager();
		rewards.requestReward("rew", 10, "Rewarded", "ws_b");
		install("rew");
		rewards.applyRewards();
		// Removing the package again keeps "rew" out of the installed filter, so from here only
		// its rewarded state acts on its weight.
		shadowOf(app.getPackageManager()).deletePackage("rew");
		app.resetInstalledAppsCache();
		// a rewarded app keeps its weight, a sixth of it, or none
		assertEquals("rew", chose(AD_WHERE.LEVEL_PACKS_LIST_BANNER, NOT_REWARDABLE_PROCESS.USE_AS_IS));
		// With DEVIDE, weight 5 drops to 0 and the block falls back, while weight 6 keeps 1 and
		// still wins; SKIP drops the part whatever its weight.
		assertEquals("si:ca8", chose(AD_WHERE.LEVEL_PACKS_LIST_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
		assertEquals("rew", chose(AD_WHERE.GAME_DEFAULT_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
		assertEquals("si:ca8", chose(AD_WHERE.GAME_DEFAULT_BANNER, NOT_REWARDABLE_PROCESS.SKIP));
	}

	@Test
	public void localeInAndOutListsApply() {
		use(banner("ws_b", 100, part("ruOnly", 10, ",'loc':{'locType':'in','locs':['ru']}"),
						part("notEn", 10, ",'loc':{'locType':'out','locs':['en']}"),
						part("enOnly", 1, ",'loc':{'locType':'in','locs':['EN']}")),
				banner("pl_b", 100, part("notRu", 1, ",'loc':{'locType':'out','locs':['ru']}")));
		// Under the test locale both weight-10 parts are left out, so the weight-1 part listing
		// "EN" in capitals wins, which shows the locale match ignores case.
		assertEquals("enOnly", chose(AD_WHERE.GAME_WIN_SCREEN_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
		assertEquals("notRu", chose(AD_WHERE.LEVEL_PACKS_LIST_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
	}

	@Test
	public void adFreeTiersLimitTheirPlaces() {
		use(banner("ws_b", 100, part("b", 1, "")),
				"'eg_td':{'probability':100,'type':'dialog','parts':[" + part("d", 1, ",'icon':{}") + "]}",
				"'ws_i':{'probability':100,'type':'interstitial','parts':[{'adType':'am','id':'x','weight':1}]}");
		// The tiers as checked: 100 closes the interstitial but not the dialog, 200 the dialog but
		// not the banner, 300 the banner, and 99 none of them, each closed place falling back with
		// the same reason.
		app.setAdsFreeStatus(100);
		assertEquals("si:laf", chose(AD_WHERE.GAME_WIN_SCREEN_INTERSTITIAL, NOT_REWARDABLE_PROCESS.DEVIDE));
		assertEquals("d", chose(AD_WHERE.EXIT_GAME_TEXT_DIALOG, NOT_REWARDABLE_PROCESS.DEVIDE));
		app.setAdsFreeStatus(200);
		assertEquals("si:laf", chose(AD_WHERE.EXIT_GAME_TEXT_DIALOG, NOT_REWARDABLE_PROCESS.DEVIDE));
		assertEquals("b", chose(AD_WHERE.GAME_WIN_SCREEN_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
		app.setAdsFreeStatus(300);
		assertEquals("si:laf", chose(AD_WHERE.GAME_WIN_SCREEN_BANNER, NOT_REWARDABLE_PROCESS.DEVIDE));
		app.setAdsFreeStatus(99);
		assertEquals("am", chose(AD_WHERE.GAME_WIN_SCREEN_INTERSTITIAL, NOT_REWARDABLE_PROCESS.DEVIDE));
	}
}
