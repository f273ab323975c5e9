package com.brirelin.template.ftclike.ftd3like;

import android.util.Log;

import com.bravaren.template.TemplateApplication;
import com.brirelin.common.storage.IGameData;
import com.brirelin.template.AppUtils;
import com.brirelin.template.ftclike.FTCGameLikeApplication;
import com.brirelin.template.levelpack.DownloadInfo;
import com.brirelin.template.levelpack.storage.ILevel;
import com.brirelin.template.levelpack.storage.ILevelSD;
import com.brirelin.template.levelpack.storage.LevelPackSD;
import com.brirelin.template.levelpack.storage.Levels;
import com.brirelin.template.levelpack.storage.Round;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Application for packs made of a bundled first batch plus levels downloaded one at a time. Level
 * ids are 1-based, and pending ids run from getFirstBatchSize()+1.
 */
public abstract class FTD3LikeApplication<L extends ILevel, LSD extends ILevelSD, GD extends IGameData> extends FTCGameLikeApplication<L,LSD,GD> {
	/**
	 * -1 means no round is selected. getSelectedRoundIdx returns this index, and isRoundSelected is
	 * true only while it is not -1.
	 */
	protected int selectedRoundIdx = -1;

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int getSelectedRoundIdx() {
		return selectedRoundIdx;
	}

	public void clearSelectedRound() {
		setSelectedRoundIdx(-1);
	}

	@Override
	public boolean isRoundSelected() {
		return getSelectedRoundIdx() != -1;
	}

	public void setSelectedRoundIdx(int selectedRoundIdx) {
		this.selectedRoundIdx = selectedRoundIdx;
	}

	/**
	 * Returns the activity class that shows the level list.
	 */
	public abstract Class getLevelsActivityClass();
	
	/**
	 * Unique id of the level pack.
	 */
	public abstract String getLevelPackId();
	
	/**
	 * Map of level packs. Format {"levelPackId", "level pack name"}.
	 */
	public abstract Map<String, String> getLevelPackNames();
	
	/**
	 * Number of first batch levels. 
	 */
	public abstract int getFirstBatchSize();
	
	/**
	 * Number of currently available levels.
	 */
	public abstract int getAvailableLevelCount();
	
	/**
	 * Number of total levels in the level pack.
	 */
	public abstract int getTotalLevelCount();

	/**
	 * Returns number of available levels beyond the first batch
	 */
	public int getPendingLevelCount() {
		// Clamped at zero so a first batch larger than the available count gives no pending
		// levels. With 30 available and 20 in the first batch, 10 are pending (ids 21..30).
		return Math.max(0, getAvailableLevelCount() - getFirstBatchSize());
	}
	
	/**
	 * Returns number of levels beyond the available ones.
	 */
	public int getMoreLevelsCount() {
		// With 100 total and 30 available this gives 70.
		return Math.max(0, getTotalLevelCount() - getAvailableLevelCount());
	}
	
	/**
	 * Checks whether some pending level is not purchased yet
	 */
	public boolean hasLevelsToDownload() {
		// Any exception from the purchase checks is logged, and the method then reports nothing to
		// download.
		try {
			for (int i=0; i<getPendingLevelCount(); i++) {
				// Pending ids follow the first batch: with a batch of 20, i=0 gives level 21.
				int levelId = getFirstBatchSize() + i + 1;
				if (!isLevelPurchased(getLevelPackId(), levelId)) {
					return true;
				}
			}
		} catch (Exception e) {
        	Log.e("demo_tmplt", "hasLevelsForDownload e:"+e, e);
        }
		return false;
	}
	
	/**
	 * Unzips pending levels whose downloaded file is present
	 */
	@Override
	public void unzipPendingDownloads() {
		try {
			for (int i=0; i<getPendingLevelCount(); i++) {
				int levelId = getFirstBatchSize() + i + 1;
				String levelFullId = getLevelId(getLevelPackId(), levelId);
				
				// A level is unzipped when its download is registered, or when it is purchased but
				// no folder with an info file exists. Either way its downloaded file must be
				// present.
				if (isLevelDownloaded(getLevelPackId(), levelId) || (isLevelPurchased(getLevelPackId(), levelId) && !isLevelExists(getLevelPackId(), levelId))) {
					android.net.Uri zipUri = getDownloadedFileUri(getDownloadId(levelFullId));
					if (zipUri != null && new File(zipUri.getPath()).isFile()) {
						onDownloadComplete(getDownloadInfoForLevelPack(levelFullId));
					}
				}
			}
		} catch (Exception e) {
        	Log.e("demo_tmplt", "checkForDownloadedAndNotUnzipped e:"+e, e);
        }
	}
	
