/*
 * Shows the level list, filters it by category, and turns item clicks into play, download or
 * cancel actions. Rounds are rebuilt from the application on resume, on download events and when a
 * version loads, and the adapter is refreshed after each rebuild. Levels beyond the first batch
 * are fetched per id through the application's download service. Starting a download also marks
 * the level purchased, which later decides which dialog a click shows. The activity registers
 * itself with the application and ad manager in onCreate and unregisters in onDestroy.
 */
package com.brirelin.template.ftclike.ftd3like;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.brirelin.advar.interstitial.BannerManager;
import com.brirelin.common.Constants;
import com.brirelin.common.IVersionListener;
import com.brirelin.common.network.NetworkUtil;
import com.brirelin.common.storage.MoreLevelsInfo;
import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.AppUtils;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeApplication;
import com.brirelin.template.levelpack.ALevelsActivity;
import com.brirelin.template.levelpack.DownloadInfo;
import com.brirelin.template.levelpack.FilterOption;
import com.brirelin.template.levelpack.FilterSource;
import com.brirelin.template.levelpack.storage.Round;

import java.util.ArrayList;
import java.util.List;

public class FTD3LikeLevelsActivity extends ALevelsActivity implements IVersionListener {

	/**
	 * Ids 0, 1 and 2 and their string keys identify the filter categories. The title resource is
	 * used only for display.
	 */
	public enum LevelCategory implements FilterOption {
		ALL(0, "all", R.string.category_all),
		UNFINISHED(1, "unfinished", R.string.unfinished_levels),
		FINISHED(2, "finished", R.string.finished_levels);

		int id;
		String key;
		int titleResId;

		LevelCategory(int id, String key, int titleResId) {
			this.id = id;
			this.key = key;
			this.titleResId = titleResId;
		}

		@Override
		public int getFilterId() {
			return id;
		}

		@Override
		public String getFilterKey() {
			return key;
		}

		/**
		 * Returns null for an unknown or null key, so callers must handle a missing category.
		 */
		public static LevelCategory fromKey(String key) {
			for (LevelCategory f : values()) {
				if (f.getFilterKey().equals(key) ) {
					return f;
				}
			}
			return null;
		}

		public static LevelCategory fromId(int id) {
			for (LevelCategory f : values()) {
				if (f.getFilterId() == id) {
					return f;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			// If the resource lookup throws, the title falls back to the "???" text.
			String title = "???";
			try {
				title = TemplateApplication.getInstance().getResources().getString(titleResId);
			}
			catch (Exception e) {

			}
			return title;
		}
	}

	/**
	 * This counter is static, so its value carries across activity instances. Each download
	 * request takes the next value for its debug info.
	 */
	private static long requestCounter = 0;
	private static long pendingRequestCount = 0;
	
	protected LevelListAdapter levelsAdapter;

	private BannerManager adBanner;
	
	/**
	 * This is the unfiltered list, indexed so that position equals Round.getIdx(), because the
	 * application numbers rounds consecutively from 0. It stays null until the first reload, or
	 * when the application cannot build rounds.
	 */
	protected List<Round> rounds;

	@Override
	protected ASimpleApplication getAppInstance() {
		return getFtdApplication();
	}

	protected FTD3LikeApplication getFtdApplication() {
		return (FTD3LikeApplication)getApplication();
	}

	@Override
	public void initLayout() {
		setContentView(R.layout.ac_levels_ftd3like_w_all_dwn);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getFtdApplication().setLevelListActivity(this);
		getFtdApplication().addVersionListener(this);
		
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.admob_ll);
		adBanner = new BannerManager(this, adContainer, Constants.AD_WHERE.LEVEL_PACKS_LIST_BANNER, getFtdApplication().getAdManager());
		getFtdApplication().getAdManager().addAdVarListener(adBanner);
		
		// The three buttons request at most 5 levels, at most 10, or every level still to
		// download.
		int[] batches = new int[]{5, 10, Integer.MAX_VALUE};
		setupDownloadButton(findViewById(R.id.download_5_bttn), batches[0]);
		setupDownloadButton(findViewById(R.id.download_10_bttn), batches[1]);
		setupDownloadButton(findViewById(R.id.download_all_bttn), batches[2]);
		
	}
	
	private void updateDownloadButtons() {
		// The three download buttons and the caption share one rule. All are visible when at least
		// one level is left to download, and none are otherwise.
		List<Integer> toDown = getLevelIdsToDownload(Integer.MAX_VALUE);
		
		findViewById(R.id.download_5_bttn).setVisibility(toDown.size()>=1 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.download_10_bttn).setVisibility(toDown.size()>=1 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.download_all_bttn).setVisibility(toDown.size()>=1 ? View.VISIBLE : View.INVISIBLE);
		
		
		findViewById(R.id.download_text).setVisibility(toDown.size()<1 ? View.INVISIBLE : View.VISIBLE);
		
	}
	
