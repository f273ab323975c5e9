/*
 * Serves as the abstract application base for a level-pack puzzle game. It keeps version and
 * config state, pulled from a server with failover between servers, and the list of level packs,
 * read from assets or from stored preferences. It also keeps each pack's progress and saved data
 * in SharedPreferences, and it downloads, unzips and loads each pack's level data. onCreate sets
 * up the download receivers and the Netroid queue, and initDependencies must then build the
 * versions and pack lists before the getters that use them are called. Downloads run through
 * either Netroid or the platform DownloadManager. Both backends end in the same completion path
 * (onDownloadComplete) or the same error path (onDownloadError).
 */
package com.brirelin.template.ftclike;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.DiskCache;
import com.duowan.mobile.netroid.request.FileDownloadRequest;
import com.duowan.mobile.netroid.stack.HttpClientStack;
import com.duowan.mobile.netroid.stack.HttpStack;
import com.duowan.mobile.netroid.stack.HurlStack;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;
import com.duowan.mobile.netroid.toolbox.DownloadSource;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.bravaren.template.ByteTransform;
import com.bravaren.template.TemplateApplication;
import com.brirelin.common.IVersionListener;
import com.brirelin.common.network.INetworkStatusObserver;
import com.brirelin.common.network.NetworkUtil;
import com.brirelin.common.rest.IServerListProvider;
import com.brirelin.common.rest.RestCallback;
import com.brirelin.common.rest.RestProvider;
import com.brirelin.common.rest.RestUtils;
import com.brirelin.common.rest.ServerChooser;
import com.brirelin.common.storage.GameVersion;
import com.brirelin.common.storage.IGameData;
import com.brirelin.common.storage.MoreLevelsInfo;
import com.brirelin.common.storage.ServerInfo;
import com.brirelin.common.utils.ZipUtil;
import com.brirelin.template.AdDefaults;
import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.AppUtils;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.ftd3like.FTD3LikeApplication;
import com.brirelin.template.levelpack.AAbstractLevelListActivity;
import com.brirelin.template.levelpack.DownloadInfo;
import com.brirelin.template.levelpack.FilterSource;
import com.brirelin.template.levelpack.ProgressCalculator;
import com.brirelin.template.levelpack.storage.ILevel;
import com.brirelin.template.levelpack.storage.ILevelSD;
import com.brirelin.template.levelpack.storage.LevelPack;
import com.brirelin.template.levelpack.storage.LevelPackSD;
import com.brirelin.template.levelpack.storage.LevelPacks;
import com.brirelin.template.levelpack.storage.Levels;
import com.brirelin.template.levelpack.storage.PFDLevelPack;
import com.brirelin.template.levelpack.storage.Round;
import com.brirelin.template.util.KeyBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application class
 */
public abstract class FTCGameLikeApplication<L extends ILevel, LSD extends ILevelSD, GD extends IGameData> extends ASimpleApplication implements INetworkStatusObserver {
    /**
     * Supplies the download URL from the current server. chooseNextServer moves on to the next server
     * after a failure.
     */
    public static class RestDownloadSource implements DownloadSource {
        /**
         * These three values are fed to RestUtils.getRestCmd on every getUri call, so the URI
         * always follows whichever server serverChooser currently points to.
         */
        private String levelPackId;
        private ServerChooser serverChooser;
        private String requestInfo;

        public RestDownloadSource(String levelPackId, ServerChooser serverChooser, String requestInfo) {
            this.levelPackId = levelPackId;
            this.serverChooser = serverChooser;
            this.requestInfo = requestInfo;
        }

        @Override
        public Uri getUri() {
            // The URI is rebuilt on each call instead of being cached, so once chooseNextServer
            // has moved the chooser, the next getUri returns an address on the new server.
            return Uri.parse(RestUtils.getRestCmd(levelPackId, serverChooser, requestInfo));
        }

        @Override
        public boolean chooseNextServer(boolean clearUnavailableServersWhenFalse) {
            // The current server is marked unavailable before the chooser advances, so the failure
            // is recorded even when no further server exists.
            serverChooser.markCurrentServerAsUnavailable();
            boolean result = serverChooser.choseNextServer();
            // When every server has failed and the caller asked for it, the unavailable list is
            // emptied so that a later attempt can start over; the method still returns false for
            // this call.
            if (!result && clearUnavailableServersWhenFalse) {
                //reset
                serverChooser.clearUnavailableServers(true);
            }
            return result;
        }
    }

    /**
     * Pairs parsed levels with the directory they were read from. directory is null for packs read
     * from assets, and levels is null when the info file could not be parsed on the plain JSON
     * path.
     */
    public class LevelsResult<L extends ILevel> {
        public Levels<L> levels;
        public File directory;

        public LevelsResult(Levels<L> levels, File directory) {
            this.levels = levels;
            this.directory = directory;
        }
    }

    /**
     * Both counters only grow: restartCounter in onDownloadError and requestCounter in
     * fetchConfig. Each value is passed to getRequestDebugInfo for the matching request.
     */
    protected static long restartCounter = 0;
    protected static long requestCounter = 0;
    private static long sessionStamp = 0;
    /**
     * Short-circuits: awardPromoCoins is not called at all while forcedOnline is set.
     */
    public boolean isAvailable() {
        return forcedOnline || awardPromoCoins();
    }

    public void setForcedOnline(boolean forcedOnline) {
        this.forcedOnline = forcedOnline;
    }

    /**
     * The server, game and level-pack numbers seed defaultVersion in initVersions. The level-pack
     * number is also the fallback when no "lvl_packs_ver" preference is stored.
     */
    public abstract int getServerVersion();

    public abstract int getGameVersion();

    public abstract int getLevelPacksVersion();

    /**
     * Default for the "di" preference, and through currentVersion the value behind
     * isDebugInfoEnabled.
     */
    public abstract boolean isDi();

    /**
     * These Types tell gson which generic classes to build when parsing config, level lists, saved
     * pack data and game data.
     */
    public abstract Type getGameVersionType();

    public abstract Type getLevelsType();

    public abstract Type getLevelPackSDType();

    public abstract Type getGameDataType();

    public abstract IServerListProvider<ServerInfo> getServerListProvider();

    /**
     * startDownload and stopDownload use the Netroid path only for NETROID; every other value
     * takes the DownloadManager branch.
     */
    public abstract AdDefaults.DownloadBackend getDownloadBackend();

    public abstract ProgressCalculator<LSD> getProgressCalculator();

    /**
     * Supplies the default saved data for a level, which getRounds hands to LevelPackSD.getLevelSD
     * for an index that has nothing stored.
     */
    public abstract LSD createLevelSD(L level);

    public abstract boolean awardPromoCoins();

    /**
     * Called inside decodeLevels after Base64 decoding and before ByteTransform.apply, so it
     * receives decoded bytes and its output goes on to the two later steps.
     */
    public abstract byte[] transformLevelBytes(byte[] bytes) throws IOException;

    /**
     * Used for defaultVersion and whenever the "gd" preference is absent.
     */
    public abstract GD getDefaultGameData();

    /**
     * Only used when useConfigEndpoint returns true; otherwise fetchConfig calls the "hello"
     * command instead.
     */
    public abstract String getConfigPath();

    public abstract boolean useConfigEndpoint();

    public abstract List<MoreLevelsInfo> getMoreLevelsInfos();

    public abstract int getMoreLevelsInfoCount();

    /**
     * initVersions calls this only when the restored game data reports isInitial() as false.
     */
    public abstract void applyInitialGameData();

    /**
     * Gates shouldAnnounceMoreLevels together with the stored announcement flag.
     */
    public abstract boolean refreshInstalledApps();

    /**
     * Selects the decoding path in loadLevelsResult. When true, info files are decoded first and
     * read as plain JSON only on failure; when false they are always read as plain JSON.
     */
    public abstract boolean isBooleanSettingSix();

