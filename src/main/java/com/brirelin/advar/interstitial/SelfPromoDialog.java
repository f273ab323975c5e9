/*
 * Picks an ad from the ad manager and, when it is a self-promotion part, shows a yes/no
 * AlertDialog offering another app, with or without a reward depending on the part and the reward
 * manager. A "yes" requests the reward, opens the app's market page and runs onYesAction; a "no"
 * or a cancel runs onNoAction, and every answer on the first dialog is reported through
 * reportPromoClick. When no bundled drawable matches the icon name, a remote banner is loaded with
 * this instance's own image loader, and the dialog is replaced by one showing the bitmap.
 * destroy() clears the activity that every show path reads, so it belongs after the last show.
 */
package com.brirelin.advar.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.brirelin.advar.R;
import com.brirelin.common.Constants;
import com.brirelin.common.ads.storage.v2.AdPart;
import com.brirelin.common.ads.storage.v2.AdSelfPromoDialogPart;
import com.brirelin.common.advar.mobile.IAdManager;
import com.brirelin.common.advar.mobile.IAdStatisticHelper;
import com.brirelin.common.advar.mobile.IAdVarListener;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.common.rest.RestUtils;

import java.io.File;

public class SelfPromoDialog implements IAdVarListener {
    /**
     * Shared by all instances and incremented each time a resource URL is rebuilt, so successive
     * requests pass different values to getRequestDebugInfo.
     */
    private static long debugCounter = 0;

    private IAdManager adManager;
    private Activity activity;
    /**
     * where selects the placement for choseAd and for reward requests; overrideWhere, when
     * non-null, replaces it only in statistic ids.
     */
    private Constants.AD_WHERE where, overrideWhere;

    private boolean destroyed;

    /**
     * Disk caching is on and memory caching off, so isResourceCached can find earlier downloads on
     * disk; RGB_565 stores two bytes per pixel.
     */
    protected DisplayImageOptions displayOptions;
    protected ImageLoader imageLoader;

    /**
     * Either action may be null; every handler checks before running it.
     */
    private Runnable onYesAction, onNoAction;

    /**
     * May be null, in which case reportPromoClick records nothing.
     */
    private IAdStatisticHelper statisticHelper;

    /**
     * No override and no statistics helper, so clicks on dialogs from this instance are not
     * reported.
     */
    public SelfPromoDialog(Constants.AD_WHERE where, Activity activity, IAdManager adManager, Runnable onYesAction, Runnable onNoAction) {
        this(where, null, activity, adManager, null, onYesAction, onNoAction);
    }

    /**
     * Statistics are reported under where, since overrideWhere is null.
     */
    public SelfPromoDialog(Constants.AD_WHERE where, Activity activity, IAdManager adManager, IAdStatisticHelper statisticHelper, Runnable onYesAction, Runnable onNoAction) {
        this(where, null, activity, adManager, statisticHelper, onYesAction, onNoAction);
    }

    public SelfPromoDialog(Constants.AD_WHERE where, Constants.AD_WHERE overrideWhere, Activity activity, IAdManager adManager, IAdStatisticHelper statisticHelper, Runnable onYesAction, Runnable onNoAction) {
        this.where = where;
        this.overrideWhere = overrideWhere;
        this.activity = activity;
        this.adManager = adManager;
        this.statisticHelper = statisticHelper;

        destroyed = false;

        displayOptions = new DisplayImageOptions
                .Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Caps the size of images kept in the loader's memory cache at 72 by 72 pixels.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity.getApplicationContext())
                .memoryCacheExtraOptions(72,72)
                .build();

        // Each dialog owns its own loader, which destroy() shuts down.
        imageLoader = new BannerImageLoader();
        imageLoader.init(config);

        this.onYesAction = onYesAction;
        this.onNoAction = onNoAction;
    }

    /**
     * Releases the Activity reference and shuts down this instance's loader; a show call made
     * afterwards would fail on the null activity.
     */
    public void destroy() {
        destroyed = true;

        activity = null;
        imageLoader.destroy();
    }

    /**
     * Makes its own choseAd call with the same arguments as pickAndShowPromo and shows nothing; a
     * later show call picks again rather than reusing this result.
     */
    public boolean hasSelfGameAd() {
        AdPart part =
                adManager.choseAd(where, null, Constants.NOT_REWARDABLE_PROCESS.DEVIDE, null, null);

        return part.getAdType() == Constants.AD_TYPE.SELF_GAME;
    }

    /**
     * Builds the dialog on the calling thread, so the caller must already be on a thread that can
     * show dialogs.
     */
    public AdPart showPromo() {
        return pickAndShowPromo(false);
    }