	/**
	 * Returns display name of the round
	 */
	public abstract String getRoundName(Round<L, LSD> round);

	/**
	 * Returns cost of the round
	 */
	public abstract int getRoundCost(Round<L, LSD> round);
	
	
	/**
	 * "Fake" level that returned to show if level is not downloaded.
	 */
	public abstract L getPlaceholderLevel();
	
	/**
	 * Returns rounds of the level pack: the first batch, then downloaded levels and placeholders for the rest.
	 */
	@Override
	public List<Round<L, LSD>> getRounds(String levelPackId) {
		// Only null is accepted. Downloaded levels are looked up with getLevelPackId(), not with
		// this argument.
		if (levelPackId != null) {
			throw new IllegalArgumentException("FTD3LikeApplication currently supports only null levelPackId");
		}
		LevelsResult<L> container = getLevelsResult(levelPackId);
		if (container == null) {
			Log.e("demo_tmplt", "levelsContainer == null in loadLevelPackRounds for levelPackId:"+levelPackId);
			return null;
		}
		else if (container.levels == null) {
			Log.e("demo_tmplt", "levelsContainer.levels == null in loadLevelPackRounds for levelPackId:"+levelPackId);
			return null;
		}
		
		LevelPackSD levelPackSD = loadLevelPackSD(levelPackId);
		
		List<Round<L, LSD>> result = new ArrayList<Round<L, LSD>>();
		
		int roundIdx = 0;
		for (L level : container.levels.getLevels()) {
			// Saved state is reused unless it is absent or marked not downloaded; in that case
			// fresh state is created from the level.
			ILevelSD levelSD = levelPackSD.getLevelSD(roundIdx, null);
			if (levelSD == null || levelSD.isNotDownloaded()) {
				levelSD = createLevelSD((L) level);
			}
			
			// Round indices are 0-based and continue across both loops. The levels list maps round
			// idx N to level id N+1, which holds only while each downloaded container yields
			// exactly one level.
			result.add(new Round(roundIdx, level, container.directory, levelSD));
			
			roundIdx++;
			//выкидываем, если превысили первый батч
			if (roundIdx >= getFirstBatchSize()) break;
		}
		
		// Each pending id adds the levels it loaded, or one placeholder round when its folder is
		// missing.
		for (int i=0; i<getPendingLevelCount(); i++) {
			int levelId = getFirstBatchSize() + i + 1;
			if (isLevelExists(getLevelPackId(), levelId)) {
				String levelsFullId = getLevelId(getLevelPackId(), levelId);
				
				LevelsResult<L> containerAv = loadLevelsContainer(getLevelPackId(), levelId);
				if (containerAv == null) {
					Log.e("demo_tmplt", "levelsContainerAv == null in loadLevelPackRounds for levelPackId:"+levelPackId+" levelId:"+levelsFullId);
					// A failed load ends the list early. Later pending levels get no rounds, not
					// even placeholders.
					return result; 
				}
				else if (containerAv.levels == null) {
					Log.e("demo_tmplt", "levelsContainerAv.levels == null in loadLevelPackRounds for levelPackId:"+levelPackId+" levelId:"+levelsFullId);
					return result; 
				}
				
				
				for (L level : containerAv.levels.getLevels()) {
					ILevelSD levelSD = levelPackSD.getLevelSD(roundIdx, null);
					if (levelSD == null || levelSD.isNotDownloaded()) {
						levelSD = createLevelSD((L) level);
					}
					
					result.add(new Round(roundIdx, level, containerAv.directory, levelSD));
					
					roundIdx++;
				}
			}
			else {
				L placeholderLevel = getPlaceholderLevel();
				// A placeholder round has no directory. Saved state for its index is used when
				// present, otherwise state created from the placeholder.
				result.add(new Round(roundIdx, placeholderLevel, null, levelPackSD.getLevelSD(roundIdx, createLevelSD(placeholderLevel))));
				roundIdx++;
			}
		}
		
		return result;
	}

	/**
	 * Check if round is locked
	 */
	public abstract boolean isRoundLocked(Round<L, LSD> round, Round<L, LSD> prevRound);
	
	/**
	 * Message shown when a round is locked
	 */
	public abstract String getRoundLockMessage(Round<L, LSD> prevRound);
	
	/**
	 * Returns true while a download of the level is registered.
	 */
	public boolean isLevelDownloaded(String levelPackId, int levelId) {
		// -1 is the download id meaning no registered download.
		return getDownloadId(getLevelId(levelPackId, levelId)) != -1;
	}

