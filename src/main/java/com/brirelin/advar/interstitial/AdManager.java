/*
 * Selects which ad part to show for each placement and keeps the ad configuration current. The
 * configuration starts as the helper's initial data. A copy persisted in shared preferences
 * replaces it, and so does a newer one fetched from the server. A hello request returns a version
 * number, and a config request follows only when that number is newer than the data held. choseAd
 * reads whichever configuration is current, filters its parts and picks one at random in
 * proportion to per-part weights, falling back to a fixed site part on any failure. Shared
 * preferences also hold the new-install flag, saved resource URLs and privacy dialog state, and
 * fire-and-forget statistic requests report installs and promotions.
 */
package com.brirelin.advar.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirelin.advar.R;
import com.brirelin.coins.RewardController;
import com.brirelin.coins.RewardListener;
import com.brirelin.common.Constants.AD_TYPE;
import com.brirelin.common.Constants.AD_WHERE;
import com.brirelin.common.Constants.NOT_REWARDABLE_PROCESS;
import com.brirelin.common.ads.storage.data.IPackgeable;
import com.brirelin.common.ads.storage.v2.AdAppKey;
import com.brirelin.common.ads.storage.v2.AdBlock;
import com.brirelin.common.ads.storage.v2.AdBlockDeserializer;
import com.brirelin.common.ads.storage.v2.AdPart;
import com.brirelin.common.ads.storage.v2.AdPartLoc;
import com.brirelin.common.ads.storage.v2.AdVarData;
import com.brirelin.common.advar.mobile.AAdManager;
import com.brirelin.common.advar.mobile.IAdManagerHelper;
import com.brirelin.common.advar.mobile.IAdTypeInitChecker;
import com.brirelin.common.advar.mobile.IAdVarListener;
import com.brirelin.common.advar.mobile.SomeStringReason;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.common.network.NetworkUtil;
import com.brirelin.common.rest.IServerListProvider;
import com.brirelin.common.rest.RestCallback;
import com.brirelin.common.rest.RestProvider;
import com.brirelin.common.rest.RestUtils;
import com.brirelin.common.rest.ServerChooser;
import com.brirelin.common.storage.ServerInfo;
import com.brirelin.common.utils.ZipUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class AdManager extends AAdManager {
    /**
     * Types whose parts survive filtering in choseAd. The set is static and shared by all
     * instances, and isAdTypeSupported consults only this set, never the placement.
     */
    public static Set<AD_TYPE> SUPPORTED_AD_TYPES = new HashSet<AD_TYPE>();
    static {
        SUPPORTED_AD_TYPES.add(AD_TYPE.SITE);
        SUPPORTED_AD_TYPES.add(AD_TYPE.SELF_GAME);
        SUPPORTED_AD_TYPES.add(AD_TYPE.ADMOB);
        SUPPORTED_AD_TYPES.add(AD_TYPE.VUNGLE);
        SUPPORTED_AD_TYPES.add(AD_TYPE.CHARTBOOST);
        SUPPORTED_AD_TYPES.add(AD_TYPE.ADBUDDIZ);
        SUPPORTED_AD_TYPES.add(AD_TYPE.AMAZON);
        SUPPORTED_AD_TYPES.add(AD_TYPE.UNITY);
        SUPPORTED_AD_TYPES.add(AD_TYPE.MYTARGET);
    }

	/**
	 * Walks the server list of the current configuration. Hello and config requests go through it,
	 * and a failed hello marks its current server unavailable.
	 */
	protected ServerChooser serverChooser;
	protected IAdManagerHelper helper;
	/**
	 * Starts false; networkStatusChanged sends a hello only after this has been set true through
	 * setWasUserActivity.
	 */
	protected boolean userActive;
    /**
     * When true, config requests ask for a Base64 zipped body, which the config callback unpacks
     * and decodes with charsetName.
     */
    boolean zipEnabled;
    String charsetName;

	protected Random random;
	protected RewardManager rewardHandler;
	protected List<IAdVarListener> adVarListeners;
	protected Gson gson;

	private Context context;
	private SharedPreferences prefs;

	/**
	 * Null until a configuration is loaded from preferences or received from the server;
	 * getAdVarData prefers it over defaultAdVarData.
	 */
	private AdVarData serverAdVarData;
	/**
	 * Initial configuration from the helper; applyDefaults also uses it to fill any values missing
	 * from server or stored data.
	 */
	private AdVarData defaultAdVarData;

	private String advertiseId;

	/**
	 * Returned by every failing branch of choseAd, so callers get a part rather than null.
	 */
	private AdPart fallbackPart = new AdPart(AD_TYPE.SITE, null, "ad_si", 1, null);

	/**
	 * Static counters shared across instances. Each request passes the post-incremented value to
	 * getRequestDebugInfo, so the first hello is numbered 0 and the next 1.
	 */
	private static long helloCount = 0;
	private static long configCount = 0;
	private static long newInstallCount = 0;
	private static long promoCount = 0;
	private static long waitPromoCount = 0;

    @Override
	public RewardController getRewardManager() {
		return getRewardHandler();
	}

    public boolean isUserActive() {
        return userActive;
    }

    @Override
    public void setWasUserActivity(boolean userActive) {
        this.userActive = userActive;
    }

    public boolean isZipEnabled() {
        return zipEnabled;
    }

    public String getCharsetName() {
        return charsetName;
    }

	/**
	 * Time of the last hello, set before sending. Zero means none yet, so the first
	 * tryToCheckVersion passes the three-hour check when online.
	 */
	private long lastHelloTime = 0;

	@Override
	public void defineAdvertiseId(final boolean statNewInstall){
		// The advertising id lookup blocks, so it runs on a new thread. The new-install stat runs
		// after it on the same thread, so its request carries the id or its fallback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				{
                    try {
                        // Counted before the lookup, so a lookup that fails or throws still counts
                        // toward the retry limit in getAdvertiseIdOrFallback.
                        advertiseIdAttempts ++;

                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        if(adInfo != null){
                            setAdvertiseId(adInfo.getId());
                        }
                    } catch (Exception e) {
                    }
				}
                if(statNewInstall) {
                    tryStatNewInstall();
                }
			}
		}).start();
	}

    /**
     * Starts at -1, so the first lookup brings it to 0. getAdvertiseIdOrFallback retries only
     * while it is below 2, and its value is embedded in the fallback text.
     */
    int advertiseIdAttempts = -1;

	public String getAdvertiseIdOrFallback() {
        // The retry runs asynchronously: this call still returns the fallback, and a later call
        // may see the id.
        if (advertiseId == null && advertiseIdAttempts < 2) {// try again
            try {
                defineAdvertiseId(false);
            } catch (Exception e) {
            }
        }
		// Without an id, the result is the text null followed by the attempt count, for example
		// null0 after one attempt.
		return advertiseId == null ? "null" + advertiseIdAttempts : advertiseId;
	}

	protected void setAdvertiseId(String advertiseId) {
		this.advertiseId = advertiseId;
	}

	public RewardManager getRewardHandler() {
		return rewardHandler;
	}

	public AdManager(Context context, IAdManagerHelper helper, RewardListener listener,
					 boolean enableAdvertiseId, boolean zipEnabled, String zipCharsetName,
                     boolean tryToCheckVersion) {
		this.context = context;
		this.helper = helper;
		this.userActive = false;
        this.zipEnabled = zipEnabled;
        this.charsetName = zipCharsetName;

		adVarListeners = new ArrayList<IAdVarListener>();
		// Private preferences file holding the stored configuration, the new-install flag, saved
		// resource URLs and privacy states.
		prefs = context.getSharedPreferences("advar_prefs", Context.MODE_PRIVATE);

		this.rewardHandler = new RewardManager(context, listener, helper, helper, this);

		// Seeded with the current time; drives both the probability gate and the weighted picks.
		random = new Random(System.currentTimeMillis());
		GsonBuilder gsonBuilder = new GsonBuilder();
		// The deserializer is registered here, before loadStoredAdVarData below parses stored JSON
		// with this gson.
		gsonBuilder.registerTypeAdapter(AdBlock.class, new AdBlockDeserializer());
		gson = gsonBuilder.create();

		defaultAdVarData = helper.getInitialAdVarData();
		serverAdVarData = loadStoredAdVarData(defaultAdVarData);

		// Created after the data fields are set. Its provider reads getAdVarData on each call, so
		// it follows any later server configuration. It must exist before tryToCheckVersion, since
		// requestHello sends through it.
		initServerChooser();
        if(tryToCheckVersion) {
            tryToCheckVersion();
        }

		if(enableAdvertiseId) {
			defineAdvertiseId(true);
		}
	}

	private void initServerChooser() {
		serverChooser = new ServerChooser<ServerInfo>(new IServerListProvider<ServerInfo>() {
			@Override
			public List<ServerInfo> getServers() {
				return getAdVarData().getAdVarServers();
			}
		});
	}

	@Override
	public void addAdVarListener(IAdVarListener adVarListener) {
		// Duplicates are ignored, so a listener is notified once per change.
		if (!adVarListeners.contains(adVarListener)) {
			adVarListeners.add(adVarListener);
		}
	}

	@Override
	public void removeAdVarListener(IAdVarListener adVarListener) {
		adVarListeners.remove(adVarListener);
	}

    @Override
    public String getSavedUrlForResource(String resId) {
        // The key is the resource id with a fixed suffix appended, matching
        // setSavedUrlForResource; the result is null when nothing was saved.
        return prefs.getString(resId + "res_id_sfx", null);
    }

    @Override
    public void setSavedUrlForResource(String resId, String url) {
        prefs.edit().putString(resId + "res_id_sfx", url).commit();
    }

    @Override
	public AdVarData getAdVarData() {
		return (serverAdVarData != null) ? serverAdVarData : defaultAdVarData;
	}

	@Override
	public boolean hasAdVarServerData() {
		return serverAdVarData != null;
	}

	@Override
	public void networkStatusChanged(NetworkUtil.NetworkType networkType) {
		// Sends a hello only if all four hold: no server configuration exists, the network is on,
		// more than five seconds have passed since the last hello, and the user has been active.
		// For example, a reconnect 3 s after a hello is ignored.
		if (serverAdVarData == null && NetworkUtil.isNetworkOn(networkType) && System.currentTimeMillis() - lastHelloTime > 5000 && isUserActive()) {
			requestHello();
		}
	}

	@Override
	public void tryToCheckVersion() {
		long now = System.currentTimeMillis();
		// Throttled to once per three hours. With lastHelloTime at 0, the first call passes
		// whenever the network is on.
		if (now - lastHelloTime > 10800000 && NetworkUtil.isNetworkOn(context)) {// 3 hour = 10 800 000 msec
			requestHello();
		}
	}

	public void tryStatNewInstall() {
		try{
			// The flag is written before any request, and the request goes out only if the commit
			// succeeded, so at most one new-install request is sent per install. If the device is
			// offline at that moment, the flag stays set and no request follows later.
			boolean newInstall = prefs.getBoolean("k_n_i", false);
			if(!newInstall){
				if(prefs.edit().putBoolean("k_n_i", true).commit()) {

					if(NetworkUtil.isNetworkOn(context)){
						// Sent to the statistic server rather than through serverChooser, with a
						// null callback, so the response is not read.
						RestProvider.getInstance().callRestRequest(RestUtils.getRestCmd("new/" + helper.getPackageId() + "?adid="
								+ getAdvertiseIdOrFallback(), helper.getStatisticServerInfo(), getRequestDebugInfo(newInstallCount++)), null);
					}
				}
			}
		}catch(Exception e){
			Log.e("example ads", "tryToStatNewInstall e:" + e, e);
		}
	}

	private void requestHello() {
		// Stamped before sending, so networkStatusChanged and tryToCheckVersion treat a hello that
		// is still in flight as recent.
		lastHelloTime = System.currentTimeMillis();
		RestProvider.getInstance().callRestRequest(RestUtils.getRestCmd("hello/" + helper.getPackageId(), serverChooser, getRequestDebugInfo(helloCount++)),
				createHelloCallback());
	}

	public RestCallback createHelloCallback() {
		return new RestCallback() {
			@Override
			public void preExecute() {

			}

			@Override
			public String inExecute() {
				return null;
			}

			@Override
			public void postExecute(String response) {
				// A null response counts as a failed server. The next server is tried by calling
				// requestHello again, and once none remain the unavailable marks are cleared so
				// that later hellos start over.
				if (response == null) {
					serverChooser.markCurrentServerAsUnavailable();

					boolean hasNextAvailableServer = serverChooser.choseNextServer();
					if (hasNextAvailableServer) {
						requestHello();
					} else {
						serverChooser.clearUnavailableServers(true);
					}
				} else {
					try {
						// The body must be a bare integer version; parseAdVersion returns null for
						// anything else.
						Integer adVersion = parseAdVersion(response);
						if (adVersion == null) {
							Log.e("example ads", "AdManager checkVersion adVersion == null response:" + response);
						} else {
							// Config is fetched when no server data exists yet or the held version
							// is older. For example, with held version 4, a response of 5 fetches
							// and a response of 4 does not.
							if (serverAdVarData == null || serverAdVarData.getVersion() < adVersion) {
								requestConfig();
							}
						}
					} catch (Exception e) {
						Log.e("example ads", "AdManager checkVersion postExecute e:" + e + " response:" + response);
					}
				}
			}

			@Override
			public void cancelExecute() {

			}
		};
	}

	private Integer parseAdVersion(String adVersionAsString) {
		Integer result = null;
		try {
			result = Integer.parseInt(adVersionAsString);
		} catch (Exception e) {
			Log.e("example ads", "while parseAdVersion e:" + e, e);
		}

		return result;
	}

	private void requestConfig() {
        // Added as a query, so the server is asked for a Base64 zipped body.
        String zip = isZipEnabled() ? "?zipb64=true" : "";

		RestProvider.getInstance().callRestRequest(RestUtils.getRestCmd("config/" + helper.getPackageId() + zip, serverChooser,
				getRequestDebugInfo(configCount++)), new RestCallback() {
			@Override
			public void preExecute() {

			}

			@Override
			public String inExecute() {
				return null;
			}

			@Override
			public void postExecute(String response) {
				if (response != null) {
                    if(isZipEnabled()) {
                        try {
                            // Decoding runs in this order: UTF-8 bytes, Base64 decode, unzip, then
                            // text in charsetName. On IOException the raw response is kept and
                            // passed to the parser below.
                            byte[] decoded = StringUtils.getBytesUtf8(response);
                            response = new String(ZipUtil.unzipByteArray(Base64.decodeBase64(decoded)), getCharsetName());
                        } catch (IOException e) {
                            Log.e("example ads", "AAdManager: cannot useZipBase64 requestAdVarData e:" + e, e);
                        }
                    }
					try {
						// This local shadows the field. The field is replaced only inside
						// storeServerAdVarData, after aliases are resolved and defaults applied.
						final AdVarData serverAdVarData = gson.fromJson(response, AdVarData.class);
						serverAdVarData.resolveAliases();
						Log.e("example ads", "AAdManager: setLostValuesInAdVarDataWithDefaults from server");
						applyDefaults(serverAdVarData, defaultAdVarData);
						// The unpacked JSON text is what gets persisted, so loadStoredAdVarData
						// later parses it without unzipping.
						storeServerAdVarData(response, serverAdVarData);
					} catch (Exception e) {
						Log.e("example ads", "requestAdVarData postExecute e:" + e + " response:" + response, e);
					}
				}
			}

			@Override
			public void cancelExecute() {

			}
		});
	}

	@Override
	public AdAppKey getAdKey(AD_TYPE adType) {
		return getAdVarData().getAppKey(adType);
	}

	@Override
	public AdBlock getAdBlock(AD_WHERE adWhere) {
		return getAdVarData().getAdBlock(adWhere);
	}

	@Override
	public boolean isAdTypeSupported(AD_WHERE adWhere, AD_TYPE adType) {
		return adType == null ? false : SUPPORTED_AD_TYPES.contains(adType);
	}

	@Override
	public IAdManagerHelper getAdManagerHelper() {
		return helper;
	}

	/**
	 * Chooses an ad part for the place by weight.
	 *
	 * @return the chosen AdPart, or the fallback site part if none fits
	 */
	@Override
	public AdPart choseAd(AD_WHERE adWhere, Set<AD_TYPE> ignorePart,
						  NOT_REWARDABLE_PROCESS notRewardabelProcess, IAdTypeInitChecker adTypeInitChecker,
						  SomeStringReason choseReason) {
		// Delegates with both multipliers at 1, so weights are used unscaled.
		return choseAd(adWhere, ignorePart, notRewardabelProcess, 1, 1, adTypeInitChecker, choseReason);
	}

	@Override
	public AdPart choseAd(AD_WHERE adWhere, Set<AD_TYPE> ignorePart,
						  NOT_REWARDABLE_PROCESS notRewardabelProcess, float multiplierMonetary,
						  float multiplierNonMonetary, IAdTypeInitChecker adTypeInitChecker,
						  SomeStringReason choseReason) {
		// Each early return sets its own reason code on choseReason, when one is given, and
		// returns fallbackPart.
		if (adWhere == null) {// default or unknown AD_WHERE
			if (choseReason != null) choseReason.setReason("ca1");
			return fallbackPart;
		}

		AdBlock adBlock = getAdVarData().getAdBlock(adWhere);

		if (adBlock == null) {// may be adWhere is unknown now
			if (choseReason != null) choseReason.setReason("ca2");
			return fallbackPart;
		}

		// an ad is chosen with a chance of getProbability() percent
		int r = Math.abs(random.nextInt()) % 100;
		// r falls in 0..99, so a block probability of 30 lets about 30 of every 100 calls through,
		// and 100 or more lets all of them through.
		if (r < adBlock.getProbability()) {

		} else {
			if (choseReason != null) choseReason.setReason("ca3");
			return fallbackPart;
		}

		List<AdPart> parts = adBlock.getParts();
		if (parts == null || parts.isEmpty()) {
			if (choseReason != null) choseReason.setReason("ca4");
			return fallbackPart;
		}

		// The helper can veto the placement; choseReason is passed to it rather than set here.
		if (helper.limit(adWhere, choseReason)) {
			return fallbackPart;
		}

		// Copied so that filtering never alters the block's own list.
		List<AdPart> downloadedAndPermittedParts = new ArrayList<AdPart>(
				parts);

		// extra parts filter
		for (Iterator<AdPart> iterator = downloadedAndPermittedParts.iterator(); iterator.hasNext();) {
			AD_TYPE adType =  iterator.next().getAdType();
			// A part is dropped when its type is null, unsupported, or reported as not initialized
			// by adTypeInitChecker; a null checker skips that last test.
			if (adType == null
					|| !isAdTypeSupported(adWhere, adType) || (
					adTypeInitChecker != null && !adTypeInitChecker.isInited(adType))
					) {
				iterator.remove();
			}
		}
		if (downloadedAndPermittedParts.isEmpty()) {
			if (choseReason != null) choseReason.setReason("ca6");
			return fallbackPart;
		}

		// ignored filter
		if (ignorePart != null) {
			downloadedAndPermittedParts = new ArrayList<AdPart>(downloadedAndPermittedParts);
			for (Iterator<AdPart> iterator = downloadedAndPermittedParts.iterator(); iterator.hasNext();) {
				// Removes any part whose type is in ignorePart.
				if (ignorePart.contains(iterator.next().getAdType())) {
					iterator.remove();
				}
			}
		}
		if (downloadedAndPermittedParts.isEmpty()) {
			if (choseReason != null) choseReason.setReason("ca7");
			return fallbackPart;
		}
		// end parts handling

		boolean isOnline = NetworkUtil.isNetworkOn(context);
		// Network state and locale are read once, so both weight passes below use the same values.
		String locale = LocaleUtils.getLocale(context);

		int sum = 0;
		for (AdPart adPart : downloadedAndPermittedParts) {
			sum += computePartWeight(adPart, isOnline, locale, notRewardabelProcess, multiplierMonetary, multiplierNonMonetary);
		}

		if (sum <= 0) {// all parts has 0 weight
			if (choseReason != null) choseReason.setReason("ca8");
			return fallbackPart;
		}

		// Example: weights 5, 3 and 2 give a sum of 10 and a choice in 0..9. A choice of 6 passes
		// the first part (step 5) and returns the second (step 8).
		int choice = Math.abs(random.nextInt()) % sum;
		int step = 0;
		for (AdPart adPart : downloadedAndPermittedParts) {
			// Weights are recomputed with the same inputs as the summing pass, so the running
			// total lines up with sum.
			int weight = computePartWeight(adPart, isOnline, locale, notRewardabelProcess, multiplierMonetary, multiplierNonMonetary);

			step += weight;
			if (choice < step) {
				return adPart;
			}
		}

		// Reached only if this pass's weights total no more than choice.
		if (choseReason != null) choseReason.setReason("ca9");
		return fallbackPart;
	}

	public void storeServerAdVarData(String json, AdVarData adVarData) {
        try {
			// Persisted first, then swapped in memory, then listeners are notified, so they read
			// the new data through getAdVarData.
			prefs.edit().putString("k_s_av_d", json).commit();
            this.serverAdVarData = adVarData;
            for (IAdVarListener listener : adVarListeners) {
				listener.adVarServerDataChanged(this);
			}
		} catch (Exception e) {
			Log.e("example ads", "cannot setServerAdVarData adVarData: " + adVarData, e);
		}
	}

	public AdVarData loadStoredAdVarData(AdVarData defaultAdVarData) {
		String data = prefs.getString("k_s_av_d", null);
		// Returns null when nothing is stored or parsing fails, so getAdVarData then falls back to
		// the default data.
		if (data != null) {
			try {
				AdVarData adVarData = gson.fromJson(data, AdVarData.class);
				adVarData.resolveAliases();
				Log.e("example ads", "AAdManager: setLostValuesInAdVarDataWithDefaults from store");
				applyDefaults(adVarData, defaultAdVarData);
				return adVarData;
			} catch (Exception e) {
				Log.e("example ads", "cannot loadServerAdVarData data: " + data, e);
			}
		}

		return null;
	}

	private void applyDefaults(AdVarData checkHere, AdVarData initFromHere) {
		try {
			// Failures are logged and swallowed, leaving checkHere partly filled rather than
			// aborting the load or fetch.
			checkHere.setLostValues(initFromHere);
		} catch (Exception e) {
			Log.e("example ads", "cannot setLostValuesInAdVarDataWithDefaults checkHere: " + checkHere + " \ninitFromHere:" + initFromHere + " \ne:" + e, e);
		}
	}

	/**
	 * @param adData
	 * @return if 0 then ignore this ad
	 */
	private int computePartWeight(AdPart adData,
								  boolean isOnline, String locale,
								  NOT_REWARDABLE_PROCESS notRewardable, float multiplierMonetary, float multiplierNonMonetary) {
		// Rules run in order, and any one of them yields 0: non-positive weight, an online-only
		// type while offline, an installed self game, a locale mismatch, or an unsupported SDK.
		if (adData.getWeight() <= 0) {
			return 0;
		}
		if (adData.getAdType().isRequiredOnline() && !isOnline) {
			return 0;
		}
		if (adData.getAdType() == AD_TYPE.SELF_GAME && (adData instanceof IPackgeable)
				&& helper.isAppInstalled(((IPackgeable) adData).getPackageId())) {
			return 0;
		}

		AdPartLoc loc = adData.getLoc();
		if (loc != null) {
			try {
				// An in list keeps the part only for the listed locales, and an out list drops it
				// for them. The locale is lower-cased before comparison, so list entries must be
				// lower case to match. Any other list type, or an exception here, leaves the part
				// eligible.
				if (loc.getLocType().equalsIgnoreCase("in")) {
					if (!loc.getLocs().contains(locale.toLowerCase())) {
						return 0;
					}
				} else if (loc.getLocType().equalsIgnoreCase("out")) {
					if (loc.getLocs().contains(locale.toLowerCase())) {
						return 0;
					}
				}
			} catch (Exception e) {
				Log.e("example ads", "while getAdWeight adData:" + adData + " isOnline:" + isOnline + "locale:" + locale + " e:" + e, e);
			}
		}

		// Passing true as the default keeps the part when the platform level cannot be read.
		if (!isSupportedSdk(adData.getMinSdk(), adData.getMaxSdk(), true)) {

			return 0;
		}

		if (adData.getAdType() == AD_TYPE.SELF_GAME && adData instanceof IPackgeable) {
			// A self game that cannot be rewarded has its weight set by the policy. USE_AS_IS
			// keeps it, SKIP returns 0, and DEVIDE or any other value divides it by 6 with integer
			// division. For example, 10 becomes 1 and 5 becomes 0, which scaleWeight leaves at 0.
			if (!rewardHandler.canReward(((IPackgeable) adData).getPackageId())) {
				int weight;
				switch (notRewardable) {
					case USE_AS_IS:
						weight = adData.getWeight();
						break;
					case DEVIDE:
						weight = adData.getWeight() / 6;
						break;
					case SKIP:
						return 0;
					default:
						weight = adData.getWeight() / 6;
						break;
				}
				return scaleWeight(weight, adData.getAdType().isMonetary(), multiplierMonetary, multiplierNonMonetary);
			}
		}

		return scaleWeight(adData.getWeight(), adData.getAdType().isMonetary(), multiplierMonetary, multiplierNonMonetary);
	}

	/**
	 * Scales a positive weight by the multiplier for its kind and truncates, but never below 1: 3
	 * times 0.2 gives 0.6, which truncates to 0 and is raised to 1. Zero or negative weights are
	 * returned unchanged, so an excluded part stays excluded.
	 */
	private int scaleWeight(int weight, boolean monetaryType, float multiplierMonetary, float multiplierNonMonetary){
		if(weight > 0){
			if (monetaryType) {
				weight = (int) (weight * multiplierMonetary);
			} else {
				weight = (int) (weight * multiplierNonMonetary);
			}
			weight = Math.max(1, weight);
		}
		return weight;
	}

	@Override
	public boolean isSupportedSdk(int minSdk, int maxSdk, boolean defaultValue) {
		// Bounds are inclusive, and 0 or less means no bound. On level 21, min 16 with max 0 gives
		// true, while min 16 with max 19 gives false. defaultValue is returned only when some
		// bound is set and the platform level reads as 0 or less.
		boolean result = defaultValue;
		if (minSdk <= 0 && maxSdk <= 0) {
			result = true;
		} else if (Build.VERSION.SDK_INT > 0) {
			if (minSdk > 0 && maxSdk > 0) {
				if (Build.VERSION.SDK_INT >= minSdk && Build.VERSION.SDK_INT <= maxSdk) {
					result = true;
				} else {
					result = false;
				}
			} else if (minSdk > 0) {
				if (Build.VERSION.SDK_INT >= minSdk) {
					result = true;
				} else {
					result = false;
				}
			} else if (maxSdk > 0) {
				if (Build.VERSION.SDK_INT <= maxSdk) {
					result = true;
				} else {
					result = false;
				}
			}
		}


		return result;
	}

	@Override
	public boolean limit(AD_WHERE adWhere) {
		// The same helper check as in choseAd, but with no reason object.
		return helper.limit(adWhere, null);
	}

	@Override
	public boolean preventInterstitialAppearInGameplay() {
		return getAdVarData().isPrvtIntstInGp();
	}

	@Override
	public boolean preloadInterstitial() {
		return getAdVarData().isPreloadIntst();
	}

	@Override
	public boolean loadAnotherAdIfFail() {
		return getAdVarData().isLoadAnthrAdIfFail();
	}

	@Override
	public int getPausePreloadMinMsec() {
		return getAdVarData().getPausePreloadMin();
	}

	@Override
	public int getPausePreloadMaxMsec() {
		return getAdVarData().getPausePreloadMax();
	}

	@Override
	public String getBlankBannerType() {
		return getAdVarData().getBlankBannerType();
	}

	@Override
	public String getBlankBannerUrl() {
		return getAdVarData().getBlankBannerUrl();
	}

	@Override
	public ServerChooser getServerChooser() {
		return serverChooser;
	}

	@Override
	public String getRequestDebugInfo(long requestNumber) {
		return helper.getRequestDebugInfo(requestNumber);
	}

	@Override
	public String getPackageId() {
		return helper.getPackageId();
	}

	@Override
	public String getAdId(AD_WHERE adWhere, AD_TYPE adType) {
		return getAdId(adWhere, adType, null);
	}

	/**
	 * @return NULL if not found
	 */
	@Override
	public String getAdId(AD_WHERE adWhere, AD_TYPE adType, String subType) {
		// Null when the placement has no block, or the block has no part for that type and
		// subtype.
		String result = null;
		AdBlock adBlock = getAdVarData().getAdBlock(adWhere);
		if (adBlock != null) {
			AdPart adPart = adBlock.getAdPart(adType, subType);
			if (adPart != null) {
				result = adPart.getId();
			}
		}

		return result;
	}

	@Override
	public boolean isFullVersion() {
		return helper.isFullVersion();
	}

	@Override
	public boolean usePcBanners() {
		return getAdVarData().usePcBanners();
	}

	private String privacyStateKey(int what) {
		return "privacy_state_" + what;
	}

	private String privacyDialogBody(int what) {
		// Code 1000 and every other value load the same body text.
		String result = null;
		switch(what) {
			case 1000:
				result = context.getString(R.string.privacy_dialog_body);
				break;
			default:
				result = context.getString(R.string.privacy_dialog_body);
		}
		return result;
	}

	@Override
	public void tryToCallPrivacyDialog(Object activity, final int what) {
		// State 0 means not yet accepted. Accepting stores 1, so the dialog is not shown again,
		// while refusing stores nothing, so the dialog reappears on the next call.
		int state = prefs.getInt(privacyStateKey(what), 0);
		if (state == 0) {// default
			try {
				// activity must be an Activity; a failed cast or any error while building the
				// dialog is printed and ignored.
				TextView dialogText = (TextView)new AlertDialog.Builder((Activity)activity)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.privacy_dialog_title)
						.setMessage(Html.fromHtml(privacyDialogBody(what)))
						.setNegativeButton(R.string.privacy_dialog_refuse, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								helper.statisticEvent("Privacy", privacyDialogBody(what), "refuse");
							}
						}).setPositiveButton(R.string.privacy_dialog_accept, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								prefs.edit().putInt(privacyStateKey(what), 1).commit();
								helper.statisticEvent("Privacy", privacyDialogBody(what), "accept");
							}
						})
						.show().findViewById(android.R.id.message);
				// The message view exists only after show(), and LinkMovementMethod makes the
				// links in the HTML body clickable.
				dialogText.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void statPromo(String packageName, String where, String type) {
		try {
			if(NetworkUtil.isNetworkOn(context)){
				// The path holds the package, then type, then where, with the advertising id as a
				// query. The request is sent to the statistic server only when online, with no
				// callback, and errors are swallowed.
				RestProvider.getInstance().callRestRequest(RestUtils.getRestCmd("promo/" + packageName + "/" + type + "/" + where + "?adid="
						+ getAdvertiseIdOrFallback(), helper.getStatisticServerInfo(), getRequestDebugInfo(promoCount++)), null);
			}
		}catch(Exception e){
		}
	}

	@Override
	public void statWaitPromo(String packageName, String where, String type) {
		try {
			if(NetworkUtil.isNetworkOn(context)){
				// Same shape as statPromo, but under the wait path and with its own counter.
				RestProvider.getInstance().callRestRequest(RestUtils.getRestCmd("wait/" + packageName + "/" + type + "/" + where + "?adid="
						+ getAdvertiseIdOrFallback(), helper.getStatisticServerInfo(), getRequestDebugInfo(waitPromoCount++)), null);
			}
		}catch(Exception e){
		}
	}

	@Override
	public boolean isNetworkAvailable() {
		return NetworkUtil.isNetworkOn(context);
	}

	@Override
	public AdPart choseRandomButDependsOnWeight(List<AdPart> ads) {
		// Null entries are skipped in both passes. The result is null for an empty list or a
		// non-positive total.
		AdPart result = null;

		int weightSum = 0;
		for(AdPart ad : ads){
			if(ad!=null){
				weightSum += ad.getWeight();
			}
		}
		if(weightSum > 0) {
			// Example: weights 1 and 3 give r in 0..3; r of 0 returns the first ad, and r of 1 to
			// 3 returns the second.
			int r = Math.abs(random.nextInt()) % weightSum;
			int sum = 0;
			for(AdPart ad : ads){
				if(ad!=null) {
					sum += ad.getWeight();
					if (r < sum) {
						return ad;
					}
				}
			}
		}

		return result;
	}
}
