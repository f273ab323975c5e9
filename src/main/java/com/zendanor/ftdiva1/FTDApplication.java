/*
 * Application for a single find-the-differences pack. It fixes the economy numbers, SKUs and flags
 * the template asks for, and reads the rest from the current version's GameData. Every server list
 * it builds has one entry on the host and port from string resources and differs only by path.
 * getDefaultGameData and getInitialAdVarData give built-in values until server data arrives, and
 * applyInitialGameData fills update settings missing from stored data with those defaults. Rounds
 * are filtered by finished state, unlocked one after another, and scored as stars from the share
 * of finished levels.
 */
package com.zendanor.ftdiva1;

import android.widget.ArrayAdapter;

import com.bravaren.template.Unlocking;
import com.bravaren.template.getcoins.PromoApp;
import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.v2.AdVarData;
import com.brirelin.common.rest.IServerListProvider;
import com.brirelin.common.storage.GameVersion;
import com.brirelin.common.storage.MoreLevelsInfo;
import com.brirelin.common.storage.ServerInfo;
import com.brirelin.common.update.AUpdateSystem;
import com.brirelin.common.update.persistance.UpdateServers;
import com.brirelin.template.AdDefaults;
import com.brirelin.template.AppUtils;
import com.brirelin.template.ftclike.ftd3like.FTD3LikeApplication;
import com.brirelin.template.ftclike.ftd3like.FTD3LikeLevelsActivity.LevelCategory;
import com.brirelin.template.ftclike.ftdexg3like.FTDExg3LikeLevelsActivity;
import com.brirelin.template.levelpack.FilterOption;
import com.brirelin.template.levelpack.FilterSource;
import com.brirelin.template.levelpack.ProgressCalculator;
import com.brirelin.template.levelpack.storage.LevelPackSD;
import com.brirelin.template.levelpack.storage.Levels;
import com.brirelin.template.levelpack.storage.Round;
import com.google.gson.reflect.TypeToken;
import com.zendanor.ftdiva1.levelpack.storage.GameData;
import com.zendanor.ftdiva1.levelpack.storage.Level;
import com.zendanor.ftdiva1.levelpack.storage.LevelSD;
import com.zendanor.ftdiva1.update.LevelUpdateSystem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The find-the-differences game: a bundled first batch of levels plus levels downloaded one at a
 * time. Settings come from the current GameData where it has a field for them. Every server list
 * names the host and port of the string resources server_host and server_port.
 */
public class FTDApplication extends FTD3LikeApplication<Level, LevelSD, GameData> {

	/**
	 * Pack id returned by getLevelPackId.
	 */
	private static final String LEVEL_PACK_ID = "ftdiva1";
	/**
	 * Levels always counted as available, even when GameData reports fewer; getAvailableLevelCount
	 * enforces this.
	 */
	private static final int FIRST_BATCH_SIZE = 3;

	/**
	 * Filters the rounds of the levels screen by LevelCategory.
	 */
	private final FilterSource<LevelCategory, Round<Level, LevelSD>> roundFilter = new FilterSource<LevelCategory, Round<Level, LevelSD>>() {
		@Override
		public ArrayAdapter<LevelCategory> createFilterAdapter() {
			// The spinner lists every LevelCategory value in enum order.
			ArrayAdapter<LevelCategory> adapter = new ArrayAdapter<LevelCategory>(FTDApplication.this, android.R.layout.simple_spinner_item, LevelCategory.values());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			return adapter;
		}

		@Override
		public List<Round<Level, LevelSD>> filterItems(LevelCategory category, List<Round<Level, LevelSD>> items) {
			// A null or ALL category returns the input list itself, not a copy.
			if (category == null || category == LevelCategory.ALL) {
				return items;
			}
			List<Round<Level, LevelSD>> result = new ArrayList<Round<Level, LevelSD>>();
			for (Round<Level, LevelSD> round : items) {
				// a level not downloaded yet has no differences, so it counts as unfinished
				boolean finished = round.getLevelSD().isFinnished() && !round.getLevelSD().isNotDownloaded();
				// A round is kept when its finished state matches the category: FINISHED keeps
				// finished rounds, and every other non-ALL category keeps unfinished ones.
				if (finished == (category == LevelCategory.FINISHED)) {
					result.add(round);
				}
			}
			return result;
		}
	};

