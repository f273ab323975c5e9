/*
 * Feeds a level list with one row per position, taken from the hosting levels activity's round
 * lists and the application's level data. Each position becomes one of four kinds: a level bundled
 * in assets, a level from a downloadable pack with its download state, an under-construction
 * placeholder, or a more-levels entry. getView first works out the kind, number and image address,
 * then fills a recycled row through a view holder. Images go through Universal Image Loader's
 * shared singleton, cached on disk. A static listener fades each image address in only the first
 * time it is shown.
 */
package com.brirelin.template.ftclike.ftd3like;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.common.storage.MoreLevelsInfo;
import com.brirelin.template.R;
import com.brirelin.template.levelpack.storage.Round;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LevelListAdapter extends BaseAdapter {
	
	/**
	 * Caches a row's child views in the view's tag, so recycled rows skip the lookups.
	 */
	private class ViewHolder {
		public TextView header;
		public TextView restartLabel;
		public TextView result;
		public ImageView image;
		public ImageView play;
		public ImageView replay;
		public ImageView lock;
	}
	
	protected DisplayImageOptions displayOptions;
	
	protected FTD3LikeApplication app;
	
	protected ImageLoader imageLoader;
	
	protected LayoutInflater inflater;
	
	protected FTD3LikeLevelsActivity activity;
	
	public LevelListAdapter(FTD3LikeApplication app, FTD3LikeLevelsActivity activity, LayoutInflater layoutInflater) {
		this.app = app;
		this.activity = activity;
		this.inflater = layoutInflater;
		
		// Loading, empty and failure placeholders are set, and images are cached on disk only.
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		StorageUtils.getCacheDirectory(this.app);
		
		// Images kept in the memory cache are decoded to at most 160 by 106 pixels.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.app).memoryCacheExtraOptions(160, 106).build();
		this.imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, and the library ignores init once it is already
		// set up. A later adapter's configuration only applies after clearImageCache has destroyed
		// the loader.
		this.imageLoader.init(config);
	}
	
	/**
	 * Destroying the shared loader affects every user of the singleton, not just this adapter.
	 */
	public void clearImageCache() {
		this.imageLoader.destroy();
	}
	
	@Override
	public int getCount() {
		// With no unfiltered list yet, the list shows no rows.
		if (this.activity.getRounds(false) == null) return 0;
		
		// Example: 10 filtered rounds plus 3 more levels under the unfinished filter gives 13;
		// with unfinished-only and 2 info entries, the count is 15.
		int filteredCount = this.activity.getRounds(true).size();
		filteredCount += (this.activity.hasUnfinishedFilter() ? app.getMoreLevelsCount() : 0);
		
		if (this.activity.showsUnfinishedOnly()) {
			filteredCount += app.getMoreLevelsInfoCount();
		}
		
		return filteredCount;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View recycledView, ViewGroup parent) {
		// The unfiltered list numbers the placeholders and supplies the previous round for lock
		// checks; the filtered list decides which rounds get rows.
		final List<Round> rounds = activity.getRounds(false);
		final List<Round> filteredRounds = activity.getRounds(true);
		
		String imageUrl = null;
		Round round = null;
		int type = -1;
		// type: 0 bundled level, 1 pack level, 2 placeholder, 3 more-levels entry; number stays -1
		// only for type 3.
		int number = -1;
		// 0 = level pack present, 1 = downloading, 2 = available for download
		int downloadState = -1;
        
		MoreLevelsInfo moreLevelsInfo = null;
		
        if (app.getMoreLevelsInfoCount() > 0) {
        	// With F filtered rounds and M placeholder slots (M is 0 without the unfinished
        	// filter), this is position >= F + M. The info index is position - F - M. For F 10 and
        	// M 3, positions 0-9 are rounds, 10-12 placeholders, and 13 is info 0.
        	if (position > filteredRounds.size() + (activity.hasUnfinishedFilter() ? app.getMoreLevelsCount() : 0) - 2 + 1) {
        		//Show new versions
        		imageUrl = "drawable://" + R.drawable.level_more;
        		List<MoreLevelsInfo> infos = app.getMoreLevelsInfos();
        		moreLevelsInfo = infos.get(position - (filteredRounds.size() + (activity.hasUnfinishedFilter() ? app.getMoreLevelsCount() : 0) - 1) - 1);
        		try {
        			// An entry matching the new version id gets the alternate image. Any exception
        			// from this lookup chain is swallowed, and the default image stays.
        			if (moreLevelsInfo.getPackageId().equals(app.getCurrentVersion().getGameData().getNewVerId())) {
        				imageUrl = "drawable://" + R.drawable.level_more_nv;
        			}
        		} catch (Exception e) {}
        		type = 3;
                number = -1;
        	} else
        	//Show next levels under construction
        	if (position > filteredRounds.size() - 1) {
                imageUrl = "drawable://" + R.drawable.level_under_coustruction;
                // Placeholders are numbered after all rounds. With 20 rounds and 20 filtered,
                // position 20 becomes #21.
                number = rounds.size() + (position - (filteredRounds.size() - 1));
                type = 2;
        	} else {
        		//Show normal level
        		round = filteredRounds.get(position);
                number = round.getIdx() + 1;
                		
		        // Checked in order: rounds within the first batch load from assets; a round with a
		        // pack directory loads its background from disk; otherwise the round shows as
		        // downloading if downloaded or purchased, else as available.
		        if (round.getIdx() < app.getFirstBatchSize()) {
		        	imageUrl = "assets://" + round.getLevel().getBg();
		        	type = 0;
		        } else if (round.getLevelPackDir() != null) {
		        	imageUrl = "file://" + round.getLevelPackDir().getPath() + File.separator + round.getLevel().getBg();
		        	type = 1;
		        	downloadState = 0;
		        } else {
		        	// Level ids passed to the application are one-based, hence idx + 1.
		        	if (app.isLevelDownloaded(app.getLevelPackId(), round.getIdx() + 1) || app.isLevelPurchased(app.getLevelPackId(), round.getIdx() + 1)) {
		        		type = 1;
		        		downloadState = 1;
		        		imageUrl = "drawable://" + R.drawable.level_downloading;
		        	} else {
		        		type = 1;
		        		downloadState = 2;
		        		imageUrl = "drawable://" + R.drawable.level_download;
		        	}
		        }
        	}
        } else {
        	//Show next levels under construction
        	if (position > filteredRounds.size() - 1) {
                imageUrl = "drawable://" + R.drawable.level_under_coustruction;
                number = rounds.size() + (position - (filteredRounds.size() - 1));
                type = 2;
        	} else {
        		//Show normal level
        		round = filteredRounds.get(position);
                number = round.getIdx() + 1;
        		
		        if (round.getIdx() < app.getFirstBatchSize()) {
		        	imageUrl = "assets://" + round.getLevel().getBg();
		        	type = 0;
		        } else if (round.getLevelPackDir() != null) {
		        	imageUrl = "file://" + round.getLevelPackDir().getPath() + File.separator + round.getLevel().getBg();
		        	type = 1;
		        	downloadState = 0;
		        } else {
		        	if (app.isLevelDownloaded(app.getLevelPackId(), round.getIdx() + 1) || app.isLevelPurchased(app.getLevelPackId(), round.getIdx() + 1)) {
		        		type = 1;
		        		downloadState = 1;
		        		imageUrl = "drawable://" + R.drawable.level_downloading;
		        	} else {
		        		type = 1;
		        		downloadState = 2;
		        		imageUrl = "drawable://" + R.drawable.level_download;
		        	}
		        }
        	}
        }
        
        ViewHolder holder;
        View view = recycledView;
        
        if (view == null) {
            // New rows start with the three overlay icons at alpha 200 of 255; recycled rows
            // already carry this.
            view = this.inflater.inflate(R.layout.ftd3like_level_list_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.lock = (ImageView) view.findViewById(R.id.lock);
            holder.play = (ImageView) view.findViewById(R.id.play);
            holder.replay = (ImageView) view.findViewById(R.id.replay);
            holder.header = (TextView) view.findViewById(R.id.header);
            holder.restartLabel = (TextView) view.findViewById(R.id.restart_label);
            holder.result = (TextView) view.findViewById(R.id.result);
            
            holder.lock.setAlpha(200);
            holder.play.setAlpha(200);
            holder.replay.setAlpha(200);
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        // Only type 3 leaves number at -1, so only those rows get the more-levels header.
        if (number > -1) {
        	holder.header.setText("#" + number);	
        } else {
        	holder.header.setText(R.string.more_levels);
        }
        // All overlays and the label are reset first, because a recycled row may still show a
        // previous row's state.
        holder.lock.setVisibility(View.VISIBLE);
        holder.play.setVisibility(View.VISIBLE);
        holder.replay.setVisibility(View.VISIBLE);
        holder.restartLabel.setText(R.string.found);
        if (type == 3) {
        	holder.lock.setVisibility(View.INVISIBLE);
        	holder.play.setVisibility(View.INVISIBLE);
        	holder.replay.setVisibility(View.INVISIBLE);
        	// The entry's text is localized to the application's locale.
        	holder.restartLabel.setText(LocaleUtils.localize(LocaleUtils.getLocale(this.app), moreLevelsInfo.getText(), null));
        	holder.result.setText("");
        } else if (type == 2) {
        	holder.lock.setVisibility(View.INVISIBLE);
        	holder.play.setVisibility(View.INVISIBLE);
        	holder.replay.setVisibility(View.INVISIBLE);
        	holder.restartLabel.setText((String) LocaleUtils.localize(LocaleUtils.getLocale(this.app), app.getLevelPackNames(), null));
        	holder.result.setText("");
        } else if (type == 1) {
        	// Downloading and available rows look the same here: dashes with no overlays, and they
        	// differ only in their image.
        	if (downloadState == 1) {
        		holder.result.setText("---");
        		holder.lock.setVisibility(View.INVISIBLE);
        		holder.play.setVisibility(View.INVISIBLE);
        		holder.replay.setVisibility(View.INVISIBLE);
        	} else if (downloadState == 2) {
        		holder.result.setText("---");
        		holder.lock.setVisibility(View.INVISIBLE);
        		holder.play.setVisibility(View.INVISIBLE);
        		holder.replay.setVisibility(View.INVISIBLE);
        	} else if (downloadState == 0) {
        		holder.result.setText(app.getRoundName(round));
        		// The lock check uses the previous round from the unfiltered list by index, so
        		// that list must be ordered by idx; the first round passes null.
        		if (app.isRoundLocked(round, round.getIdx() > 0 ? rounds.get(round.getIdx() - 1) : null)) {
        			holder.play.setVisibility(View.INVISIBLE);
        			holder.replay.setVisibility(View.INVISIBLE);
        		} else {
        			holder.lock.setVisibility(View.INVISIBLE);
        			// Unlocked rows show replay once finished and play otherwise, never both.
        			if (round.getLevelSD().isFinnished()) {
        				holder.play.setVisibility(View.INVISIBLE);
        			} else {
        				holder.replay.setVisibility(View.INVISIBLE);
        			}
        		}
        	}
        } else {
        	// Bundled levels get the same lock and finished handling as downloaded pack levels.
        	holder.result.setText(app.getRoundName(round));
        	if (app.isRoundLocked(round, round.getIdx() > 0 ? rounds.get(round.getIdx() - 1) : null)) {
    			holder.play.setVisibility(View.INVISIBLE);
    			holder.replay.setVisibility(View.INVISIBLE);
    		} else {
    			holder.lock.setVisibility(View.INVISIBLE);
    			if (round.getLevelSD().isFinnished()) {
    				holder.play.setVisibility(View.INVISIBLE);
    			} else {
    				holder.replay.setVisibility(View.INVISIBLE);
    			}
    		}
        }

        ImageView imageView = holder.image;
        // The image loads asynchronously into the holder's view, and the listener decides whether
        // it fades in.
        this.imageLoader.displayImage(imageUrl, imageView, this.displayOptions, this.displayListener);

        return view;
	}
	
	/**
	 * Each adapter has its own listener instance, but the record of shown addresses is static and
	 * shared by all of them.
	 */
	protected com.nostra13.universalimageloader.core.listener.ImageLoadingListener displayListener = new FadeInOnceListener();

	// fades an image in only the first time its uri is displayed
	private static class FadeInOnceListener extends SimpleImageLoadingListener {
		/**
		 * A linked list, so each check scans every address already shown; entries are never
		 * removed.
		 */
		final static List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
			if (loadedBitmap != null) {
				// Only successful loads count. An address fades in over 500 ms once; when it is
				// shown again, for example after scrolling back, it appears without the fade.
				boolean firstDisplay = !shownUris.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(view, 500);
					shownUris.add(imageUri);
				}
			}
		}
	}
}
