/*
 * Base application for pack-based games. Subclasses supply the pack counts, the id prefix, the
 * star thresholds and the progress text. This class builds pack ids as prefix_number with 1-based
 * numbers and maps them to 0-based indexes. It splits the packs into embedded base packs and
 * downloadable ones above them. It also sums stars across packs, locks packs by star threshold,
 * and replays completion for downloads whose zip file already exists on disk.
 */
package com.brirelin.template.ftclike.ftdsmi2like;

import android.util.Log;

import com.brirelin.common.storage.IGameData;
import com.brirelin.template.ftclike.FTCGameLikeApplication;
import com.brirelin.template.levelpack.DownloadInfo;
import com.brirelin.template.levelpack.storage.ILevel;
import com.brirelin.template.levelpack.storage.ILevelSD;
import com.brirelin.template.levelpack.storage.LevelPack;
import com.brirelin.template.levelpack.storage.LevelPackSD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FTDSmi2LikeApplication<L extends ILevel, LSD extends ILevelSD, GD extends IGameData>
        extends FTCGameLikeApplication<L, LSD, GD> {

    public abstract int getLevelPackCount();

    public abstract int getTotalLevelCount();

    public abstract String getPackTitle(String levelPackId);

    public abstract int getBaseLevelCount();

    public abstract Map<String, String> getPackNames();

    public abstract String getLevelIdPrefix();

    public abstract int getLevelsPerPack();

    public abstract String getPackProgressText(String packId, LevelPackSD<LSD> packData);

    public abstract int getPackStarThreshold(int packIdx);

    public abstract int getPackLevelCount(int packIdx);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Downloadable packs are those above the base count, clamped at zero: 10 packs with 4 base
     * gives 6, and 3 packs with 4 base gives 0.
     */
    public int getDownloadablePackCount() {
        return Math.max(0, getLevelPackCount() - getBaseLevelCount());
    }

    /**
     * Extra entries beyond the pack count, clamped at zero; for example 12 total and 10 packs
     * gives 2. The level-packs screen uses this to offset its more-levels rows.
     */
    public int getMoreLevelsCount() {
        return Math.max(0, getTotalLevelCount() - getLevelPackCount());
    }

    /**
     * Returns true at the first downloadable pack that is not purchased. Any exception is logged
     * and the result is false.
     */
    public boolean hasLevelsToDownload() {
        try {
            int downloadablePackCount = getDownloadablePackCount();
            for (int i0 = 0; i0 < downloadablePackCount; i0++) {
                int i = i0 + 1;
                // Downloadable pack numbers run from base + 1 to base + downloadablePackCount; with 4 base
                // and 6 downloadable they are 5..10.
                int packNumber = getBaseLevelCount() + i;
                String levelPackId = buildLevelPackId(getLevelIdPrefix(), packNumber);
                boolean purchased = isPurchased(levelPackId);
                if (!purchased) { return true; }
            }
        } catch (Exception e) {
            Log.e("varrav_tmplt", "hasLevelsForDownload e:" + e, e);
        }
        return false;
    }

    /**
     * For example, prefix "lvl" with pack 3 gives "lvl_3".
     */
    public String buildLevelPackId(String prefix, int levelPack) {
        return prefix + "_" + levelPack;
    }

    public List<LevelPack> createLevelPacks() {
        List<LevelPack> list = new ArrayList<>();
        int levelPackCount = getLevelPackCount();
        for (int i = 0; i < levelPackCount; i++) {
            list.add(createLevelPack(i));
        }
        return list;
    }

    public LevelPack createLevelPack(int idx) {
        // Index idx becomes pack number idx + 1 in the id, so index 0 is prefix_1.
        return new LevelPack(buildLevelPackId(getLevelIdPrefix(), idx + 1), idx, getPackStarThreshold(idx), getPackLevelCount(idx));
    }

    public LevelPack createLevelPack(String levelPackId) {
        int packIndex = getPackIndex(levelPackId);
        return createLevelPack(packIndex);
    }

    public int getPackIndex(String levelPackId) {
        // Pack number n maps to index n - 1, which mirrors createLevelPack(int).
        return parsePackNumber(levelPackId) - 1;
    }


    public boolean isLevelPackCorrupted(String levelPackId) {
        // "Corrupted" here means the pack's levels are missing.
        return isLevelsMissing(levelPackId);
    }


    @Override
    public boolean isEmbedded(String levelPackId) {
        int packIndex = getPackIndex(levelPackId);
        // Embedded means the index is in [0, base). With 4 base packs, prefix_4 (index 3) is
        // embedded and prefix_5 is not.
        return packIndex >= 0 && packIndex < getBaseLevelCount();
    }

    @Override
    public int getLevelPackProgress(String levelPackId) {
        LevelPack levelPack = createLevelPack(levelPackId);
        return levelPack == null ? 0 : getPackProgress(levelPack);
    }

    public int getPackWonStars(String levelPackId, LevelPackSD<LSD> packData) {
        LevelPack levelPack = createLevelPack(levelPackId);
        // Stars are computed from the given save data rather than loaded again.
        return levelPack == null ? 0 : calculatePackProgress(levelPack, packData);
    }

    @Override
    public int getTotalProgress() {
        // Sums the per-pack progress over ids 1..packCount, rebuilding a LevelPack for each pack
        // on every call.
        int progress = 0;
        int packsCount = getLevelPackCount();
        for (int i0 = 0; i0 < packsCount; i0++) {
            int packNumber = i0 + 1;
            String levelPackId = buildLevelPackId(getLevelIdPrefix(), packNumber);
            progress += getLevelPackProgress(levelPackId);
        }
        return progress;
    }

    public boolean isPackLocked(LevelPack levelPack) {
        // The total is recomputed on every call; PackCache avoids this by passing a cached total
        // to isPackLockedByStars.
        int totalProgress = getTotalProgress();
        return isPackLockedByStars(totalProgress, levelPack);
    }

    public boolean isPackLockedByStars(int totalStars, LevelPack levelPack) {
        // A null pack is never locked. Otherwise the pack stays locked while the total is below
        // its threshold: with threshold 30, 25 stars is locked and 30 is not.
        return levelPack != null && totalStars < levelPack.getStarThreshold();
    }


    @Override
    public void unzipPendingDownloads() {
        try {
            int downloadablePackCount = getDownloadablePackCount();
            for (int i0 = 0; i0 < downloadablePackCount; i0++) {
                int i = i0 + 1;
                int packNumber = getBaseLevelCount() + i;
                String levelPackId = buildLevelPackId(getLevelIdPrefix(), packNumber);

                // && binds tighter than ||, so the pack qualifies if a download is active, or if
                // it is purchased and not yet unzipped.
                if (hasDownload(levelPackId)
                        || isPurchased(levelPackId) && !isUnzipped(levelPackId)) {

                    DownloadInfo downloadInfo = getDownloadInfoForLevelPack(levelPackId);
                    if (downloadInfo != null) {
                        File zipFile = new File(downloadInfo.distFileUri.getPath());
                        // Completion is replayed only when the zip actually exists; otherwise the
                        // pack is left as it is.
                        if (zipFile.isFile()) {
                            onDownloadComplete(downloadInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("varrav_tmplt", "checkForDownloadedAndNotUnzipped e:" + e, e);
        }
    }
}