    /**
     * Returns the chosen part whatever its type, so the caller can handle other ad types itself;
     * only SELF_GAME parts lead to a dialog here.
     */
    public AdPart pickAndShowPromo(boolean isUIThread) {
        final AdPart part =
                adManager.choseAd(where, null, Constants.NOT_REWARDABLE_PROCESS.DEVIDE, null, null);
        // Only SELF_GAME has a case; other types leave the switch without action.
        switch (part.getAdType()) {
            case SELF_GAME:
                if (part instanceof AdSelfPromoDialogPart) {
                    // When true, the dialog is posted through runOnUiThread and appears after this
                    // method has returned.
                    if (isUIThread) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Throwable is caught so a failure while building the dialog is
                                // only logged; the part is still returned.
                                try {
                                    showSelfPromoDialog((AdSelfPromoDialogPart) part);
                                } catch (Throwable t) {
                                    Log.e("advar varrav", "tryToInstallEndPackPromo t:" + t, t);
                                }
                            }
                        });
                    } else {
                        try {
                            showSelfPromoDialog((AdSelfPromoDialogPart)part);
                        } catch (Throwable t) {
                            Log.e("advar varrav", "tryToInstallEndPackPromo t:" + t, t);
                        }
                    }
                } else {
                    // A SELF_GAME part of another class cannot supply dialog texts, so it is
                    // logged and nothing is shown.
                    Log.e("advar varrav", "in tryToInstallEndPackPromo bad adData class:" + part.getClass());
                }
                break;
        }
        return part;
    }

    /**
     * Builds one of four variants: with or without a bundled icon, each with rewarded or
     * non-rewarded texts. The shown dialog is kept so a cancel listener can be attached and,
     * without an icon, the banner loader can swap it.
     */
    private void showSelfPromoDialog(AdSelfPromoDialogPart selfPromoData) {
        final String packageId = selfPromoData.getPackageId();
        // Without a package there is no market page to open, so nothing is shown or reported.
        if (packageId == null) {
            return;
        }

        int reward = selfPromoData.getReward();

        // Example: reward 50, not the full version and canReward true give the rewarded texts; a
        // reward of 0 gives the non-rewarded texts even when the other two conditions hold.
        boolean useReward = (reward > 0 && !adManager.isFullVersion() && adManager.getRewardManager().canReward(packageId));

        String locale = LocaleUtils.getLocale(activity.getApplicationContext());

        // The icon name is looked up for the current locale, falling back to the icon map's entry
        // for the part's default locale.
        String iconname = LocaleUtils.localize(locale, selfPromoData.getIcon(), selfPromoData.getIcon().get(selfPromoData.getDefaultLoc()));
        // An id of 0 means no bundled drawable has that name; that case shows no icon at first and
        // loads a remote banner.
        int iconId = ResourceHelper.getDrawableId(activity.getApplicationContext(), iconname, adManager.getPackageId(), true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        AlertDialog alert;

        // Only this branch starts the banner download after showing the dialog; the bundled-icon
        // branch keeps its icon.
        if (iconId == 0) {
            String name = LocaleUtils.localize(locale, selfPromoData.getNameLoc(), selfPromoData.getDefaultName());

            if (useReward) {
                String title = LocaleUtils.localize(locale, selfPromoData.getTitleLoc(), selfPromoData.getDefaultTitle());
                // title is reassigned below, so the listener captures this copy; it holds the
                // unformatted title and serves as reward name when name is null.
                String finalTitle = title;
                try {
                    // Example: "Get %d coins" with reward 50 becomes "Get 50 coins"; a format
                    // exception leaves the text unformatted.
                    title = String.format(title, reward);
                } catch (Exception e) {

                }

                String body = LocaleUtils.localize(locale, selfPromoData.getBodyLoc(), selfPromoData.getDefaultBody());
                try {
                    body = String.format(body, reward);
                } catch (Exception f) {

                }

                // show() both creates and displays the dialog; the returned instance is what the
                // cancel listener and the banner swap act on.
                alert = builder.setTitle(title)
                        .setMessage(body)
                        .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The "no" statistic is sent before onNoAction runs.
                                reportPromoClick(useReward, packageId, false);

                                if (onNoAction != null) {
                                    onNoAction.run();
                                }
                            }
                        })
                        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportPromoClick(useReward, packageId, true);

                                // The reward is requested before the market page opens, using the
                                // part's amount and the localized name, else the unformatted
                                // title.
                                adManager.getRewardManager().requestReward(packageId, reward, name != null ? name : finalTitle, where.getId());

                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));

                                if (onYesAction != null) {
                                    onYesAction.run();
                                }
                            }
                        }).show();
            } else {
                // Non-rewarded texts are used as they are, with no String.format step.
                String title = LocaleUtils.localize(locale, selfPromoData.getTitleNR(), selfPromoData.getDefaultTitleNoReward());

                alert = builder.setTitle(title)
                        .setMessage(LocaleUtils.localize(locale, selfPromoData.getBodyNR(), selfPromoData.getDefaultBodyNoReward()))
                        .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportPromoClick(useReward, packageId, false);

                                if (onNoAction != null) {
                                    onNoAction.run();
                                }
                            }
                        })
                        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportPromoClick(useReward, packageId, true);

                                // The non-rewarded "yes" still calls requestReward, with an amount
                                // of 0 and the localized name.
                                adManager.getRewardManager().requestReward(packageId, 0, name, where.getId());

                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));

                                if (onYesAction != null) {
                                    onYesAction.run();
                                }
                            }
                        }).show();
            }

            // начинаем грузить баннер
            serveSelfPromoBanner(locale, selfPromoData, alert, builder);
        } else {
            // Same four steps as the branch above, with the bundled icon set on the builder and no
            // banner download.
            String name = LocaleUtils.localize(locale, selfPromoData.getNameLoc(), selfPromoData.getDefaultName());

            if (useReward) {
                String title = LocaleUtils.localize(locale, selfPromoData.getTitleLoc(), selfPromoData.getDefaultTitle());
                String finalTitle = title;
                try {
                    title = String.format(title, reward);
                } catch (Exception e) {

                }

                String body = LocaleUtils.localize(locale, selfPromoData.getBodyLoc(), selfPromoData.getDefaultBody());
                try {
                    body = String.format(body, reward);
                } catch (Exception f) {

                }

                // setIcon on the builder applies to this dialog only; no banner swap happens in
                // this branch.
                alert = builder.setIcon(iconId)
                        .setTitle(title)
                        .setMessage(body)
                        .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportPromoClick(useReward, packageId, false);

                                if (onNoAction != null) {
                                    onNoAction.run();
                                }
                            }
                        })
                        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportPromoClick(useReward, packageId, true);

                                adManager.getRewardManager().requestReward(packageId, reward, name != null ? name : finalTitle, where.getId());

                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));

                                if (onYesAction != null) {
                                    onYesAction.run();
                                }
                            }
                        }).show();
            } else {
                String title = LocaleUtils.localize(locale, selfPromoData.getTitleNR(), selfPromoData.getDefaultTitleNoReward());

                alert = builder.setIcon(iconId)
                        .setTitle(title)
                        .setMessage(LocaleUtils.localize(locale, selfPromoData.getBodyNR(), selfPromoData.getDefaultBodyNoReward()))
                        .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportPromoClick(useReward, packageId, false);

                                if (onNoAction != null) {
                                    onNoAction.run();
                                }
                            }
                        })
                        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportPromoClick(useReward, packageId, true);

                                adManager.getRewardManager().requestReward(packageId, 0, name, where.getId());

                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));

                                if (onYesAction != null) {
                                    onYesAction.run();
                                }
                            }
                        }).show();
            }
        }
        // Attached after show, on the first dialog only: back or outside touch counts as a "no"
        // and is reported and runs onNoAction. A replacement banner dialog gets its own listener.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reportPromoClick(useReward, packageId, false);

                if (onNoAction != null) {
                    onNoAction.run();
                }
            }
        });
    }

    /**
     * Sends four events per answer: a combined event with where, package and answer, then
     * per-package, per-placement and per-placement-and-package counts. Example: rewarded, where id
     * "menu", yes gives events including "PromoDialogRewardedWhereAppIdClicks_menu" with the
     * package id and "clickYes".
     */
    private void reportPromoClick(boolean rewarded, String packageId, boolean yes) {
        // The field is read once into a local so the null check and the calls use the same value.
        IAdStatisticHelper statisticHelper = this.statisticHelper;

        // Any exception from statistics is swallowed, so reporting cannot stop the button actions
        // that follow.
        try {
            if (statisticHelper != null) {
                // overrideWhere takes precedence over where for the reported placement id.
                String whereId = (overrideWhere != null) ? (overrideWhere.getId()) : (where.getId());
                String click = (yes) ? ("clickYes") : ("clickNo");

                if (rewarded) {
                    statisticHelper.statisticEvent(
                            "PromoDialogRewarded_common",
                            new String[]{"where", "promoAppId", "clickWhat"},
                            new String[]{whereId, packageId, click});

                    statisticHelper.statisticEvent(
                            "PromoDialogRewardedAppIdClicks_common",
                            packageId,
                            click);

                    statisticHelper.statisticEvent(
                            "PromoDialogRewardedWhereClicks_common",
                            whereId,
                            click);

                    statisticHelper.statisticEvent(
                            "PromoDialogRewardedWhereAppIdClicks_" + whereId,
                            packageId,
                            click);
                } else {
                    statisticHelper.statisticEvent(
                            "PromoDialogNotRewarded_common",
                            new String[]{"where", "promoAppId", "clickWhat"},
                            new String[]{whereId, packageId, click});

                    statisticHelper.statisticEvent(
                            "PromoDialogNotRewardedAppIdClicks_common",
                            packageId,
                            click);

                    statisticHelper.statisticEvent(
                            "PromoDialogNotRewardedWhereClicks_common",
                            whereId,
                            click);

                    statisticHelper.statisticEvent(
                            "PromoDialogNotRewardedWhereAppIdClicks_" + whereId,
                            packageId,
                            click);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * ImageLoader is normally used through its shared getInstance(); this empty subclass reaches
     * its protected constructor so each dialog can create and destroy its own loader.
     */
    public static class BannerImageLoader extends ImageLoader {

    }

    //region cached check
    private boolean isResourceCached(String remote) {
        // Checks the disk cache for a file stored under the remote URL; true only for an existing
        // regular file, and any exception gives false.
        try {
            File f = imageLoader.getDiskCache().get(remote);
            return f != null && f.isFile();
        } catch (Exception e) {
            Log.e("advar varrav", "in isCached e:" + e, e);
        }
        return false;
    }
    //endregion

    //region banner stuff
    private void serveSelfPromoBanner(String locale, final AdSelfPromoDialogPart selfPromoData, final AlertDialog alert, final AlertDialog.Builder builder) {
        // The icon name is resolved the same way as in showSelfPromoDialog; with no name there is
        // nothing to download.
        if (selfPromoData != null) {
            final String iconname = LocaleUtils.localize(locale, selfPromoData.getIcon(), selfPromoData.getIcon().get(selfPromoData.getDefaultLoc()));
            if (iconname != null) {
                // A saved URL is reused only when its image is already on disk; otherwise a new
                // REST URL is built and saved over the old one, and debugCounter advances.
                String remote = adManager.getSavedUrlForResource(iconname);
                if (remote == null || !isResourceCached(remote)) {
                    remote = RestUtils.getRestCmd("resource/" + adManager.getPackageId() + "?resId=" + iconname, adManager.getServerChooser(), adManager.getRequestDebugInfo(debugCounter++));
                    adManager.setSavedUrlForResource(iconname, remote);
                }

                try {
                    // Loading is asynchronous; only a completed load changes the dialog, while
                    // start, failure and cancel are ignored and the first dialog stays as is.
                    imageLoader.loadImage(remote, displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        // Closing the first dialog with dismiss() does not fire its
                        // OnCancelListener, so onNoAction and the "no" statistic are not triggered
                        // by the swap. The new dialog comes from the same builder, so its buttons
                        // keep the same listeners. Cancelling it only runs onNoAction and reports
                        // no statistic. A first dialog already answered or cancelled is not shown
                        // again.
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            try {
                                // A dialog no longer showing was answered or cancelled, so the
                                // bitmap is dropped.
                                if (!alert.isShowing()) return;
                                alert.dismiss();

                                // The builder still holds the title, message and buttons; only the
                                // icon changes, wrapped with the activity's resources so it scales
                                // to screen density.
                                builder.setIcon(new BitmapDrawable(activity.getResources(), loadedImage));

                                AlertDialog newAlert = builder.show();
                                newAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (onNoAction != null) {
                                            onNoAction.run();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // Failures while swapping are logged and the first dialog, if
                                // still open, is left alone.
                                Log.e("advar varrav", "ImageLoadingListener DM EX onLoadingComplete s:" + imageUri + " view:" + view + " bitmap:" + loadedImage + " e:" + e, e);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                } catch (Exception e) {
                    // Catches exceptions thrown synchronously when starting the load; the dialog
                    // then stays without a banner.
                    Log.e("advar varrav", "serveSelfPromoBanner locale:" + locale + " selfPromoData:" + selfPromoData + " e:" + e, e);
                }
            }
        }
    }
    //endregion

    @Override
    public void adVarServerDataChanged(IAdManager iAdManager) {

    }
}