	private List<Integer> getLevelIdsToDownload(int max) {
		String levelPackId = getFtdApplication().getLevelPackId();

		List<Integer> toDown = new ArrayList<>();
		// Candidate ids run from firstBatchSize+1 upward, one for each pending level. For example,
		// with a first batch of 20 and 25 available levels, the candidates are 21 to 25.
		for (int i=0; i< getFtdApplication().getPendingLevelCount(); i++) {
			int levelId = getFtdApplication().getFirstBatchSize() + i + 1;

			// Levels whose download is still registered are skipped and do not count toward max.
			if (!getFtdApplication().isLevelDownloaded(levelPackId, levelId)) {
				// A level lands in the list when it is not purchased, or when it is purchased but
				// not on disk. A purchased level that is on disk is listed only when it is
				// corrupted.
				if (getFtdApplication().isLevelPurchased(levelPackId, levelId) && (!getFtdApplication().isLevelPurchased(levelPackId, levelId) || getFtdApplication().isLevelExists(levelPackId, levelId))) {
					if (getFtdApplication().isLevelExists(levelPackId, levelId) && getFtdApplication().isLevelCorrupted(levelPackId, levelId)) {
						toDown.add(levelId);
					}
				}
				else {
					toDown.add(levelId);
				}

				if (toDown.size() >= max) break;
			}
		}
		
		return toDown;
	}
	
