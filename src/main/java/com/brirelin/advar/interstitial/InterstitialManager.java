/*
 * Runs interstitial ads for one placement across Chartboost, AdBuddiz, Vungle, AdMob and
 * self-promo dialogs. The ad manager's choseAd picks an AdPart, and then either
 * preloadAndShowInterstitial or loadAndShowInterstitial routes it by type. Self-promo parts go to
 * a SelfPromoDialog; network parts go to addInterstitialAd, which shows the ad at once or, while
 * preloading, caches it and stores a pendingRunnable for callInterstitial to run later. SDK
 * failure callbacks go to onLoadFailed, which retries with the failed types excluded, and close
 * callbacks start the next preload. The preloading flag, the preloaded part and pendingRunnable
 * are shared by all these paths, and the destroyed flag stops the entry points once onDestroy has
 * run.
 */
package com.brirelin.advar.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;
import com.brirelin.advar.core.api.AdMarker;
import com.brirelin.common.Constants.AD_TYPE;
import com.brirelin.common.Constants.AD_WHERE;
import com.brirelin.common.Constants.NOT_REWARDABLE_PROCESS;
import com.brirelin.common.ads.storage.v2.AdAppKey;
import com.brirelin.common.ads.storage.v2.AdPart;
import com.brirelin.common.ads.storage.v2.AdSelfPromoInterstitialToDialogPart;
import com.brirelin.common.advar.mobile.IAdManager;
import com.brirelin.common.advar.mobile.IInterstitialManager;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Инкапсулирует в себе все операции по интерстициалу
 */
public class InterstitialManager implements IInterstitialManager {
    /**
     * Runs delayed pending shows posted by runPendingRunnable; onDestroy empties its queue so none
     * of them fire after destruction.
     */
    protected Handler handler;
    /**
     * Seeded with the current time and used only to pick a random pause before a pending show
     * runs.
     */
    protected Random random;
    /**
     * Counts failed loads since the last callInterstitial; onLoadFailed gives up on the fourth one
     * and resets it.
     */
    private int failCount = 0;

    /**
     * The placement passed to the ad chooser, also used through getId() as the Chartboost location
     * for caching and showing.
     */
    private AD_WHERE where;
    private Activity activity;
    private IAdManager adManager;
    private AdMarker adSettings;

    protected FrameLayout container;
    /**
     * AdMob interstitial, created lazily on the first ADMOB part and then reused, so the ad unit
     * id it keeps is the one from that first part.
     */
    protected InterstitialAd interstitialAd;

    /**
     * Assigned only when the Vungle init path runs; onPause and onResume check isInited(VUNGLE)
     * before using it.
     */
    private VunglePub vunglePub;

    protected boolean preloadOnCreate;

    /**
     * One self-promo dialog per dialog placement, created on first use by getDialogManager and
     * destroyed together in onDestroy.
     */
    private Map<AD_WHERE, SelfPromoDialog> dialogManagers;

    /**
     * Networks whose SDK setup has run; initAdSdks skips these, so calling it again only sets up
     * networks that were added later.
     */
    private Set<AD_TYPE> initedAdTypes;
    /**
     * Types that failed since the last callInterstitial, passed as the exclude set on retries;
     * withAdType may also add to this same set when a retry goes through the self-promo path.
     */
    private Set<AD_TYPE> failedAdTypes;
    /**
     * Set by onDestroy; the public entry points and retry paths check it and do nothing
     * afterwards.
     */
    private boolean destroyed;

    /**
     * The part chosen by the current preload; while it is non-null, preload() starts no new
     * preload.
     */
    private AdPart preloadedInterstitialAdData;
    /**
     * The part shown most recently, or being shown now; getLastInterstitialAdType reads it and it
     * is added to the lifecycle error logs.
     */
    private AdPart lastInterstitialAdData;
    /**
     * Deferred show action stored by a finished preload, run by the next callInterstitial; each
     * new preload clears it first.
     */
    private Runnable pendingRunnable;
    /**
     * Start time of the last preload, compared against the 10000 ms window in callInterstitial.
     */
    private long lastPreloadMillis;
    /**
     * Becomes true at the end of the constructor so that the first onStart, and only that one,
     * starts a preload.
     */
    boolean preloadOnStart=false;


