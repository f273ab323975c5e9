/*
 * Shows one banner inside a given container for one ad placement. loadBannerAd asks the ad manager
 * to choose an ad and stores the result in bannerAdHolder. It then builds a view by ad type: a
 * self-promo image, a blank banner image from bundled drawables, or an AdMob AdView.
 * destroyBannerView undoes this by emptying the container, destroying an AdView and clearing the
 * holder. A server config change swaps the shown banner for a newly chosen one. The destroyed flag
 * stops further loads once onDestroy has run. Self-promo images come either from bundled drawables
 * or from the server through a per-manager image loader with a disk cache.
 */
package com.brirelin.advar.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brirelin.advar.R;
import com.brirelin.advar.core.ad.AdDataAndViewContainer;
import com.brirelin.advar.core.api.AdMarker;
import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.v2.AdPart;
import com.brirelin.common.ads.storage.v2.AdSelfPromoBannerPart;
import com.brirelin.common.advar.mobile.IAdManager;
import com.brirelin.common.advar.mobile.IAdVarListener;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.common.rest.RestUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class BannerManager implements AdMarker, IAdVarListener {

    /**
     * Shared by all instances; it is increased once for each remote image URL built and passed to
     * getRequestDebugInfo.
     */
    private static long requestCounter = 0;

    private Activity activity;
    private ViewGroup bannerContainer;
    /**
     * Holds the chosen ad data and the view built for it; other methods read the ad type from it
     * to decide what to build or destroy.
     */
    private AdDataAndViewContainer bannerAdHolder;
    private boolean destroyed;
    private IAdManager adManager;

    private Constants.AD_WHERE where;
    /**
     * Used only as the id on the reward request made when a self-promo banner is clicked.
     */
    private Constants.AD_WHERE secondaryWhere;

    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayOptions;

    /**
     * The same placement serves as both primary and secondary placement.
     */
    public BannerManager(Activity activity, ViewGroup bannerContainer, Constants.AD_WHERE where, IAdManager adManager) {
        this(activity, bannerContainer, where, where, adManager);
    }

    public BannerManager(Activity activity, ViewGroup bannerContainer, Constants.AD_WHERE where, Constants.AD_WHERE secondaryWhere, IAdManager adManager) {
        this.activity = activity;
        this.bannerContainer = bannerContainer;
        this.where = where;
        this.secondaryWhere = secondaryWhere;
        this.adManager = adManager;
        this.destroyed = false;

        this.bannerAdHolder = new AdDataAndViewContainer();

        // Images are kept on disk but not in memory, and are decoded as RGB_565.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Caps the size of decoded images kept in the memory cache at 640 by 100.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity.getApplicationContext()).memoryCacheExtraOptions(640, 100)
                .build();
        // A separate loader instance, not the library's shared one, is initialised here and
        // destroyed in onDestroy.
        imageLoader = new BannerImageLoader();
        imageLoader.init(config);
    }

    public void onResume() {
    }

    public void unloadBanner() {
        unloadBannerAd(false);
    }

    /**
     * waitContainer selects whether the removal is posted to the UI thread. The container is
     * always emptied, and nothing happens while the activity is finishing.
     */
    public void unloadBannerAd(boolean waitContainer) {
        if (!activity.isFinishing()) {
            try {
                unmanageBannerAdThreaded(true, waitContainer);
            } catch (Exception e) {
                Log.e("advar varrav", "FTCGameLikeLevelPackActivity cannot unload ad e:" + e, e);
            }
        }
    }

    public void onDestroy() {
        // Set first so that a load posted to the UI thread earlier does nothing once it runs.
        destroyed = true;
        imageLoader.destroy();
        try {
            if (bannerAdHolder.hasAdData()) {
                // Skipped when no banner is shown, which avoids the error log in
                // destroyBannerView.
                unmanageBannerAd(true);
            }
        } catch (Exception e) {
            Log.e("advar varrav", "BannerManager: cannot unmanageBannerAd onDestroy  e:" + e, e);
        }
        this.activity = null;
    }

    public void unmanageBannerAd(final boolean removePlace) {
        unmanageBannerAdThreaded(removePlace, false);
    }

    /**
     * With runOnUIThread false, the work runs on the calling thread, which must be the UI thread
     * because it touches views.
     */
    public void unmanageBannerAdThreaded(final boolean removePlace, boolean runOnUIThread) {
        if (runOnUIThread) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    destroyBannerView(removePlace);
                }
            });
        } else {
            destroyBannerView(removePlace);
        }
    }

    private void destroyBannerView(boolean removePlace) {
        // Does nothing but log unless the holder has ad data with a type and both the placement
        // and the container are set.
        if (bannerAdHolder.hasAdData() && where != null && bannerContainer != null
                && bannerAdHolder.getAdData().getAdType() != null) {
            if (removePlace) {
                try {
                    // Views are removed before the AdView is destroyed, so a failure in destroy
                    // still leaves the container empty.
                    bannerContainer.removeAllViews();
                } catch (Exception e) {
                    Log.e("advar varrav", "unmanageBannerAd !removeView e:" + e, e);
                }
            }
            try {
                switch (bannerAdHolder.getAdData().getAdType()) {
                    case ADMOB:
                        if(bannerAdHolder.getView() != null) {
                            ((AdView) bannerAdHolder.getView()).destroy();
                        } else {
                            Log.e("advar varrav", "error in unmanageBannerAd admob view == null:" + bannerAdHolder +
                                    " where:" + where + " placeForBannerAd:" + bannerContainer + " removeFromPlace:" + removePlace);
                            // Returning here skips clear, so the holder keeps its ADMOB data.
                            return;
                        }
                        break;
                    case SITE:
                    case SELF_GAME:
                    case REVMOB:
                        //nothing to destroy
                        break;
                    default:
                        Log.e("advar varrav", "unimplemented type in unmanageBannerAd " + bannerAdHolder);
                        break;
                }
                // Reached only when the switch did not throw or return; after it, hasAdData makes
                // later unloads and config changes skip this banner.
                bannerAdHolder.clear();
            } catch (Throwable e) {
                Log.e("advar varrav", "cannot load admob e:" + e, e);
            }
        } else {
            Log.e("advar varrav", "error in unmanageBannerAd smth == null " + bannerAdHolder +
                    " where:" + where + " placeForBannerAd:" + bannerContainer + " removeFromPlace:" + removePlace);
        }
    }


    public void manageBannerAd(Constants.AD_TYPE vendorId) {
        manageBannerAdThreaded(vendorId, false);
    }

    /**
     * Same threading rule as unmanageBannerAdThreaded: without posting, the caller must already be
     * on the UI thread.
     */
    public void manageBannerAdThreaded(final Constants.AD_TYPE vendorId, boolean runOnUIThread) {
        if (runOnUIThread) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadBannerAd(vendorId);
                }
            });
        } else {
            loadBannerAd(vendorId);
        }
    }

    private void loadBannerAd(Constants.AD_TYPE vendorId) {
        if (!destroyed) {
            // A non-null vendorId is excluded from the choice; for example, manageBannerAd(ADMOB)
            // passes {ADMOB}. A null vendorId passes no exclusion set.
            Set<Constants.AD_TYPE> excludeTypes = null;
            if (vendorId != null) {
                excludeTypes = new HashSet<>();
                excludeTypes.add(vendorId);
            }
            try {
                AdPart adData = adManager.choseAd(where, excludeTypes, Constants.NOT_REWARDABLE_PROCESS.SKIP, null, null);
                // Stored before any view is built, because showAdMobBanner reads the ad id and
                // type back from the holder.
                bannerAdHolder.setAdData(adData);
                switch (adData.getAdType()) {
                    case SELF_GAME:
                        showSelfPromoBanner((AdSelfPromoBannerPart) adData);
                        break;
                    case SITE:
                        showBlankBanner();
                        break;
                    default:
                        //other vendors are not implemented for bannerManager so show adMob
                        showAdMobBanner();
                        break;
                }
            } catch (Exception e) {
                Log.e("advar varrav", "cannot manageBannerAd e:" + e, e);
            }
        }
    }

    /**
     * A null type or "none" shows nothing. "varrav" shows one bundled image, "thank" shows a
     * Russian or English image chosen by locale, and any other type leaves adId null and shows
     * nothing.
     */
    public void showBlankBanner() {
        if (!destroyed) {
            try {
                String blankType = adManager.getBlankBannerType();
                final String blankUrl = adManager.getBlankBannerUrl();
                if (blankType != null && !blankType.equalsIgnoreCase("none")) {
                    String locale = LocaleUtils.getLocale(activity);
                    Integer adId = null;
                    if (blankType.equalsIgnoreCase("varrav")) {
                        adId = R.drawable.baner_varrav_640_100;
                    } else {
                        if (blankType.equalsIgnoreCase("thank")) {
                            if ("ru".equalsIgnoreCase(locale)) {
                                adId = R.drawable.baner_thank_640_100_ru;
                            } else {
                                adId = R.drawable.baner_thank_640_100_en;
                            }
                        }
                    }
                    if (adId != null) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        ImageView imageView = new ImageView(activity);
                        bannerAdHolder.setView(imageView);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageResource(adId);

                        bannerContainer.addView(imageView, params);
                        // The banner is clickable only when a non-empty URL was configured; the
                        // click opens it with ACTION_VIEW.
                        if (blankUrl != null && !blankUrl.isEmpty()) {
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(blankUrl)));
                                    } catch (Exception ex) {
                                        Log.e("advar varrav", "BannerManager: gotoBlank ex:" + ex + " blankBannerType:" + blankType + " blankBannerUrl:" + blankUrl);
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("advar varrav", "cannot load baner e:" + e, e);
            }
        }
    }

    /**
     * Clicking first requests the reward for the promoted package with the secondary placement id,
     * then opens its store page. The reward is requested even if the store cannot be opened.
     */
    public void showSelfPromoBanner(final AdSelfPromoBannerPart adData) {
        if (!destroyed) {
            try {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ImageView imageView = new ImageView(activity);
                bannerAdHolder.setView(imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The image is set before the view is added, either directly from a drawable or
                // asynchronously by the image loader.
                serveSelfPromoBanner(LocaleUtils.getLocale(activity), adData, imageView);
                bannerContainer.addView(imageView, params);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adManager.getRewardManager().requestReward(adData.getPackageId(), adData.getReward(), null, secondaryWhere.getId());
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adData.getPackageId())));
                        } catch (Exception e) {
                            Log.e("advar varrav", "cannot open store for self promo e:" + e, e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("advar varrav", "cannot load self promo e:" + e, e);
            }
        }
    }

    /**
     * Relies on the holder already carrying ad data, and reads the ad unit id from it.
     */
    public void showAdMobBanner() {
        String id;
        if (!destroyed) {
            id = bannerAdHolder.getAdData().getId();
            switch (bannerAdHolder.getAdData().getAdType()) {
                case ADMOB:
                    try {
                        AdView adView = new AdView(activity);
                        adView.setAdUnitId(id);
                        // Uses the standard AdMob banner size; the AdView is added before its
                        // request is loaded.
                        adView.setAdSize(AdSize.BANNER);
                        bannerAdHolder.setView(adView);
                        bannerContainer.addView(adView);
                        AdRequest adRequest = new AdRequest.Builder().build();

                        adView.loadAd(adRequest);
                    } catch (Exception e) {
                        Log.e("advar varrav", "cannot load admob e:" + e, e);
                    }
                    break;
                default:
                    Log.e("advar varrav", "cannot addBannerAd unknown adContainer:" + bannerAdHolder);
                    break;
            }
        }
    }

    @Override
    public void adVarServerDataChanged(IAdManager adManager) {
        // A new ad config from this manager's own ad manager chooses the shown banner again. A
        // banner unloaded in onStop has no ad data and is chosen when the screen starts again.
        if (this.adManager == adManager && bannerAdHolder.hasAdData()) {
            // Removing the old views first leaves the container holding only the newly chosen
            // banner, which is chosen with no vendor excluded.
            unmanageBannerAd(true);
            manageBannerAd(null);
        }
    }

    /**
     * Reports whether the disk cache holds a file for the URL; any error counts as not cached.
     */
    private boolean isCached(String url) {
        boolean cached = false;

        try {
            File imgFile = imageLoader.getDiskCache().get(url);
            if (imgFile != null && imgFile.isFile()) {
                cached = true;
            }
        } catch (Exception e) {
            Log.e("advar varrav", "in isCached e:" + e, e);
        }

        return cached;
    }

    /**
     * Picks the PC or non-PC portrait map according to usePcBanners and falls back to the other
     * map, with a log, when the preferred one is null. The map is localized with the entry for the
     * default locale as its fallback.
     */
    public void serveSelfPromoBanner(String locale, AdSelfPromoBannerPart selfPromoData, ImageView imageView) {
        if (selfPromoData != null) {
            String resourceId = null;
            if (adManager.usePcBanners()) {
                if (selfPromoData.getPortPc() != null) {
                    resourceId = LocaleUtils.localize(locale, selfPromoData.getPortPc(), selfPromoData.getPortPc().get(selfPromoData.getDefaultLoc()));
                } else if (selfPromoData.getPort() != null) {
                    resourceId = LocaleUtils.localize(locale, selfPromoData.getPort(), selfPromoData.getPort().get(selfPromoData.getDefaultLoc()));
                    Log.e("advar varrav", "while serveSelfPromoBanner cannot find PC banner -> get resourceId from non PC banner resourceId:" + resourceId);
                }
            } else {
                if (selfPromoData.getPort() != null) {
                    resourceId = LocaleUtils.localize(locale, selfPromoData.getPort(), selfPromoData.getPort().get(selfPromoData.getDefaultLoc()));
                } else if (selfPromoData.getPortPc() != null) {
                    resourceId = LocaleUtils.localize(locale, selfPromoData.getPortPc(), selfPromoData.getPortPc().get(selfPromoData.getDefaultLoc()));
                    Log.e("advar varrav", "while serveSelfPromoBanner cannot find non PC banner -> get resourceId from PC banner resourceId:" + resourceId);
                }
            }
            if (resourceId != null) {
                // A non-zero id means the image is bundled with the app and is set directly. Zero
                // sends the lookup to the server.
                int resId = ResourceHelper.getDrawableId(activity.getApplicationContext(), resourceId, adManager.getPackageId(), true);
                if (resId == 0) {
                    String imageUrl = adManager.getSavedUrlForResource(resourceId);
                    // A saved URL is reused only while its file is still in the disk cache.
                    // Otherwise a new URL is built with the next counter value and saved for this
                    // resource. For example, a missing cache file for resource "r" rebuilds
                    // "resource/<packageId>?resId=r".
                    if (imageUrl == null || !isCached(imageUrl)) {
                        imageUrl = RestUtils.getRestCmd("resource/" + adManager.getPackageId() + "?resId=" + resourceId, adManager.getServerChooser(), adManager.getRequestDebugInfo(requestCounter++));
                        adManager.setSavedUrlForResource(resourceId, imageUrl);
                    }
                    try {
                        imageLoader.displayImage(imageUrl, imageView, displayOptions);
                    } catch (Exception e) {
                        Log.e("advar varrav", "serveSelfPromoBanner locale:" + locale + " selfPromoData:" + selfPromoData + " imageView:" + imageView + " e:" + e, e);
                    }
                } else {
                    imageView.setImageResource(resId);
                }
            }
        }
    }

    /**
     * An empty subclass, so each manager can create its own loader instance.
     */
    public static class BannerImageLoader extends ImageLoader {
    }
}