	private GameData getGameData() {
		// Read through getCurrentVersion on every call, so settings follow a newly loaded version.
		return getCurrentVersion().getGameData();
	}

	/**
	 * One server: the host and port of the string resources, with the given path.
	 */
	private List<ServerInfo> createServers(String name) {
		List<ServerInfo> servers = new ArrayList<ServerInfo>();
		// Host and port come from string resources, so every list built here points at the same
		// server and differs only by path.
		servers.add(new ServerInfo(getString(R.string.server_host), getString(R.string.server_port), name, 1));
		return servers;
	}

	private static ServerInfo firstServer(List<ServerInfo> servers) {
		// A null or empty list gives null; callers use only the first server.
		return servers == null || servers.isEmpty() ? null : servers.get(0);
	}

	// TemplateApplication

	@Override
	public int getRewardDeduction() {
		return 2;
	}

	@Override
	public int getRoundReward() {
		return 5;
	}

	@Override
	public int getHintCost() {
		return 10;
	}

	@Override
	public int getSkipCost() {
		return 20;
	}

	@Override
	public int getDefaultCoins() {
		return 50;
	}

	@Override
	public int getMinRoundReward() {
		return 1;
	}

	@Override
	public boolean hasLetterHints() {
		return false;
	}

	@Override
	public boolean isInAppPurchase() {
		// In-app purchase follows GameData's hasInapp flag.
		return getGameData().isHasInapp();
	}

	@Override
	public float getTextScale() {
		return 1f;
	}

	@Override
	public Class getGameActivityClass() {
		return FTDActivity.class;
	}

	@Override
	public String getPackageSuffix() {
		return "";
	}

	@Override
	public String getShareText() {
		return getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getPackageName();
	}

	@Override
	public Unlocking.UnlockMethod getUnlockMethod() {
		// The unlock method is parsed from GameData's getCoinsPriority label, with INAPP_PURCHASE
		// passed as the fallback.
		return Unlocking.UnlockMethod.fromLabel(getGameData().getGetCoinsPriority(), Unlocking.UnlockMethod.INAPP_PURCHASE);
	}

	@Override
	public String getAppTitle() {
		return getString(R.string.app_name);
	}

	@Override
	public boolean isFreeVersion() {
		return true;
	}

	@Override
	public int getRateReward() {
		return 20;
	}

	@Override
	public int getPromoReward() {
		return 20;
	}

	@Override
	public int getDefaultAdsStatus() {
		return 0;
	}

	@Override
	public String getFeedbackEmail() {
		return "";
	}

	@Override
	public String getFlurryKey() {
		return "";
	}

	@Override
	public String getInterstitialId() {
		return "";
	}

	@Override
	public String getRateUrl() {
		return "market://details?id=" + getPackageName();
	}

	@Override
	public String getGameId() {
		return getString(R.string.app_name);
	}

	@Override
	public String getSku400Coins() {
		return "coins_400";
	}

	@Override
	public String getSku900Coins() {
		return "coins_900";
	}

	@Override
	public String getSku2500Coins() {
		return "coins_2500";
	}

	@Override
	public String getSku7000Coins() {
		return "coins_7000";
	}

	@Override
	public String getSku25000Coins() {
		return "coins_25000";
	}

	@Override
	public float getCoinsMultiplier() {
		return 1f;
	}

	// ASimpleApplication

	@Override
	public int getCounterOne() {
		// The three counters are GameData's ad-free costs, in the order base, P and PP.
		return getGameData().getAdFreeCost();
	}

	@Override
	public int getCounterTwo() {
		return getGameData().getAdFreePCost();
	}

	@Override
	public int getCounterThree() {
		return getGameData().getAdFreePPCost();
	}

	@Override
	public int getContinueButtonDelay() {
		return getGameData().getContBttnDelay();
	}

	@Override
	public boolean isFeatureOneEnabled() {
		return getGameData().isUseAdFree();
	}

	@Override
	public boolean isFeatureTwoEnabled() {
		return true;
	}

	@Override
	public FilterOption getLevelPackCategoryByIndex(int index) {
		return LevelCategory.fromId(index);
	}

