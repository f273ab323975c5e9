/*
 * Shows full-screen ads for one placement, adWhere, by choosing among several ad SDKs with the
 * help of IAdManager. The constructor runs initAdSdks, which sets up and starts loading each
 * network the manager supports for the placement; adVarServerDataChanged runs it again.
 * callInterstitial starts a chain: after a random delay loadAndShowInterstitial asks the manager
 * for a weighted AdPart, handles self-promo and SITE parts itself, and hands the rest to showAd,
 * which calls the matching SDK on the UI thread. A network that is not ready or reports a failure
 * sends the chain to loadAnotherOnFail, which retries with that type forbidden until a depth
 * limit. Listener classes set the shared show and close times that canShowNow uses to space ads,
 * log closes and request reloads; the activity lifecycle calls must be forwarded for Chartboost
 * and Vungle.
 */
package com.brirelin.advar.interstitial;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.data.IPackgeable;
import com.brirelin.common.ads.storage.v2.AdAppKey;
import com.brirelin.common.ads.storage.v2.AdBlock;
import com.brirelin.common.ads.storage.v2.AdPart;
import com.brirelin.common.ads.storage.v2.AdSelfPromoInterstitialToDialogPart;
import com.brirelin.common.advar.mobile.IAdManager;
import com.brirelin.common.advar.mobile.IAdStatisticHelper;
import com.brirelin.common.advar.mobile.IAdVarStatLogger;
import com.brirelin.common.advar.mobile.IInterstitialManager;
import com.brirelin.common.advar.mobile.SomeStringReason;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Serves one adWhere. The fields below are per instance, but Chartboost, AdBuddiz, Unity and
 * AdRegistration are driven through static calls, so their keys and delegates are set through
 * process-wide calls.
 */
public class InterstitialManagerAutoCache implements IInterstitialManager {
    protected Random random;
    /**
     * Hosts every SDK and the UI-thread hop in showAd; onDestroy sets it to null as its last step.
     */
    private Activity activity;
    /**
     * Null until Vungle setup runs in initAdSdks. onPause, onResume and onDestroy check for null,
     * and showAd reaches its VUNGLE case only after isInited(VUNGLE), which is marked only after
     * this is assigned.
     */
    private VunglePub vungleAd;
    /**
     * Built once in initAdSdks from a numeric slot id. cacheAd skips the load while it is null,
     * and showAd reaches it only after MYTARGET is marked inited.
     */
    private com.my.target.ads.InterstitialAd myTargetAd;
    /**
     * Built once in initAdSdks with the first picked unit id, then reused; cacheAd skips loading
     * while it is null.
     */
    protected InterstitialAd admobAd;
    /**
     * Null until the first attempt of a callInterstitial chain picks a typed part. After that it
     * holds whether that type was monetary, which decides the retry coefficients.
     */
    protected Boolean initialAttemptMonetary;

    /**
     * Time of the last cache request per type, in epoch milliseconds; canCacheNow uses it to space
     * requests over 15 seconds apart.
     */
    protected Map<Constants.AD_TYPE, Long> lastAttemptTimes;
    /**
     * Epoch ms of the latest show start of any network. It starts at 0, so the 30 s rule in
     * canShowNow never blocks the first show.
     */
    long lastShowTime = 0;
    /**
     * Epoch ms of the latest close of any network, read by the 20 s rule in canShowNow. It is 0 at
     * start, so that rule never blocks the first show.
     */
    long lastDismissTime = 0;

    /**
     * Made with the no-argument constructor, so it binds to the looper of the thread that built
     * this manager; callInterstitial's delayed runnable runs there.
     */
    protected Handler handler;

    /**
     * Failed show attempts in the current chain. It is reset by callInterstitial and whenever it
     * goes past five.
     */
    private int failDepth = 0;

    /**
     * Set only by onDestroy and never cleared. initAdSdks, showAd, loadAnotherOnFail,
     * loadAndShowInterstitial and callInterstitial do nothing once it is true.
     */
    private boolean destroyed;

    /**
     * Part picked by the latest loadAndShowInterstitial, retries included. Listeners compare their
     * type with it through isCurrentAdType; the lifecycle methods only log it.
     */
    private AdPart lastAdPart;

    /**
     * Placement served by this instance. It selects the AdBlock and the supported types in
     * initAdSdks, the choice in choseAd, and the Chartboost location id.
     */
    private Constants.AD_WHERE adWhere;

    /**
     * Source of server data: supported types, keys, parts, delays, coefficients and whether
     * fallback is allowed.
     */
    private IAdManager adManager;

    /**
     * One SelfPromoDialog per dialog placement, keyed by the dialog's own AD_WHERE rather than by
     * adWhere.
     */
    private Map<Constants.AD_WHERE, SelfPromoDialog> dialogManagers;
    /**
     * Cleared at the start of each callInterstitial chain.
     */
    private boolean gameplayStopped = false;
    /**
     * Types that failed in the current chain, passed to choseAd as forbidden types.
     */
    private Set<Constants.AD_TYPE> failedTypes;

    /**
     * Null until Amazon setup. cacheAd skips loading while it is null, and showAd uses it only
     * once AMAZON is inited.
     */
    private com.amazon.device.ads.InterstitialAd amazonAd;

    /**
     * Time a still-running load was first seen by showAd. It is cleared when the ad is shown,
     * restarted or found not loading.
     */
    private Long admobLoadStart = null;
    /**
     * Stale-load timer for amazonAd, kept the same way as admobLoadStart.
     */
    private Long amazonLoadStart = null;
    /**
     * Set by onLoad. Cleared on display, dismiss and no-ad, and right before show.
     */
    private boolean myTargetLoaded = false;

    /**
     * Used only as an argument when a SelfPromoDialog is created.
     */
    protected IAdStatisticHelper statHelper;
    /**
     * Receives one attempt per chain and the closed events, with short reason codes such as lrt,
     * mxd or ntc for SITE.
     */
    protected IAdVarStatLogger statLogger;
    /**
     * Types whose SDK setup finished; initAdSdks skips them.
     */
    private Set<Constants.AD_TYPE> initedTypes;