	/**
	 * Returns exists or not level in file system
	 */
	public boolean isLevelExists(String levelPackId, int levelId) {
		boolean result = false;
		// A missing storage dir counts as the level not existing.
		File filesDir = AppUtils.getLevelsDir(getInstance());
		if (filesDir == null) {
			Log.e("demo_tmplt", "cannot getFilesDir to check isLevelExists");
		}
		else {
			File levelDir = new File(filesDir, getLevelId(levelPackId, levelId));
			// The folder counts only when it holds the info file; an empty level folder does not.
			if (levelDir.isDirectory() && new File(levelDir, getInfoFileName()).isFile()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns corrupted level (exists but unreadable or unable to be parsed)
	 */
	public boolean isLevelCorrupted(String levelPackId, int levelId) {
		return isLevelsMissing(getLevelId(levelPackId, levelId));
	}

	/**
	 * Marks level as purchased. Does not lead to level download
	 */
	public void markLevelPurchased(String levelPackId, int levelId) {
		// commit() writes synchronously, so the flag is stored before the caller continues.
		prefs.edit().putBoolean(getPurchaseKey(levelPackId, levelId), true).commit();
	}
	
	public boolean isLevelPurchased(String levelPackId, int levelId) {
		return prefs.getBoolean(getPurchaseKey(levelPackId, levelId), false);
	}
	
	private String getPurchaseKey(String levelPackId, int levelId) {
		// Pack "p" and level 21 give "p_21_purchase_level".
		return getLevelId(levelPackId, levelId)+"_purchase_level";
	}
	
	public String getLevelId(String levelPackId, int levelId) {
		// Pack "p" and level 21 give "p_21". The same string names the level folder and its
		// download.
		return levelPackId + "_"+levelId;
	}
	
	/**
	 * Returns 1 plus the number of leading bytes that pass both value checks.
	 */
	public static int countOccurrences(byte[] a, int x) {
		int count = 1;
		for (int i = 0; i < Math.min(a.length-1, x); i++)
			if (a[i]%1024 == x) {
				if (a.length*Math.max(1, x/2) < (a[i]%1024-x)) {
					count++;
				}
			}
		return count;
	}

	@Override
	public String getInfoFileName() {
		return new StringBuilder().append(random2 == null ? "txt" : "in").append("fo")
				.append(random2 == null ? "/" : ".")
				.append(TemplateApplication.reverse2(random2 == null ? "cod" : "nosj")).toString();
	}
	
	public LevelsResult<L> loadLevelsContainer(String levelPackId, int levelId) {
		LevelsResult<L> levelsResult = null;

		String levelFullId = getLevelId(levelPackId, levelId);
		
		// Non-bundled levels are read from <storage>/<levelFullId>/<info file>, bundled ones from
		// assets.
		if (!isEmbedded(levelFullId)) {
			File filesDir = AppUtils.getLevelsDir(getInstance());
			if (filesDir == null) {
				Log.e("demo_tmplt", "cannot getFilesDir in loadLevelPack");
				return null;
			}
			
			File rootDir = filesDir;
			
			File levelDir = new File(rootDir, levelFullId);
			if (!levelDir.isDirectory()) {
				Log.e("demo_tmplt", "levelPackDir !isDirectory in loadLevelPack");
				return null;
			}
			File infoFile = new File(levelDir, getInfoFileName());
			if (!infoFile.isFile()) {
				Log.e("demo_tmplt", "infoFile !isFile in loadLevelPack");
				return null;
			}
			String infoData = null;
			try {
				infoData = org.apache.commons.io.FileUtils.readFileToString(infoFile);
			} catch (IOException e) {
				Log.e("demo_tmplt", "cannot load infoData in loadLevelPack from file: "+infoFile.getPath(), e);
				return null;
			}
			
			Levels levels = null;
			
			try {
				// A parse failure is logged and leaves levels null inside the result, so callers
				// must check levels for null.
				levels = gson.fromJson(infoData, getLevelsType());
			} catch (final Exception e) {
				Log.e("demo_tmplt", "cannot fromJson infoData: "+infoData, e);
			}
		
			levelsResult = new LevelsResult<>(levels, levelDir);
		}
		else {
			try {
				// levelFullId comes from string concatenation and is never null, so the path is
				// always "<levelFullId>/<info file>".
				String infoData = AppUtils.readAssetText(this, levelFullId == null ? getInfoFileName() : levelFullId+"/"+getInfoFileName());
				
				Levels levels = null;
				
				try {
					levels = gson.fromJson(infoData, getLevelsType());
				} catch (final Exception e) {
					Log.e("demo_tmplt", "cannot fromJson infoData: "+infoData+" levelId: "+levelFullId, e);
				}
			
				levelsResult = new LevelsResult<>(levels, null);
			} catch (Exception e) {
				Log.e("demo_tmplt", "while loadLevelPack e:"+e, e);
			}
		}
		
		return levelsResult;
	}
}