	@Override
	public FilterOption getLevelPackCategoryByName(String stringCategory) {
		LevelCategory category = LevelCategory.fromKey(stringCategory);
		// Unknown names fall back to ALL, so this never returns null.
		return category == null ? LevelCategory.ALL : category;
	}

	@Override
	public Constants.InterstitialManagerType getInterstitialManagerType() {
		// Manager type from the ad config, with AdDefaults.defaultManagerType passed as the
		// fallback.
		return Constants.InterstitialManagerType.getValue(adManager.getAdVarData().getInterstitialMgrType(), AdDefaults.defaultManagerType);
	}

	@Override
	public int getInterstitialLimit() {
		return 0;
	}

	@Override
	public FilterSource getLevelPackSortOrder() {
		// The finished/unfinished round filter above serves as this source.
		return roundFilter;
	}

	@Override
	public Constants.IngamePromoDlgType getIngamePromoDlgType() {
		// Dialog type from the ad config, with NONE passed as the fallback.
		return Constants.IngamePromoDlgType.getValue(adManager.getAdVarData().getIngamePromoDlgType(), Constants.IngamePromoDlgType.NONE);
	}

	@Override
	public boolean isAdConfigZipped() {
		return false;
	}

	@Override
	public String getConfigCharsetName() {
		return "UTF-8";
	}

	@Override
	public int getRateDialogGameplays() {
		return 10;
	}

	@Override
	public boolean isRateDialogEnabled() {
		return true;
	}

	@Override
	public int getPromoDialogRoundInterval() {
		return 5;
	}

	@Override
	public boolean isBooleanSettingTwo() {
		return false;
	}

	@Override
	public String getStringSettingThree() {
		return null;
	}

	@Override
	public int getPrivacyDialogRequestCode() {
		return 0;
	}

	@Override
	public boolean isConfigZipped() {
		return false;
	}

	@Override
	public boolean isPrivacyDialogEnabled() {
		return true;
	}

	@Override
	public boolean isBooleanSettingFive() {
		return false;
	}

	@Override
	public String getAdConfigCharsetName() {
		return "UTF-8";
	}

	@Override
	public String getTapjoyAppIdKey() {
		return "";
	}

	@Override
	public String getTapjoySecretKey() {
		return "";
	}

	@Override
	public AUpdateSystem createUpdateSystem() {
		// Level updates run through a LevelUpdateSystem bound to this application.
		return new LevelUpdateSystem(this);
	}

	@Override
	public Constants.AppsForCoinsListType getAppsForCoinsListType() {
		// List type from the ad config, with ADVAR passed as the fallback.
		return Constants.AppsForCoinsListType.getValue(adManager.getAdVarData().getAppsForCoinsListType(), Constants.AppsForCoinsListType.ADVAR);
	}

	/**
	 * The self-promo apps of the "get coins" list and the in-game promo dialog come with the game, in the
	 * asset promo_apps.json.
	 */
	@Override
	public void initDependencies() {
		super.initDependencies();
		// A missing or unreadable asset leaves selfPromoApps as super left it.
		String promoApps = AppUtils.readAssetText(this, "promo_apps.json");
		if (promoApps != null) {
			// The anonymous TypeToken keeps the List<PromoApp> element type for Gson, which
			// erasure would otherwise lose.
			selfPromoApps = gson.fromJson(promoApps, new TypeToken<List<PromoApp>>() {}.getType());
		}
	}

	// server lists and ad configuration

	@Override
	public List<ServerInfo> getServers() {
		// Main server list: the resource host and port at the root path.
		return createServers("/");
	}

	@Override
	public ServerInfo getStatisticServerInfo() {
		// Only the first stat server from GameData is used; the result is null when there is none.
		return firstServer(getGameData().getStatServers());
	}

	@Override
	public ServerInfo getAdVarStatServerInfo() {
		// Only the first ad stat server from the ad config is used; the result is null when there
		// is none.
		return firstServer(adManager.getAdVarData().getAdVarStatServers());
	}

	/**
	 * Built-in ad configuration used until the server sends one: no ad keys or blocks, version 0 so
	 * that any server version replaces it.
	 */
	@Override
	public AdVarData getInitialAdVarData() {
		// Ad config is served under /advar/ and its statistics under /stat/, both on the resource
		// server.
		return new AdVarData(getPackageName(), 0, createServers("/advar/"), null, null,
				false, false, false,
				0, 0, null, null, Constants.AppsForCoinsListType.ADVAR,
				Constants.IngamePromoDlgType.NONE, 0, false, createServers("/stat/"),
				AdDefaults.defaultManagerType, 1f, 1f,
				0);
	}

