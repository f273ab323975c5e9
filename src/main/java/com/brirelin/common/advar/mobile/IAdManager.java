/*
 * Contract for the object that picks an ad part for a placement and exposes the loaded AdVarData
 * plus related settings, servers, network state and a helper. It extends ISdkSupportChecker.
 */
package com.brirelin.common.advar.mobile;

import com.brirelin.coins.RewardController;
import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.v2.AdAppKey;
import com.brirelin.common.ads.storage.v2.AdBlock;
import com.brirelin.common.ads.storage.v2.AdPart;
import com.brirelin.common.ads.storage.v2.AdVarData;
import com.brirelin.common.rest.ServerChooser;

import java.util.List;
import java.util.Set;

public interface IAdManager extends ISdkSupportChecker {
    boolean isAdTypeSupported(Constants.AD_WHERE adWhere, Constants.AD_TYPE adType);

    void tryToCheckVersion();

    boolean preventInterstitialAppearInGameplay();

    boolean preloadInterstitial();

    /**
     * Chooses an AdPart for a placement, skipping the types in forbiddenRewards; adTypeChecker is
     * consulted per ad type and the two coefficients are passed in explicitly.
     */
    AdPart choseAd(Constants.AD_WHERE adWhere, Set<Constants.AD_TYPE> forbiddenRewards, Constants.NOT_REWARDABLE_PROCESS process,
                   float coeffIfWasMonetary, float coeffIfWasNonmonetary,
                   IAdTypeInitChecker adTypeChecker, SomeStringReason reason);

    /**
     * Same choice as the overload above, but without explicit coefficients.
     */
    AdPart choseAd(Constants.AD_WHERE adWhere, Set<Constants.AD_TYPE> forbiddenRewards, Constants.NOT_REWARDABLE_PROCESS process,
                   IAdTypeInitChecker adTypeChecker, SomeStringReason reason);

    AdPart choseRandomButDependsOnWeight(List<AdPart> availableParts);

    /**
     * Returns the AdAppKey for one ad type, the same kind of value AdVarData.getAppKey looks up.
     */
    AdAppKey getAdKey(Constants.AD_TYPE adType);

    /**
     * Returns the block for a placement, the type AdVarData.getAdBlock returns.
     */
    AdBlock getAdBlock(Constants.AD_WHERE adWhere);

    String getAdId(Constants.AD_WHERE adWhere, Constants.AD_TYPE adType);

    /**
     * Adds a subType string to the placement and ad-type pair when resolving an id.
     */
    String getAdId(Constants.AD_WHERE adWhere, Constants.AD_TYPE adType, String subType);

    RewardController getRewardManager();

    boolean limit(Constants.AD_WHERE adWhere);

    void setWasUserActivity(boolean wasUserActivity);

    boolean isFullVersion();

    boolean isNetworkAvailable();

    ServerChooser getServerChooser();

    /**
     * Reports whether ad configuration from the ad server is present.
     */
    boolean hasAdVarServerData();

    boolean loadAnotherAdIfFail();

    void addAdVarListener(IAdVarListener listener);

    void removeAdVarListener(IAdVarListener listener);

    String getSavedUrlForResource(String systemUrl);

    void setSavedUrlForResource(String systemUrl, String adServerUrl);

    /**
     * This accessor and several below share names with AdVarData getters: getBlankBannerUrl,
     * usePcBanners and the pause-preload pair.
     */
    String getBlankBannerType();

    String getBlankBannerUrl();

    String getPackageId();

    int getPausePreloadMinMsec();

    int getPausePreloadMaxMsec();

    boolean usePcBanners();

    IAdManagerHelper getAdManagerHelper();

    /**
     * Returns the configuration object whose maps and settings back the lookups above.
     */
    AdVarData getAdVarData();

    String getRequestDebugInfo(long id);

    void defineAdvertiseId(boolean statNewInstall);

    /**
     * The final modifier on this parameter does not bind implementations; they may declare it
     * without final.
     */
    void tryToCallPrivacyDialog(Object activity, final int PRIVACY_DIALOG_REQUEST_CODE);
}