    /**
     * Set by stopShowAdInGameplay and cleared by callInterstitial; canShowInterstitial reads it
     * when the manager forbids ads during gameplay.
     */
    private boolean adsStoppedInGameplay = false;
    /**
     * True between the start of a preload and the moment its result is used or dropped; while it
     * is set, addInterstitialAd caches ads instead of showing them.
     */
    private boolean preloading = false;

    /**
     * True only around an explicit AdBuddiz.showAd call, so didFailToShowAd counts as a load
     * failure only for a real show.
     */
    private boolean adBuddizPending = false;

    /**
     * SDK setup runs here, before any lifecycle call; the first preload waits for onStart.
     */
    public InterstitialManager(AD_WHERE where, Activity activity, IAdManager adManager, AdMarker adSettings, boolean preloadOnCreate) {
        this.where = where;
        this.activity = activity;
        this.adManager = adManager;
        this.adSettings = adSettings;
        destroyed = false;
        this.preloadOnCreate = preloadOnCreate;

        // new Handler() binds to the Looper of the constructing thread, so the object must be
        // built on a thread that has one, normally the UI thread.
        this.handler = new Handler();
        this.random = new Random(System.currentTimeMillis());

        this.failedAdTypes = new HashSet<>();
        dialogManagers = new HashMap<>();

        this.container = new FrameLayout(activity);

        initedAdTypes = new HashSet<>();
        initAdSdks(preloadOnCreate);
        preloadOnStart=true;
    }

    public IAdManager getAdManager() {
        return adManager;
    }

    /**
     * Returns null only when dialogWhere is null; otherwise it returns the cached dialog for that
     * placement or creates and caches a new one.
     */
    private SelfPromoDialog getDialogManager(AD_WHERE dialogWhere) {
        SelfPromoDialog dialogManager = null;
        if (dialogWhere != null) {
            dialogManager = dialogManagers.get(dialogWhere);
            if (dialogManager == null) {
                dialogManager = new SelfPromoDialog(dialogWhere, activity, adManager, null, null);
                dialogManagers.put(dialogWhere, dialogManager);
            }
        }
        return dialogManager;
    }

    @Override
    public boolean isInited(AD_TYPE adType) {
        // SITE and SELF_GAME need no SDK, so they always count as inited; any other type is inited
        // only once markInited has been called for it, and null is never inited.
        return adType != null && (adType == AD_TYPE.SITE || adType == AD_TYPE.SELF_GAME || initedAdTypes.contains(adType));
    }

    public void markInited(AD_TYPE adType) {
        initedAdTypes.add(adType);
    }