	public IServerListProvider<ServerInfo> createUpdateServerProvider() {
		return new IServerListProvider<ServerInfo>() {
			@Override
			public List<ServerInfo> getServers() {
				// Rebuilt on every call from the current GameData, so update servers follow newly
				// loaded data.
				return new UpdateServers(getGameData().getUpdateServers()).getUpdateServers();
			}
		};
	}

	// FTCGameLikeApplication

	@Override
	public int getServerVersion() {
		return 1;
	}

	@Override
	public int getGameVersion() {
		return 1;
	}

	@Override
	public int getLevelPacksVersion() {
		return 0;
	}

	@Override
	public boolean isDi() {
		return false;
	}

	@Override
	public Type getGameVersionType() {
		// An anonymous TypeToken subclass captures the full generic type for Gson, which a class
		// literal would lose; the two methods below do the same.
		return new TypeToken<GameVersion<GameData>>() {}.getType();
	}

	@Override
	public Type getLevelsType() {
		return new TypeToken<Levels<Level>>() {}.getType();
	}

	@Override
	public Type getLevelPackSDType() {
		return new TypeToken<LevelPackSD<LevelSD>>() {}.getType();
	}

	@Override
	public Type getGameDataType() {
		// GameData is not generic, so its class object is enough.
		return GameData.class;
	}

	@Override
	public IServerListProvider<ServerInfo> getServerListProvider() {
		return new IServerListProvider<ServerInfo>() {
			@Override
			public List<ServerInfo> getServers() {
				List<ServerInfo> servers = getGameData().getDownloadServers();
				// Missing download servers become an empty list, which keeps the provider from
				// ever returning null.
				return servers == null ? new ArrayList<ServerInfo>() : servers;
			}
		};
	}

	@Override
	public AdDefaults.DownloadBackend getDownloadBackend() {
		// Backend label from GameData, with NETROID passed as the fallback.
		return AdDefaults.DownloadBackend.fromLabel(getGameData().getDownloadType(), AdDefaults.DownloadBackend.NETROID);
	}

	/**
	 * Stars of a pack, 0 to 3: the share of its finished levels.
	 */
	@Override
	public ProgressCalculator<LevelSD> getProgressCalculator() {
		return new ProgressCalculator<LevelSD>() {
			@Override
			public float calculateProgress(List<LevelSD> levelsSavedData) {
				int finished = 0;
				for (LevelSD levelSD : levelsSavedData) {
					if (levelSD.isFinnished()) {
						finished++;
					}
				}
				// An empty list gives 0 instead of dividing by zero. The 3f makes the division
				// float: 2 finished of 6 gives 1.0 star, and 1 of 4 gives 0.75.
				return levelsSavedData.isEmpty() ? 0f : 3f * finished / levelsSavedData.size();
			}
		};
	}

	@Override
	public LevelSD createLevelSD(Level level) {
		// Sized by the level's item count, or 0 when items is null.
		return new LevelSD(level.getItems() == null ? 0 : level.getItems().size());
	}

	@Override
	public boolean awardPromoCoins() {
		return false;
	}

	@Override
	public byte[] transformLevelBytes(byte[] bytes) {
		// Identity: level bytes are used exactly as read.
		return bytes;
	}

	/**
	 * Built-in defaults, used until the server sends game data: downloads with Netroid, in-app
	 * purchase on, coins bought in the store, a check for new levels once a day between 10 and 21
	 * o'clock.
	 */
	@Override
	public GameData getDefaultGameData() {
		// Levels, statistics and updates all use the resource server, under /levels/, /stat/ and /
		// respectively. The 24L keeps the day length in long arithmetic: 86,400,000 ms.
		return GameData.createInitial(true, 50, 120, 200, 0,
				createServers("/levels/"), createServers("/stat/"),
				false, null, AdDefaults.DownloadBackend.NETROID,
				0, null,
				24L * 60 * 60 * 1000, createServers("/"), 10, 21,
				true, Unlocking.UnlockMethod.INAPP_PURCHASE, null);
	}