    protected DownloadManager downloadManager = null;
    /**
     * Registered in onCreate for ACTION_DOWNLOAD_COMPLETE. It only handles ids that startDownload
     * recorded through saveDownloadInfo.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the broadcast carries no download id.
            final long receivedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // The record saved by startDownload is fetched through clearDownloadInfo; null means
            // this id was not started by this app, and the broadcast is ignored apart from a log
            // line.
            final DownloadInfo downloadInfo = clearDownloadInfo(receivedID);
            if (downloadInfo == null) {
                Log.e("varrav_tmplt", " downloadInfo == null receivedID:" + receivedID + " not my download?");
            } else {

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(receivedID);
                // The cursor is closed after both branches below, whether or not a row was found.
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);

                    columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reason = cursor.getInt(columnIndex);

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        onDownloadComplete(downloadInfo);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // A target file that already exists is treated as a finished download, and
                        // the existing zip is unzipped as usual.
                        if (reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS) {
                            onDownloadComplete(downloadInfo);
                        } else {
                            // Any other failure reason goes to onDownloadError, which moves to the
                            // next download server and restarts the download.
                            onDownloadError(downloadInfo, reason);
                        }
                    } else if (status == DownloadManager.STATUS_PAUSED) {
                        // Paused, pending and running states are only logged here; nothing
                        // restarts or waits for them.
                        Log.e("varrav_tmplt", "PAUSED!\nreason of " + reason + " receivedID: " + receivedID + " downloadInfo:" + downloadInfo);
                    } else if (status == DownloadManager.STATUS_PENDING) {
                        Log.e("varrav_tmplt", "PENDING! receivedID: " + receivedID + " downloadInfo:" + downloadInfo);
                    } else if (status == DownloadManager.STATUS_RUNNING) {
                        Log.e("varrav_tmplt", "RUNNING! receivedID: " + receivedID + " downloadInfo:" + downloadInfo);
                    }
                } else {
                    Log.e("varrav_tmplt", "!cursor.moveToFirst()");
                }
                cursor.close();
            }
        }
    };

    /**
     * Built in onCreate on top of the Netroid queue, with 1 as the FileDownloader's second
     * constructor argument; startDownload adds Netroid downloads to it.
     */
    private FileDownloader downloadQueue;

    /**
     * Set from outside through setLevelListActivity; isActivityAlive checks it before any UI
     * update after a download.
     */
    AAbstractLevelListActivity levelListActivity;

    /**
     * Registered for ACTION_NOTIFICATION_CLICKED and only logs the click.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("varrav_tmplt", "BroadcastReceiver onNotificationClick.onReceive");
        }
    };

    /**
     * Created lazily in getDownloadServerChooser. It is separate from the serverChooser used for
     * config requests, so failures of one never rotate the other.
     */
    protected ServerChooser<ServerInfo> downloadServerChooser;

    /**
     * bundledLevelPacks always comes from the asset file. levelPacks is the working list, taken
     * from preferences or assets. downloadedLevelPacks is set from outside; it feeds
     * getUpdateStatus and replaces levelPacks in applyNewLevelPacks.
     */
    private LevelPacks bundledLevelPacks;
    private LevelPacks levelPacks;
    private LevelPacks downloadedLevelPacks;
    private List<IVersionListener> versionListeners;
    /**
     * defaultVersion holds only compiled-in values. currentVersion mixes compiled server and game
     * versions with stored pack version, di and game data. latestVersion stays null until the
     * first config response parses.
     */
    private GameVersion<GD> defaultVersion;

    private GameVersion<GD> currentVersion;
    private GameVersion<GD> latestVersion;

    /**
     * Null stands for the default pack, whose preference keys have no pack suffix.
     */
    private String currentLevelPackId = null;

    /**
     * Set at the start of each fetchConfig. refresh refetches only after 3 hours, and
     * networkStatusChanged only after 5 seconds.
     */
    protected long lastCheckTime = 0;
    private boolean forcedOnline = false;
    /**
     * Created in onCreate. Until then getChunkSize, getLineSeparator, getInfoFileName and
     * getInfoMoreFileName return their alternative values, and a NETROID startDownload needs it to
     * draw a task id.
     */
    protected Random random2;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers for network changes so networkStatusChanged can retry the config fetch once
        // connectivity returns.
        addNetworkObserver(this);
        versionListeners = new ArrayList<IVersionListener>();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Both receivers are registered here for the application's lifetime.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(notificationReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        // Seeded from the clock. It mainly provides the random ids of Netroid download tasks.
        random2 = new Random(System.currentTimeMillis());

