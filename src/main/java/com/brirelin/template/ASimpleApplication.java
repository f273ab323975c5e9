/*
 * Serves as the shared application base for a game: onCreate builds the JSON helper, random
 * source, ad manager, ad statistics logger, device id, server chooser and update system, and later
 * methods answer callbacks from those parts. Subclasses supply configuration through the abstract
 * getters and create the update system. Alarm, boot and network-change handlers reach this object
 * through static listeners and forward to the update system when one exists. Shared preferences
 * hold the sound flag, list filter, download bookkeeping and an interstitial counter, while a
 * lock-guarded set caches installed package names for install checks and the apps-for-coins list.
 */
package com.brirelin.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectCore;
import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.bravaren.template.getcoins.GetCoinsActivity;
import com.bravaren.template.getcoins.PromoApp;
import com.brirelin.advar.interstitial.AdManager;
import com.brirelin.advar.interstitial.AdVarStatLogger;
import com.brirelin.coins.AppsForCoinsItem;
import com.brirelin.coins.RewardData;
import com.brirelin.coins.RewardListener;
import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.v2.AdBlock;
import com.brirelin.common.ads.storage.v2.AdPart;
import com.brirelin.common.ads.storage.v2.AdPartLoc;
import com.brirelin.common.ads.storage.v2.AdSelfPromoListPart;
import com.brirelin.common.advar.mobile.IAdManager;
import com.brirelin.common.advar.mobile.IAdManagerHelper;
import com.brirelin.common.advar.mobile.IAdVarStatLogger;
import com.brirelin.common.advar.mobile.IAdVarStatLoggerHelper;
import com.brirelin.common.advar.mobile.SomeStringReason;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.common.network.INetworkStatusMainObserver;
import com.brirelin.common.network.INetworkStatusObserver;
import com.brirelin.common.network.NetworkChangeReceiver;
import com.brirelin.common.network.NetworkUtil;
import com.brirelin.common.rest.IServerListProvider;
import com.brirelin.common.rest.RestProvider;
import com.brirelin.common.rest.RestProviderVolley;
import com.brirelin.common.rest.ServerChooser;
import com.brirelin.common.storage.ServerInfo;
import com.brirelin.common.update.AUpdateBootHandler;
import com.brirelin.common.update.AUpdateHandler;
import com.brirelin.common.update.AUpdateNetworkChangeHandler;
import com.brirelin.common.update.AUpdateSystem;
import com.brirelin.common.update.IUpdateAlarmListener;
import com.brirelin.common.update.IUpdateBootListener;
import com.brirelin.common.update.IUpdateNetworkListener;
import com.brirelin.template.levelpack.DownloadInfo;
import com.brirelin.template.levelpack.FilterOption;
import com.brirelin.template.levelpack.FilterSource;
import com.brirelin.template.levelpack.storage.LevelPack;
import com.brirelin.template.util.UuidGenerator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class ASimpleApplication extends TemplateApplication implements RewardListener, IAdManagerHelper, IAdVarStatLoggerHelper, INetworkStatusMainObserver, IServerListProvider<ServerInfo>, IUpdateAlarmListener,
        IUpdateBootListener, IUpdateNetworkListener {

    protected Gson gson;

    /**
     * Created last in onCreate by the subclass and may be null, so every forwarding method checks
     * it before use.
     */
    protected AUpdateSystem updateSystem;

    protected IAdManager adManager;
    protected IAdVarStatLogger adStatLogger;

    /**
     * Seeded from the clock in onCreate; pickRandomAd draws from it.
     */
    protected Random random;
    protected UuidGenerator uuidGenerator;
    /**
     * Stays null if the generator throws during onCreate, in which case getRequestDebugInfo
     * appends "null" for p1.
     */
    protected String uuid;

    /**
     * Built in onCreate from pieces of an ad id and the share text; it is null before onCreate and
     * may stay empty or partial if either step fails.
     */
    private String requestSignature = null;
    private String versionName = null;

    /**
     * Set true by requestPostponedTapjoy just before it connects, so later calls skip the attempt;
     * onCreate resets it to false.
     */
    boolean tapjoyPostponed;

    protected boolean userActivity;

    protected ServerChooser serverChooser;

    protected boolean soundEnabled;

    /**
     * Last type passed on to observers; starting at not connected means a first report of not
     * connected notifies nobody.
     */
    protected NetworkUtil.NetworkType networkType;
    protected List<INetworkStatusObserver> networkObservers;

    /**
     * Called in onCreate after the JSON helper and random source exist and before the ad manager
     * is built.
     */
    public abstract void initDependencies();

    public abstract int getCounterOne();
    public abstract int getCounterTwo();
    public abstract int getCounterThree();
    public abstract int getContinueButtonDelay();

    public abstract boolean isFeatureOneEnabled();
    public abstract boolean isFeatureTwoEnabled();

    public abstract FilterOption getLevelPackCategoryByIndex(int index);

    public abstract boolean isDebugInfoEnabled();

    public abstract Constants.InterstitialManagerType getInterstitialManagerType();
    public abstract int getInterstitialLimit();
    public abstract FilterSource getLevelPackSortOrder();

    public abstract Constants.IngamePromoDlgType getIngamePromoDlgType();
    public abstract boolean isAdConfigZipped();

    public abstract String getConfigCharsetName();
    public abstract int getRateDialogGameplays();
    public abstract boolean isRateDialogEnabled();

    public abstract String getCurrentLevelPackId();
    public abstract int getPromoDialogRoundInterval();
    public abstract boolean isBooleanSettingTwo();

    public abstract String getStringSettingThree();
    public abstract int getPrivacyDialogRequestCode();
    public abstract boolean isConfigZipped();

    public abstract boolean isPrivacyDialogEnabled();
    public abstract boolean isBooleanSettingFive();

    @Override
    public abstract boolean isFullVersion();

    /**
     * Guards every read and rebuild of installedApps; the stale flag only marks the set, and the
     * rebuild happens on the next query.
     */
    protected Object installedAppsLock = new Object();
    protected Set<String> installedApps = null;
    boolean installedAppsStale = true;

    @Override
    public Map<String, Set<String>> getLocaleAliases() {
        return LocaleUtils.RES_MAPPING;
    }

    /**
     * Returns null unless isAdsFreeBelow(100) holds and at least one pending promo app exists;
     * with two or more, only the first two are candidates.
     */
    public PromoApp pickRandomAd() {
        PromoApp promoApp = null;
        if (isAdsFreeBelow(100)) {
            List<PromoApp> pendingPromoApps = getPendingPromoApps();
            if (!pendingPromoApps.isEmpty()) {
                if (pendingPromoApps.size() == 1) {
                    promoApp = pendingPromoApps.get(0);
                } else {
                    int nextInt = this.random.nextInt();
                    // Splits 70/30 between the first and second entry; for example nextInt -1234
                    // gives abs 1234, 1234 % 100 = 34, and 34 < 70 picks the first entry.
                    promoApp =
                            Math.abs(nextInt) % 100 < 70
                                    ? pendingPromoApps.get(0)
                                    : pendingPromoApps.get(1);
                }
            }
        }
        return promoApp;
    }

    public AUpdateSystem getUpdateSystem() {
        return updateSystem;
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkOn(this);
    }

    @Override
    public String getPackageId() {
        return getPackageName();
    }

    /**
     * Returns true, so onCreate skips its own connect branch and Tapjoy connects only through
     * requestPostponedTapjoy.
     */
    public boolean isTapjoyPostponed() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RestProviderVolley.initInstance(this);
        userActivity = false;
        tapjoyPostponed = false;
        // Registers this object with the static handlers so alarm, boot and network broadcasts
        // reach the forwarding methods further down.
        AUpdateHandler.setListener(this);
        AUpdateBootHandler.setListener(this);
        AUpdateNetworkChangeHandler.setListener(this);
        loadSoundSetting();

        this.gson = new Gson();
        this.random = new Random(System.currentTimeMillis());
        initDependencies();
        // Built after initDependencies; the signature block below reads an ad id from it, so it
        // must exist before that block runs.
        this.adManager =
                new AdManager(
                        this,
                        this,
                        this,
                        true,
                        isAdConfigZipped(),
                        getAdConfigCharsetName(),
                        false);

        this.adStatLogger = new AdVarStatLogger(getPackageId(), RestProvider.getInstance(), this, this);

        // A failure here is logged and not rethrown, so startup continues with uuid left null.
        try {
            this.uuidGenerator = new UuidGenerator(getApplicationContext());
            this.uuid = this.uuidGenerator.generateUuid();
        } catch (Throwable cannot_generate_uuid_e) {
            Log.e("varrav_tmplt", "cannot generate uuid e:" + cannot_generate_uuid_e, cannot_generate_uuid_e);
        }

        try {

            // Starts as an empty string so that, if a later step throws, whatever was appended
            // before the failure is kept.
            this.requestSignature = "";
            String adId = adManager.getAdId(
                            Constants.AD_WHERE.GAME_WIN_SCREEN_INTERSTITIAL, Constants.AD_TYPE.ADMOB);
            if (adId != null) {
                int idx = adId.indexOf('/');
                if (idx != -1) {
                    // Takes the characters from index 23 up to the first slash; if the slash sits
                    // before index 23 the substring call throws and the catch below keeps the
                    // signature as built so far.
                    this.requestSignature += adId.substring(23, idx);
                }
            }

            String shareText = getShareText();
            if(shareText != null) {
                // Appends a colon and the four characters that end ten before the end of the share
                // text; text shorter than 14 characters throws into the same catch.
                this.requestSignature +=
                        ":" + shareText.substring(shareText.length() - 14, shareText.length() - 10);
            }
        } catch (Exception bad_ngs_e) {
            Log.e("varrav_tmplt", "bad ngs e:" + bad_ngs_e);
        }

        try {
            // On failure versionName stays null, and getRequestDebugInfo then writes "p0=null".
            this.versionName =
                    getPackageManager()
                            .getPackageInfo(getPackageName(), 0)
                            .versionName;
            Log.e("varrav_tmplt", "ver:" + this.versionName);
        } catch (Exception bad_ver_e) {
            Log.e("varrav_tmplt", "bad ver e:" + bad_ver_e);
        }


        serverChooser = new ServerChooser<ServerInfo>(this);

        networkObservers = new ArrayList<INetworkStatusObserver>();
        networkType = NetworkUtil.NetworkType.TYPE_NOT_CONNECTED;
        // The observer list and initial type are set before registering, so a status callback
        // arriving at once finds both ready.
        NetworkChangeReceiver.setMainObserver(this);

        if(!isTapjoyPostponed()) {
            try {
                connectTapjoy();
            } catch (Exception e) {
                Log.e("varrav_tmplt", "TapjoyConnect.requestTapjoyConnect e:" + e);
            }
        }

        // The subclass may return null; the update system only gets onCreate when one was created.
        this.updateSystem = createUpdateSystem();
        if(updateSystem != null) {
            updateSystem.onCreate();
        }
    }

    public abstract String getAdConfigCharsetName();

    public IAdVarStatLogger getAdStatLogger() {
        return adStatLogger;
    }

    /**
     * Connects only once per process: after tapjoyPostponed is set, further calls do nothing. If
     * checking the current Tapjoy state throws, the connect is attempted anyway.
     */
    public void requestPostponedTapjoy() {
        boolean connect;
        try {
            if (tapjoyPostponed) {
                connect = false;
            } else {
                connect = TapjoyConnectCore.getInstance() == null || !TapjoyConnectCore.getInstance().isInitialized();
            }
        } catch (Exception e) {
            Log.e("varrav_tmplt", "TapjoyConnect.requestPostponedTapjoyConnect1 e:" + e);
            connect = true;
        }

        if(connect) {
            try {
                // The flag is set before the call, so even a connect that throws is not retried by
                // later calls.
                tapjoyPostponed = true;
                connectTapjoy();
            } catch (Exception e) {
                Log.e("varrav_tmplt", "TapjoyConnect.requestPostponedTapjoyConnect2 e:" + e);
            }
        }
    }

    private void connectTapjoy() {
        TapjoyConnect.requestTapjoyConnect(this, getTapjoyAppIdKey(), getTapjoySecretKey());
    }

    public abstract String getTapjoyAppIdKey();

    public abstract String getTapjoySecretKey();

    /**
     * Empty hooks that subclasses may override to track the foreground activity.
     */
    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public boolean isUserActivity() {
        return userActivity;
    }

    /**
     * The null check covers calls made before onCreate has built the ad manager.
     */
    public void setUserActivity(boolean userActivity) {
        this.userActivity = userActivity;
        if (adManager != null) {
            adManager.setWasUserActivity(this.userActivity);
        }
    }

    @Override
    public void alarmFired(Context context, Intent intent) {
        if(updateSystem != null) {
            updateSystem.onReceiveAlarm(intent);
        }
    }

    @Override
    public void bootFired(Context context) {
        if(updateSystem != null) {
            updateSystem.onReceiveBoot();
        }
    }

    @Override
    public void networkChangeFired(Context context) {
        if(updateSystem != null) {
            updateSystem.onReceiveNetwork();
        }
    }

    public abstract AUpdateSystem createUpdateSystem();

    public ServerChooser getServerChooser() {
        return serverChooser;
    }

    public IAdManager getAdManager() {
        return adManager;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String getRequestDebugInfo(long requestInfo) {
        if(!isDebugInfoEnabled()) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        result.append("p0=").append(versionName);
        result.append("&p1=").append(getUuid());
        result.append("&p2=").append(System.currentTimeMillis());
        result.append("&p3=").append(requestInfo);
        result.append("&p4=").append(requestSignature);

        return result.toString();
    }

    /**
     * Detaches the view only in the full version, so ad or upgrade views stay visible otherwise.
     */
    public void removeViewIfFullVersion(View view) {
        if(view != null) {
            if (isFullVersion()) {
                removeViewFromParent(view);
            }
        }
    }

    /**
     * Does nothing when the view has no parent or its parent is not a ViewGroup.
     */
    public void removeViewFromParent(View view) {
        if(view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /**
     * Ignores an observer already in the list, so each one is notified at most once per change.
     */
    public void addNetworkObserver(INetworkStatusObserver networkObserver) {
        if(!networkObservers.contains(networkObserver)) {
            networkObservers.add(networkObserver);
        }
    }

    public void removeNetworkObserver(INetworkStatusObserver networkObserver) {
        networkObservers.remove(networkObserver);
    }


    /**
     * Notifies observers only when the type actually changes; repeated reports of the same type
     * are dropped.
     */
    @Override
    public void mainNetworkStatusChanged(NetworkUtil.NetworkType netType) {
        if(netType != networkType) {
            networkType = netType;
            for (INetworkStatusObserver networkObserver : networkObservers) {
                networkObserver.networkStatusChanged(networkType);
            }
        }
    }

    /**
     * Writes three entries so a download can be found from either side: two keyed by download id
     * (pack id and file path) and one keyed by pack id (download id). Only the path part of the
     * Uri is stored, so the Uri read back has no scheme.
     */
    public void saveDownloadInfo(String levelPackId, long downloadId, Uri fileUri) {
        prefs.edit()
                .putString("dwn_lp_id_" + downloadId, levelPackId)
                .putString("dwn_file_uri_" + downloadId, fileUri.getPath())
                .putLong("dwn_id_" + levelPackId, downloadId)
                .commit();
    }

    /**
     * A consuming read: the download id is looked up and its records are removed in the same call.
     * With no record the id is -1, lookups find nothing and null is returned.
     */
    public DownloadInfo getDownloadInfoForLevelPack(String levelPackId) {
        long downloadId = getDownloadId(levelPackId);
        return clearDownloadInfo(downloadId);
    }

    /**
     * Returns and removes the records only when both the pack id and file entry exist; otherwise
     * nothing is removed, an error is logged and null is returned.
     */
    public DownloadInfo clearDownloadInfo(long downloadId) {
        DownloadInfo downloadInfo = null;
        String levelPackId = getDownloadedLevelPackId(downloadId);
        Uri fileUri = getDownloadedFileUri(downloadId);
        if (levelPackId != null && fileUri != null) {
            downloadInfo = new DownloadInfo(levelPackId, downloadId, fileUri);
            Log.d("varrav_tmplt", "clearDownloadInfo downloadInfo: " + downloadInfo);
            prefs.edit()
                    .remove("dwn_lp_id_" + downloadInfo.downloadId)
                    .remove("dwn_file_uri_" + downloadInfo.downloadId)
                    .remove("dwn_id_" + downloadInfo.levelPackId)
                    .commit();
        } else {
            Log.e("varrav_tmplt", "while clearDownloadInfo levelPackId:" + levelPackId + " fileUri:" + fileUri + " downloadId:" + downloadId);
        }

        return downloadInfo;
    }

    /**
     * Any exception from the lookup or parse is logged and turned into a null result.
     */
    public Uri getDownloadedFileUri(long downloadId) {
        Uri fileUri = null;
        String fileUriKey = "dwn_file_uri_" + downloadId;
        try {
            fileUri = Uri.parse(prefs.getString(fileUriKey, null));
        } catch (Exception cannotGetFileUri) {
            Log.e("varrav_tmplt", "while getDownloadedFileUri downloadId:" + downloadId);
        }
        return fileUri;
    }

    public String getDownloadedLevelPackId(long downloadId) {
        String levelPackIdKey = "dwn_lp_id_" + downloadId;
        return prefs.getString(levelPackIdKey, null);
    }

    /**
     * Sums the encoded bytes, then reduces that sum to its digit sum. For "AB" in ASCII the bytes
     * 65 and 66 sum to 131, whose digits give value 5 and decimalSum 5. Bytes are signed, so bytes
     * above 127 subtract from the sum and the remainders then carry the sign.
     */
    public static int[] computeChecksum(String stringData, String charset) throws UnsupportedEncodingException {
        byte[] bytes = stringData.getBytes(charset);
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            sum += bytes[i];
        }
        int base = 10;
        int exponent = 9;
        int value = 0;
        // digit sum of the byte total
        while (sum != 0) {
            value += sum % 10;
            sum /= 10;
            base = base * 10;
            exponent--;
        }
        String valueAsDecimal = "" + value;
        char[] chars = valueAsDecimal.toCharArray();
        int decimalSum = 0;
        for (char c : chars) {
            decimalSum += Character.getNumericValue(c);
        }
        // For a non-negative value, value minus its own digit sum is 0 for one-digit values and at
        // least 9 otherwise, so the scaling below applies only to one-digit values. For value 5:
        // (5 + 5 + 5) * 1.986 = 29.79, truncated to 29, giving {29, 5}.
        int percentageSum = value - decimalSum;
        if (percentageSum < 5) {
            value = (int) ((value + value + decimalSum) * 1.986F);
        }
        return new int[]{value, decimalSum};
    }

    /**
     * Returns -1 when no download was saved for the pack; hasDownload relies on that marker.
     */
    protected long getDownloadId(String levelPackId) {
        String downloadIdKey = "dwn_id_" + levelPackId;
        return prefs.getLong(downloadIdKey, -1);
    }

    public boolean hasDownload(String levelPackId) {
        return getDownloadId(levelPackId) != -1;
    }

    /**
     * Sound defaults to on when the preference was never written.
     */
    public void loadSoundSetting() {
        soundEnabled = prefs.getBoolean("is_s_e", true);
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Writes preferences only when the value changes, so repeated calls with the same value cost
     * nothing.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        if (this.soundEnabled != soundEnabled) {
            this.soundEnabled = soundEnabled;
            prefs.edit().putBoolean("is_s_e", this.soundEnabled).commit();
        }
    }

    /**
     * Reads back the key stored by setFilterCategory; a missing key passes null to the subclass
     * lookup.
     */
    public FilterOption getFilterCategory() {
        return getLevelPackCategoryByName(prefs.getString("lpl_filter_category", null));
    }

    public abstract FilterOption getLevelPackCategoryByName(String stringCategory);

    /**
     * A null category removes the stored key instead of storing an empty value.
     */
    public void setFilterCategory(FilterOption category) {
        if (category == null) {
            prefs.edit().remove("lpl_filter_category").commit();
        } else {
            prefs.edit().putString("lpl_filter_category", category.getFilterKey()).commit();
        }
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Only marks the cache; the package list is rebuilt on the next isAppInstalled or getAppIds
     * call.
     */
    @Override
    public void resetInstalledAppsCache() {
        Log.e("varrav_tmplt", "resetCacheInstalledApps");
        installedAppsStale = true;
    }

    /**
     * Checks the flag outside the lock to skip locking in the common case, then checks again
     * inside it so two threads do not both rebuild. The set is cleared and refilled in place; if
     * listing packages throws, the stale flag stays true and the next query retries.
     */
    private void refreshInstalledApps() {
        if(this.installedAppsStale || this.installedApps == null) {
            synchronized (installedAppsLock) {
                if(this.installedAppsStale || this.installedApps == null){
                    try {
                        Log.d("varrav_tmplt", "ASimpleApplication checkForUpdateInstalledApp needUpdateInstalledApps:" + this.installedAppsStale + " installedApps:" + this.installedApps);
                        if (installedApps == null) {
                            installedApps = new HashSet<String>();
                        } else {
                            installedApps.clear();
                        }

                        PackageManager packageManager = getPackageManager();

                        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                        for (ApplicationInfo packageInfo : packages) {
                            installedApps.add(packageInfo.packageName);
                        }

                        this.installedAppsStale = false;
                    } catch (Throwable cannot_update_apps_list_t) {
                        Log.e("varrav_tmplt", "cannot checkForUpdateInstalledApp t:" + cannot_update_apps_list_t);
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null package id or when the cache could not be built; the lookup runs
     * under the same lock as the rebuild.
     */
    @Override
    public boolean isAppInstalled(String packageId) {
        boolean isInstalled = false;
        if(packageId != null) {
            refreshInstalledApps();
            synchronized (this.installedAppsLock) {
                try {
                    if (this.installedApps != null) {
                        isInstalled = this.installedApps.contains(packageId);
                    }
                } catch (Throwable cannot_check_is_app_installed_t) {
                    Log.e("varrav_tmplt", "cannot check isAppInstalled packageId:" + packageId + " t:" + cannot_check_is_app_installed_t);
                }
            }
        }

        return isInstalled;
    }

    /**
     * Returns a copy taken under the lock, so callers may change it freely; the result is never
     * null, falling back to an empty set.
     */
    @Override
    public Set<String> getAppIds() {
        refreshInstalledApps();
        Set<String> installedAppIds = null;
        synchronized (this.installedAppsLock) {
            try {
                if (this.installedApps != null) {
                    installedAppIds = new HashSet<String>(installedApps);
                }
            } catch (Throwable cannot_check_is_app_installed_t) {
                Log.e("varrav_tmplt", "cannot getInstalledApps t:" + cannot_check_is_app_installed_t);
            }
        }

        if (installedAppIds == null) {
            installedAppIds = new HashSet<String>();
        }

        return installedAppIds;
    }

    /**
     * Returns true when the ad should be held back. Banners need isAdsFreeBelow(300), text dialogs
     * 200, and the in-game dialog and win-screen interstitial 100; failing that sets reason "laf".
     * Otherwise the interstitial limit may still apply with reason "lln". Other placements are
     * logged but still reach the limit check, and a null placement is never limited.
     */
    @Override
    public boolean limit(Constants.AD_WHERE where, SomeStringReason reason) {
        boolean needLimit = true;

        boolean hasLongAdFreePeriod = false;

        if(where != null) {
            switch (where) {
                case GAME_WIN_SCREEN_BANNER:
                case LEVEL_PACKS_LIST_BANNER:
                case MAIN_MENU_BANNER:
                case GAME_DEFAULT_BANNER:
                {
                    hasLongAdFreePeriod = !isAdsFreeBelow(300);
                }
                break;
                case END_PACK_TEXT_DIALOG:
                case EXIT_GAME_TEXT_DIALOG:
                {
                    hasLongAdFreePeriod = !isAdsFreeBelow(200);
                }
                break;
                case IN_GAME_TEXT_DIALOG:
                case GAME_WIN_SCREEN_INTERSTITIAL:
                {
                    hasLongAdFreePeriod = !isAdsFreeBelow(100);
                }
                break;
                default: {
                    Log.e("varrav_tmplt", "bad ads where in choseAd where:" + where);
                }
            }
        }

        if(hasLongAdFreePeriod) {
            if(reason != null) {
                reason.setReason("laf");
            }
        } else if(isInterstitialLimited(where)) {
            if(reason != null) {
                reason.setReason("lln");
            }
        } else {
            needLimit = false;
        }

        return needLimit;
    }

    /**
     * Only the win-screen interstitial can be limited. A limit of zero or less turns this off;
     * otherwise the ad is held back while the stored counter is below the limit, e.g. with limit 3
     * the counts 0, 1 and 2 hold it back and 3 lets it through.
     */
    public boolean isInterstitialLimited(Constants.AD_WHERE where) {
        if(where != null) {
            switch (where) {
                case GAME_WIN_SCREEN_INTERSTITIAL: {
                    int limit = getInterstitialLimit();
                    if (limit > 0) {
                        int count = getRandomCount();
                        if (count < limit) {
                            return true;
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Counter compared by isInterstitialLimited; it starts at 0 when never stored.
     */
    public int getRandomCount() {
        return prefs.getInt("en_rnd_cnt", 0);
    }

    /**
     * Reads, adds one and commits synchronously, returning the new value.
     */
    public int incrementRandomCount() {
        int count = getRandomCount() + 1;
        prefs.edit().putInt("en_rnd_cnt", count).commit();
        return count;
    }

    /**
     * Falls back to unknownLevelText when the pack or its title is null or localization yields
     * null.
     */
    public String localizePackTitle(LevelPack levelPack, String unknownLevelText) {
        String localizedTitle = null;
        if (levelPack != null && levelPack.getTitle() != null) {
            localizedTitle = LocaleUtils.localize(LocaleUtils.getLocale(this), levelPack.getTitle(), unknownLevelText);
        }

        if (localizedTitle == null) {
            localizedTitle = unknownLevelText;
        }

        return localizedTitle;
    }

    @Override
    public void statisticEvent(String mainKey, String eventKey, String eventValue) {
        Utils.logEvent(mainKey, eventKey, eventValue);
    }

    @Override
    public void statisticEvent(String mainKey, String[] eventKeys, String[] eventValues) {
        Utils.logEvents(mainKey, eventKeys, eventValues);
    }

    public void logDifficultyStat() {

    }

    /**
     * Sums reward amounts and lists each reward title on its own line. With entries worth 50 and
     * 25 it adds 75 coins and shows a toast of the award text, " 75 ", the coins text, a blank
     * line and the installed text followed by both titles. Nothing is shown and no coins change
     * when the total is zero or less.
     */
    @Override
    public void onRewardsApplied(Map<String, RewardData.RewardEntry> rewards) {
        String wonAward = getString(R.string.received_the_award) + " ";
        String receivedCoins = " " + getString(R.string.received_coins) + "\n\n";
        String installed = getString(R.string.installed) + " ";

        int amount = 0;
        for (Map.Entry<String, RewardData.RewardEntry> idToRewardEntry : rewards.entrySet()) {
            RewardData.RewardEntry rewardEntry = idToRewardEntry.getValue();
            installed += "\n" + rewardEntry.getTitle();
            amount += rewardEntry.getAmount();

            try {
                // Runs once per reward entry; the base version is empty and subclasses may
                // override it, with any exception logged so the other rewards are still counted.
                logDifficultyStat();
            } catch (Exception cannot_stat_difficulty_e) {
                Log.e("varrav_tmplt", "cannot statDifficulty while applyReward e:" + cannot_stat_difficulty_e, cannot_stat_difficulty_e);
            }
        }

        if (amount > 0) {
            changeCoins(amount);

            wonAward += ("" + amount) + receivedCoins + installed;
            Toast.makeText(this, wonAward, Toast.LENGTH_LONG).show();
        }
    }

    public void claimPendingRewards() {
        getAdManager().getRewardManager().applyRewards();
    }

    /**
     * Returns null when no package with that id is installed.
     */
    @Override
    public String getAppLabel(String packageId) {
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageId, 0);
        }
        catch (final PackageManager.NameNotFoundException e) {}
        final String title = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : null);
        return title;
    }

    /**
     * Opens one of two list screens by list type; any other type opens nothing.
     */
    @Override
    public void openAppList(Activity activity, boolean removeBuyCoins) {
        if(getAppsForCoinsListType() == Constants.AppsForCoinsListType.ANCLIX) {
            activity.startActivity(new Intent(activity, GetCoinsActivity.class));
        } else if(getAppsForCoinsListType() == Constants.AppsForCoinsListType.ADVAR) {
            activity.startActivity(new Intent(activity, AppsForCoinsActivity.class).putExtra("removeBuyCoinsBttn", removeBuyCoins));
        }
    }

    public abstract Constants.AppsForCoinsListType getAppsForCoinsListType();

    /**
     * Builds items from the self-promo parts of the apps-for-coins ad block, in block order, and
     * returns an empty list when the block is missing. Each flag adds a filter that drops parts.
     */
    public List<AppsForCoinsItem> getAppsForCoins(boolean checkInstalled, boolean rewardedOnly, boolean checkLocale) {

        Set<String> appIds = null;
        if(checkInstalled) {
            appIds = getAppIds();
        }
        List<AppsForCoinsItem> appsForCoins = new ArrayList<AppsForCoinsItem>();

        AdBlock adBlock = adManager.getAdVarData().getAdBlock(Constants.AD_WHERE.COINS_FOR_APPS_LIST);
        if (adBlock != null) {
            String locale = LocaleUtils.getLocale(this);
            for (AdPart adPart : adBlock.getParts()) {
                if (adPart instanceof AdSelfPromoListPart) {
                    AdSelfPromoListPart adPartSelfPromoList = (AdSelfPromoListPart) adPart;

                    String packageId = adPartSelfPromoList.getPackageId();
                    if (checkInstalled) {
                        if (appIds != null) {
                            // Installed apps are skipped since there is nothing left to install
                            // for them.
                            if (appIds.contains(packageId)){
                                continue;
                            }
                        }
                    }

                    if (rewardedOnly && !adManager.getRewardManager().canReward(packageId)) {
                        continue;
                    }


                    // An "in" rule keeps the part only if the lowercased locale is listed; an
                    // "out" rule drops it if listed; any other rule type keeps it. If checking
                    // throws, the error is logged and the part is kept.
                    if (checkLocale) {
                        AdPartLoc loc = adPart.getLoc();
                        if (loc != null) {
                            try {
                                if (loc.getLocType().equalsIgnoreCase("in")) {
                                    if (!loc.getLocs().contains(locale.toLowerCase())) {
                                        continue;
                                    }
                                } else if (loc.getLocType().equalsIgnoreCase("out")) {
                                    if (loc.getLocs().contains(locale.toLowerCase())) {
                                        continue;
                                    }
                                }
                            } catch (Exception invalid_loc) {
                                Log.e("advar varrav", "while getAppsForCoins adPart:" + adPart + "locale:" + locale + " e:" + invalid_loc, invalid_loc);
                            }
                        }
                    }

                    // Title and description come from the localized maps, with the part's default
                    // text as fallback.
                    String title = LocaleUtils.localize(locale, adPartSelfPromoList.getTitleLoc(), adPartSelfPromoList.getDefaultTitle());
                    String description = LocaleUtils.localize(locale, adPartSelfPromoList.getBodyLoc(), adPartSelfPromoList.getDefaultBody());

                    AppsForCoinsItem appsForCoinsItem =
                            new AppsForCoinsItem(
                                    packageId,
                                    adPartSelfPromoList.getReward(),
                                    title,
                                    description);

                    appsForCoins.add(appsForCoinsItem);
                }
            }
        }

        return appsForCoins;
    }
}