	@Override
	public String getConfigPath() {
		return getPackageName();
	}

	@Override
	public boolean useConfigEndpoint() {
		return true;
	}

	@Override
	public List<MoreLevelsInfo> getMoreLevelsInfos() {
		// Picks from GameData's more-levels list, with maxMoreLevels passed as the limit.
		return chooseMoreLevelsInfo(getGameData().getMoreLevels(), getGameData().getMaxMoreLevels());
	}

	@Override
	public int getMoreLevelsInfoCount() {
		List<MoreLevelsInfo> infos = getMoreLevelsInfos();
		// A null from the chooser counts as 0.
		return infos == null ? 0 : infos.size();
	}

	/**
	 * Stored or server game data may lack the update settings; they are taken from the defaults.
	 */
	@Override
	public void applyInitialGameData() {
		GameData gameData = getGameData();
		GameData defaults = getDefaultGameData();
		// Negative values are treated as unset and replaced by the default: the one-day period and
		// hours 10 and 21.
		if (gameData.getUpdateSleepPeriod() < 0) {
			gameData.setUpdateSleepPeriod(defaults.getUpdateSleepPeriod());
		}
		// Only null counts as missing; an empty list is kept as is.
		if (gameData.getUpdateServers() == null) {
			gameData.setUpdateServers(defaults.getUpdateServers());
		}
		if (gameData.getMinUpdateHour() < 0) {
			gameData.setMinUpdateHour(defaults.getMinUpdateHour());
		}
		if (gameData.getMaxUpdateHour() < 0) {
			gameData.setMaxUpdateHour(defaults.getMaxUpdateHour());
		}
	}

	@Override
	public boolean refreshInstalledApps() {
		return false;
	}

	@Override
	public boolean isBooleanSettingSix() {
		return false;
	}

	// FTD3LikeApplication

	@Override
	public Class getLevelsActivityClass() {
		return FTDExg3LikeLevelsActivity.class;
	}

	@Override
	public String getLevelPackId() {
		return LEVEL_PACK_ID;
	}

	/**
	 * Label of the "coming soon" tiles, by locale.
	 */
	@Override
	public Map<String, String> getLevelPackNames() {
		Map<String, String> names = new HashMap<String, String>();
		names.put("en", "Coming soon");
		names.put("ru", "Скоро");
		return names;
	}

	@Override
	public int getFirstBatchSize() {
		return FIRST_BATCH_SIZE;
	}

	@Override
	public int getAvailableLevelCount() {
		// Never below the bundled first batch: GameData 0 gives 3, and GameData 8 gives 8.
		return Math.max(getFirstBatchSize(), getGameData().getAvailableLevels());
	}

	@Override
	public int getTotalLevelCount() {
		// Total is at least the available count, so total minus available is never negative.
		return Math.max(getAvailableLevelCount(), getGameData().getExpectedLevels());
	}

	@Override
	public String getRoundName(Round<Level, LevelSD> round) {
		// Shown as found/max differences, for example 4/7.
		return round.getLevelSD().getFoundDiff() + "/" + round.getLevelSD().getMaxDiff();
	}

	@Override
	public int getRoundCost(Round<Level, LevelSD> round) {
		// Every round costs the skip cost, 20.
		return getSkipCost();
	}

	@Override
	public Level getPlaceholderLevel() {
		// A new empty Level on every call.
		return new Level();
	}

	/**
	 * The first round (prevRound null) is never locked. For example, round 5 with no differences
	 * found stays locked until round 4 is finished, while round 5 with one difference found stays
	 * open.
	 */
	@Override
	public boolean isRoundLocked(Round<Level, LevelSD> round, Round<Level, LevelSD> prevRound) {
		// open once reached (a difference found, so also when finished), or once the round before it is finished (a
		// level not downloaded yet has no differences, so counts as finished)
		return prevRound != null && round.getLevelSD().getFoundDiff() == 0 && !prevRound.getLevelSD().isFinnished();
	}

	@Override
	public String getRoundLockMessage(Round<Level, LevelSD> prevRound) {
		// The message shows the 1-based number of the round to finish: idx 3 shows 4.
		return getString(R.string.finish_level_first, prevRound.getIdx() + 1);
	}
}