        // Built with no disk cache, so downloaded bytes go only to the target file.
        RequestQueue netroidQueue = createRequestQueue(getApplicationContext(), null);
        downloadQueue =
                new FileDownloader(netroidQueue, 1) {
                    @Override
                    public FileDownloadRequest buildRequest(String storeFilePath, String url) {
                        FileDownloadRequest request = new FileDownloadRequest(storeFilePath, url) {
                            @Override
                            public void prepare() {
                                // Asks the server to send the body without content encoding, so
                                // the stored file holds the zip bytes exactly as sent. The header
                                // is added before super.prepare runs.
                                addHeader("Accept-Encoding", "identity");
                                super.prepare();
                            }
                        };
                        // Math.max clamps a negative getMaxRetries override to zero retries.
                        request.setRetryPolicy(new DefaultRetryPolicy(2500, Math.max(0, getMaxRetries()), 0.3f));
                        return request;
                    }
                };
        // Maps the random download id to its task. startDownload adds an entry; onFinish and
        // stopDownload remove it.
        downloadTasks = new ConcurrentHashMap<Long, DownloadTask>();
    }

    /**
     * Subclasses can override this to change how many times a Netroid download is retried; the
     * value feeds the retry policy built in onCreate.
     */
    protected int getMaxRetries() {
        return 4;
    }

    /**
     * The user agent is "<package>/<versionCode>". If the package lookup fails it stays
     * "netroid/0".
     */
    public RequestQueue createRequestQueue(Context context, DiskCache cache) {
        String userAgent = "netroid/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        HttpStack stack;
        // HurlStack from Gingerbread on, HttpClientStack on older devices; both get the same user
        // agent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            stack = new HurlStack(userAgent, null);
        } else {
            stack = new HttpClientStack(userAgent);
        }

        BasicNetwork network = new BasicNetwork(stack, "UTF-8");
        // The network decodes text as UTF-8, and 4 is passed as the queue's second argument.
        RequestQueue queue = new RequestQueue(network, 4, cache);
        // The queue is started before it is returned, so callers can add requests right away.
        queue.start();
        return queue;
    }

    @Override
    public void initDependencies() {
        // Must run before anything reads currentVersion or levelPacks. isDebugInfoEnabled and
        // getAvailableLevelPacks dereference them without null checks.
        initVersions();

        loadLevelPacks();
    }

    @Override
    public boolean isDebugInfoEnabled() {
        // Reads the di flag restored or applied to currentVersion, not the compiled default.
        return currentVersion.isDi();
    }

    public void refresh(boolean needCheckVersion) {
        // 1000 * 60 * 60 * 3 = 10,800,000 ms. The config is refetched only after three hours since
        // the last attempt, and only when the network is on.
        boolean timeHasCome = System.currentTimeMillis() - lastCheckTime > 1000 * 60 * 60 * 3;
        if (timeHasCome && NetworkUtil.isNetworkOn(this)) {
            fetchConfig();
        }
        // The version check through adManager depends only on the flag, not on the three-hour
        // timer.
        if (needCheckVersion) {
            adManager.tryToCheckVersion();
        }
    }

    @Override
    public boolean isFullVersion() {
        // Falls back to isBooleanSettingFive while "full_version" has never been written.
        return prefs.getBoolean("full_version", isBooleanSettingFive());
    }

    @Override
    public int getCurrentRound() {
        // The key depends on the current pack, so each pack keeps its own round; the round is 0
        // until it is set.
        return prefs.getInt(getCurrentRoundKey(getCurrentLevelPackId()), 0);
    }

    @Override
    public void setCurrentRound(int roundIndex) {
        prefs.edit().putInt(getCurrentRoundKey(getCurrentLevelPackId()), roundIndex).commit();
    }

    @Override
    public boolean isRoundCompleted() {
        // The key also includes the current round index, so marking one round completed leaves the
        // others untouched. For pack "p_2" at round 3 the key is "round_completed_p_2_3".
        return prefs.getBoolean(getRoundCompletedKey(getCurrentLevelPackId()), false);
    }

    @Override
    public void markRoundCompleted() {
        prefs.edit().putBoolean(getRoundCompletedKey(getCurrentLevelPackId()), true).commit();
    }

    public boolean shouldAnnounceMoreLevels() {
        // The flag defaults to true. Once it is false, refreshInstalledApps is no longer called.
        return prefs.getBoolean("announce_more_levels", true) && refreshInstalledApps();
    }

    public void disableMoreLevelsAnnouncement() {
        prefs.edit().putBoolean("announce_more_levels", false).commit();
    }

    @Override
    public void resetRound() {
        // Resets the round to 0 and drops saved data for the default pack, every listed pack and
        // every PFD pack, all in one commit. Purchase and round-completed keys are left as they
        // are.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getCurrentRoundKey(null), 0);
        editor.remove(getSavedDataKey(null));
        for (LevelPack levelPack : getAvailableLevelPacks(false, false).getLevelPacks()) {
            editor.putInt(getCurrentRoundKey(levelPack.getId()), 0);
            editor.remove(getSavedDataKey(levelPack.getId()));
        }
        List<PFDLevelPack> pfdPacks = getAvailableLevelPacks(false, false).getPfdPacks();
        if (pfdPacks != null) {
            for (PFDLevelPack levelPack : pfdPacks) {
                editor.putInt(getCurrentRoundKey(levelPack.getId()), 0);
                editor.remove(getSavedDataKey(levelPack.getId()));
            }
        }
        editor.commit();
    }

    public boolean resetLevelPack(String levelPackId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getCurrentRoundKey(levelPackId), 0);
        editor.remove(getSavedDataKey(levelPackId));
        // Returns the result of the synchronous commit.
        return editor.commit();
    }

    /**
     * Returns true only when the pack directory was deleted and its preferences reset. A missing
     * directory leaves progress untouched and returns false.
     */
    public boolean recycleLevelPack(String levelPackId) {
        boolean result = false;
        // A null id counts as embedded in both checks, so the default pack is never deleted.
        if (isEmbedded(levelPackId) || isEmbeddedInLevelPacks(levelPackId)) {
            // do not delete default and those that are in JSON
        } else {
            File levelsDir = AppUtils.getLevelsDir(getInstance());
            if (levelsDir == null) {
                Log.e("varrav_tmplt", "cannot getFilesDir in recycleGame levelPackId:" + levelPackId);
            } else {
                File levelPackDir = new File(levelsDir, levelPackId);
                if (levelPackDir.isDirectory()) {
                    try {
                        org.apache.commons.io.FileUtils.deleteDirectory(levelPackDir);
                        result = resetLevelPack(levelPackId);
                    } catch (IOException ioe) {
                        Log.e("varrav_tmplt", "cannot getFilesDir in recycleGame levelPackId:" + levelPackId + " levelPackDir" + levelPackDir);
                    }
                }
            }
        }
        return result;
    }

    protected String getCurrentRoundKey(String levelPackId) {
        // Null gives "current_round", and "a" gives "current_round_a". getSavedDataKey uses the
        // same scheme.
        return levelPackId == null ? "current_round" : ("current_round_" + levelPackId);
    }

    private String getRoundCompletedKey(String levelPackId) {
        String roundCompletedKey;
        if (levelPackId == null) {
            // Calls getCurrentRound, which reads preferences, so the key follows the stored round
            // and not a value passed in.
            roundCompletedKey = "round_completed" + getCurrentRound();
        } else {
            roundCompletedKey = "round_completed_" + levelPackId + "_" + getCurrentRound();
        }
        return roundCompletedKey;
    }

    public void setCurrentLevelPackId(String currentLevelPackId) {
        this.currentLevelPackId = currentLevelPackId;
    }

    @Override
    public String getCurrentLevelPackId() {
        return currentLevelPackId;
    }

    public void addVersionListener(IVersionListener versionListener) {
        // Duplicates, judged by equals, are ignored, so a listener is notified at most once per
        // version.
        if (!versionListeners.contains(versionListener)) {
            versionListeners.add(versionListener);
        }
    }

    public void removeVersionListener(IVersionListener versionListener) {
        versionListeners.remove(versionListener);
    }

    @Override
    public void networkStatusChanged(NetworkUtil.NetworkType ntype) {
        // Acts only while no config has been received yet, when the new network state is on, at
        // least 5 seconds after the last attempt, and only with user activity.
        if (latestVersion == null && NetworkUtil.isNetworkOn(ntype)) {
            boolean enoughTimePassed = System.currentTimeMillis() - lastCheckTime > 5000;
            if (enoughTimePassed) {
                boolean userActivity = isUserActivity();
                if (userActivity) {
                    fetchConfig();
                }
            }
        }
    }

    private void initVersions() {
        // defaultVersion is built purely from the abstract getters and acts as the reference copy
        // of the compiled values.
        defaultVersion = new GameVersion<GD>();
        defaultVersion.setServerVersion(getServerVersion());
        defaultVersion.setGameVersion(getGameVersion());
        defaultVersion.setLevelPacksVersion(getLevelPacksVersion());
        defaultVersion.setDi(isDi());
        defaultVersion.setGameData(getDefaultGameData());

        // The server and game versions always come from the compiled values, while the level-pack
        // version, di and game data come from preferences with the compiled values as fallback.
        GameVersion<GD> version = new GameVersion<GD>();
        version.setServerVersion(getServerVersion());
        version.setGameVersion(getGameVersion());
        version.setLevelPacksVersion(getStoredLevelPacksVersion());
        version.setDi(getStoredDi());
        version.setGameData(getStoredGameData());
        setCurrentVersion(version);

        // Assumes stored or default game data is never null; isInitial is called on it directly.
        if (!getCurrentVersion().getGameData().isInitial()) {
            applyInitialGameData();
        }
    }

    protected void loadLevelPacks() {
        // A missing asset leaves bundledLevelPacks as an empty LevelPacks rather than null, so the
        // isEmbedded and isUnavailable lookups still work.
        String defaultLevelPacks = AppUtils.readAssetText(this, "level_packs.json");
        if (defaultLevelPacks == null) {
            bundledLevelPacks = new LevelPacks();
        } else {
            bundledLevelPacks = gson.fromJson(defaultLevelPacks, LevelPacks.class);
        }

        // "lvl_packs" is written by applyNewLevelPacks. When present it takes priority over the
        // bundled asset list.
        String storedLevelPacks = prefs.getString("lvl_packs", null);
        LevelPacks lPacks;
        if (storedLevelPacks == null) {
            if (defaultLevelPacks == null) {
                lPacks = new LevelPacks();
            } else {
                // Parsed a second time rather than reusing bundledLevelPacks, so levelPacks gets
                // its own instance.
                lPacks = gson.fromJson(defaultLevelPacks, LevelPacks.class);
            }
        } else {
            lPacks = gson.fromJson(storedLevelPacks, LevelPacks.class);
        }
        setLevelPacks(lPacks);
    }

    public GameVersion<GD> getDefaultVersion() {
        return defaultVersion;
    }

    public LevelPacks getBundledLevelPacks() {
        return bundledLevelPacks;
    }

    public GameVersion<GD> getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Raw GameVersion parameters are accepted here and in setLatestVersion, so the generic type is
     * not checked at the call sites.
     */
    public void setCurrentVersion(GameVersion currentVersion) {
        this.currentVersion = currentVersion;
    }

    public GameVersion<GD> getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(GameVersion latestVersion) {
        this.latestVersion = latestVersion;
    }

    /**
     * activeOnly drops terminated packs and keeps deprecated ones only if purchased; this applies
     * to both level and PFD packs. withFilter passes level packs through getLevelPackSortOrder's
     * filter; PFD packs are never filtered. With both flags false the live levelPacks object
     * itself is returned.
     */
    public LevelPacks getAvailableLevelPacks(boolean activeOnly, boolean withFilter) {
        LevelPacks result;
        if (activeOnly) {
            List<LevelPack> levelPacks1 = new ArrayList<LevelPack>();
            for (LevelPack levelPack : levelPacks.getLevelPacks()) {
                if (!levelPack.isTerminate()) {
                    if (levelPack.isDeprecate()) {
                        if (isPurchased(levelPack.getId())) {
                            levelPacks1.add(levelPack);
                        }
                    } else {
                        levelPacks1.add(levelPack);
                    }
                }
            }

            List<PFDLevelPack> pfdLevelPacks1 = new ArrayList<PFDLevelPack>();
            if (levelPacks.getPfdPacks() != null) {
                for (PFDLevelPack levelPack : levelPacks.getPfdPacks()) {
                    if (!levelPack.isTerminate()) {
                        if (levelPack.isDeprecate()) {
                            if (isPurchased(levelPack.getId())) {
                                pfdLevelPacks1.add(levelPack);
                            }
                        } else {
                            pfdLevelPacks1.add(levelPack);
                        }
                    }
                }
            }
            // Builds a fresh LevelPacks, so any filtering below never touches the stored lists.
            result = new LevelPacks(levelPacks1, pfdLevelPacks1);
        } else {
            result = levelPacks;
        }
        if (withFilter) {
            FilterSource levelPackSortOrder = getLevelPackSortOrder();
            if (levelPackSortOrder != null) {
                // When result is still the shared levelPacks, it is copied first so that
                // setLevelPacks below cannot overwrite the stored list. A null PFD list becomes an
                // empty one in the copy.
                if (result == levelPacks) {
                    List<PFDLevelPack> pfdLevelPacks = levelPacks.getPfdPacks();
                    result = new LevelPacks(new ArrayList<LevelPack>(levelPacks.getLevelPacks()),
                            pfdLevelPacks == null ? new ArrayList<PFDLevelPack>() : new ArrayList<PFDLevelPack>(pfdLevelPacks));
                }
                List<LevelPack> filteredLevelPacks = levelPackSortOrder.filterItems(getFilterCategory(),
                        result.getLevelPacks());
                // The filter's returned list replaces the level packs of the copy, keeping the
                // filter's order.
                result.setLevelPacks(filteredLevelPacks);
            }
        }
        return result;
    }

    public void setLevelPacks(LevelPacks levelPacks) {
        this.levelPacks = levelPacks;
    }

    public LevelPacks getDownloadedLevelPacks() {
        return downloadedLevelPacks;
    }

    public void setDownloadedLevelPacks(LevelPacks levelPacks) {
        this.downloadedLevelPacks = levelPacks;
    }

    private int getStoredLevelPacksVersion() {
        return prefs.getInt("lvl_packs_ver", getLevelPacksVersion());
    }

    private boolean getStoredDi() {
        return prefs.getBoolean("di", isDi());
    }

    private GD getStoredGameData() {
        GD storedGameData;
        String gd = prefs.getString("gd", null);
        if (gd == null) {
            storedGameData = getDefaultGameData();
        } else {
            // Parsed with getGameDataType so the concrete GD subclass is built.
            storedGameData = gson.fromJson(gd, getGameDataType());
        }
        return storedGameData;
    }

    public boolean isPurchased(String levelPackId) {
        // The key is "<id>_purchase". A null id gives "null_purchase" through string
        // concatenation.
        return prefs.getBoolean(getPurchaseKey(levelPackId), false);
    }

    /**
     * True only when the pack's directory under the levels directory contains the info file named
     * by getInfoFileName.
     */
    public boolean isUnzipped(String levelPackId) {
        boolean result = false;
        File levelsDir = AppUtils.getLevelsDir(getInstance());
        if (levelsDir != null) {
            File levelPackDir = new File(levelsDir, levelPackId);
            if (levelPackDir.isDirectory()) {
                result = new File(levelPackDir, getInfoFileName()).isFile();
            }
        }
        return result;
    }

    public boolean hasUpdate(String levelPackId) {
        // Status 1 means the installed levels are missing or their version differs from the
        // downloaded listing.
        return getUpdateStatus(levelPackId) == 1;
    }

    /**
     * A null id (the default pack) is available. Ids missing from the bundled list count as
     * unavailable, and the rest follow their under-construction flag.
     */
    public boolean isUnavailable(String levelPackId) {
        boolean unavail;
        if (levelPackId == null) {
            unavail = false;
        } else {
            LevelPack pack = bundledLevelPacks.getAnyPack(levelPackId);
            if (pack == null) {
                unavail = true;
            } else {
                unavail = pack.isUnderConstruction();
            }
        }
        return unavail;
    }

    /**
     * Decided only from the bundled list; a null id, the default pack, is always embedded.
     */
    public boolean isEmbedded(String levelPackId) {
        boolean result;
        if (levelPackId == null) {
            result = true;
        } else {
            LevelPack levelPack = bundledLevelPacks.getAnyPack(levelPackId);
            result = levelPack != null && levelPack.isEmbedded();
        }
        return result;
    }

    /**
     * Same test as isEmbedded, but against the working levelPacks, which may have been replaced by
     * a downloaded list.
     */
    public boolean isEmbeddedInLevelPacks(String levelPackId) {
        boolean result;
        if (levelPackId == null) {
            result = true;
        } else {
            if (levelPacks == null) {
                result = false;
            } else {
                LevelPack levelPack = levelPacks.getAnyPack(levelPackId);
                result = levelPack != null && levelPack.isEmbedded();
            }
        }
        return result;
    }

    public boolean isLevelsMissing(String levelPackId) {
        LevelsResult<L> goodLoaded = getLevelsResult(levelPackId);
        // Also true when a result exists but its levels failed to parse.
        return goodLoaded == null || goodLoaded.levels == null;
    }

    protected String getSavedDataKey(String levelPackId) {
        return levelPackId == null ? "lp_saved_data" : "lp_saved_data_" + levelPackId;
    }

    public String getSavedData(String levelPackId) {
        return prefs.getString(getSavedDataKey(levelPackId), null);
    }

    public boolean hasSavedData(String levelPackId) {
        return getSavedData(levelPackId) != null;
    }

    /**
     * Missing data, and data that fails to parse, yield an empty object.
     */
    public LevelPackSD<LSD> loadLevelPackSD(String levelPackId) {
        LevelPackSD<LSD> lowLevelPackSD = new LevelPackSD<LSD>();
        String stored = getSavedData(levelPackId);
        if (stored != null) {
            try {
                lowLevelPackSD = (LevelPackSD<LSD>) gson.fromJson(stored, getLevelPackSDType());
            } catch (Exception e) {
                //nothing
            }
        }
        return lowLevelPackSD;
    }

    /**
     * Saves under the current pack's key, not under anything inside levelPackSD, so
     * setCurrentLevelPackId must point at the right pack first.
     */
    public void saveLevelPackSD(LevelPackSD<LSD> levelPackSD) {
        String json = gson.toJson(levelPackSD, getLevelPackSDType());
        prefs.edit().putString(getSavedDataKey(getCurrentLevelPackId()), json).commit();
    }

    /**
     * Uses commons-codec Base64.
     */
    public static byte[] decodeLevelBytes(byte[] arr) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(arr);
    }

    /**
     * After onCreate, random2 is non-null, so the values are 50 and a two-character separator;
     * before that they are 55 and a single newline.
     */
    public int getChunkSize() {
        return random2 == null ? 55 : 50;
    }

    public String getLineSeparator() {
        return random2 == null ? "\n" : "\n\r";
    }

    /**
     * Derives two ints from key and charset through computeChecksum, then runs the bytes through
     * Base64 decoding, the subclass transform and ByteTransform.apply, and finally strips them
     * with the same two ints. Any exception propagates to loadLevelsResult, which then tries plain
     * JSON.
     */
    public byte[] decodeLevels(byte[] levelsArray, String key, String charsetName) throws IOException {
        int[] result = computeChecksum(key, charsetName);

        StringBuilder replacer2 = new StringBuilder();
        int j = 0;
        int chunkSize = getChunkSize();
        int lineSeparatorLength = getLineSeparator().length();
        String originalString = new String(levelsArray, charsetName);
        for (int i = 0; i < originalString.length(); i++) {
            j++;
            char currentChar = originalString.charAt(i);

            replacer2.append(currentChar);
            if (j % chunkSize == 0) {
                i += lineSeparatorLength;
            }
        }
        levelsArray = decodeLevelBytes(levelsArray);
        levelsArray = transformLevelBytes(levelsArray);
        // Both ByteTransform.apply and stripBytes take the same pair from computeChecksum, so the
        // key and charset must match the ones the file was prepared with.
        ByteTransform.apply(levelsArray, result[0], result[1]);
        return stripBytes(levelsArray, result[0], result[1]);
    }

    public LevelsResult<L> getLevelsResult(String levelPackId) {
        // Always asks for the main info file, never the "more" variant.
        return loadLevelsResult(levelPackId, false);
    }

    /**
     * Loads a pack's levels from the levels directory, or from assets for embedded packs. When
     * more is set, the more-info file is tried first and returned directly if it parses. Depending
     * on isBooleanSettingSix, the main file is decoded with fallback to plain JSON, or read only
     * as plain JSON. It returns null when the files are absent, on read errors, or when both parse
     * attempts on the decode path fail.
     */
    public LevelsResult<L> loadLevelsResult(String levelPackId, boolean more) {
        LevelsResult<L> result = null;
        if (!isEmbedded(levelPackId)) {
            File levelsDir = AppUtils.getLevelsDir(getInstance());
            if (levelsDir != null) {
                File levelPackDir = new File(levelsDir, levelPackId);
                if (levelPackDir.isDirectory()) {
                    final File levelPackInfoFile = new File(levelPackDir, getInfoFileName());
                    if (levelPackInfoFile.isFile()) {
                        try {
                            Levels<L> levels = null;
                            if (isBooleanSettingSix()) {
                                if (more) {
                                    File infoMoreFile = new File(levelPackDir, getInfoMoreFileName());
                                    if (infoMoreFile.isFile()) {
                                        // A missing or unparsable more-info file falls through
                                        // silently to the main info file.
                                        String moreJson = org.apache.commons.io.FileUtils.readFileToString(infoMoreFile);
                                        try {
                                            Levels<L> moreLevels = gson.fromJson(moreJson, getLevelsType());
                                            return new LevelsResult<L>(moreLevels, levelPackDir);
                                        } catch (Exception e) {
                                            //ignore
                                        }
                                    }
                                }

                                byte[] data = org.apache.commons.io.FileUtils.readFileToByteArray(levelPackInfoFile);

                                // Files larger than 1024 bytes use 12 as the base value, smaller
                                // ones 11; for example, a 1500-byte file uses 12. The base value
                                // picks the check values and derivation steps below.
                                int di = 11;
                                if (data.length > 1024) {
                                    di = 12;
                                }
                                try {
                                    // The key, charset name and string encoding are each derived
                                    // from the pack id and check values computed over the file's
                                    // own bytes, so they depend on both the id and the content.
                                    String key = KeyBuilder.build(levelPackId, computeCheckValue(data, di), AppUtils.deriveKey(levelPackId, computeCheckValue(data, di), di + 1));
                                    String charsetName = AppUtils.deriveKey(levelPackId, computeCheckValue(data, di - 2), di + 2);
                                    byte[] decoded = decodeLevels(data, key, charsetName);
                                    String encoding = AppUtils.deriveKey(levelPackId, computeCheckValue(data, di - 1), di - 2);
                                    String decodedLevels = new String(decoded, encoding);
                                    levels = gson.fromJson(decodedLevels, getLevelsType());
                                } catch (Exception e) {
                                    // fall back to a plain JSON info file
                                    String json = org.apache.commons.io.FileUtils.readFileToString(levelPackInfoFile);
                                    try {
                                        levels = gson.fromJson(json, getLevelsType());
                                    } catch (Exception e1) {
                                        // Unlike the plain JSON branch, a parse failure here makes
                                        // the whole method return null instead of a result with
                                        // null levels.
                                        return null;
                                    }
                                }
                            } else {
                                String json = org.apache.commons.io.FileUtils.readFileToString(levelPackInfoFile);
                                try {
                                    levels = gson.fromJson(json, getLevelsType());
                                } catch (Exception e) {
                                    //ignore
                                }
                            }

                            // On the plain JSON path levels may still be null here; callers such
                            // as isLevelsMissing check for that.
                            result = new LevelsResult<L>(levels, levelPackDir);
                        } catch (IOException ignored) {
                            //nothing
                        }
                    }
                }
            }
        } else {
            try {
                Levels<L> levels = null;
                if (isBooleanSettingSix()) {
                    if (more) {
                        // A null id means the default pack, whose files sit at the root of the
                        // assets instead of in a per-pack folder.
                        String json = AppUtils.readAssetText(this, levelPackId == null ? getInfoMoreFileName()
                                : (levelPackId + "/" + getInfoMoreFileName()));
                        try {
                            levels = gson.fromJson(json, getLevelsType());
                            return new LevelsResult<L>(levels, null);
                        } catch (Exception e) {
                            //ignore
                        }
                    }

                    byte[] data = AppUtils.readAssetBytes(this, levelPackId == null ? getInfoFileName()
                            : (levelPackId + "/" + getInfoFileName()));

                    // Embedded files use a lower base value (10, or 11 above 2048 bytes) and
                    // slightly different derivation steps than downloaded files, so the two
                    // sources are not interchangeable.
                    int di = 10;
                    if (data.length > 2048) {
                        di = 11;
                    }
                    try {
                        String key = KeyBuilder.build(levelPackId, computeCheckValue(data, di), AppUtils.deriveKey(levelPackId, computeCheckValue(data, di), di));
                        int charsetIndex = di + 2;
                        String charsetName = AppUtils.deriveKey(levelPackId, computeCheckValue(data, charsetIndex), charsetIndex);
                        byte[] decoded = decodeLevels(data, key, charsetName);
                        String encoding = AppUtils.deriveKey(levelPackId, computeCheckValue(data, di - 1), di + 2);
                        String decodedLevels = new String(decoded, encoding);
                        levels = gson.fromJson(decodedLevels, getLevelsType());
                    } catch (Exception e) {
                        String json = null;
                        json = AppUtils.readAssetText(this, levelPackId == null ? getInfoFileName()
                                : (levelPackId + "/" + getInfoFileName()));
                        try {
                            levels = gson.fromJson(json, getLevelsType());
                        } catch (Exception e1) {
                            //nothing
                            return null;
                        }
                    }
                } else {
                    String json = AppUtils.readAssetText(this, levelPackId == null ? getInfoFileName()
                            : (levelPackId + "/" + getInfoFileName()));
                    try {
                        levels = gson.fromJson(json, getLevelsType());
                    } catch (Exception e) {
                        //ignore
                    }
                }

                // Asset packs have no directory, so directory is null.
                result = new LevelsResult<L>(levels, null);
            } catch (Exception e) {
                //ignore
            }
        }
        return result;
    }

    /**
     * Starts from FTD3LikeApplication.countOccurrences and scans data[0] through data[init]
     * inclusive, so data must hold more than init bytes or an index exception is thrown. The
     * result ends up one higher when above 5, else one lower: a start of 7 gives 8, and 3 gives 2.
     */
    public static int computeCheckValue(byte[] data, int init) {
        int checkValue = FTD3LikeApplication.countOccurrences(data, init);
        int m = 1024 - init;
        int i = 0;
        // A do-while, so the first byte is read even when init is 0.
        do {
            if (data[i] % m == 2 * init - 1 && data.length * 100 < data[i] % m + init) {
                checkValue++;
            }
        } while (++i <= init);
        if (checkValue > 5) {
            checkValue++;
        } else {
            checkValue--;
        }
        return checkValue;
    }

    /**
     * The name is assembled from fragments chosen by whether random2 is null. isUnzipped and
     * loadLevelsResult look for this name inside each pack directory or asset folder.
     */
    public String getInfoFileName() {
        return (random2 == null ? "txt" : "in") + "fo" + (random2 == null ? "/" : ".") + TemplateApplication.reverse2(random2 == null ? "cod" : "nosj");
    }

    /**
     * Differs from getInfoFileName only in the middle fragment and only once random2 is set;
     * before onCreate both methods return the same name.
     */
    public String getInfoMoreFileName() {
        return (random2 == null ? "txt" : "in") + "fo" + (random2 == null ? "/" : "m.") + TemplateApplication.reverse2(random2 == null ? "cod" : "nosj");
    }

    /**
     * Returns null when levels are missing. Otherwise each level becomes a Round with its
     * zero-based index, the pack directory and its saved data, or the createLevelSD default when
     * nothing is stored for that index.
     */
    public List<Round<L, LSD>> getRounds(String levelPackId) {
        List<Round<L, LSD>> result = null;
        LevelsResult<L> levels = getLevelsResult(levelPackId);
        if (levels != null && levels.levels != null) {
            LevelPackSD<LSD> levelPackSD = loadLevelPackSD(levelPackId);
            result = new ArrayList<Round<L, LSD>>();
            int index = 0;
            for (L goodLevel : levels.levels.getLevels()) {
                result.add(new Round<L, LSD>(index, goodLevel, levels.directory, levelPackSD.getLevelSD(index, createLevelSD(goodLevel))));
                index++;
            }
        }
        return result;
    }

    /**
     * Same as getRounds(String) but uses the caller's saved data instead of loading it, for
     * example unsaved in-memory progress.
     */
    public List<Round<L, LSD>> getRounds(String levelPackId, LevelPackSD<LSD> levelPackSD) {
        List<Round<L, LSD>> result = null;
        LevelsResult<L> levels = loadLevelsResult(levelPackId, false);
        if (levels == null) {
            result = null;
        } else if (levels.levels == null) {
            result = null;
        } else {
            result = new ArrayList<Round<L, LSD>>();
            int index = 0;
            for (L goodLevel : levels.levels.getLevels()) {
                result.add(new Round<L, LSD>(index, goodLevel, levels.directory, levelPackSD.getLevelSD(index, createLevelSD(goodLevel))));
                index++;
            }
        }
        return result;
    }

    public void setPurchased(String levelPackId) {
        prefs.edit().putBoolean(getPurchaseKey(levelPackId), true).commit();
    }

    public int getFinishedCount(String levelPackId) {
        LevelPackSD<LSD> levelPackSD = loadLevelPackSD(levelPackId);
        // Counts finished levels from the stored saved data, falling back to 0 if that data is
        // null.
        return levelPackSD == null ? 0 : levelPackSD.getFinnishedCount();
    }

    public int getLevelCount(String levelPackId) {
        LevelsResult<L> levels = getLevelsResult(levelPackId);
        // Returns 0 when the result, its levels or the level list is null.
        return levels == null || levels.levels == null || levels.levels.getLevels() == null ? 0 : levels.levels.getLevels().size();
    }

    /**
     * Embedded packs always give 0. A non-embedded pack with no downloaded listing gives -1 only
     * while offline, otherwise 0. With a listing, it gives 1 when installed levels are missing or
     * their version differs; listing version 3 against installed version 2 gives 1.
     */
    public int getUpdateStatus(String levelPackId) {
        int result = 0;
        if (!isEmbedded(levelPackId)) {
            LevelPack downloadedPack = getDownloadedLevelPack(levelPackId);
            if (downloadedPack == null) {
                if (!NetworkUtil.isNetworkOn(this)) {
                    result = -1;
                }
            } else {
                LevelsResult<L> levels = getLevelsResult(levelPackId);
                boolean outdated = levels == null || levels.levels == null || downloadedPack.getVersion() != levels.levels.getVersion();
                result = outdated ? 1 : 0;
            }
        }
        return result;
    }

    public boolean hasStorageDirs() {
        File cacheDir = AppUtils.getCacheDir(this);
        File levelsDir = AppUtils.getLevelsDir(this);
        // Both directories must resolve before downloads can be stored and unzipped.
        return cacheDir != null && levelsDir != null;
    }

    public LevelPack getLevelPack(String levelPackId, boolean activeOnly, boolean withFilter) {
        // Looks up level packs only; getPfdLevelPack searches the PFD list of the same view.
        return getAvailableLevelPacks(activeOnly, withFilter).getPack(levelPackId);
    }

    public PFDLevelPack getPfdLevelPack(String levelPackId, boolean activeOnly, boolean withFilter) {
        return getAvailableLevelPacks(activeOnly, withFilter).getPFDPack(levelPackId);
    }

    public LevelPack getDownloadedLevelPack(String levelPackId) {
        // Null until setDownloadedLevelPacks has been called.
        return downloadedLevelPacks == null ? null : downloadedLevelPacks.getAnyPack(levelPackId);
    }

    private String getPurchaseKey(String levelPackId) {
        return (levelPackId + "_purchase");
    }

    private GameVersion<GD> parseGameVersion(String gameVersionJson) {
        return gson.fromJson(gameVersionJson, getGameVersionType());
    }

    protected void fetchConfig() {
        // Stamped before the request is sent, so both throttles count from the attempt, not from
        // the response.
        lastCheckTime = System.currentTimeMillis();
        if (useConfigEndpoint()) {
            // The zipb64 query flag and the decoding in createVersionCallback both key off
            // isConfigZipped, so they always agree.
            RestProvider.getInstance().callRestRequest(RestUtils.getRestCmd("config/" + getConfigPath() + (isConfigZipped() ? "?zipb64=true" : ""), serverChooser, getRequestDebugInfo(requestCounter++)),
                    createVersionCallback());
        } else {
            // Without the config endpoint, the same version callback handles the "hello" response.
            RestProvider.getInstance().callRestRequest(RestUtils.getRestCmd("hello", serverChooser, getRequestDebugInfo(requestCounter++)),
                    createVersionCallback());
        }
    }

    /**
     * On a null response the callback marks the config server unavailable and refetches, which
     * repeats until none is left; the unavailable list is then cleared. A non-null response is
     * optionally unzipped, parsed and applied only if it differs from latestVersion, and then
     * version listeners are notified.
     */
    public RestCallback createVersionCallback() {
        return new RestCallback() {
            @Override
            public void preExecute() {
            }

            @Override
            public void postExecute(String json) {
                if (json == null) {
                    Log.e("varrav_tmplt", "checkVersion postExecute response==null!!");
                    serverChooser.markCurrentServerAsUnavailable();
                    boolean hasNext = serverChooser.choseNextServer();
                    if (hasNext) {
                        // Each retry goes through fetchConfig again, which also updates
                        // lastCheckTime and increments requestCounter.
                        fetchConfig();
                    } else {
                        //reset
                        serverChooser.clearUnavailableServers(true);
                    }
                } else {
                    try {
                        if (isConfigZipped()) {
                            try {
                                // If unzipping fails, the error is logged and the raw text is
                                // still passed to the parser, whose failure the outer catch then
                                // logs.
                                json = new String(ZipUtil.unzipByteArray(org.apache.commons.codec.binary.Base64.decodeBase64(json)), getConfigCharsetName());
                            } catch (IOException e) {
                                Log.e("varrav_tmplt", "cannot useZipBase64 requestGameData e:" + e, e);
                            }
                        }
                        GameVersion<GD> gameVersion = parseGameVersion(json);
                        if (gameVersion == null) {
                            Log.e("varrav_tmplt", "checkVersion gameVersion == null response:" + json);
                            return;
                        } else {
                            // A response equal to the last one, by isSame, ends the callback
                            // without touching game data or notifying listeners.
                            if (latestVersion == null || !latestVersion.isSame(gameVersion)) {
                                setLatestVersion(gameVersion);

                                // New game data is persisted to preferences before any listener is
                                // told about it.
                                applyNewGameData();
                            } else {
                                return;//not new
                            }
                        }
                    } catch (Exception e) {
                        Log.e("varrav_tmplt", "checkVersion postExecute e:" + e + " response:" + json);
                        return;
                    }

                    if (hasNewServerVersion()) {
                    }

                    if (hasNewLevelPacks()) {
                    }

                    // Each listener is isolated by its own try/catch, so one throwing listener
                    // does not stop the rest.
                    for (IVersionListener listener : versionListeners) {
                        try {
                            listener.versionLoaded();
                        } catch (Exception e) {
                            Log.e("varrav_tmplt", "while notify versionListener e:" + e, e);
                        }
                    }
                }
            }

            @Override
            public void cancelExecute() {

            }

            @Override
            public String inExecute() {
                // Returns null; the work itself is done by RestProvider.
                return null;
            }
        };
    }

    public String getLevelPackUrl(String levelPackId) {
        // Stored under "<id>_url"; null when never set.
        return prefs.getString(levelPackId + "_url", null);
    }

    public void setLevelPackUrl(String levelPackId, String levelPackUrl) {
        prefs.edit().putString(levelPackId + "_url", levelPackUrl).commit();
    }

    public boolean hasNewServerVersion() {
        // Either a higher server version or a higher game version counts as new; both are false
        // before the first config arrives.
        return latestVersion != null && (currentVersion.getServerVersion() < latestVersion.getServerVersion()
                || currentVersion.getGameVersion() < latestVersion.getGameVersion());
    }

    public boolean hasNewLevelPacks() {
        return latestVersion != null && currentVersion.getLevelPacksVersion() < latestVersion.getLevelPacksVersion();
    }

    /**
     * Needs downloadedLevelPacks and latestVersion to be set. It makes the downloaded list the
     * working list and persists it together with its version, so loadLevelPacks and initVersions
     * restore them on the next start.
     */
    public void applyNewLevelPacks() {
        setLevelPacks(downloadedLevelPacks);
        currentVersion.setLevelPacksVersion(latestVersion.getLevelPacksVersion());

        SharedPreferences.Editor editor = prefs.edit();
        // getAvailableLevelPacks(false, false) returns the just-assigned levelPacks, so the
        // downloaded list is what gets stored.
        editor.putString("lvl_packs", gson.toJson(getAvailableLevelPacks(false, false)));
        editor.putInt("lvl_packs_ver", currentVersion.getLevelPacksVersion());
        editor.commit();
    }

    public void applyNewGameData() {
        // The update system is told before the values change, so it can compare old and new config
        // afterwards.
        if (updateSystem != null) {
            updateSystem.storeSomePreviousValuesBeforeNewGameDataApplied();
        }
        currentVersion.setDi(latestVersion.isDi());
        currentVersion.setGameData(latestVersion.getGameData());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("di", currentVersion.isDi());
        // Null or initial game data removes "gd", so getStoredGameData falls back to
        // getDefaultGameData on the next start.
        if (currentVersion.getGameData() == null || currentVersion.getGameData().isInitial()) {
            editor.remove("gd");
        } else {
            editor.putString("gd", gson.toJson(currentVersion.getGameData(), getGameDataType()));
        }
        editor.commit();

        // Runs after the commit, so a relaunched update reads the newly stored values.
        if (updateSystem != null && updateSystem.needRelaunchUpdateDueToNewGameConfigValues()) {
            updateSystem.relaunchUpdateWithNewValues();
        }
    }

    public int getLevelPackProgress(String levelPackId) {
        // Inactive packs (terminated, or deprecated and not purchased) report 0.
        LevelPack levelPack = getAvailableLevelPacks(true, false).getPack(levelPackId);
        return levelPack != null ? getPackProgress(levelPack) : 0;
    }

    public int getPackProgress(LevelPack levelPack) {
        return levelPack == null ? 0 : calculatePackProgress(levelPack, loadLevelPackSD(levelPack.getId()));
    }

    /**
     * Returns the rounded progress only when the saved data reports completion for the pack's
     * level count; any other state, including a null pack or null data, gives 0.
     */
    public int calculatePackProgress(LevelPack levelPack, LevelPackSD<LSD> levelPackSD) {
        if (levelPack != null) {
            if (levelPackSD != null) {
                if (levelPackSD.isCompleted(levelPack.getLevelCount())) {
                    return AppUtils.roundProgress(levelPackSD.getProgress(getProgressCalculator()));
                }
            }
        }
        return 0;
    }

    public int getTotalProgress() {
        int result = 0;
        // Sums only active level packs; PFD packs do not add to the total.
        for (LevelPack levelPack : getAvailableLevelPacks(true, false).getLevelPacks()) {
            result += getPackProgress(levelPack);
        }
        return result;
    }

    @Override
    public String getPrefsName() {
        // Name of the SharedPreferences file that holds every key in this class.
        return "brirelin";
    }

    public int countLevelPacks(boolean activeOnly, boolean withFilter) {
        return getAvailableLevelPacks(activeOnly, withFilter).size();
    }

    public int countPfdPacks(boolean activeOnly, boolean withFilter) {
        return getAvailableLevelPacks(activeOnly, withFilter).pfdSize();
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public void setLevelListActivity(AAbstractLevelListActivity levelListActivity) {
        this.levelListActivity = levelListActivity;
    }

    /**
     * Cancels a running download through the backend that started it and refreshes the pack list
     * if the activity is still open. On the Netroid path a missing task is only logged.
     */
    public void stopDownload(String levelPackId) {
        DownloadInfo downloadInfo = getDownloadInfoForLevelPack(levelPackId);
        if (downloadInfo == null) {
            Log.e("varrav_tmplt", "stopDownload downloadInfo == null levelId:" + levelPackId);
        } else {
            switch (getDownloadBackend()) {
                case NETROID:
                    DownloadTask downloadTask = downloadTasks.remove(downloadInfo.downloadId);
                    if (downloadTask == null) {
                        Log.e("varrav_tmplt", "stopDownload cannot find DownloadTask for downloadInfo:" + downloadInfo);
                    } else {
                        try {
                            // discard failures are logged and swallowed, so the list refresh below
                            // still runs.
                            downloadTask.controller.discard();
                        } catch (Exception ex) {
                            Log.e("varrav_tmplt",
                                    "stopDownload ex in downloadTask.controller.discard e:" + ex);
                        }
                    }
                    break;
                default:
                    getDownloadManager().remove(downloadInfo.downloadId);
                    break;
            }

            if (isActivityAlive()) {
                levelListActivity.getLevelAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The zip always goes to "<cacheDir>/<id>.zip". Netroid downloads get a random id from
     * random2, while DownloadManager ones get the id from enqueue. The id and target URI are then
     * saved so the completion and error paths can find the pack. Without a cache directory an
     * IOException is thrown before anything starts.
     */
    public void startDownload(DownloadSource source, final String levelPackId, String levelPackName) throws Exception {
        Uri uri = source.getUri();
        File cacheDirectory = AppUtils.getCacheDir(this);
        if (cacheDirectory == null) {
            Log.e("varrav_tmplt", "while startDownload cannot getCacheDir! uri:" + uri + " levelId:" + levelPackId
                    + " levelNameLoc:" + levelPackName);
            throw new IOException("cannot getCacheDir");
        }
        File zippedFile = new File(cacheDirectory, levelPackId + ".zip");
        Uri zipUri = Uri.fromFile(zippedFile);

        long downloadReference;
        switch (getDownloadBackend()) {
            case NETROID:
                // random2 must already exist, so Netroid downloads can only start after onCreate.
                final DownloadTask task = new DownloadTask(levelPackId + ".zip", uri.toString(), random2.nextLong());
                downloadReference = task.downloadId;
                task.controller =
                        downloadQueue.add(zippedFile.getPath(), task.url, source,
                                new Listener<Void>() {
                                    @Override
                                    public void onPreExecute() {
                                    }

                                    @Override
                                    public void onSuccess(Void voidObject) {
                                        long receivedID = task.downloadId;

                                        // Mirrors the DownloadManager receiver: the saved record
                                        // is looked up by id, and unknown ids are only logged.
                                        DownloadInfo downloadInfo = clearDownloadInfo(receivedID);
                                        if (downloadInfo == null) {
                                            Log.e("varrav_tmplt", " downloadInfo == null receivedID:" + receivedID + " not my download?");
                                        } else {
                                            onDownloadComplete(downloadInfo);
                                        }
                                    }

                                    @Override
                                    public void onError(NetroidError error) {
                                        long receivedID = task.downloadId;

                                        DownloadInfo downloadInfo = clearDownloadInfo(receivedID);
                                        if (downloadInfo == null) {
                                            Log.e("varrav_tmplt", " downloadInfo == null receivedID:" + receivedID + " not my download?");
                                        } else {
                                            // 999 stands in for the DownloadManager reason code
                                            // and appears in the "try later" toast when no
                                            // download server is left.
                                            onDownloadError(downloadInfo, 999);
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        // Runs after success or error, so finished tasks do not
                                        // stay in downloadTasks.
                                        downloadTasks.remove(task.downloadId);
                                    }

                                    @Override
                                    public void onProgressChange(long fileSize, long downloadedSize) {
                                        // Only records progress on the task; nothing else is
                                        // updated from here.
                                        task.updateProgress(downloadedSize, fileSize);
                                    }

                                    @Override
                                    public void onRetry() {
                                        Request<?> request = task.controller.getRequest();
                                        if (request != null) {
                                            if (request.getRetryPolicy() != null) {
                                                if (task.controller.getSource() != null) {
                                                    // The retry source's chooseNextServer(true) empties the unavailable
                                                    // list once every server has failed, so retries keep
                                                    // cycling through servers instead of stopping.
                                                    int attempt = request.getRetryPolicy().getCurrentRetryCount();
                                                    // switch to another server on every second retry
                                                    if (attempt % 2 == 0) {
                                                        task.controller.getSource().chooseNextServer(true);
                                                        // changeUri makes the controller pick up the
                                                        // source's new URI; a false result is only logged.
                                                        if (!task.controller.changeUri()) {
                                                            Log.e("varrav_tmplt", "onRetry !task.controller.changeUri task:" + task);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                downloadTasks.put(downloadReference, task);
                break;
            default:
                // Allows Wi-Fi and mobile data but not roaming. The notification text is the
                // level_downloading string with the pack name, and the file goes straight to the
                // cache zip.
                downloadReference = getDownloadManager().enqueue(new DownloadManager.Request(uri)
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setDescription(String.format(getString(R.string.level_downloading), levelPackName))
                        .setDestinationUri(zipUri));
                break;
        }

        // Recorded after the start call, for both backends.
        saveDownloadInfo(levelPackId, downloadReference, zipUri);
    }

    /**
     * Unzips the downloaded archive into the levels directory. An observer then deletes the zip
     * and, if the list activity is still open, passes the DownloadInfo to it on the UI thread.
     * Missing URI, directory or file each show a toast and stop.
     */
    public void onDownloadComplete(final DownloadInfo downloadInfo) {
        try {
            final Uri uriForDownloadedFile = downloadInfo.distFileUri;
            if (uriForDownloadedFile == null) {
                Log.e("varrav_tmplt", "cannot find URI for received file:" + downloadInfo);
                Toast.makeText(getInstance(), getString(R.string.error_while_saving), Toast.LENGTH_LONG).show();
            } else {
                File levelsDir = AppUtils.getLevelsDir(this);
                if (levelsDir == null) {
                    Log.e("varrav_tmplt", "cannot getFilesDir to unzip there recived file:" + uriForDownloadedFile.getPath());
                    Toast.makeText(getInstance(), getString(R.string.no_ability_to_save_downloaded_levels), Toast.LENGTH_LONG)
                            .show();
                } else {
                    final File zippedFile = new File(uriForDownloadedFile.getPath());
                    if (zippedFile.isFile()) {
                        try {
                            // A synchronous unzip failure is logged and leaves the zip in place,
                            // so unzipPendingDownloads can try it again.
                            AppUtils.unzip(zippedFile.getPath(), levelsDir.getPath(),
                                    new Observer() {
                                        @Override
                                        public void update(Observable observable, Object data) {
                                            boolean deleted = AppUtils.delete(zippedFile);
                                            if (!deleted) {
                                                Log.e("varrav_tmplt", "cannot delete recived file:" + zippedFile.getPath());
                                            }
                                            if (isActivityAlive()) {
                                                levelListActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Checked again inside the Runnable because the
                                                        // activity may finish between posting and running.
                                                        if (isActivityAlive()) {
                                                            levelListActivity.onDownloadInfo(downloadInfo);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                        } catch (IOException e) {
                            Log.e("varrav_tmplt", "cannot unzip recived file:" + zippedFile.getPath() + " into " + levelsDir.getPath(), e);
                        }
                    } else {
                        Log.e("varrav_tmplt", "!zippedFile.isFile() downloadInfo:" + downloadInfo);
                        Toast.makeText(getInstance(), getString(R.string.error_while_saving), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("varrav_tmplt", "file downloaded but exception:" + e,
                    e);
        }
    }

    public boolean isActivityAlive() {
        return levelListActivity != null && !levelListActivity.isFinishing();
    }

    /**
     * A failure moves the download server on and restarts the same pack; only when no server
     * remains is the user told and the list cleared.
     */
    public void onDownloadError(DownloadInfo downloadInfo, int reason) {
        // Download failures rotate downloadServerChooser, which is separate from the serverChooser used
        // for config requests.
        getDownloadServerChooser().markCurrentServerAsUnavailable();
        boolean hasNext = getDownloadServerChooser().choseNextServer();
        if (hasNext) {
            final String levelPackId = downloadInfo.levelPackId;
            final int packNumber = parsePackNumber(levelPackId);
            final RestDownloadSource source = new RestDownloadSource("" + levelPackId, getDownloadServerChooser(), getRequestDebugInfo(restartCounter++));
            try {
                // The display name is "#" plus parsePackNumber, so "pack_12" restarts as "#12".
                startDownload(source, levelPackId, "#" + packNumber);
            } catch (Exception e) {
                Log.e("varrav_tmplt", "cannot restartDownload levelPackId " + levelPackId + "! e: " + e, e);
                Toast.makeText(getInstance(), getString(R.string.problems_with_downloading), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getInstance(), getString(R.string.server_not_responds_try_later) + "\ncode:" + reason,
                    Toast.LENGTH_LONG).show();
            //reset
            getDownloadServerChooser().clearUnavailableServers(true);
        }
    }

    /**
     * Retries unzipping for packs that have a recorded download, or are purchased, not embedded
     * and not yet unzipped, but only when the zip still exists. Any exception aborts the remaining
     * packs and is logged.
     */
    public void unzipPendingDownloads() {
        try {
            for (LevelPack levelPack : getAvailableLevelPacks(false, false).getLevelPacks()) {
                String levelPackId = levelPack.getId();
                if (hasDownload(levelPackId) || (!isEmbedded(levelPackId) && isPurchased(levelPackId) && !isUnzipped(levelPackId))) {
                    final DownloadInfo downloadInfo = getDownloadInfoForLevelPack(levelPackId);
                    // Checking the file first keeps packs whose download is still running or gone
                    // from being sent to onDownloadComplete.
                    if (downloadInfo != null && new File(downloadInfo.distFileUri.getPath()).isFile()) {
                        onDownloadComplete(downloadInfo);
                    }
                }
            }
            List<PFDLevelPack> pfdLevelPacks = getAvailableLevelPacks(false, false).getPfdPacks();
            if (pfdLevelPacks != null) {
                for (PFDLevelPack pfdLevelPack : pfdLevelPacks) {
                    String levelPackId = pfdLevelPack.getId();
                    if (hasDownload(levelPackId) || (!isEmbedded(levelPackId) && isPurchased(levelPackId) && !isUnzipped(levelPackId))) {
                        final DownloadInfo downloadInfo = getDownloadInfoForLevelPack(levelPackId);
                        if (downloadInfo != null && new File(downloadInfo.distFileUri.getPath()).isFile()) {
                            onDownloadComplete(downloadInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("varrav_tmplt", "checkForDownloadedAndNotUnzipped e:" + e, e);
        }
    }

    /**
     * Lazily built from getServerListProvider on first use; later calls return the same chooser,
     * which keeps its unavailable-server state.
     */
    public ServerChooser getDownloadServerChooser() {
        if (downloadServerChooser == null) {
            downloadServerChooser = new ServerChooser<ServerInfo>(getServerListProvider());
        }
        return downloadServerChooser;
    }

    /**
     * Parses the part after the last underscore: "levels_7" gives 7, while "abc" and "x_y" give 0.
     * A null id throws from split.
     */
    public int parsePackNumber(String levelPackId) {
        int index = 0;
        String[] split = levelPackId.split("_");
        if (split.length > 1) {
            try {
                index = Integer.parseInt(split[split.length - 1]);
            } catch (Exception e) {
                //nothing
            }
        }
        return index;
    }

    /**
     * Keeps entries with a non-empty package id whose app is not installed and whose reward is
     * still possible, in list order, stopping once maxResultSize entries are collected. It returns
     * null, not an empty list, when nothing qualifies, and an entry whose reward check throws is
     * logged and skipped.
     */
    protected List<MoreLevelsInfo> chooseMoreLevelsInfo(List<MoreLevelsInfo> moreLevelsInfos, int maxResultSize) {
        List<MoreLevelsInfo> result = null;
        if (moreLevelsInfos != null) {
            for (MoreLevelsInfo moreLevelsInfo : moreLevelsInfos) {
                String packageId = moreLevelsInfo.getPackageId();
                if (packageId != null && !packageId.isEmpty()) {
                    if (!isAppInstalled(packageId)) {
                        try {
                            if (getAdManager().getRewardManager().canReward(packageId)) {
                                if (result == null) {
                                    result = new ArrayList<MoreLevelsInfo>();
                                }
                                result.add(moreLevelsInfo);

                                // Checked after adding, so a maxResultSize of 0 or below still
                                // returns one entry.
                                if (result.size() >= maxResultSize) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("varrav_tmplt", "FTCGameLikeApplication chooseMoreLevelsInfo moreLevelsInfos:" + moreLevelsInfos + " packageId:"
                                    + packageId + " e:" + e, e);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Per-download state for the Netroid backend. Its controller is the handle returned by the
     * downloader, and downloadId is the random key shared with downloadTasks and the saved
     * DownloadInfo.
     */
    private class DownloadTask {
        FileDownloader.DownloadController controller;
        long progressLoaded;
        long progressTotal;
        String fileName;
        String url;
        long downloadId;

        private DownloadTask(String fileName, String url, long id) {
            this.fileName = fileName;
            this.url = url;
            this.downloadId = id;
        }

        private void updateProgress(long transfered, long total) {
            this.progressLoaded = transfered;
            this.progressTotal = total;
        }

        @Override
        public String toString() {
            return "DownloadTask{" +
                    "storeFileName='" + fileName + '\'' +
                    ", url='" + url + '\'' +
                    ", id='" + downloadId + '\'' +
                    ", controller='" + controller + '\'' +
                    '}';
        }
    }

    /**
     * Keyed by the random Netroid download id. Entries exist only between startDownload and
     * onFinish or stopDownload, and DownloadManager downloads never appear here.
     */
    protected Map<Long, DownloadTask> downloadTasks;
}