    /**
     * Each network is set up in its own try block, so an exception in one SDK does not stop the
     * others from starting. A network is set up only if it is not yet inited, is supported for
     * this placement, has a key, and the key's SDK range passes isSupportedSdk.
     */
    public void initAdSdks(boolean startup) {
        if (!destroyed) {
            try {
                AD_TYPE adType = AD_TYPE.CHARTBOOST;
                if (!isInited(adType) && getAdManager().isAdTypeSupported(where, adType)) {
                    AdAppKey adKey = adManager.getAdKey(adType);
                    if (adKey != null) {
                        if (adManager.isSupportedSdk(adKey.getMinSdk(), adKey.getMaxSdk(), false)) {
                            Chartboost.startWithAppId(activity, adKey.getKey(), adKey.getKey2());
                            Chartboost.setDelegate(new ChartboostListener());
                            Chartboost.onCreate(activity);
                            markInited(adType);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("adkit demo", "InterstitialManager: onCreate cannot Chartboost e:" + e, e);
            }
            try {
                AD_TYPE adType = AD_TYPE.ADBUDDIZ;
                if (!isInited(adType) && getAdManager().isAdTypeSupported(where, adType)) {
                    AdAppKey adKey = adManager.getAdKey(adType);
                    if (adKey != null) {
                        if (adManager.isSupportedSdk(adKey.getMinSdk(), adKey.getMaxSdk(), false)) {
                            // Cleared before caching starts, so failures reported while AdBuddiz
                            // caches do not count as show failures.
                            adBuddizPending = false;
                            AdBuddiz.setPublisherKey(adKey.getKey());
                            AdBuddiz.setDelegate(new AdBuddizListener());
                            AdBuddiz.cacheAds(activity);
                            markInited(adType);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("adkit demo", "InterstitialManager: onCreate cannot AdBuddiz e:" + e, e);
            }
            try {
                AD_TYPE adType = AD_TYPE.VUNGLE;
                if (!isInited(adType) && getAdManager().isAdTypeSupported(where, adType)) {
                    AdAppKey adKey = adManager.getAdKey(adType);
                    if (adKey != null) {
                        if (adManager.isSupportedSdk(adKey.getMinSdk(), adKey.getMaxSdk(), false)) {
                            vunglePub = VunglePub.getInstance();
                            // Vungle is marked inited even when init returns false, so later
                            // initAdSdks calls do not try it again.
                            if (!vunglePub.init(activity, adKey.getKey())) {
                                Log.e("adkit demo", "InterstitialManager: onCreate VunglePub !inited");
                            }
                            vunglePub.setEventListeners(new VungleListener());
                            markInited(adType);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("adkit demo", "InterstitialManager: onCreate cannot VunglePub.init e:" + e, e);
            }
        }
    }


    @Override
    public void tryToPreload() {
        preload(null);
    }

    /**
     * Starts a preload only when the ad manager allows preloading and no preloaded part is
     * waiting; excludeAdTypeSet may be null.
     */
    private void preload(Set<AD_TYPE> excludeAdTypeSet) {
        if (adManager.preloadInterstitial() && preloadedInterstitialAdData == null) {
            preloadAndShowInterstitial(excludeAdTypeSet);
        }
    }

    @Override
    public void onStart() {
        try {
            Chartboost.onStart(activity);
        } catch (Exception e) {
            Log.e("adkit demo", "InterstitialManager: cannot Chartboost in onStart e:" + e, e);
        }
        // The flag is cleared before the call, so later onStart calls only forward to Chartboost.
        if (preloadOnStart){
            preloadOnStart=false;
            tryToPreload();
        }
    }

    @Override
    public void onStop() {
        try {
            Chartboost.onStop(activity);
        } catch (Exception e) {
            Log.e("adkit demo", "InterstitialManager: onStop Chartboost lastInterstitialAdData: " + lastInterstitialAdData + " e:" + e, e);
        }
    }


    @Override
    public void onDestroy() {
        // The flag is set first so SDK callbacks that arrive during teardown stop at their
        // destroyed checks; then the delayed pending shows are dropped.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        try {
            // Any exception from one dialog ends the loop, and the remaining dialogs are not
            // destroyed.
            for (SelfPromoDialog dialogManager : dialogManagers.values()) {
                dialogManager.destroy();
            }
        } catch (Exception e) {
            Log.e("adkit demo", "InterstitialManager: onStop !dialogManager.onDestroy lastInterstitialAdData: " + lastInterstitialAdData + " e:" + e, e);
        }
        try {
            Chartboost.onDestroy(activity);
        } catch (Exception e) {
            Log.e("adkit demo", "InterstitialManager: onDestroy Chartboost lastInterstitialAdData: " + lastInterstitialAdData + " e:" + e, e);
        }
        try {
            AdBuddiz.onDestroy();
        } catch (Exception e) {
            Log.e("adkit demo", "InterstitialManager: onDestroy AdBuddiz lastInterstitialAdData: " + lastInterstitialAdData + " e:" + e, e);
        }
        // Cleared last because the Chartboost teardown above still needs the activity.
        activity = null;
    }

    @Override
    public void onPause() {
        try {
            // vunglePub is null unless Vungle was set up, so the call is guarded by isInited.
            if (isInited(AD_TYPE.VUNGLE)) {
                vunglePub.onPause();
            }
        } catch (Exception ex) {
            Log.e("adkit demo", "InterstitialManager: onPause vu e:" + ex, ex);
        }
        try {
            // Chartboost is called whether or not it was set up, and any exception is only logged.
            Chartboost.onPause(activity);
        } catch (Exception ex) {
            Log.e("adkit demo", "InterstitialManager: onPause cb e:" + ex, ex);
        }
    }

    @Override
    public void onResume() {
        try {
            if (isInited(AD_TYPE.VUNGLE)) {
                vunglePub.onResume();
            }
        } catch (Exception ex) {
            Log.e("adkit demo", "InterstitialManager: onResume vu e:" + ex, ex);
        }
        try {
            Chartboost.onResume(activity);
        } catch (Exception ex) {
            Log.e("adkit demo", "InterstitialManager: onResume cb e:" + ex, ex);
        }
    }

    @Override
    public boolean onBackPressedOnUiThread() {
        // Only Chartboost can consume the back press here.
        return
                chartboostBackPressed()
                ;
    }

    /**
     * Returns false when Chartboost throws, for example when it was never started.
     */
    private boolean chartboostBackPressed() {
        boolean result = false;
        try {
            result = Chartboost.onBackPressed();
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public AD_TYPE getLastInterstitialAdType() {
        // Returns null before the first ad is chosen.
        return lastInterstitialAdData != null ? lastInterstitialAdData.getAdType() : null;
    }


    @Override
    public void stopShowAdInGameplay() {
        // Takes effect only while the ad manager forbids ads during gameplay, and lasts until the
        // next callInterstitial.
        adsStoppedInGameplay = true;
    }

    /**
     * Returns true when a pending show existed, even if the limit then drops it. The preloaded
     * part becomes the last one, and preloading is cleared before the show runs, so
     * canShowInterstitial and Chartboost's shouldDisplayInterstitial let it through.
     */
    private boolean runPendingRunnable() {
        boolean result = false;
        if (pendingRunnable != null) {
            result = true;
            lastInterstitialAdData = preloadedInterstitialAdData;
            preloadedInterstitialAdData = null;
            preloading = false;
            // When the placement is over its limit, the cached ad is not shown and the action is
            // simply dropped.
            if (adManager.limit(where)) {
                pendingRunnable = null;
            } else {
                // The delay is uniform between min and max; for example, min 1000, max 3000 and
                // nextFloat 0.5 give 1000 + (int)(2000 * 0.5) = 2000 ms. A result of 0 or less
                // runs the show at once on the calling thread.
                int pausePreloadTimeoutMsec = adManager.getPausePreloadMinMsec() + (int) ((adManager.getPausePreloadMaxMsec() - adManager.getPausePreloadMinMsec()) * random.nextFloat());
                if (pausePreloadTimeoutMsec > 0) {
                    handler.postDelayed(pendingRunnable, pausePreloadTimeoutMsec);
                } else {
                    pendingRunnable.run();
                }
                // Cleared in both branches, so a pending show runs at most once.
                pendingRunnable = null;
            }
        }
        return result;
    }

    @Override
    public void callInterstitial() {
        // Each call starts a fresh attempt: the gameplay stop, the fail count and the excluded
        // types are reset before a pending show is used or a new load begins.
        if (!destroyed) {
            try {
                adsStoppedInGameplay = false;
                failCount = 0;
                failedAdTypes.clear();
                if (!runPendingRunnable()) {
                    // A call that comes while a preload started under 10000 ms ago is still
                    // running clears the preload state instead of starting a fresh load.
                    boolean recentlyPreloaded = (System.currentTimeMillis() - lastPreloadMillis) < 10000;
                    if (preloading && recentlyPreloaded) {
                        preloadedInterstitialAdData = null;
                        preloading = false;
                    } else {
                        loadAndShowInterstitial(null);
                    }
                }
            } catch (Exception ex) {
                Log.e("adkit demo", "InterstitialManager: callInterstitial cannot call interstitial e:" + ex, ex);
            }
        }
    }


    /**
     * Chooses an ad in advance and prepares it without showing it. A network part is cached
     * through addInterstitialAd, whose show step ends up in pendingRunnable. For SELF_GAME, the
     * retries add that type to the exclude set and choose again.
     */
    private void preloadAndShowInterstitial(final Set<AD_TYPE> excludeAdTypeSet) {
        if (!destroyed) {
            try {
                // The start time, the preloading flag and a cleared pendingRunnable are set before
                // choosing, so the 10000 ms window in callInterstitial and addInterstitialAd both
                // see a running preload.
                lastPreloadMillis = System.currentTimeMillis();
                preloading = true;
                pendingRunnable = null;
                preloadedInterstitialAdData = adManager.choseAd(where, excludeAdTypeSet, NOT_REWARDABLE_PROCESS.DEVIDE, this, null);
                final AD_TYPE adType = preloadedInterstitialAdData.getAdType();
                if (adType == null) {
                    Log.e("adkit demo", "preloadedInterstitialAdData adType == null :" + preloadedInterstitialAdData);
                } else {
                    switch (adType) {
                        // A SITE choice returns with preloading still true and no pending show.
                        case SITE:
                            return;
                        case SELF_GAME:
                            if (preloadedInterstitialAdData instanceof AdSelfPromoInterstitialToDialogPart) {
                                AD_WHERE dialogWhere = ((AdSelfPromoInterstitialToDialogPart) preloadedInterstitialAdData).getWhere();
                                final SelfPromoDialog dialog = getDialogManager(dialogWhere);
                                if (dialog != null) {
                                    if (dialog.hasSelfGameAd()) {
                                        // The promo is shown only when callInterstitial runs the
                                        // pending action. If the dialog's result is SELF_GAME, the
                                        // next preload starts; otherwise an immediate load follows
                                        // with SELF_GAME excluded.
                                        setPendingRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                AdPart adPart = dialog.showPromo();
                                                if (adPart.getAdType() == AD_TYPE.SELF_GAME) {
                                                    tryToPreload();
                                                } else {
                                                    loadAndShowInterstitial(withAdType(excludeAdTypeSet, adType));
                                                }
                                            }
                                        });
                                    } else {
                                        // The dialog has no self-game ad, so the preload is
                                        // retried with SELF_GAME added to the exclude set.
                                        preloadAndShowInterstitial(withAdType(excludeAdTypeSet, adType));
                                    }
                                } else {
                                    Log.e("adkit demo", "InterstitialManager preloadAndShowInterstitial no such dialogManager preloadedInterstitialAdData:" + preloadedInterstitialAdData + " dialogWhere:" + dialogWhere);
                                    preloadAndShowInterstitial(withAdType(excludeAdTypeSet, adType));
                                }
                            } else {
                                Log.e("adkit demo", "InterstitialManager preloadAndShowInterstitial no implementation preloadedInterstitialAdData:" + preloadedInterstitialAdData);
                                preloadAndShowInterstitial(withAdType(excludeAdTypeSet, adType));
                            }
                            return;
                        default:
                            // Network parts go to the UI thread; preloading is still true when
                            // that runs, unless callInterstitial has cleared it first.
                            addInterstitialAd(preloadedInterstitialAdData);
                            return;
                    }
                }
            } catch (Exception ex) {
                Log.e("adkit demo", "InterstitialManager: preloadedInterstitialAdData e:" + ex, ex);
            }
        }
    }

    /**
     * Chooses and shows an ad at once. The preload state is dropped first, so addInterstitialAd
     * sees preloading false and shows instead of caching.
     */
    private void loadAndShowInterstitial(final Set<AD_TYPE> excludeAdTypeSet) {
        if (!destroyed) {
            preloadedInterstitialAdData = null;
            preloading = false;
            lastInterstitialAdData = adManager.choseAd(where, excludeAdTypeSet, NOT_REWARDABLE_PROCESS.DEVIDE, this, null);
            final AD_TYPE adType = lastInterstitialAdData.getAdType();
            if (adType == null) {
                Log.e("adkit demo", "InterstitialManager loadAndShowInterstitial adType==null lastInterstitialAdData:" + lastInterstitialAdData);
            } else {
                switch (adType) {
                    case SITE:
                        return;
                    case SELF_GAME:
                        if (lastInterstitialAdData instanceof AdSelfPromoInterstitialToDialogPart) {
                            AD_WHERE dialogWhere = ((AdSelfPromoInterstitialToDialogPart) lastInterstitialAdData).getWhere();
                            SelfPromoDialog dialogManager = getDialogManager(dialogWhere);
                            if (dialogManager != null) {
                                // The dialog shows immediately; a SITE result makes this method
                                // choose again with SELF_GAME excluded, and any other result
                                // starts the next preload.
                                AdPart dialogAdData = dialogManager.pickAndShowPromo(true);
                                if (dialogAdData.getAdType() == AD_TYPE.SITE) {
                                    loadAndShowInterstitial(withAdType(excludeAdTypeSet, adType));
                                } else {
                                    tryToPreload();
                                }
                            } else {
                                Log.e("adkit demo", "InterstitialManager loadAndShowInterstitial no such dialogManager lastInterstitialAdData:" + lastInterstitialAdData + " dialogWhere:" + dialogWhere);
                                loadAndShowInterstitial(withAdType(excludeAdTypeSet, adType));
                            }
                        } else {
                            Log.e("adkit demo", "InterstitialManager loadAndShowInterstitial no implementation lastInterstitialAdData:" + lastInterstitialAdData);
                            loadAndShowInterstitial(withAdType(excludeAdTypeSet, adType));
                        }
                        return;
                    default:
                        addInterstitialAd(lastInterstitialAdData);
                        return;
                }
            }
        }
    }


    /**
     * Adds adType to the given set itself rather than to a copy, or creates a one-element set when
     * it is null; for example, null with SELF_GAME gives {SELF_GAME}.
     */
    private Set<AD_TYPE> withAdType(Set<AD_TYPE> adTypeSet, AD_TYPE adType) {
        if (adTypeSet == null) {
            adTypeSet = new HashSet<>();
            adTypeSet.add(adType);
        } else {
            adTypeSet.add(adType);
        }
        return adTypeSet;
    }


    /**
     * All SDK work runs on the UI thread. Each network case shows the ad at once when preloading
     * is false when the runnable runs; otherwise it caches the ad and stores a pendingRunnable for
     * callInterstitial to run.
     */
    private void addInterstitialAd(final AdPart adPart) {
        if (!destroyed) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String id = adPart.getId();
                        final AD_TYPE adType = adPart.getAdType();
                        if (adType == null) {
                            Log.e("adkit demo", "InterstitialManager cannot addInterstitialAd null interstitialAdData:" + adPart);
                        } else {
                            switch (adType) {
                                case ADMOB:
                                    // AdMob always loads here, and whether it shows now or later
                                    // is decided in AdMobListener.onAdLoaded.
                                    if (interstitialAd == null) {
                                        interstitialAd = new InterstitialAd(activity);
                                        interstitialAd.setAdUnitId(id);
                                        interstitialAd.setAdListener(new AdMobListener());
                                    }
                                    AdRequest request = new AdRequest.Builder().build();
                                    interstitialAd.loadAd(request);
                                    break;
                                case VUNGLE:
                                    final AdConfig config = new AdConfig();
                                    config.setIncentivized(false);
                                    config.setSoundEnabled(false);
                                    // Vungle is not cached here during a preload; the same playAd
                                    // call is simply stored as the pending action.
                                    if (!preloading) {
                                        try {
                                            vunglePub.playAd(config);
                                        } catch (Throwable e) {
                                        }
                                    } else {
                                        setPendingRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    vunglePub.playAd(config);
                                                } catch (Throwable e) {
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case CHARTBOOST:
                                    // A subtype that is neither "interstitial" nor "moreApps"
                                    // shows nothing and stores no pending action.
                                    if (!preloading) {
                                        if ("interstitial".equals(adPart.getSubTypeId())) {
                                            Chartboost.showInterstitial(where.getId());
                                            break;
                                        } else if ("moreApps".equals(adPart.getSubTypeId())) {
                                            Chartboost.showMoreApps(where.getId());
                                        }
                                    } else {
                                        if ("interstitial".equals(adPart.getSubTypeId())) {
                                            // Chartboost caches now, and shouldDisplayInterstitial
                                            // refuses to display while preloading, so the cached
                                            // ad appears only when the pending showInterstitial
                                            // runs.
                                            Chartboost.cacheInterstitial(where.getId());
                                            setPendingRunnable(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Chartboost.showInterstitial(where.getId());
                                                    } catch (Throwable e) {
                                                    }
                                                }
                                            });
                                            break;
                                        } else if ("moreApps".equals(adPart.getSubTypeId())) {
                                            Chartboost.cacheMoreApps(where.getId());
                                            setPendingRunnable(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Chartboost.showMoreApps(where.getId());
                                                    } catch (Throwable e) {
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                    break;
                                case ADBUDDIZ:
                                    if (!preloading) {
                                        // Marked pending just before showing, so a failure
                                        // reported for this show goes to onLoadFailed.
                                        adBuddizPending = true;
                                        AdBuddiz.showAd(activity);
                                    } else {
                                        // While preloading, nothing is cached here, and the flag
                                        // is set only when the stored show runs.
                                        adBuddizPending = false;
                                        setPendingRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    adBuddizPending = true;
                                                    AdBuddiz.showAd(activity);
                                                } catch (Throwable e) {
                                                }
                                            }
                                        });
                                    }
                                    break;
                                default:
                                    Log.e("adkit demo", "InterstitialManager cannot addInterstitialAd unknown interstitialAdData:" + adPart);
                                    return;
                            }
                        }
                    } catch (final Throwable e) {
                        Log.e("adkit demo", "InterstitialManager cannot addInterstitialAd:" + adPart + "e:" + e);
                    }
                }
            });
        }
    }


    /**
     * Blocks a show only when the ad manager forbids ads during gameplay, and then only while a
     * preload is running or after stopShowAdInGameplay; the adType argument does not change the
     * result.
     */
    private boolean canShowInterstitial(AD_TYPE adType) {
        boolean result = true;
        if (adManager.preventInterstitialAppearInGameplay()) {
            if (preloading) {
                result = false;
            } else if (adsStoppedInGameplay) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void adVarServerDataChanged(IAdManager source) {
        // Only data changes from this manager's own ad manager re-run the setup, which then starts
        // any networks that have become supported.
        if (adManager == source) {
            initAdSdks(preloadOnCreate);
        }
    }


    private void setPendingRunnable(Runnable pendingRunnable) {
        this.pendingRunnable = pendingRunnable;
    }


    /**
     * Runs only when the ad manager allows loading another ad after a failure. Each failure adds
     * its type to failedAdTypes and retries in the same mode with those types excluded.
     */
    private void onLoadFailed(AD_TYPE adType) {

        if (!destroyed) {
            try {
                if (adManager.loadAnotherAdIfFail()) {
                    failCount++;
                    failedAdTypes.add(adType);
                    // Failures 1 to 3 retry; the fourth drops the preload and resets the counter
                    // and the exclude set, so nothing more is tried until the next
                    // callInterstitial.
                    boolean stopInterstitialFails = failCount > 3;
                    if (stopInterstitialFails) {
                        preloadedInterstitialAdData = null;
                        preloading = false;
                        failCount = 0;
                        failedAdTypes.clear();
                    } else if (preloading) {
                        preloadAndShowInterstitial(failedAdTypes);
                    } else {
                        loadAndShowInterstitial(failedAdTypes);
                    }
                }
            } catch (Exception e) {
                Log.e("adkit demo", "error in failLoad adType:" + adType + " e:" + e, e);
            }
        }
    }


    /**
     * Only two AdBuddiz events matter here: a failed explicit show counts as a failure, and hiding
     * an ad starts the next preload.
     */
    class AdBuddizListener implements AdBuddizDelegate {

        @Override
        public void didCacheAd() {

        }

        @Override
        public void didShowAd() {

        }

        @Override
        public void didFailToShowAd(AdBuddizError adBuddizError) {
            // Failures while adBuddizPending is false, for example while caching, are ignored.
            if (adBuddizPending) {
                onLoadFailed(AD_TYPE.ADBUDDIZ);
            }
        }

        @Override
        public void didClick() {

        }

        @Override
        public void didHideAd() {
            // A closed AdBuddiz ad starts the next preload, which preload() skips if one is
            // already waiting.
            tryToPreload();
        }

    }


    /**
     * When a Vungle ad ends, the next preload starts; when no ad is available, it counts as a load
     * failure.
     */
    class VungleListener implements EventListener {

        @Override
        public void onAdEnd(boolean wasCallToActionClicked) {
            tryToPreload();
        }

        @Override
        public void onAdStart() {
        }

        @Override
        public void onAdUnavailable(String reason) {
            // The reason string is not used; any unavailable ad starts the normal retry path.
            onLoadFailed(AD_TYPE.VUNGLE);
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {

        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

        }

    }

    /**
     * Listener for the shared AdMob interstitial; it chooses between showing at once and deferring
     * the show.
     */
    class AdMobListener extends AdListener {

        /**
         * The same runnable serves both the immediate and the deferred show, checking
         * canShowInterstitial and a non-null ad at the moment it runs.
         */
        Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (canShowInterstitial(AD_TYPE.ADMOB) && interstitialAd != null) {
                        interstitialAd.show();
                    }
                } catch (Throwable ignored) {
                }
            }
        };

        @Override
        public void onAdLoaded() {
            try {
                // During a preload the loaded ad is kept and its show is stored; otherwise it is
                // shown as soon as it loads.
                if (preloading) {
                    setPendingRunnable(showRunnable);
                } else {
                    showRunnable.run();
                }
            } catch (Exception ex) {
                Log.e("adkit demo", "InterstitialManager: onReceiveAd cannot show interstitial e:" + ex + " isPreloading:" + preloading, ex);
            }
        }

        @Override
        public void onAdClosed() {
            tryToPreload();
        }


        @Override
        public void onAdFailedToLoad(int adErrorCode) {
            onLoadFailed(AD_TYPE.ADMOB);
        }

    }

    /**
     * Chartboost callbacks: a display veto while preloading, the next preload after a dismissal,
     * and retries after load failures.
     */
    class ChartboostListener extends ChartboostDelegate {

        // Whether to allow or prevent interstitials from displaying when an interstitial is received
        // This allows the developer to disable interstitials from appearing in areas such as tutorials
        // Return true to allow the interstitial to display, or return false to prevent the interstitial from displaying.
        @Override
        public boolean shouldDisplayInterstitial(String location) {
            boolean result = false;
            try {
                // Returns false while preloading, so a cached interstitial is held back until the
                // pending show runs after runPendingRunnable has cleared preloading.
                if (!preloading && canShowInterstitial(AD_TYPE.CHARTBOOST)) {
                    result = true;
                }
            } catch (Exception ex) {
                Log.e("adkit demo", "InterstitialManager: shouldDisplayInterstitial chartboost interstitial e:" + ex + " isPreloading:" + preloading, ex);
            }
            return result;
        }

        // Called when an interstitial has been dismissed
        @Override
        public void didDismissInterstitial(String location) {
            // The next preload starts once the interstitial is gone.
            tryToPreload();
        }


        // Called when an interstitial has been closed
        @Override
        public void didCloseInterstitial(String location) {

        }

        // Called when more applications has been dismissed
        @Override
        public void didDismissMoreApps(String location) {
            tryToPreload();
        }

        // Called when more applications has been closed
        @Override
        public void didCloseMoreApps(String location) {
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            // The location and error are not used; failures of interstitials and of more-apps both
            // count as CHARTBOOST failures.
            onLoadFailed(AD_TYPE.CHARTBOOST);
        }

        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            onLoadFailed(AD_TYPE.CHARTBOOST);
        }

    }
}