    /**
     * The collections are created before initAdSdks, which reads initedTypes and lastAttemptTimes
     * through isInited and cacheAd.
     */
    public InterstitialManagerAutoCache(Constants.AD_WHERE where, Activity activity, IAdManager adManager,
                                IAdVarStatLogger statLogger, IAdStatisticHelper statHelper) {
        this.adWhere = where;
        this.activity = activity;
        this.adManager = adManager;
        this.statLogger = statLogger;
        this.statHelper = statHelper;
        this.destroyed = false;
        this.handler = new Handler();
        // Drives the weighted part choice and the random preload delay.
        this.random = new Random(System.currentTimeMillis());
        this.failedTypes = new HashSet<Constants.AD_TYPE>();
        this.dialogManagers = new HashMap<Constants.AD_WHERE, SelfPromoDialog>();
        this.lastAttemptTimes = new HashMap<Constants.AD_TYPE, Long>();
        this.initialAttemptMonetary = null;
        this.initedTypes = new HashSet<>();
        initAdSdks();
    }

    /**
     * Returns the manager given at construction; initAdSdks and the retry coefficients read it
     * through here.
     */
    public IAdManager getAdManager() {
        return adManager;
    }

    /**
     * Returns the dialog stored for dialogWhere, creating and storing it on first use. Returns
     * null when dialogWhere is null. Stored dialogs are destroyed in onDestroy.
     */
    private SelfPromoDialog getDialogManager(Constants.AD_WHERE dialogWhere, Constants.AD_WHERE boundInterstitialWhere) {
        SelfPromoDialog ret = null;

        if (dialogWhere != null) {
            ret = dialogManagers.get(dialogWhere);

            if (ret == null) {
                // boundInterstitialWhere and the null arguments matter only at creation; a later
                // call with another boundInterstitialWhere gets the dialog made first.
                ret = new SelfPromoDialog(dialogWhere, boundInterstitialWhere, activity, adManager, statHelper, null, null);
                dialogManagers.put(dialogWhere, ret);
            }
        }

        return ret;
    }

    @Override
    public boolean isInited(Constants.AD_TYPE adType) {
        // SITE and SELF_GAME need no SDK, so they always count as inited.
        if (adType == null) {
            // A null type never counts as inited.
            return false;
        }

        if (adType == Constants.AD_TYPE.SITE || adType == Constants.AD_TYPE.SELF_GAME) {
            return true;
        }

        return initedTypes.contains(adType);
    }

    /**
     * Only adds. Nothing removes a type, so once marked it is skipped by every later initAdSdks
     * run, even if server data drops it.
     */
    public void markInited(Constants.AD_TYPE adType) {
        initedTypes.add(adType);
    }

    private void markAttempted(Constants.AD_TYPE adType) {
        // Overwrites the earlier time, so the 15 s window always counts from the latest request.
        lastAttemptTimes.put(adType, System.currentTimeMillis());
    }