	private void setupDownloadButton(View bttn, final int downAtaOnce) {
		bttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The list is rebuilt at click time, so levels that started downloading since the
				// last screen update are not requested again.
				List<Integer> toDown = getLevelIdsToDownload(downAtaOnce);
				if (toDown.size() > 0) {
					showBatchDownloadDialog(toDown, getString(R.string.batch_download), String.format(getString(R.string.download_n_levels), toDown.size()));
				}
			}
		});
	}
	
	public void onDownloadRequested(List<Integer> toDown) {
		try {
			String levelPackId = getFtdApplication().getLevelPackId();

			// The button visibility is refreshed even when nothing was requested, so the buttons
			// match the current download state.
			if (toDown.size() > 0) downloadLevels(levelPackId, toDown);
			
			updateDownloadButtons();
		} catch (Exception e) {
        	Log.e("demo_tmplt", "checkForDownloadedAndNotUnzipped e:"+e, e);
        }
	}

	private void reloadRounds() {
		rounds = getFtdApplication().getRounds(null);
	}
	
	/**
	 * Returns rounds (levels) list. If onlyFiltered == true, then applies the selected filter category to the list
	 */
	public List<Round> getRounds(boolean onlyFiltered) {
		// The unfiltered list is what handleRoundClick indexes by round idx. The filtered list
		// only matches adapter positions.
		if (!onlyFiltered) {
			return rounds;
		}
		FilterSource filterSource = getFtdApplication().getLevelPackSortOrder();
		if (filterSource != null) {
			// When the application has no sort order, the list comes back unfiltered whatever
			// category is chosen.
			return filterSource.filterItems(getFtdApplication().getFilterCategory(), rounds);
		}
		return rounds;
	}

	@Override
	public void onStart() {
		super.onStart();
		adBanner.onResume();

		adBanner.manageBannerAd(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rounds are reloaded before any unzip or adapter refresh, so the adapter never draws a
		// list left over from before the pause.
		reloadRounds();

		getFtdApplication().unzipPendingDownloads();
		updateDownloadButtons();
		getLevelAdapter().notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		
	}

	@Override
	public void onStop() {
		// The banner is unloaded before super.onStop, mirroring onStart, which resumes it after
		// super.onStart.
		adBanner.unloadBanner();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Clearing the application's reference stops it from reaching this destroyed activity.
		getFtdApplication().setLevelListActivity(null);
		
		if (levelsAdapter != null) {
			levelsAdapter.clearImageCache();
		}
		
		adBanner.onDestroy();
		getFtdApplication().getAdManager().removeAdVarListener(adBanner);
		getFtdApplication().removeVersionListener(this);
		
		super.onDestroy();
	}

	@Override
	public BaseAdapter getLevelAdapter() {
		// The adapter is created lazily on first request and then reused, so onDestroy may find it
		// null.
		if (levelsAdapter == null) {
			levelsAdapter = new LevelListAdapter(getFtdApplication(), this, getLayoutInflater());
		}
		return levelsAdapter;
	}

	@Override
	public void onLevelItemClick(View view, int position) {
		try {
			// Resetting the selection to -1 also makes isRoundSelected false.
			getFtdApplication().clearSelectedRound();

			final List<Round> roundList = getRounds(true);

			// Only when there are more-levels infos, positions past the rounds map to MoreLevelsInfo
			// entries. The more-levels count is added unless the filter is FINISHED. With 10
			// rounds and no extra count, position 10 maps to infos index 0.
			if (getFtdApplication().getMoreLevelsInfoCount() > 0 && position > roundList.size() - 1 + (hasUnfinishedFilter() ? getFtdApplication().getMoreLevelsCount() : 0)) {
				List<MoreLevelsInfo> infos = getFtdApplication().getMoreLevelsInfos();
				// With 10 rounds, a non-FINISHED filter and a more-levels count of 3, the boundary
				// is 12 and position 13 maps to infos index 0. Positions 10 to 12 fall through to
				// the coming-soon dialog.
				MoreLevelsInfo moreLevels = infos.get(position - (roundList.size() - 1 + (hasUnfinishedFilter() ? getFtdApplication().getMoreLevelsCount() : 0)) - 1);

				String moreLevelsPackageId = moreLevels.getPackageId();

				try {
					getFtdApplication().getAdManager().getRewardManager().requestReward(moreLevelsPackageId, 0, null, Constants.AD_WHERE.MORE_LEVELS_LIST_BUTTON.getId());
				} catch (Exception e) {
					Log.e("demo_tmplt", "FTD3LikeLevelsActivity onClick bad moreLevelsPackageId:"+moreLevelsPackageId);
				}

				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+moreLevelsPackageId)));
				} catch (Exception e) {
					Log.e("demo_tmplt", "FTD3LikeLevelsActivity onClick bad moreLevelsPackageId:"+moreLevelsPackageId);
				}
			}
			else if (position >= 0 && position <= roundList.size() - 1) {
				Round round = roundList.get(position);
				final String levelPackId = getFtdApplication().getLevelPackId();
				// Level ids are 1-based while round idx is 0-based, which matches the ids the
				// application uses for pending levels.
				final int levelId = round.getIdx()+1;
				// Rounds in the first batch ship with the app and open without any purchase or
				// file check.
				if (round.getIdx() < getFtdApplication().getFirstBatchSize()) {
					handleRoundClick(roundList.get(position));
				}
				else {
					// An unpurchased level has never had a download started, so the click offers
					// one.
					if (!getFtdApplication().isLevelPurchased(levelPackId, levelId)) {
						showDownloadConfirmDialog(levelPackId, levelId, getString(R.string.download_level), String.format(getString(R.string.do_you_want_to_download_level_stars), "#"+levelId));
					}
					else if (getFtdApplication().isLevelExists(levelPackId, levelId)) {
						// A corrupted level is on disk but cannot be loaded. Confirming starts a
						// fresh download of the same id.
						if (getFtdApplication().isLevelCorrupted(levelPackId, levelId)) {
							showDownloadConfirmDialog(levelPackId, levelId, getString(R.string.corrupted_level), getString(R.string.unable_to_load_level));
						}
						else {
							handleRoundClick(roundList.get(position));
						}
					}
					else if (getFtdApplication().isLevelDownloaded(levelPackId, levelId)) {
						Runnable doOnYes = new Runnable() {
							@Override
							public void run() {
								// The download state is checked again inside the callback because
								// the download may have ended while the dialog was open.
								if (getFtdApplication().isLevelDownloaded(levelPackId, levelId)) {
									getFtdApplication().stopDownload(getFtdApplication().getLevelId(levelPackId, levelId));
								}
							}
						};

						AppUtils.showConfirmDialog(getContext(), getString(R.string.break_download), getString(R.string.level_still_not_downloaded), doOnYes, null, getString(R.string.yes), getString(R.string.no));
					}
					else {
						// The level is purchased but neither on disk nor downloading, so the
						// earlier download ended without producing a level.
						showDownloadConfirmDialog(levelPackId, levelId, getString(R.string.repeat_download), getString(R.string.level_not_downloaded_possible_problems));
					}
				}

			}
			else {
				AppUtils.showMessageDialog(getContext(), getString(R.string.under_construction_dialog_title), getString(R.string.this_level_will_come_soon), null, getString(R.string.ok));
			}
		}
		catch (Exception e) {
			Log.e("demo_tmplt", "onClick position:"+position+" e:"+e, e);
		}

	}

	private void handleRoundClick(Round round) {
		Round prevRound = null;
		if (round.getIdx() > 0) {
			// The unfiltered list is used here because the filtered list's positions do not match
			// round indexes.
			prevRound = rounds.get(round.getIdx()-1);
		}
		// A locked round still opens when the application reports isAvailable.
		if (getFtdApplication().isRoundLocked(round, prevRound) && !getFtdApplication().isAvailable()) {
			Round prevCheckRound = rounds.get(round.getIdx()-1);
			AppUtils.showMessageDialog(getContext(), getString(R.string.level_locked), getFtdApplication().getRoundLockMessage(prevCheckRound), null, getString(R.string.yes));
		}
		else if (round.getLevelSD().isFinnished()) {
			// For a finished round only the selection is set, and the game activity then opens
			// that round in review. An unfinished round becomes the current round instead.
			getFtdApplication().setSelectedRoundIdx(round.getIdx());
			startLevelsActivity();
		}
		else {
			getFtdApplication().setCurrentRound(round.getIdx());

			openLevelsScreen();
		}
	}

	public void openLevelsScreen() {
		startLevelsActivity();
	}

	public void startLevelsActivity() {
		// The activity started is the game activity from TemplateApplication, not a level list.
		Intent intent = new Intent(getContext(), TemplateApplication.getInstance().getGameActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	protected void showDownloadConfirmDialog(final String levelPackId, final int levelId, final String title, String msg) {
		Runnable doOnYes = new Runnable() {
			@Override
			public void run() {
				List<Integer> toDown = new ArrayList<>();
				toDown.add(levelId);
				// Single-level downloads skip onDownloadRequested, so the download buttons are not
				// refreshed here.
				downloadLevels(levelPackId, toDown);
			}
		};
		AppUtils.showConfirmDialog(getContext(), title, msg, doOnYes, null, getString(R.string.yes), getString(R.string.no));
	}
	
	protected void showBatchDownloadDialog(final List<Integer> toDown, final String title, String msg) {
		Runnable doOnYes = new Runnable() {
			@Override
			public void run() {
				onDownloadRequested(toDown);
			}
		};
		AppUtils.showConfirmDialog(getContext(), title, msg, doOnYes, null, getString(R.string.yes), getString(R.string.no));
	}

	public void downloadLevels(String levelPackId, List<Integer> toDown) {
		final boolean isNetworkOn = NetworkUtil.isNetworkOn(getFtdApplication()); 
		if (isNetworkOn) {
			try
			{
				// Each level gets its own REST download source and a debug id taken from the
				// shared counter.
				if (getFtdApplication().hasStorageDirs()) {
					for (Integer levelId : toDown) {
						String levelsFullId = getFtdApplication().getLevelId(levelPackId, levelId);
						
						FTCGameLikeApplication.RestDownloadSource restDownloadSource = new FTCGameLikeApplication.RestDownloadSource(
								levelsFullId+"", 
								getFtdApplication().getDownloadServerChooser(), 
								getFtdApplication().getRequestDebugInfo(requestCounter++));
						getFtdApplication().startDownload(restDownloadSource, levelsFullId, "#"+levelId);

						// Purchase is recorded as soon as the download starts, not when it
						// finishes. If any step throws, the loop stops, and earlier levels stay
						// started and marked.
						getFtdApplication().markLevelPurchased(levelPackId, levelId);
						Utils.logEvent("PurchaseLevelPack", "levelPackId", levelsFullId);
					}
					
					getLevelAdapter().notifyDataSetChanged();

					// A toast is shown only for batches. A single download gives no toast here.
					if (toDown.size() > 1) {
						Toast.makeText(getContext(), String.format(getString(R.string.downloading_n_levels), toDown.size()), Toast.LENGTH_SHORT)
						.show();
					}
				}
				else {
					Toast.makeText(getContext(), getString(R.string.problems_with_file_storage), Toast.LENGTH_SHORT)
					.show();
				}
			}
			catch (Exception e) {
				Log.e("demo_tmplt", "cannot startDownload levelPackId "+toDown+"! e: "+e, e);
				Toast.makeText(getContext(), getString(R.string.problems_with_downloading), Toast.LENGTH_SHORT)
				.show();
			}
		}
		else {
			Toast.makeText(getContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT)
			.show();
		}	
	}
	
	@Override
	public void onDownloadInfo(DownloadInfo info) {
		// Every download event rebuilds the rounds, so a finished download replaces the level's
		// placeholder in the list.
		reloadRounds();
		getLevelAdapter().notifyDataSetChanged();
	}

	public boolean hasUnfinishedFilter() {
		// This is true for every category except FINISHED, including a null category. In that case
		// onLevelItemClick reserves slots for the more-levels count.
		return getFtdApplication().getFilterCategory() != LevelCategory.FINISHED;
	}

	public boolean showsUnfinishedOnly() {
		return getFtdApplication().getFilterCategory() != LevelCategory.FINISHED;
	}

	@Override
	public void versionLoaded() {
		// The callback can arrive off the main thread, and Android adapters and views must be
		// updated on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reloadRounds();
				getLevelAdapter().notifyDataSetChanged();
			}
		});
	}
}
