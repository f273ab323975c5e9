/*
 * Level-pack list screen. Each onResume rebuilds the pack list from the application and refreshes
 * PackCache, which computes each pack's rounds, stars and progress text once. It also replays
 * pending downloads and updates the star counter and the adapter. Clicks go to more-levels store
 * entries, an under-construction message, direct starts for base packs, or download, re-download
 * and cancel dialogs for downloadable packs. Starting a pack checks its star threshold unless the
 * full version is available, records the current pack, and shows the one-time hint overlay before
 * the game activity. onCreate registers the activity with the application as the level-list
 * activity, as a version listener and through the ad banner; onDestroy undoes each of these.
 */
package com.brirelin.template.ftclike.ftdsmi2like;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.brirelin.advar.interstitial.BannerManager;
import com.brirelin.common.Constants;
import com.brirelin.common.IVersionListener;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.common.network.NetworkUtil;
import com.brirelin.common.storage.MoreLevelsInfo;
import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.AppUtils;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeApplication;
import com.brirelin.template.levelpack.ALevelPackActivity;
import com.brirelin.template.levelpack.ALevelPacksActivity;
import com.brirelin.template.levelpack.DownloadInfo;
import com.brirelin.template.levelpack.FilterOption;
import com.brirelin.template.levelpack.FilterSource;
import com.brirelin.template.levelpack.storage.ILevel;
import com.brirelin.template.levelpack.storage.ILevelSD;
import com.brirelin.template.levelpack.storage.LevelPack;
import com.brirelin.template.levelpack.storage.LevelPackSD;
import com.brirelin.template.levelpack.storage.Round;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FTDSmi2LikeLevelPacksActivity<L extends ILevel, LSD extends ILevelSD>
        extends ALevelPacksActivity
        implements IVersionListener {

    /**
     * Static, so it counts download requests across all instances; each download passes the
     * current value to getRequestDebugInfo.
     */
    private static long requestCounter = 0;
    private static long downloadCounter = 0;

    protected LevelPacksAdapter adapter;

    /**
     * Replaced on every reloadPacks; PackCache.refresh iterates it, so it must be set before the
     * refresh.
     */
    protected List<LevelPack> levelPacks;

    protected View helpView;
    protected ImageView helpImage;

    /**
     * Created by the first reloadPacks and reused afterwards. updateStarCounter reads it, so
     * reloadPacks must already have run.
     */
    protected PackCache packCache;

    private BannerManager adBanner;

    @Override
    protected ASimpleApplication getAppInstance() {
        return getApp();
    }

    protected FTDSmi2LikeApplication getApp() {
        return (FTDSmi2LikeApplication) getApplication();
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.ac_levelpacks_ftdsmi2like);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the application reach this screen; onDestroy clears it first.
        getApp().setLevelListActivity(this);

        getApp().addVersionListener(this);

        // banner
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.admob_ll);
        // The banner is bound to the admob_ll layout and registered with the ad manager; onDestroy
        // removes that registration.
        adBanner = new BannerManager(this, bannerLayout, Constants.AD_WHERE.LEVEL_PACKS_LIST_BANNER, getApp().getAdManager());
        getApp().getAdManager().addAdVarListener(adBanner);

        helpView = findViewById(R.id.help);
        helpImage = (ImageView) findViewById(R.id.help_image);
        // The hint overlay stays hidden until showHint.
        helpView.setVisibility(View.INVISIBLE);

        View ok = findViewById(R.id.help_ok);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helpView.setVisibility(View.INVISIBLE);
                    helpImage.setImageBitmap(null);
                    // The pack id was already set in startLevelPack before the hint was shown, so
                    // closing the hint can launch the game directly.
                    startGame();
                }
            });
        }
    }

    public void reloadPacks() {
        // load always fresh values
        levelPacks = getApp().createLevelPacks();
        if (packCache == null) {
            packCache = new PackCache();
        }
        // Rebuilds every pack's cached data from the new list, so cache lookups match the packs
        // now shown.
        packCache.refresh();
    }

    public FTDSmi2LikeLevelPacksActivity<L, LSD>.PackCache<L, LSD> getPackCache() {
        return packCache;
    }

    /**
     * Unsorted, this returns the shared list itself. Sorted, it applies the application's sort
     * order with the current filter category, or returns the list unchanged when there is no sort
     * order.
     */
    public List<LevelPack> getVisibleLevelPacks(boolean sort) {

        if (!sort) {
            return levelPacks;
        }

        List<LevelPack> tmpLevelPacks = levelPacks;
        FilterSource f = getApp().getLevelPackSortOrder();
        if (f != null) {
            tmpLevelPacks = f.filterItems(getApp().getFilterCategory(), tmpLevelPacks);
        }

        return tmpLevelPacks;
    }

    @Override
    public void onStart() {
        super.onStart();

        adBanner.onResume();
        // The banner is resumed here and unloaded in onStop, so it only runs while the screen is
        // visible.
        adBanner.manageBannerAd(null);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Packs and the cache are rebuilt before the star counter reads packCache and before the
        // adapter redraws.
        reloadPacks();

        // check for last download
        getApp().unzipPendingDownloads();

        updateStarCounter();

        getLevelAdapter().notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        adBanner.unloadBanner();
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Unregistered first, so the application no longer reaches this screen while it is being
        // torn down.
        getApp().setLevelListActivity(null);

        if (adapter != null) {
            adapter.clearCache();
        }

        // banner
        adBanner.onDestroy();
        getApp().getAdManager().removeAdVarListener(adBanner);

        getApp().removeVersionListener(this);

        super.onDestroy();
    }


    /**
     * Shows "won/max", where max is packs times levels per pack: 37 stars with 10 packs of 12
     * levels shows "37/120". Does nothing when there is no stars view.
     */
    public void updateStarCounter() {

        if (starsView == null) {
            return;
        }

        int totalStars = packCache.getTotalStars();
        String wonText = String.valueOf(totalStars);
        int packCount = getApp().getLevelPackCount();
        String maxText = String.valueOf(packCount * getApp().getLevelsPerPack());
        starsView.setText(wonText + "/" + maxText);
    }

    @Override
    public BaseAdapter getLevelAdapter() {
        // The adapter is created lazily and kept until onDestroy clears its cache.
        if (adapter == null) {
            adapter = new LevelPacksAdapter(getApp(), this, getLayoutInflater());
        }
        return adapter;
    }


    /**
     * Positions cover the visible packs, then, when there are more-levels infos, more-levels
     * entries. Any exception is logged and the click is ignored.
     */
    @Override
    public void onLevelItemClick(final View v, final int position) {
        try {
            final List<LevelPack> visibleLevelPacks = getVisibleLevelPacks(true);

            if (getApp().getMoreLevelsInfoCount() > 0) {
                boolean moreLevelsShown =
                        isMoreLevelsShown();
                // When more-levels rows are shown, getMoreLevelsCount placeholder slots follow the
                // packs. For example, with 8 packs and 2 slots, moreLevelsIdx is 9: positions 0..7
                // are packs, 8..9 reach the under-construction branch, and position 10 and above
                // map to info index position - 10. When they are not shown, moreLevelsIdx is 7 and
                // position 8 maps to info 0.
                int startPos = moreLevelsShown ? getApp().getMoreLevelsCount() : 0;
                int firstItems = visibleLevelPacks.size();
                int moreLevelsIdx = firstItems + startPos - 1;
                if (position > moreLevelsIdx) {
                    final List<MoreLevelsInfo> moreLevelsInfos = getApp().getMoreLevelsInfos();
                    int listIdx = position - (moreLevelsIdx + 1);
                    final MoreLevelsInfo moreLevelsInfo = moreLevelsInfos.get(listIdx);
                    final String moreLevelsPackageId = moreLevelsInfo.getPackageId();

                    try {
                        // A failed reward request is only logged; the store page is still
                        // attempted.
                        getApp().getAdManager().getRewardManager().requestReward(moreLevelsPackageId, 0, null, Constants.AD_WHERE.MORE_LEVELS_LIST_BUTTON.getId());
                    } catch (Exception e) {
                        Log.e("varrav_tmplt", "FTDSmi2LikeLevelPacksActivity onClick bad moreLevelsPackageId:" + moreLevelsPackageId);
                    }

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + moreLevelsPackageId)));
                    } catch (Exception e) {
                        Log.e("varrav_tmplt", "FTDSmi2LikeLevelPacksActivity onClick bad moreLevelsPackageId:" + moreLevelsPackageId);
                    }
                    return;
                }
            }

            if (position < 0 || position > visibleLevelPacks.size() - 1) { // it is not real level pack, but list calculations purpose
                // really level pack under construction
                AppUtils.showMessageDialog(asActivity(),
                        getString(R.string.under_construction_dialog_title),
                        getString(R.string.this_level_will_come_soon),
                        null, getString(R.string.ok));
            } else {
                // if open level pack and
                // level pack # > base levels and
                // not downloaded
                // show download levels dialog
                LevelPack levelPack = visibleLevelPacks.get(position);
                // pack is the 1-based pack number used in ids; the index stays 0-based.
                int pack = levelPack.getIdx() + 1;
                // Base packs are embedded, so they skip the purchase and download checks.
                if (levelPack.getIdx() < getApp().getBaseLevelCount()) {
                    startLevelPack(levelPack);
                } else {
                    String levelIdPrefix = getApp().getLevelIdPrefix();
                    final String packId = getApp().buildLevelPackId(levelIdPrefix, pack);
                    boolean purchased = getApp().isPurchased(packId);
                    // An unpurchased pack offers a download; downloadLevels marks it purchased as
                    // soon as the download starts.
                    if (!purchased) {
                        showDownloadDialog(levelIdPrefix, pack, getString(R.string.download_level_pack),
                                String.format(getString(R.string.do_you_want_to_download_level_pack_stars),
                                        "#" + pack));

                    } else {
                        // A purchased pack is either unzipped and checked for missing levels,
                        // still downloading, or neither, in which case a repeat download is
                        // offered.
                        boolean unzipped = getApp().isUnzipped(packId);
                        if (unzipped) {
                            // isLevelPackCorrupted returns isLevelsMissing; true means the unzipped
                            // pack has missing levels, so a re-download is offered.
                            boolean corrupted = getApp().isLevelPackCorrupted(packId);
                            if (corrupted) {
                                showDownloadDialog(levelIdPrefix, pack,
                                        getString(R.string.corrupted_level_pack),
                                        getString(R.string.unable_to_load_level_pack));
                            } else {
                                // But if file is unzipped,
                                // starts activity for selected game:
                                startLevelPack(visibleLevelPacks.get(position));
                            }
                        } else {
                            // else file is not yet unzipped
                            boolean isDownloading = getApp().hasDownload(packId);
                            if (isDownloading) {
                                Runnable positive = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again at confirm time, because the download may
                                        // have finished while the dialog was open.
                                        if (getApp().hasDownload(packId)) {
                                            getApp().stopDownload(packId);
                                        }
                                    }
                                };
                                AppUtils.showConfirmDialog(asActivity(),
                                        getString(R.string.break_download),
                                        getString(R.string.levels_still_not_downloaded),
                                        positive,
                                        null,
                                        getString(R.string.yes), getString(R.string.no));
                            } else {

                                // Assumes that file corrupted, suggest to download again
                                showDownloadDialog(levelIdPrefix, pack,
                                        getString(R.string.repeat_download),
                                        getString(R.string.levels_not_downloaded_possible_problems));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the click handling is logged, and the click has no effect.
            Log.e("varrav_tmplt", "onClick position:" + position + " e:" + e, e);
        }
    }

    /**
     * Locked packs open only when the full version is available. Otherwise the dialog shows the
     * pack's threshold and the current total. An open pack becomes the current pack before the
     * game or the hint starts.
     */
    private void startLevelPack(LevelPack levelPack) {
        // check number of stars
        int totalProgress = getApp().getTotalProgress();
        boolean levelPackLocked = getApp().isPackLockedByStars(totalProgress, levelPack);
        boolean full_version = getApp().isAvailable();
        if (levelPackLocked && !full_version) {
            AppUtils.showMessageDialog(asActivity(),
                    getString(R.string.not_enough_stars),
                    String.format(getString(R.string.not_enough_stars_desc),
                            levelPack.getStarThreshold(), totalProgress),
                    null,
                    getString(R.string.yes));
        } else {

            getApp().setCurrentLevelPackId(levelPack.getId());

            // move to the app
            if (TemplateApplication.getInstance().isHowtoShown()) {
                startGame();
            } else {
                showHint();
            }
        }
    }

    public void startGame() {
        Intent levelsActivityIntent = new Intent(asActivity(), TemplateApplication.getInstance().getGameActivityClass());
        // CLEAR_TOP reuses a game activity already in the stack and finishes anything above it.
        levelsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(levelsActivityIntent);
    }

    /**
     * Uses the same fallback chain as the levels screen: the locale jpg, hint.jpg, hint_en.jpg,
     * then png files, with "ru" trying hint_ru.png first. It marks the how-to shown even when no
     * bitmap was found.
     */
    public void showHint() {
        helpView.setVisibility(View.VISIBLE);

        Bitmap helpBitmap = null;

        String gameLocale = TemplateApplication.getInstance().getGameLocale();
        if (gameLocale != null) {
            helpBitmap = Utils.loadAssetBitmap(this, "hint_" + gameLocale + ".jpg");
        } else {
            helpBitmap = Utils.loadAssetBitmap(this, "hint_" + LocaleUtils.getLocale(getApp()) + ".jpg");
        }

        if (helpBitmap == null) {
            helpBitmap = Utils.loadAssetBitmap(this, "hint.jpg");
        }

        if (helpBitmap == null) {
            helpBitmap = Utils.loadAssetBitmap(this, "hint_en.jpg");
        }

        if (helpBitmap == null) {
            String locale = LocaleUtils.getLocale(getApp());
            if ("ru".equals(locale)) {
                helpBitmap = Utils.loadAssetBitmap(this, "hint_ru.png");
                if (helpBitmap == null) {
                    helpBitmap = Utils.loadAssetBitmap(this, "hint.png");
                }
            } else {
                helpBitmap = Utils.loadAssetBitmap(this, "hint.png");
            }
        }


        helpImage.setImageBitmap(helpBitmap);

        TemplateApplication.getInstance().markHowtoShown();
    }


    /**
     * packNumber is the 1-based pack number; a confirm downloads just that one pack.
     */
    protected void showDownloadDialog(final String levelIdPrefix, final int packNumber,
                                      String title, String message) {
        // suggest to download rounds
        Runnable positive = new Runnable() {
            @Override
            public void run() {
                // A one-element list, so confirming downloads only the given pack.
                List<Integer> levelPacks = new ArrayList<>();
                levelPacks.add(packNumber);
                downloadLevels(levelIdPrefix, levelPacks);
            }
        };
        AppUtils.showConfirmDialog(asActivity(), title, message,
                positive, null, getString(R.string.yes), getString(R.string.no));
    }

    /**
     * Requires a network connection and storage dirs. For each pack number it builds the id,
     * starts a download into a subdirectory named after the id, and marks the pack purchased. The
     * toast appears only for more than one pack. An exception stops the loop, and packs already
     * started stay purchased.
     */
    public void downloadLevels(String levelIdPrefix, List<Integer> levelPacks) {
        // and download and display "Downloading..." if network is connected
        boolean networkOn = NetworkUtil.isNetworkOn(getApp());
        if (networkOn) {
            try {
                if (!getApp().hasStorageDirs()) {
                    Toast.makeText(asActivity(), getString(R.string.problems_with_file_storage), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    for (Integer integer : levelPacks) {
                        String levelPackId = getApp().buildLevelPackId(levelIdPrefix, integer);
                        String downloadSubDir = "" + levelPackId;

                        FTCGameLikeApplication.RestDownloadSource restDownloadSource =
                                new FTCGameLikeApplication.RestDownloadSource(downloadSubDir, getApp().getDownloadServerChooser(),
                                        getApp().getRequestDebugInfo(requestCounter++));
                        // start download and save archive file in it
                        String packTitle = "#" + integer;
                        getApp().startDownload(restDownloadSource, levelPackId, packTitle);

                        // Marked purchased right after the download starts, so later clicks take
                        // the downloading or repeat-download branches instead of the purchase
                        // offer.
                        getApp().setPurchased(levelPackId);

                        Utils.logEvent("PurchaseLevelPack", "levelPackId", levelPackId);
                    }

                    getLevelAdapter().notifyDataSetChanged();

                    if (levelPacks.size() > 1) {
                        Toast.makeText(asActivity(), String.format(getString(R.string.downloading_n_levels), levelPacks.size()),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.e("varrav_tmplt", "cannot startDownload levelPackId " + levelPacks + "! e: " + e, e);
                Toast.makeText(asActivity(), getString(R.string.problems_with_downloading), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(asActivity(), getString(R.string.no_internet_connection),
                    Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onDownloadInfo(DownloadInfo downloadInfo) {
        // Download progress changes a pack's state, so packs and cache are rebuilt before the list
        // redraws.
        reloadPacks();
        getLevelAdapter().notifyDataSetChanged();
    }

    /**
     * Only the ALL and LESS_3_STARS categories show the more-levels rows.
     */
    public boolean isMoreLevelsShown() {
        FilterOption filterCategory = getApp().getFilterCategory();
        return filterCategory == ALevelPackActivity.CategoryFilter.ALL || filterCategory == ALevelPackActivity.CategoryFilter.LESS_3_STARS;
    }

    /**
     * Uses the same test as isMoreLevelsShown.
     */
    public boolean isPackListFiltered() {
        FilterOption filterCategory = getApp().getFilterCategory();
        return filterCategory == ALevelPackActivity.CategoryFilter.ALL || filterCategory == ALevelPackActivity.CategoryFilter.LESS_3_STARS;
    }

    /**
     * Snapshot of per-pack data keyed by pack id, built by refresh from levelPacks. totalStars is
     * -1 until the first refresh. A lookup that misses the map is logged and falls back to a live
     * call on the application.
     */
    public class PackCache<L extends ILevel, LSD extends ILevelSD> {

        int totalStars = -1;

        Map<String, PackData<L, LSD>> packDataById = new ConcurrentHashMap<>();

        PackCache() {
        }

        public void refresh() {

            // Cleared first, so packs no longer in the list leave no stale entries.
            packDataById.clear();

            int totalProgress = 0;
                    for (LevelPack levelPack : levelPacks) {

                        String levelPackId = levelPack.getId();
                        PackData<L, LSD> packData = new PackData<>(levelPackId);

                        // The cached total is the sum of the won stars of the listed packs only.
                        totalProgress += packData.wonStars;
                        packDataById.put(levelPackId, packData);
                    }

            totalStars = totalProgress;
        }

        public int getTotalStars() {

            // Before the first refresh there is no cached total, so the live total is computed.
            if (totalStars == -1) {
                return getApp().getTotalProgress();
            }

            return totalStars;
        }

        public boolean isLocked(LevelPack levelPack) {

            boolean locked;

            // A hit implies that refresh has run, so totalStars holds the cached sum rather than
            // -1.
            if(packDataById.get(levelPack.getId()) != null) {
                locked =
                        getApp().isPackLockedByStars(totalStars, levelPack);
            } else {
                Log.e("varrav_tmplt", "FTDSmi2LikeLevelPacksActivity miss cache isLevelPackLocked levelPackId:" + levelPack.getId() + " data:" + String.valueOf(packDataById));
                // A miss recomputes the whole total through isPackLocked.
                locked = getApp().isPackLocked(levelPack);
            }

            return locked;
        }

        public List<Round<L, LSD>> getRounds(String levelPackId) {

            List<Round<L, LSD>> rounds;

            PackData<L, LSD> packData = packDataById.get(levelPackId);

            if(packData != null) {
                // May be null for packs that are neither embedded nor unzipped, because PackData
                // loads rounds only for those.
                rounds = packData.rounds;
            } else {
                Log.e("varrav_tmplt", "FTDSmi2LikeLevelPacksActivity miss cache getRounds levelPackId:" + levelPackId + " data:" + String.valueOf(packDataById));
                rounds = getApp().getRounds(levelPackId);
            }

            return rounds;
        }

        public int getWonStars(String levelPackId) {

            int progress;

            PackData<L, LSD> packData = packDataById.get(levelPackId);

            if(packData != null) {
                progress = packData.wonStars;
            } else {
                Log.e("varrav_tmplt", "FTDSmi2LikeLevelPacksActivity miss cache getLevelPackWonStars levelPackId:" + levelPackId + " data:" + String.valueOf(packDataById));
                progress = getApp().getLevelPackProgress(levelPackId);
            }

            return progress;
        }

        public String getProgressText(String packId) {
            String progressText;

            PackData<L, LSD> packData = packDataById.get(packId);

            if(packData != null) {
                progressText = packData.progressText;
            } else {
                Log.e("varrav_tmplt", "FTDSmi2LikeLevelPacksActivity miss cache getLevelPackProgress levelPackId:" + packId + " data:" + String.valueOf(packDataById));
                // A miss loads the pack's save data again just to build its text.
                progressText = getApp().getPackProgressText(packId, getApp().loadLevelPackSD(packId));
            }

            return progressText;

        }
    }

    /**
     * Loads a pack's save data once and derives its rounds, progress text and won stars from that
     * same data.
     */
    public class PackData<L extends ILevel, LSD extends ILevelSD> {
        List<Round<L, LSD>> rounds;
        int wonStars;
        String progressText;
        LevelPackSD<LSD> levelPackData;

        PackData(String levelPackId) {

            levelPackData = getApp().loadLevelPackSD(levelPackId);

            // Rounds are loaded only for packs whose levels are available: embedded or unzipped.
            // Otherwise rounds stays null.
            boolean showLevelPack =
                    (getApp().isEmbedded(levelPackId) ||
                            getApp().isUnzipped(levelPackId));

            if (showLevelPack) {

                rounds = getApp().getRounds(levelPackId, levelPackData);
            }

            progressText = getApp().getPackProgressText(levelPackId, levelPackData);

            wonStars = getApp().getPackWonStars(levelPackId, levelPackData);
        }
    }

    @Override
    public void versionLoaded() {
        // Posts to the UI thread, because the pack list and adapter are changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadPacks();
                getLevelAdapter().notifyDataSetChanged();
            }
        });
    }
}