    /**
     * A new cache request is allowed only when none was made for this type, or the last one was
     * more than 15000 ms ago. A request at t=0 blocks another until t=15001.
     */
    private boolean canCacheNow(Constants.AD_TYPE adType) {
        Long lastTime = lastAttemptTimes.get(adType);

        if (lastTime != null) {
            if (System.currentTimeMillis() - lastTime.longValue() > 15000) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Starts a load in the type's SDK. The attempt time is recorded before the SDK call, so a call
     * that throws still counts toward the 15 s spacing. Types without a case here, such as VUNGLE
     * and UNITY, reach the default branch and only log. Exceptions are logged, never rethrown.
     */
    private void cacheAd(Constants.AD_TYPE adType) {
        // A null type is logged and ignored, without recording an attempt.
        if (adType == null) {
            Log.e("ads sample", "InterstitialManager: cacheAttempt adType==null");
            return;
        }

        try {
            // A request inside the 15 s window is dropped, not queued; the next trigger, such as a
            // close, a failed show or an expiry, has to ask again.
            if (canCacheNow(adType)) {
                markAttempted(adType);

                switch (adType) {
                    // For ADMOB, AMAZON and MYTARGET the load runs only when the SDK object
                    // exists. The attempt time is recorded before that check, so a call made
                    // before setup still starts the 15 s window.
                    case ADMOB:
                        if (admobAd != null) {
                            AdRequest request;
                            // A fresh request with default settings for each load.
                            request = new AdRequest.Builder().build();
                            admobAd.loadAd(request);
                        }
                        break;
                    case AMAZON: {
                        if (amazonAd != null) {
                            if (!amazonAd.loadAd()) {
                            }
                        }
                        break;
                    }
                    case CHARTBOOST: {
                        // Chartboost caches by location. adWhere's id is used here and again in
                        // hasInterstitial and showInterstitial.
                        Chartboost.cacheInterstitial(adWhere.getId());
                        break;
                    }
                    case ADBUDDIZ: {
                        // AdBuddiz caches against the activity, with no placement id.
                        AdBuddiz.cacheAds(activity);
                        break;
                    }
                    case MYTARGET: {
                        if (myTargetAd != null) {
                            // The result comes back through MyTargetListener.onLoad or onNoAd,
                            // which set and clear myTargetLoaded.
                            myTargetAd.load();
                        }
                        break;
                    }
                    default:
                        Log.e("ads sample", "InterstitialManager: !cacheAttempt unknown type: adType:" + adType);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: !cacheAttempt e:" + e + " adType: " + adType, e);
        }
    }

    /**
     * Picks one part with probability proportional to its weight; null entries count as weight 0.
     * With weights 1 and 3 the sum is 4: r = 0 picks the first part, r = 1..3 the second. Returns
     * null when the list is empty or the weights sum to 0 or less.
     */
    private AdPart pickWeightedPart(List<AdPart> chosen) {
        int sum = 0;
        for (AdPart chose : chosen) {
            int w = 0;

            if (chose != null) {
                w += chose.getWeight();
            }

            sum += w;
        }

        if (sum > 0) {
            // r lies in 0 to sum - 1. With weights 2, 0 and 5 (sum 7), r = 0 or 1 picks the first
            // part, the zero-weight part is never picked, and r = 2 to 6 picks the third.
            int r = Math.abs(random.nextInt()) % sum;
            int s = 0;
            for (AdPart chose : chosen) {
                if (chose != null) {
                    s += chose.getWeight();
                    if (r < s) {
                        return chose;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Sets up each supported network on its own. Each block has its own try, so one SDK throwing
     * does not stop the others. Types already inited, or not supported for adWhere, are skipped,
     * so this can run again after server data changes. It does nothing after onDestroy.
     */
    public void initAdSdks() {
        if (!destroyed) {
            // Reassigned at the top of each block, so each block checks, logs and hands its
            // listener its own type.
            Constants.AD_TYPE adType = null;

            try {
                adType = Constants.AD_TYPE.ADMOB;
                if (!isInited(adType) && getAdManager().isAdTypeSupported(adWhere, adType)) {
                    // AdMob and MyTarget take their unit ids from the placement's AdBlock; the
                    // other networks use a per-type AdAppKey.
                    AdBlock adBlock = adManager.getAdBlock(adWhere);

                    if (adBlock != null) {
                        // Ad unit ids come from this placement's AdBlock. Only parts whose min/max
                        // SDK range fits the device are kept, then one is picked by weight.
                        List<AdPart> unorderedAdParts = adBlock.getAdParts(adType, null, 1);
                        // An empty or null part list leaves ADMOB uninited, so a later run tries
                        // again.
                        if (unorderedAdParts != null && !unorderedAdParts.isEmpty()) {
                            List<AdPart> chosenAdTypes = new ArrayList<>();
                            for (AdPart unorderedAdPart : unorderedAdParts) {
                                if (adManager.isSupportedSdk(unorderedAdPart.getMinSdk(), unorderedAdPart.getMaxSdk(), true)) {
                                    chosenAdTypes.add(unorderedAdPart);
                                }
                            }

                            if (chosenAdTypes != null && !chosenAdTypes.isEmpty()) {
                                AdPart concreteChose = pickWeightedPart(chosenAdTypes);

                                if (concreteChose != null) {
                                    // Created once; later calls keep the unit id picked first.
                                    if (admobAd == null) {
                                        // The ad is bound to the activity given to the
                                        // constructor.
                                        admobAd = new InterstitialAd(activity);
                                        admobAd.setAdUnitId(concreteChose.getId());
                                        // The listener carries ADMOB, which its callbacks pass to
                                        // cacheAd and statLogger.
                                        admobAd.setAdListener(new AdMobListener(adType));
                                    }
                                    cacheAd(adType);
                                    // The type is marked inited only after a part was picked. If
                                    // no part passes the SDK filter, the type stays uninited and
                                    // the next initAdSdks tries again.
                                    markInited(adType);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ads sample", "InterstitialManager: init cannot AdMob e:" + e, e);
            }

            try {
                adType = Constants.AD_TYPE.VUNGLE;
                if (!isInited(adType) && getAdManager().isAdTypeSupported(adWhere, adType)) {
                    AdAppKey vuInfo = adManager.getAdKey(adType);
                    // The key's own min and max SDK range must fit the device, just as each
                    // AdBlock part's range must for AdMob.
                    if (vuInfo != null && adManager.isSupportedSdk(vuInfo.getMinSdk(), vuInfo.getMaxSdk(), true)) {
                        vungleAd = VunglePub.getInstance();
                        // A false result is only logged; the listener is still attached and the
                        // type marked inited.
                        boolean inited = vungleAd.init(activity, vuInfo.getKey());
                        if (!inited) {
                            Log.e("ads sample", "InterstitialManager: init Vungle !inited");
                        }
                        vungleAd.setEventListeners(new VungleListener(adType));
                        markInited(adType);
                    }
                }
            } catch (Exception e) {
                Log.e("ads sample", "InterstitialManager: init cannot Vungle.init e:" + e, e);
            }

            try {

                adType = Constants.AD_TYPE.CHARTBOOST;
                if (!isInited(adType) && getAdManager().isAdTypeSupported(adWhere, adType)) {
                    AdAppKey cbInfo = adManager.getAdKey(adType);

                    if (cbInfo != null && adManager.isSupportedSdk(cbInfo.getMinSdk(), cbInfo.getMaxSdk(), true)) {
                        // Chartboost starts with two values from the key, getKey and getKey2.
                        Chartboost.startWithAppId(activity, cbInfo.getKey(), cbInfo.getKey2());
                        Chartboost.setDelegate(new ChartboostListener(adType));

                        // Each optional setting has its own Throwable catch, so an error in one,
                        // even an Error, does not skip onCreate, caching or markInited.
                        try {
                            Chartboost.setShouldPrefetchVideoContent(true);
                        } catch (Throwable e) {
                        }

                        try {
                            Chartboost.setShouldRequestInterstitialsInFirstSession(true);
                        } catch (Throwable e) {
                        }

                        try {
                            Chartboost.setAutoCacheAds(true);
                        } catch (Throwable e) {
                        }

                        // onCreate is forwarded here, after start and the settings, and the first
                        // cache request follows.
                        Chartboost.onCreate(activity);
                        cacheAd(adType);
                        markInited(adType);
                    }
                }
            } catch (Exception e) {
                Log.e("ads sample", "InterstitialManager: init cannot Chartboost e:" + e, e);
            }

            try {
                adType = Constants.AD_TYPE.ADBUDDIZ;
                if (!isInited(adType) && getAdManager().isAdTypeSupported(adWhere, adType)) {
                    AdAppKey abInfo = adManager.getAdKey(adType);
                    if (abInfo != null && adManager.isSupportedSdk(abInfo.getMinSdk(), abInfo.getMaxSdk(), true)) {
                        // The publisher key and delegate are set before cacheAd, so the first
                        // cache request already has them.
                        AdBuddiz.setPublisherKey(abInfo.getKey());
                        AdBuddiz.setDelegate(new AdBuddizListener(adType));
                        cacheAd(adType);
                        markInited(adType);
                    }
                }
            } catch (Exception e) {
                Log.e("ads sample", "InterstitialManager: init cannot AdBuddiz e:" + e, e);
            }

            try {
                adType = Constants.AD_TYPE.AMAZON;
                if (!isInited(adType) && getAdManager().isAdTypeSupported(adWhere, adType)) {
                    AdAppKey amazonInfo = adManager.getAdKey(adType);
                    if (amazonInfo != null && adManager.isSupportedSdk(amazonInfo.getMinSdk(), amazonInfo.getMaxSdk(), true)) {
                        // The app key is registered before the ad object is built and loaded.
                        AdRegistration.setAppKey(amazonInfo.getKey());
                        amazonAd = new com.amazon.device.ads.InterstitialAd(activity);
                        amazonAd.setListener(new AmazonListener(adType));
                        cacheAd(adType);
                        markInited(adType);
                    }
                }
            } catch (Exception e) {
                Log.e("ads sample", "InterstitialManager: init cannot Amazon e:" + e, e);
            }

            try {
                adType = Constants.AD_TYPE.UNITY;
                // Unity also needs UnityAds.isSupported(). There is no cacheAd call here;
                // readiness is checked with UnityAds.isReady in showAd.
                if (!isInited(adType) && getAdManager().isAdTypeSupported(adWhere, adType) && UnityAds.isSupported()) {
                    AdAppKey unityInfo = adManager.getAdKey(adType);
                    if (unityInfo != null && adManager.isSupportedSdk(unityInfo.getMinSdk(), unityInfo.getMaxSdk(), true)) {
                        UnityAds.initialize(activity, unityInfo.getKey(), new UnityListener(adType), false);
                        // Marked inited as soon as initialize returns; whether an ad is ready is
                        // only known later, through UnityAds.isReady.
                        markInited(adType);
                    }
                }
            } catch (Exception e) {
                Log.e("ads sample", "InterstitialManager: init cannot Unity e:" + e, e);
            }

            try {
                adType = Constants.AD_TYPE.MYTARGET;
                if (!isInited(adType) && getAdManager().isAdTypeSupported(adWhere, adType)) {
                    AdBlock adBlock = adManager.getAdBlock(adWhere);

                    if (adBlock != null) {
                        // MyTarget parts are read, filtered by SDK range and picked by weight
                        // exactly as for AdMob.
                        List<AdPart> unorderedAdParts = adBlock.getAdParts(adType, null, 1);
                        if (unorderedAdParts != null && !unorderedAdParts.isEmpty()) {
                            List<AdPart> chosenAdTypes = new ArrayList<>();
                            for (AdPart unorderedAdPart : unorderedAdParts) {
                                if (adManager.isSupportedSdk(unorderedAdPart.getMinSdk(), unorderedAdPart.getMaxSdk(), true)) {
                                    chosenAdTypes.add(unorderedAdPart);
                                }
                            }

                            if (chosenAdTypes != null && !chosenAdTypes.isEmpty()) {
                                AdPart concreteChose = pickWeightedPart(chosenAdTypes);

                                if (concreteChose != null) {
                                    // Built once; later passes keep the first slot id, as with
                                    // admobAd.
                                    if (myTargetAd == null) {
                                        // The MyTarget slot id must be numeric. Otherwise parseInt
                                        // throws, the catch below logs it, and MYTARGET stays
                                        // uninited.
                                        myTargetAd = new com.my.target.ads.InterstitialAd(Integer.parseInt(concreteChose.getId()), activity);
                                        myTargetAd.setListener(new MyTargetListener(adType));
                                    }
                                    cacheAd(adType);
                                    // As with AdMob, the type is marked only after a part was
                                    // picked and the ad object exists.
                                    markInited(adType);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ads sample", "InterstitialManager: init cannot MyTarget e:" + e, e);
            }
        }
    }

    /**
     * Each listener holds the type it reports as. Show events set lastShowTime and dismiss events
     * set lastDismissTime; canShowNow reads both.
     */
    class MyTargetListener implements com.my.target.ads.InterstitialAd.InterstitialAdListener {
        Constants.AD_TYPE adType;

        public MyTargetListener(Constants.AD_TYPE adType) {
            this.adType = adType;
        }

        Constants.AD_TYPE getAdType() {
            return adType;
        }

        @Override
        public void onLoad(com.my.target.ads.InterstitialAd interstitialAd) {
            // Only sets the flag; nothing is shown here. The next showAd with MYTARGET reads it.
            InterstitialManagerAutoCache.this.setMyTargetLoaded();
        }

        @Override
        public void onDisplay(com.my.target.ads.InterstitialAd interstitialAd) {
            clearMyTargetLoaded();
            // Starts the 30 s show spacing in canShowNow.
            markShowStarted(getAdType());
        }

        @Override
        public void onDismiss(com.my.target.ads.InterstitialAd interstitialAd) {
            // Cleared before the reload request, so the flag stays false until onLoad fires again.
            clearMyTargetLoaded();
            // Starts the next load as soon as the ad closes, subject to the 15 s spacing.
            cacheAd(getAdType());
            statLogger.closed(getAdType(), null, null);
            markShowEnded(getAdType());
        }

        @Override
        public void onVideoCompleted(com.my.target.ads.InterstitialAd interstitialAd) {
        }

        @Override
        public void onNoAd(String reason, com.my.target.ads.InterstitialAd interstitialAd) {
            // No fallback here: when showAd later finds the flag false, it asks for a load and
            // falls back then.
            clearMyTargetLoaded();
        }

        @Override
        public void onClick(com.my.target.ads.InterstitialAd interstitialAd) {

        }
    }

    /**
     * Reacts to the start and to the finish states; the ready and error callbacks do nothing.
     */
    class UnityListener implements IUnityAdsListener {
        Constants.AD_TYPE adType;

        public UnityListener(Constants.AD_TYPE adType) {
            this.adType = adType;
        }

        Constants.AD_TYPE getAdType() {
            return adType;
        }

        @Override
        public void onUnityAdsReady(String placementId) {

        }

        @Override
        public void onUnityAdsStart(String placementId) {
            markShowStarted(getAdType());
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // ERROR falls back to another network only when Unity is the type chosen last. A late
            // error from an earlier attempt then does not start a second retry chain.
            switch (finishState) {
                // A completed video and a skipped video both count as a close.
                case COMPLETED:
                case SKIPPED:
                    statLogger.closed(getAdType(), null, null);
                    markShowEnded(getAdType());
                    break;
                case ERROR:
                    if (isCurrentAdType(getAdType())) {
                        // ERROR counts as a failed show of the current choice, the same as a
                        // network that is not ready in showAd.
                        loadAnotherOnFail(getAdType());
                    }
                    break;
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {

        }
    }

    /**
     * Amazon's show start is marked in showAd when amazonAd.showAd returns true, so this listener
     * only handles dismiss and expiry.
     */
    class AmazonListener extends DefaultAdListener {
        Constants.AD_TYPE adType;

        public AmazonListener(Constants.AD_TYPE adType) {
            super();
            this.adType = adType;
        }

        Constants.AD_TYPE getAdType() {
            return adType;
        }

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {

        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {

        }

        @Override
        public void onAdExpanded(Ad ad) {

        }

        @Override
        public void onAdCollapsed(Ad ad) {

        }

        @Override
        public void onAdDismissed(Ad ad) {
            // The reload request may be dropped by cacheAd's 15 s spacing when the last load was
            // recent.
            cacheAd(getAdType());
            statLogger.closed(getAdType(), null, null);
            markShowEnded(getAdType());
        }

        @Override
        public void onAdResized(Ad ad, Rect rect) {

        }

        @Override
        public void onAdExpired(Ad ad) {
            // An expired ad is reloaded at once.
            cacheAd(getAdType());
        }
    }

    /**
     * A failure to show falls back only while ADBUDDIZ is the current choice; didHideAd logs the
     * close and sets the dismiss time.
     */
    class AdBuddizListener implements AdBuddizDelegate {

        Constants.AD_TYPE adType;

        public AdBuddizListener(Constants.AD_TYPE adType) {
            this.adType = adType;
        }

        Constants.AD_TYPE getAdType() {
            return adType;
        }

        @Override
        public void didCacheAd() {

        }

        @Override
        public void didShowAd() {
            markShowStarted(getAdType());
        }

        @Override
        public void didFailToShowAd(AdBuddizError adBuddizError) {
            if (isCurrentAdType(getAdType())) {
                // Same rule as Unity's ERROR: the chain moves on only for the current choice.
                loadAnotherOnFail(getAdType());
            }
        }

        @Override
        public void didClick() {

        }

        @Override
        public void didHideAd() {
            statLogger.closed(getAdType(), null, null);
            markShowEnded(getAdType());
        }
    }

    /**
     * Load failures are ignored here; showAd checks isLoaded and isLoading itself and falls back
     * from there.
     */
    class AdMobListener extends AdListener {
        Constants.AD_TYPE adType;

        public AdMobListener(Constants.AD_TYPE adType) {
            this.adType = adType;
        }

        Constants.AD_TYPE getAdType() {
            return adType;
        }

        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdOpened() {
            // AdMob's show start, used for the 30 s spacing.
            markShowStarted(getAdType());
        }

        public void onAdClosed() {
            // Requests the next load as soon as the ad closes.
            cacheAd(getAdType());
            statLogger.closed(getAdType(), null, null);
            markShowEnded(getAdType());
        }

        public void onAdFailedToLoad(int error) {

        }

        @Override
        public void onAdLeftApplication() {

        }
    }

    /**
     * No Chartboost callback starts a fallback; only showAd does, when hasInterstitial is false.
     */
    class ChartboostListener extends ChartboostDelegate {
        Constants.AD_TYPE adType;

        public ChartboostListener(Constants.AD_TYPE adType) {
            this.adType = adType;
        }

        Constants.AD_TYPE getAdType() {
            return adType;
        }

        @Override
        public void didCacheInterstitial(String location) {
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {

        }

        public boolean shouldRequestInterstitial(String location) {
            // Both should-callbacks always return true, so the SDK is never stopped from
            // requesting or displaying.
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return true;
        }

        @Override
        public void didDisplayInterstitial(String location) {
            markShowStarted(getAdType());
        }

        @Override
        public void didCloseInterstitial(String location) {
        }

        @Override
        public void didClickInterstitial(String location) {

        }

        /**
         * The closed event and dismiss time come from this callback; didCloseInterstitial does
         * nothing.
         */
        public void didDismissInterstitial(String location) {
            statLogger.closed(getAdType(), location, null);
            markShowEnded(getAdType());
        }
    }

    /**
     * Vungle has no load call in cacheAd; showAd checks isAdPlayable before playing.
     */
    class VungleListener implements EventListener {
        Constants.AD_TYPE adType;

        public VungleListener(Constants.AD_TYPE adType) {
            this.adType = adType;
        }

        Constants.AD_TYPE getAdType() {
            return adType;
        }

        @Override
        public void onAdEnd(boolean wasCallToActionClicked) {
            // Closed is logged only while the logger has an attempt vendor, but the dismiss time
            // is always updated.
            if (statLogger.getAttemptVendor() != null) {
                // The detail string is "true" or "false", for whether the call to action was
                // clicked.
                statLogger.closed(getAdType(), "" + wasCallToActionClicked, null);
            }

            markShowEnded(getAdType());
        }

        @Override
        public void onAdStart() {
            markShowStarted(getAdType());
        }

        @Override
        public void onAdUnavailable(String reason) {
            if (isCurrentAdType(getAdType())) {
                loadAnotherOnFail(getAdType());
            }
        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {

        }
    }

    /**
     * Adds recentAdType to types and returns the same set, creating one if types is null. The
     * caller's set is changed in place.
     */
    private Set<Constants.AD_TYPE> withAdType(Set<Constants.AD_TYPE> types, Constants.AD_TYPE recentAdType) {
        if (types == null) {
            types = new HashSet<Constants.AD_TYPE>();
        }

        types.add(recentAdType);

        return types;
    }

    /**
     * Shows the chosen part on the UI thread. An uninited, unready or refusing network goes to
     * loadAnotherOnFail. Anything thrown inside is caught and logged as a SITE closed event.
     */
    private void showAd(AdPart interstitialAdData) {
        if (!destroyed) {
            // Null is rejected before the UI hop, with no closed event and no fallback.
            if (interstitialAdData == null) {
                Log.e("ads sample", "InterstitialManager cannot addInterstitialAd with null");
                return;
            }

            // runOnUiThread runs the body at once when already on the UI thread and posts it
            // otherwise, so every SDK call below happens on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Read inside the UI runnable, so the part's type is taken at show time.
                        Constants.AD_TYPE adType = interstitialAdData.getAdType();

                        if (adType == null) {
                            Log.e("ads sample", "InterstitialManager cannot addInterstitialAd null interstitialAdData:" + interstitialAdData);
                            // er1 marks a part with no type; the chain ends here with no fallback.
                            statLogger.closed(Constants.AD_TYPE.SITE, "er1", null);
                        } else {

                            // Default code; canShowNow overwrites it when it refuses.
                            SomeStringReason reason = new SomeStringReason("ncs");

                            if (!canShowNow(adType, reason)) {
                                // A refusal ends the chain: it is logged as a SITE close with
                                // canShowNow's code, and no other network is tried.
                                statLogger.closed(Constants.AD_TYPE.SITE, reason.getReason(), null);
                            } else {
                                // An uninited type counts as a failure, so the chain tries another
                                // network.
                                if (!isInited(adType)) {
                                    Log.e("ads sample", "InterstitialManager addInterstitialAd !isInited adType:" + adType);
                                    loadAnotherOnFail(adType);
                                } else {
                                    switch (adType) {
                                        case ADMOB:
                                            // If the AdMob ad is not loaded and no load is
                                            // running, a new load is started. If a load is
                                            // running, the time it was first seen running is
                                            // stored, and the load is restarted once it has run
                                            // over 90000 ms. For example, first seen at t=0 and
                                            // checked again at t=95000, it is restarted. cacheAd
                                            // still applies its own 15 s spacing. Every not-loaded
                                            // case moves the chain to another network.
                                            if (admobAd.isLoaded()) {
                                                admobAd.show();
                                                admobLoadStart = null;
                                            } else {
                                                if (!admobAd.isLoading()) {
                                                    cacheAd(adType);
                                                    admobLoadStart = null;
                                                } else {
                                                    if (admobLoadStart == null) {
                                                        admobLoadStart = System.currentTimeMillis();
                                                    } else {
                                                        if (System.currentTimeMillis() - admobLoadStart > 90000) {
                                                            cacheAd(adType);
                                                            admobLoadStart = null;
                                                        }
                                                    }
                                                }
                                                loadAnotherOnFail(adType);
                                            }
                                            break;
                                        case AMAZON:
                                            if (amazonAd.isReady()) {
                                                // showAd returning false counts as a failure: the
                                                // chain falls back and the ad is reloaded.
                                                if (amazonAd.showAd()) {
                                                    markShowStarted(adType);
                                                } else {
                                                    loadAnotherOnFail(adType);
                                                    cacheAd(adType);
                                                }
                                                // Cleared after any show attempt of a ready ad,
                                                // whether it succeeded or not.
                                                amazonLoadStart = null;
                                            } else {
                                                // Not ready: the same stale-load handling as AdMob,
                                                // using amazonLoadStart.
                                                if (!amazonAd.isLoading()) {
                                                    cacheAd(adType);
                                                    amazonLoadStart = null;
                                                } else {
                                                    if (amazonLoadStart == null) {
                                                        amazonLoadStart = System.currentTimeMillis();
                                                    } else {
                                                        if (System.currentTimeMillis() - amazonLoadStart > 90000) {
                                                            cacheAd(adType);
                                                            amazonLoadStart = null;
                                                        }
                                                    }
                                                }
                                                loadAnotherOnFail(adType);
                                            }
                                            break;
                                        case CHARTBOOST:
                                            // Only the "interstitial" subtype is handled. Other
                                            // subtypes are only logged, with no fallback and no
                                            // closed event.
                                            if ("interstitial".equals(interstitialAdData.getSubTypeId())) {
                                                if (Chartboost.hasInterstitial(adWhere.getId())) {
                                                    Chartboost.showInterstitial(adWhere.getId());
                                                } else {
                                                    // Not cached for this location: a cache request is
                                                    // made and the chain moves on at once.
                                                    cacheAd(adType);
                                                    loadAnotherOnFail(adType);
                                                }
                                            } else {
                                                Log.e("ads sample", "InterstitialManager Chartboost not impl subtypeId:" + interstitialAdData.getSubTypeId());
                                            }
                                            break;
                                        case ADBUDDIZ:
                                            if (AdBuddiz.isReadyToShowAd(activity)) {
                                                // A later failure to show arrives in
                                                // AdBuddizListener.didFailToShowAd, which falls
                                                // back.
                                                AdBuddiz.showAd(activity);
                                            } else {
                                                // Not ready: a cache request is made and the chain
                                                // falls back at once, as for MyTarget.
                                                cacheAd(adType);
                                                loadAnotherOnFail(adType);
                                            }
                                            break;
                                        case MYTARGET:
                                            // myTargetLoaded is set by MyTargetListener.onLoad.
                                            // MyTarget has no isLoading check here, so there is no
                                            // stale-load timer for it.
                                            if (isMyTargetLoaded()) {
                                                // The flag is cleared before show, so one load is
                                                // never shown twice.
                                                clearMyTargetLoaded();
                                                myTargetAd.show();
                                            } else {
                                                cacheAd(adType);
                                                loadAnotherOnFail(adType);
                                            }
                                            break;
                                        case VUNGLE:
                                            // Vungle plays non-incentivized with sound off.
                                            AdConfig vuAdConfig = new AdConfig();
                                            vuAdConfig.setIncentivized(false);
                                            vuAdConfig.setSoundEnabled(false);
                                            if (vungleAd.isAdPlayable()) {
                                                vungleAd.playAd(vuAdConfig);
                                            } else {
                                                loadAnotherOnFail(adType);
                                            }
                                            break;
                                        case UNITY:
                                            // Unity has no cacheAd path, so a Unity ad that is not
                                            // ready only falls back. A later ERROR finish is
                                            // handled in UnityListener.onUnityAdsFinish.
                                            if (UnityAds.isReady()) {
                                                UnityAds.show(activity);
                                            } else {
                                                loadAnotherOnFail(adType);
                                            }
                                            break;
                                        default:
                                            // Types with no case here end the chain as a SITE
                                            // close with code uat, without fallback.
                                            statLogger.closed(Constants.AD_TYPE.SITE, "uat", null);
                                            Log.e("ads sample", "InterstitialManager cannot addInterstitialAd unknown interstitialAdData:" + interstitialAdData);
                                            break;
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any Throwable, Errors included, ends the chain with code ex1 and no
                        // fallback.
                        statLogger.closed(Constants.AD_TYPE.SITE, "ex1", null);
                        Log.e("ads sample", "InterstitialManager cannot addInterstitialAd:" + interstitialAdData + "e:" + e);
                    }
                }
            });
        }
    }

    /**
     * Refuses to show in three cases: gameplay prevention is on and gameplayStopped is set, the
     * last show started under 30000 ms ago, or the last dismiss was under 20000 ms ago. The
     * refusal code is written into reason. For example, an ad shown at t=0 and dismissed at
     * t=25000 blocks showing until t=45000; the 30 s show rule has already passed by then.
     */
    private boolean canShowNow(Constants.AD_TYPE adType, SomeStringReason reason) {
        // The gameplay check comes first, so its code pig wins over the time codes.
        if (adManager.preventInterstitialAppearInGameplay() && gameplayStopped) {
            reason.setReason("pig");
            return false;
        } else {
            // The show rule is checked before the dismiss rule, so when both apply the code is
            // lrt.
            if (System.currentTimeMillis() - lastShowTime < 30000) {
                reason.setReason("lrt");
                return false;
            } else if (System.currentTimeMillis() - lastDismissTime < 20000) {
                reason.setReason("lop");
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void adVarServerDataChanged(IAdManager adManager) {
        // Reacts only to the manager this instance was built with, rerunning init so newly
        // supported types get set up.
        if (this.adManager == adManager) {
            initAdSdks();
        }
    }

    private boolean isMyTargetLoaded() {
        return myTargetLoaded;
    }

    private void setMyTargetLoaded() {
        myTargetLoaded = true;
    }

    private void clearMyTargetLoaded() {
        myTargetLoaded = false;
    }

    /**
     * Shared by all networks: a show from any type blocks every type for 30 s.
     */
    private void markShowStarted(Constants.AD_TYPE adType) {
        lastShowTime = System.currentTimeMillis();
    }

    /**
     * Also shared: any close blocks all types for 20 s.
     */
    private void markShowEnded(Constants.AD_TYPE adType) {
        lastDismissTime = System.currentTimeMillis();
    }

    /**
     * Moves on to another network after a failure, if the adManager allows it. Each failure adds
     * one to failDepth and adds the type to failedTypes, which choseAd then treats as forbidden.
     * The sixth failure in a chain (failDepth 6) ends the chain instead: both are reset and a SITE
     * closed event is logged. The fifth failure still retries.
     */
    private void loadAnotherOnFail(Constants.AD_TYPE adType) {
        if (!destroyed) {
            try {
                // When the manager disallows fallback, the chain ends with code dnl, and failDepth
                // and failedTypes stay as they are until the next callInterstitial.
                final boolean loadAnother = adManager.loadAnotherAdIfFail();
                if (loadAnother) {
                    failDepth++;
                    failedTypes.add(adType);

                    if (failDepth > 5) {
                        failDepth = 0;
                        failedTypes.clear();
                        statLogger.closed(Constants.AD_TYPE.SITE, "mxd", null);
                    } else {
                        // failedTypes itself is passed as the forbidden set, and withAdType adds
                        // to it in place. Types skipped by the SELF_GAME retries therefore stay
                        // forbidden for later retries in the same chain.
                        loadAndShowInterstitial(failedTypes, failDepth);
                    }
                } else {
                    statLogger.closed(Constants.AD_TYPE.SITE, "dnl", null);
                }
            } catch (Exception e) {
                // Errors from the manager or from the retry are logged and end the chain with no
                // closed event.
                Log.e("ads sample", "error in failLoad adType:" + adType + " depth:" + failDepth + " e:" + e, e);
            }
        }
    }

    @Override
    public void onStart() {
        try {
            // Forwarded whether or not CHARTBOOST was inited; a failure is only logged.
            Chartboost.onStart(activity);
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: cannot Chartboost in onStart e:" + e, e);
        }
    }

    @Override
    public void onStop() {
        try {
            Chartboost.onStop(activity);
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: onStop Chartboost lastInterstitialAdData: " + lastAdPart + " e:" + e, e);
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so delayed callInterstitial runnables and later failure callbacks do nothing.
        destroyed = true;

        if (vungleAd != null) {
            try {
                // Detaches this manager's VungleListener from the VunglePub instance.
                vungleAd.clearEventListeners();
            } catch (Exception e) {
                Log.e("ads sample", "InterstitialManager: onDestroy Vungle lastInterstitialAdData: " + lastAdPart + " e:" + e, e);
            }
        }

        try {
            // All dialogs share one try, so the first exception skips the remaining dialogs and is
            // logged.
            for (SelfPromoDialog dialogManager : dialogManagers.values()) {
                dialogManager.destroy();
            }
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: onStop !dialogManager.onDestroy lastInterstitialAdData: " + lastAdPart + " e:" + e, e);
        }

        try {
            Chartboost.onDestroy(activity);
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: onDestroy Chartboost lastInterstitialAdData: " + lastAdPart + " e:" + e, e);
        }

        try {
            // AdBuddiz is torn down with a static call that takes no activity argument.
            AdBuddiz.onDestroy();
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: onDestroy AdBuddiz lastInterstitialAdData: " + lastAdPart + " e:" + e, e);
        }

        // Cleared last, because the SDK teardown calls above still need the activity.
        activity = null;
    }

    @Override
    public void onPause() {
        try {
            // Vungle is paused only if its instance exists and was marked inited; Chartboost is
            // always forwarded.
            if (vungleAd != null && isInited(Constants.AD_TYPE.VUNGLE)) {
                vungleAd.onPause();
            }
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: onPause vu e:" + e, e);
        }

        try {
            Chartboost.onPause(activity);
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: onPause cb e:" + e, e);
        }
    }

    @Override
    public void onResume() {
        try {
            if (vungleAd != null && isInited(Constants.AD_TYPE.VUNGLE)) {
                // Mirrors onPause, with the same checks.
                vungleAd.onResume();
            }
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: onResume vu e:" + e, e);
        }

        try {
            Chartboost.onResume(activity);
        } catch (Exception e) {
            Log.e("ads sample", "InterstitialManager: onResume cb e:" + e, e);
        }
    }

    @Override
    public boolean onBackPressedOnUiThread() {
        // Only Chartboost can consume the back press; the other networks are not asked.
        return handleBackPressed();
    }

    /**
     * Chartboost gets the back press first. True means Chartboost consumed it; an exception counts
     * as not consumed.
     */
    private boolean handleBackPressed() {
        boolean ret = false;

        try {
            ret = Chartboost.onBackPressed();
        } catch (Exception e) {
        }

        return ret;
    }

    @Override
    public Constants.AD_TYPE getLastInterstitialAdType() {
        // Null until the first loadAndShowInterstitial.
        return lastAdPart != null ? lastAdPart.getAdType() : null;
    }

    @Override
    public void stopShowAdInGameplay() {
        // Takes effect only when the manager's preventInterstitialAppearInGameplay is on, and
        // lasts until the next callInterstitial.
        gameplayStopped = true;
    }

    @Override
    public void tryToPreload() {
    }

    /**
     * Picks a part and acts on it. Depth 0 is the first attempt of a chain: it uses the plain
     * choseAd, logs the attempt and records whether the first type is monetary. Deeper retries
     * pass a monetary and a nonmonetary coefficient. Both stay 1.0 unless the first attempt was
     * monetary, in which case they take the absolute values from the server data.
     */
    private void loadAndShowInterstitial(Set<Constants.AD_TYPE> forbiddenTypes, int depth) {
        if (!destroyed) {
            // reason receives choseAd's explanation; it starts as unk and is logged only when SITE
            // is chosen.
            SomeStringReason reason = new SomeStringReason("unk");
            if (depth == 0) {
                // From callInterstitial, forbiddenTypes is null, and at depth 0 no coefficients
                // are passed.
                lastAdPart = adManager.choseAd(adWhere, forbiddenTypes, Constants.NOT_REWARDABLE_PROCESS.DEVIDE, this, reason);
            } else {
                float monetaryCoeff = 1.0F;
                float nonmonetaryCoeff = 1.0F;

                if (initialAttemptMonetary != null) {
                    if (initialAttemptMonetary) {
                        // Math.abs turns a negative server value positive, so -1.5 becomes 1.5.
                        monetaryCoeff = Math.abs(getAdManager().getAdVarData().getMonetaryCoeffIfWasMonetary());
                        nonmonetaryCoeff = Math.abs(getAdManager().getAdVarData().getNonmonetaryCoeffIfWasMonetary());
                        // Values other than 1.0 are only logged; they are used either way.
                        if (monetaryCoeff < 1.0F || nonmonetaryCoeff < 1.0F) {
                            Log.e("ads sample", "InterstitialManager loadAndShowInterstitial is it normal ??? monetaryCoeff < default monetaryCoeff:" + monetaryCoeff + " default:" + 1.0F + " nonmonetaryCoeff:" + nonmonetaryCoeff + " default:" + 1.0F);
                        } else if (monetaryCoeff > 1.0F || nonmonetaryCoeff > 1.0F) {
                            Log.e("ads sample", "InterstitialManager loadAndShowInterstitial use coeff monetaryCoeff > default monetaryCoeff:" + monetaryCoeff + " default:" + 1.0F + " nonmonetaryCoeff:" + nonmonetaryCoeff + " default:" + 1.0F);
                        }
                    }
                } else {
                    // Without a first-attempt flag both coefficients stay 1.0.
                    Log.e("ads sample", "InterstitialManager loadAndShowInterstitial initialAttemptWasMonetary==null but depth:" + depth);
                }

                // The retry passes the same placement and process flag as depth 0, plus the two
                // coefficients.
                lastAdPart = adManager.choseAd(adWhere, forbiddenTypes, Constants.NOT_REWARDABLE_PROCESS.DEVIDE, monetaryCoeff, nonmonetaryCoeff, this, reason);
            }

            // choseAd must return a part: getAdType is called on it without a null check.
            Constants.AD_TYPE adType = lastAdPart.getAdType();

            if (adType == null) {
                // A part with no type ends the chain here with only a log line and no closed
                // event.
                Log.e("ads sample", "InterstitialManager loadAndShowInterstitial adType==null lastInterstitialAdData:" + lastAdPart);
            } else {
                if (depth == 0) {
                    // Only depth 0 logs an attempt, so all retries of a chain count under that one
                    // attempt.
                    statLogger.attempt(lastAdPart.getAdType());
                    // Stored for the retries, which read it to choose the coefficients.
                    initialAttemptMonetary = lastAdPart.getAdType().isMonetary();
                }

                switch (adType) {
                    // SELF_GAME is shown through a SelfPromoDialog bound to this placement. If the
                    // dialog yields SITE, or there is no dialog or no dialog part, the chain
                    // retries at depth + 1 with SELF_GAME forbidden. These retries bypass
                    // loadAnotherOnFail, so they do not raise failDepth.
                    case SELF_GAME:
                        if (lastAdPart instanceof AdSelfPromoInterstitialToDialogPart) {
                            Constants.AD_WHERE dialogWhere = ((AdSelfPromoInterstitialToDialogPart) lastAdPart).getWhere();
                            SelfPromoDialog dialogManager = getDialogManager(dialogWhere, adWhere);

                            if (dialogManager != null) {
                                // pickAndShowPromo(true) returns the part it picked, and its type
                                // decides between a retry and a SELF_GAME close.
                                AdPart dialogAdPart = dialogManager.pickAndShowPromo(true);
                                if (dialogAdPart.getAdType() == Constants.AD_TYPE.SITE) {
                                    loadAndShowInterstitial(withAdType(forbiddenTypes, adType), depth + 1);
                                } else if (dialogAdPart.getAdType() == Constants.AD_TYPE.SELF_GAME) {
                                    // The package id becomes the close detail; "null" is logged
                                    // when the part has none.
                                    String packageId = null;
                                    if (dialogAdPart instanceof IPackgeable) {
                                        packageId = ((IPackgeable) dialogAdPart).getPackageId();
                                    }

                                    if (packageId == null) {
                                        packageId = "null";
                                    }

                                    // A shown self-promo ends the chain here, with its close
                                    // logged at once.
                                    statLogger.closed(Constants.AD_TYPE.SELF_GAME, packageId, null);
                                }
                            } else {
                                Log.e("ads sample", "InterstitialManager loadAndShowInterstitial no such dialogManager lastInterstitialAdData:" + lastAdPart + " dialogWhere:" + dialogWhere);
                                loadAndShowInterstitial(withAdType(forbiddenTypes, adType), depth + 1);
                            }
                        } else {
                            Log.e("ads sample", "InterstitialManager loadAndShowInterstitial no implementation lastInterstitialAdData:" + lastAdPart);
                            loadAndShowInterstitial(withAdType(forbiddenTypes, adType), depth + 1);
                        }
                        break;
                    case SITE:
                        // SITE means nothing to show; it is logged as closed with the reason
                        // choseAd gave.
                        statLogger.closed(Constants.AD_TYPE.SITE, "ntc", "ntc_" + reason.getReason());
                        break;
                    default:
                        // Every other type goes to showAd, where a network that is not ready
                        // enters loadAnotherOnFail.
                        showAd(lastAdPart);
                        break;
                }
            }
        }
    }

    /**
     * Starts a new chain. It resets the gameplay flag, the fail counters and the monetary flag,
     * then picks and shows an ad after a random delay between the min and max preload msec. With
     * min 1000, max 3000 and nextFloat 0.25 the delay is 1000 + 500 = 1500 ms. A delay of 0 or
     * less runs the chain at once on the calling thread.
     */
    @Override
    public void callInterstitial() {
        if (!destroyed) {
            try {
                gameplayStopped = false;
                failDepth = 0;
                initialAttemptMonetary = null;
                failedTypes.clear();

                // If max is below min, the delay drops below min: min 3000, max 1000 and nextFloat
                // 0.5 give 3000 + (int)(0.5 * -2000) = 2000.
                int delay = adManager.getPausePreloadMinMsec() + (int) (random.nextFloat() * (adManager.getPausePreloadMaxMsec() - adManager.getPausePreloadMinMsec()));

                if (delay > 0) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // failDepth is read when the runnable runs, not when it is posted.
                            loadAndShowInterstitial(null, failDepth);
                        }
                    };

                    // Each call posts its own runnable, so two calls within the delay start two
                    // chains.
                    handler.postDelayed(runnable, delay);
                } else {
                    // Runs on the caller's thread; showAd still moves the SDK calls to the UI
                    // thread.
                    loadAndShowInterstitial(null, failDepth);
                }
            } catch (Exception e) {
                Log.e("ads sample", "InterstitialManager: callInterstitial cannot call interstitial e:" + e, e);
            }
        }
    }

    /**
     * True when lastAdPart's type equals adType. With no lastAdPart, it is true only for a null
     * adType. Listeners use it so failures from a network that is not the current choice do not
     * trigger a fallback.
     */
    private boolean isCurrentAdType(Constants.AD_TYPE adType) {
        if (lastAdPart == null) {
            if (adType == null) {
                return true;
            } else {
                return false;
            }
        } else {
            if (adType == null) {
                if (lastAdPart == null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Compared by enum identity.
                return lastAdPart.getAdType() == adType;
            }
        }
    }
}
