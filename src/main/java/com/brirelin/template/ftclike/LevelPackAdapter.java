/*
 * Supplies one list row per level pack, filling it with a title, an icon, star progress, coloured
 * status texts and restart and recycle actions. getCount takes its size from countPfdPacks(true,
 * true), while getView indexes the list from getAvailableLevelPacks(true, true) by position, so
 * the two have to agree. An icon comes from a drawable or asset for under-construction and
 * matching bundled packs, and otherwise from a server URL that is remembered per pack and reused
 * while the disk cache holds it. Images load through the ImageLoader singleton, which the
 * constructor initialises and releaseImageLoader destroys.
 */
package com.brirelin.template.ftclike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brirelin.common.rest.RestUtils;
import com.brirelin.template.R;
import com.brirelin.template.levelpack.storage.LevelPack;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LevelPackAdapter extends BaseAdapter {

	/**
	 * Static, so it is shared by every adapter. It increases once for each server icon URL built
	 * and is passed to getRequestDebugInfo.
	 */
	private static long requestCounter = 0;

	/**
	 * Calls FadeInBitmapDisplayer.animate with 500 only the first time a URI delivers a bitmap; later displays
	 * of the same URI skip it. The list is static and shared by all adapters.
	 */
	private static class FadeInListener extends SimpleImageLoadingListener {
		/**
		 * Entries are never removed, so each URI fades in at most once while the process lives,
		 * across all adapters.
		 */
		final static List<String> shownUrls = Collections.<String>synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap neither animates nor gets recorded, so a later successful load of that
			// URI can still fade in.
			if (loadedImage != null) {
				boolean firstDisplay = !shownUrls.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(view, 500);
					shownUrls.add(imageUri);
				}
			}
		}
	}

	/**
	 * Holds the row's views after one findViewById pass, stored in the row's tag so recycled rows
	 * skip the lookups.
	 */
	private class ViewHolder {
		public TextView text;
		public TextView textRestriction;
		public ImageView image;
		public View stars;
		public TableRow rowPrice;
		public TableRow rowLevels;
		public TableRow rowStatus;
		public TextView status;
		public TextView levels;
		public TextView updates;
		public ImageButton restartButton;
		public ImageButton recycleButton;
	}

	/**
	 * Each adapter has its own listener instance, but the list of URIs already shown is static and
	 * shared by all of them.
	 */
	protected com.nostra13.universalimageloader.core.listener.ImageLoadingListener fadeInListener = new FadeInListener();
	protected FTCGameLikeApplication app;
	protected LayoutInflater inflater;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions displayOptions;

	protected Activity activity;

	public LevelPackAdapter(FTCGameLikeApplication application,
							Activity activity,
							LayoutInflater inflater) {
		this.app = application;
		this.activity = activity;
		this.inflater = inflater;
		// Stub, empty and error drawables cover loading, a null URI and failure. Bitmaps skip the
		// memory cache, go to the disk cache, and are decoded as RGB_565.
		displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(	R.drawable.ic_stub)
			.showImageForEmptyUri(	R.drawable.ic_empty)
			.showImageOnFail(	R.drawable.ic_error)
			.cacheInMemory(	false)
			.cacheOnDisk(	true)
			.bitmapConfig(	Bitmap.Config.RGB_565)
			.build();
		com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(app);
		// memoryCacheExtraOptions(160, 160) sets the largest width and height for bitmaps kept in
		// the memory cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(app)
				.memoryCacheExtraOptions(160, 160)
				.build();
		// The loader is a process-wide singleton initialised on each construction, so
		// releaseImageLoader destroys the same loader that every other user of getInstance holds.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	public void releaseImageLoader() {
		Log.e("studio_tmplt", "FTCGameLikeLevelPackAdapter onDestroy imageLoader:" + imageLoader + " " + imageLoader.isInited());
		imageLoader.destroy();
	}

	@Override
	public int getCount() {
		return app.countPfdPacks(true, true);
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed, so callers have to work from the position, which getItemId
		// also returns as the id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private boolean isCached(String url) {
		try {
			// Counts as cached only if the disk cache returns an existing regular file. Any
			// exception is logged and treated as not cached, which makes getIconUrl build a new
			// URL.
			File f = imageLoader.getDiskCache().get(url);
			return f != null && f.isFile();
		} catch (Exception e) {
			Log.e("studio_tmplt", "in isCached e:" + e, e);
		}
		return false;
	}

	protected String getIconUrl(String id) {
		// The stored URL for this id is reused only while its file is on disk. Otherwise a new
		// REST URL for levelpackicon/<id> is built, which increments requestCounter, and is stored
		// for the next call.
		String iconUrl = app.getLevelPackUrl(id);
		boolean getUrl = true;
		if (iconUrl != null) {
			// check if present in cache
			if (isCached(iconUrl)) {
				getUrl = false;
			}
		}
		if (getUrl) {
			iconUrl = RestUtils.getRestCmd("levelpackicon/" + id,
					app.getServerChooser(),
					app.getRequestDebugInfo(requestCounter++));
			app.setLevelPackUrl(id, iconUrl);
		}
		return iconUrl;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position is used directly as an index, so it must be below the size of this list.
		LevelPack levelPack = app.getAvailableLevelPacks(true, true).getLevelPacks().get(position);
		String id = levelPack.getId();
		// A pack with no icon name uses its id as the icon name.
		String levelPackIcon = levelPack.getIcon() == null ? id : levelPack.getIcon();
		boolean underConstruction = levelPack.isUnderConstruction();
		String imageUrl = null;
		// set icon
		if (underConstruction) {
			// Under construction, "uc_tmpl" must match exactly, while any name containing
			// "uc_game" uses the shared asset. Other names fall through to the lookup below.
			if (levelPackIcon.equals("uc_tmpl")) {
				imageUrl = "drawable://" + R.drawable.uc_tmpl;
			} else if (levelPackIcon.contains("uc_game")) {
				imageUrl = "assets://uc_game.png";
			}
		}
		if (imageUrl == null) {
			LevelPack lp = app.getBundledLevelPacks().getPack(id);
			if (lp != null) {
				String bundledimageIcon = lp.getIcon() == null ? id : lp.getIcon();
				if (bundledimageIcon.equals(levelPackIcon)) {
					imageUrl = "assets://" + levelPackIcon + "_icon.png";
				} else {
					imageUrl = getIconUrl(levelPackIcon);
				}
			} else {
				imageUrl = getIconUrl(levelPackIcon);
			}
		}
		// The title comes from the localized pack title, then from a string resource named after
		// the pack id, and last from the pack's own description.
		String desc = app.localizePackTitle(levelPack, null);
		if (desc == null) {
			String packageName = app.getPackageName();
			int resId = app.getResources().getIdentifier(levelPack.getId(), "string",
					packageName);
			if (resId == 0) {
				desc = levelPack.getDesc();
			} else {
				desc = app.getResources().getString(resId);
			}
		}

		ViewHolder holder;
		// Only a fresh row inflates the layout and looks up its views. A recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_image_w_stars, parent, false);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.textRestriction = (TextView) convertView.findViewById(R.id.text_restriction);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.levels = (TextView) convertView.findViewById(R.id.levels);
			holder.updates = (TextView) convertView.findViewById(R.id.updates);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.stars = convertView.findViewById(R.id.stars);
			holder.rowPrice = (TableRow) convertView.findViewById(R.id.row_price);
			holder.rowLevels = (TableRow) convertView.findViewById(R.id.row_levels);
			holder.rowStatus = (TableRow) convertView.findViewById(R.id.row_status);
			holder.restartButton = (ImageButton) convertView.findViewById(R.id.restart_bttn);
			holder.recycleButton = (ImageButton) convertView.findViewById(R.id.recycle_bttn);

			// Keeping the buttons from taking focus lets a tap on the rest of the row still reach
			// the list's item click.
			holder.restartButton.setFocusable(false);
			holder.recycleButton.setFocusable(false);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Recycled rows still hold the previous pack's listeners, so each branch sets both
		// visibility and listener every time.
		if (underConstruction) {
			holder.restartButton.setVisibility(View.INVISIBLE);
			holder.recycleButton.setVisibility(View.INVISIBLE);
			holder.restartButton.setOnClickListener(null);
			holder.recycleButton.setOnClickListener(null);
		} else {
			// Restart is offered only for a pack that is embedded or purchased and also has saved
			// data.
			if ((app.isEmbedded(id) || app.isPurchased(id)) && app.hasSavedData(id)) {
				holder.restartButton.setVisibility(View.VISIBLE);
				final String packId = id;
				final String packTitle = desc;
				holder.restartButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(app.getString(R.string.reset_level));
						builder.setMessage(String.format(app.getString(R.string.reset_level_desc),
								packTitle));
						builder.setPositiveButton(app.getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The list redraws only when the application reports that the
								// reset succeeded. The same pattern applies to recycling.
								if (app.resetLevelPack(packId)) {
									notifyDataSetChanged();
								}
							}
						});
						builder.setNegativeButton(app.getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						builder.show();
					}
				});
			} else {
				holder.restartButton.setVisibility(View.INVISIBLE);
				holder.restartButton.setOnClickListener(null);
			}

			// Recycle is offered only for a purchased, unzipped pack that is embedded neither in
			// the game nor in the level packs.
			if (!app.isEmbedded(id)
					&& !app.isEmbeddedInLevelPacks(id)
					&& app.isPurchased(id)
					&& app.isUnzipped(id)) {
				holder.recycleButton.setVisibility(View.VISIBLE);
				final String packId = id;
				final String packTitle = desc;
				holder.recycleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(app.getString(R.string.recycle_level));
						builder.setMessage(String.format(app.getString(R.string.recycle_level_desc), packTitle));
						builder.setPositiveButton(app.getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (app.recycleLevelPack(packId)) {
									notifyDataSetChanged();
								}
							}
						});
						builder.setNegativeButton(app.getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						builder.show();
					}
				});
			} else {
				holder.recycleButton.setVisibility(View.INVISIBLE);
				holder.recycleButton.setOnClickListener(null);
			}
		}

		// set image
		ImageView imageView = holder.image;
		// set name
		holder.text.setText(desc);

		// The pack's weight string is used as the prefix for the download and update status texts.
		String levelPackSize = levelPack.getWeight();
		boolean embedded = app.isEmbedded(id);
		boolean embeddedInLevels = app.isEmbeddedInLevelPacks(id);

		int starCount = levelPack.getStarThreshold();
		// For a pack not yet purchased, the star threshold turns green once total progress reaches
		// it and red below it. Under construction it stays light grey.
		if (!app.isPurchased(id)) {
			if (underConstruction) {
				holder.status.setText(String.valueOf(starCount));
				holder.status.setTextColor(Color.LTGRAY);
				holder.updates.setTextColor(Color.MAGENTA);
				holder.updates.setText(app.getString(R.string.under_construction));
			} else {
				holder.status.setText(String.valueOf(starCount));
				if (app.getTotalProgress() >= starCount) {
					holder.status.setTextColor(Color.GREEN);
				} else {
					holder.status.setTextColor(Color.RED);
				}
				// A pack embedded in the level packs but not embedded, or embedded but marked
				// unavailable, asks for a game update.
				if (embeddedInLevels) {
					if (embedded) {
						if (app.isUnavailable(id)) {
							holder.updates.setTextColor(Color.CYAN);
							holder.updates.setText(app.getString(R.string.need_game_update));
						} else {
							holder.updates.setTextColor(Color.GRAY);
							holder.updates.setText(app.getString(R.string.no_updates));
						}
					} else {
						holder.updates.setTextColor(Color.CYAN);
						holder.updates.setText(app.getString(R.string.need_game_update));
					}
				} else {
					holder.updates.setTextColor(Color.WHITE);
					holder.updates.setText(getPrefixedString(R.string.not_downloaded, levelPackSize));
				}
			}
			holder.levels.setText(app.getFinishedCount(id) + " / "
					+ levelPack.getLevelCount());
			holder.levels.setTextColor(Color.GRAY);
		} else {
			holder.status.setText(String.valueOf(starCount));
			holder.status.setTextColor(Color.GRAY);
			holder.levels.setText(app.getFinishedCount(id) + " / "
					+ levelPack.getLevelCount());
			// Levels show white when every level is finished and yellow otherwise. updateStatus -1
			// means no network, 0 means no updates, and any other value means updates exist.
			if (app.isUnzipped(id) || embedded) {
				holder.levels.setTextColor(app.getFinishedCount(id) == levelPack
						.getLevelCount() ? Color.WHITE : Color.YELLOW);
				int updateStatus = app.getUpdateStatus(id);
				if (updateStatus == -1) {
					holder.updates.setTextColor(Color.GRAY);
					holder.updates.setText(app.getString(R.string.no_network));
				} else if (updateStatus == 0) {
					holder.updates.setTextColor(Color.GRAY);
					holder.updates.setText(app.getString(R.string.no_updates));
				} else {
					holder.updates.setTextColor(Color.RED);
					holder.updates.setText(getPrefixedString(R.string.have_updates, levelPackSize));
				}
			} else {
				holder.levels.setTextColor(Color.GRAY);
				// An active download is reported before the embedded-in-level-packs case and the
				// not-downloaded case.
				if (app.hasDownload(id)) {
					holder.updates.setTextColor(Color.YELLOW);
					holder.updates.setText(getPrefixedString(R.string.downloading, levelPackSize));
				} else if (embeddedInLevels) {
					holder.updates.setTextColor(Color.CYAN);
					holder.updates.setText(app.getString(R.string.need_game_update));
				} else {
					holder.updates.setTextColor(Color.RED);
					holder.updates.setText(getPrefixedString(R.string.not_downloaded, levelPackSize));
				}
			}
		}

		// display stars
		View stars = holder.stars;
		com.brirelin.template.AppUtils.showStars(stars, app.getLevelPackProgress(id));

		imageLoader.displayImage(
				imageUrl,
				imageView,
				displayOptions,
				fadeInListener
		);

		return convertView;
	}

	/**
	 * Returns "<prefix> <status>", for example "12 <status>" for a prefix of "12", or just the
	 * status text when the prefix is null.
	 */
	public String getPrefixedString(final int resId, final String prefix) {
		final String levelPackStatus = app.getString(resId);
		return prefix != null ? prefix + " " + levelPackStatus : levelPackStatus;
	}

}
