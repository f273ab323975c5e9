/*
 * Feeds a list of level-pack rows for the level-packs activity. getCount and getView both read the
 * activity's visible pack lists and the application's more-levels counts, and getView uses these
 * to sort each position into a row kind (bundled pack, downloadable pack, placeholder or More
 * Levels panel). It then fills a recycled row view to suit that kind. Row images go through the
 * shared image loader, which the constructor configures. A fade-in listener animates only the
 * first load of each image URI.
 */
package com.brirelin.template.ftclike.ftdsmi2like;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.common.storage.MoreLevelsInfo;
import com.brirelin.template.AppUtils;
import com.brirelin.template.R;
import com.brirelin.template.levelpack.storage.LevelPack;
import com.brirelin.template.levelpack.storage.Round;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Rows come in three runs: visible packs, then "to be implemented" placeholders, then More Levels
 * panels. Example: 5 visible packs, more levels shown with a more-levels count of 3, filtered with 2
 * more-levels infos gives 10 rows. Rows 0–4 are packs, 5–7 are placeholders and 8–9 are More Levels.
 */
public class LevelPacksAdapter extends BaseAdapter{
    /**
     * Used in getView to inflate a row layout when no recycled view is offered.
     */
    protected LayoutInflater inflater;
    protected DisplayImageOptions imageOptions;
    protected ImageLoader imageLoader;
    /**
     * One listener instance is shared by all rows of this adapter.
     */
    protected ImageLoadingListener loadingListener = new FadeInListener();
    
    protected FTDSmi2LikeApplication app;
    protected FTDSmi2LikeLevelPacksActivity activity;
    
    public LevelPacksAdapter(FTDSmi2LikeApplication app, FTDSmi2LikeLevelPacksActivity activity, LayoutInflater inflater){
        this.app = app;
        this.activity = activity;
        this.inflater = inflater;
        
        // While an image loads, a stub drawable shows; empty and failed URIs get their own
        // drawables. Images are cached on disk but not in memory, and RGB_565 uses 16 bits per
        // pixel instead of ARGB_8888's 32.
        imageOptions = new DisplayImageOptions.Builder().
                showImageOnLoading(R.drawable.ic_stub).
                showImageForEmptyUri(R.drawable.ic_empty).
                showImageOnFail(R.drawable.ic_error).
                cacheInMemory(false).
                cacheOnDisk(true).
                bitmapConfig(Bitmap.Config.RGB_565).
                build();
        
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(app).
                memoryCacheExtraOptions(160, 106).
                build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so this configuration applies to all of its
        // users, not just this adapter.
        imageLoader.init(configuration);
        
    }
    public void clearCache(){
        // Shuts down the shared loader; a new adapter's constructor initialises it again.
        imageLoader.destroy();
    }
    @Override
    public int getCount(){
    	// A null list of all packs yields zero rows. The count then adds the visible packs, the
    	// placeholders (only while more levels are shown) and the More Levels panels (only while
    	// the list is filtered).
    	List<LevelPack> allPacks = activity.getVisibleLevelPacks(false);
        if(allPacks!=null){
                List<LevelPack> visiblePacks = activity.getVisibleLevelPacks(true);
                return visiblePacks.size()+(activity.isMoreLevelsShown()?app.getMoreLevelsCount():0 )+(activity.isPackListFiltered()?app.getMoreLevelsInfoCount():0 );
        }else{
            return 0;
        }
    }


    @Override
    public Object getItem(int i) {
        // Rows are built from the position alone, so no item object is exposed.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, final ViewGroup parent){
    	List<LevelPack> allPacks = activity.getVisibleLevelPacks(false);
        // The "false" list counts every pack and is used to number placeholders; the "true" list
        // holds the packs that get their own rows.
        List<LevelPack> visiblePacks = activity.getVisibleLevelPacks(true);
        Round firstAvailableRound = null;
        String curLocale = LocaleUtils.getLocale(activity.getApplicationContext());
        
        String imgUri = null;
        LevelPack curPack = null;
        String packId = null;
        MoreLevelsInfo moreLevelsInfo = null;
        int packIndex = -1;
        // 0 means a bundled pack, 1 a downloadable pack, 2 a placeholder and 3 a More Levels
        // panel. For downloadable packs, subType is 0 when unzipped, 1 when downloading and 2 when
        // not downloaded.
        int type = 0;
        int subType = -1;
        // A row past the packs and the placeholders is a More Levels panel. This applies only
        // while there are more-levels infos.
        if(app.getMoreLevelsInfoCount()>0&&i>visiblePacks.size()-1+(activity.isMoreLevelsShown()?app.getMoreLevelsCount():0)){//This is a More Levels Panel
        	imgUri = "drawable://"+R.drawable.level_more;
        	List<MoreLevelsInfo> infos = app.getMoreLevelsInfos();
            type = 3;
            
        	// Converts the row position into an index into infos. With 5 visible packs and 3
        	// placeholders, row 8 gives 8 - (4 + 3) - 1 = 0, so it is the first info.
        	moreLevelsInfo = infos.get(i-(visiblePacks.size()-1+(activity.isMoreLevelsShown()?app.getMoreLevelsCount():0))-1);
        	// A panel whose package id matches the current version's new-version id gets a
        	// different image. Any exception in this lookup leaves the plain image.
        	try{
        		if(moreLevelsInfo.getPackageId().equals(app.getCurrentVersion().getGameData().getNewVerId())){
        			imgUri = "drawable://"+R.drawable.level_more_nv;
        		}
        	}catch(Exception ex){
        		
        	}
        }else if(i>visiblePacks.size()-1){//This is 'to be implemented' Panel
            type = 2;
            imgUri = "drawable://"+R.drawable.level_under_coustruction;
            // Placeholders are numbered after all packs. With 5 visible and 5 total packs, row 5
            // gets 5 - 4 + 5 = 6 and row 7 gets 8.
            packIndex = i-(visiblePacks.size()-1)+allPacks.size();
            packId = app.buildLevelPackId(app.getLevelIdPrefix(), packIndex);
        }else{
            curPack = visiblePacks.get(i);
            // Indexes are zero-based and shown one-based, so idx 0 is labelled "#1".
            packIndex = curPack.getIdx()+1;
            packId = curPack.getId();
            // Packs with an idx below the base level count are read from assets; the rest are
            // downloadable.
            if(curPack.getIdx()<app.getBaseLevelCount()){
                type = 0;
                List<Round> orderedList = activity.getPackCache().getRounds(packId);
                if(orderedList!=null&&orderedList.size()>0){
                	firstAvailableRound = orderedList.get(0);
                }
            	if(firstAvailableRound!=null){  
            		// The thumbnail is the background of the pack's first cached round. Without a
            		// round, the error drawable is shown.
            		imgUri = "assets://"+packId+File.separator+firstAvailableRound.getLevel().getBg();
            	}else{
            		imgUri = "drawable://"+R.drawable.ic_error;
                }
            }else{
                type = 1;//downloadable packs section
                if(app.isUnzipped(packId)){
                    subType = 0;
                    
                    List<Round> orderedList = activity.getPackCache().getRounds(packId);
                    if(orderedList!=null&&orderedList.size()>0){
                    	firstAvailableRound = orderedList.get(0);
                    }
                    
                	if(firstAvailableRound!=null){  
                		imgUri = "file://"+firstAvailableRound.getLevelPackDir().getPath()+File.separator+firstAvailableRound.getLevel().getBg();
                	}else{
                		imgUri = "drawable://"+R.drawable.ic_error;
                    }
                }else{
                	if(app.hasDownload(packId)){
	                    subType = 1;
	                    imgUri = "drawable://"+R.drawable.level_downloading;
                	}else{
	                    subType = 2;
	                    imgUri = "drawable://"+R.drawable.level_download;
                	}
                }
            }
        }
        
        ViewHolder holder = null;

        // Inflation and lookups happen only for a new view; recycled views reuse the holder stored
        // in their tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.ftdsmi2like_levelpacks_list_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.image);
            holder.lock = (ImageView)convertView.findViewById(R.id.lock);
            holder.play = (ImageView)convertView.findViewById(R.id.play);
            holder.header = (TextView)convertView.findViewById(R.id.header);
            holder.header2 = (TextView)convertView.findViewById(R.id.header2);
            holder.result = (TextView)convertView.findViewById(R.id.result);
            holder.resultHeader = (TextView)convertView.findViewById(R.id.result_header);
            
            // Alpha ranges from 0 to 255, so 200 leaves the lock and play icons slightly
            // transparent.
            holder.lock.setAlpha(200);
            holder.play.setAlpha(200);
            holder.stars = convertView.findViewById(R.id.stars);
            holder.restartButton = (ImageButton)convertView.findViewById(R.id.restart_bttn);
            // A focusable button inside a list row would keep the row itself from getting item
            // clicks.
            holder.restartButton.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Only More Levels panels keep packIndex at -1; they show the fixed label in header2
        // instead of a number.
        if(packIndex>-1){
	        holder.header.setVisibility(View.VISIBLE);
	        holder.header2.setVisibility(View.INVISIBLE);
	        holder.header.setText("#"+packIndex);
        }else{
	        holder.header.setVisibility(View.INVISIBLE);
	        holder.header2.setVisibility(View.VISIBLE);
	        holder.header2.setText(R.string.more_levels);
        }
        
        // Recycled views keep the state of the row they last showed, so every row starts from
        // these defaults before its kind changes them.
        holder.lock.setVisibility(View.VISIBLE);
        holder.play.setVisibility(View.VISIBLE);
        holder.restartButton.setVisibility(View.INVISIBLE);
        holder.restartButton.setOnClickListener(null);
        holder.stars.setVisibility(View.INVISIBLE);
        
        if(type==3){//More Levels Panel
                holder.lock.setVisibility(View.INVISIBLE);
                holder.play.setVisibility(View.INVISIBLE);

                // The panel text is localized to the device locale; a null fallback is passed.
                holder.resultHeader.setText(LocaleUtils.localize(LocaleUtils.getLocale(app), moreLevelsInfo.getText(), null));
                holder.result.setText("");
        }else if(type==2){//"To be implemented" Panel
                holder.lock.setVisibility(View.INVISIBLE);
                holder.play.setVisibility(View.INVISIBLE);

                holder.resultHeader.setText(R.string.date_expected);
                // The placeholder shows pack names localized to the current locale, with "???" as
                // the fallback.
                holder.result.setText(LocaleUtils.localize(curLocale, app.getPackNames(), "???").toString());
        }else if(type==1){// Downloadable levels section
            if(subType==0){
                // A locked pack is labelled "Completed" here. It shows the star threshold and
                // hides play; stars appear only when saved data exists.
                if(activity.getPackCache().isLocked(curPack)){//Completed
                	if(app.hasSavedData(packId)){
                		holder.stars.setVisibility(View.VISIBLE);
	                }
                    holder.resultHeader.setText(R.string.level_pack_stars_threshold);
                    holder.result.setText(curPack.getStarThreshold()+"");
                    holder.play.setVisibility(View.INVISIBLE);
                }else{//Started
                    holder.stars.setVisibility(View.VISIBLE);
                    holder.resultHeader.setText(R.string.found_diffs);
                
                    holder.result.setText(activity.getPackCache().getProgressText(packId));
                    holder.lock.setVisibility(View.INVISIBLE);
                }
            }else if(subType==1){//Downloading
                holder.resultHeader.setText(R.string.status);
                holder.result.setText(R.string.downloading);
                holder.lock.setVisibility(View.INVISIBLE);
                holder.play.setVisibility(View.INVISIBLE);
            }else if(subType==2){//Not downloaded
                holder.resultHeader.setText(R.string.status);
                // The text differs for a pack that is purchased yet not downloaded.
                if(!app.isPurchased(packId)){
                    holder.result.setText(R.string.not_downloaded);
                }else {
                	holder.result.setText(R.string.not_downloaded_error);
				}
                holder.lock.setVisibility(View.INVISIBLE);
                holder.play.setVisibility(View.INVISIBLE);
            }
        }else if(type==0){//Local levels
            if(activity.getPackCache().isLocked(curPack)){//Completed
            	if(app.hasSavedData(packId)){
            		holder.stars.setVisibility(View.VISIBLE);
                }
                
                holder.resultHeader.setText(R.string.level_pack_stars_threshold);
                holder.result.setText(curPack.getStarThreshold()+"");
                holder.play.setVisibility(View.INVISIBLE);
            }else{//Started
                holder.resultHeader.setText(R.string.found);
                holder.result.setText(activity.getPackCache().getProgressText(packId));
                holder.stars.setVisibility(View.VISIBLE);
                holder.lock.setVisibility(View.INVISIBLE);
            }
        }
        
        // The restart button is offered only for packs with local content (bundled, or
        // downloadable and unzipped) and only when saved data exists.
        if(type == 0||(type==1&&subType==0)){
        	if(app.hasSavedData(packId)){
        		holder.restartButton.setVisibility(View.VISIBLE);
        		// Copied into finals so the click listener captures this row's values, not
        		// whatever the holder shows later.
        		final String resetPackId = packId;
        		final int displayIndex = packIndex;
	        	holder.restartButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
		        		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		        		alert.setTitle(app.getString(R.string.reset_level));
		        		alert.setMessage(String.format(app.getString(R.string.reset_level_packs_desc), "#"+displayIndex)); 
		        		alert.setPositiveButton(app.getString(R.string.ok), new DialogInterface.OnClickListener(){
				            public void onClick(DialogInterface dialog, int whichButton){
				            	// The list is refreshed only when the reset reports success: the
				            	// packs are reloaded, the star counter is updated and the rows are
				            	// redrawn.
				            	if(app.resetLevelPack(resetPackId)){
					            	activity.reloadPacks();
	
					            	activity.updateStarCounter();
									notifyDataSetChanged();
				            	}
				            }
				        });
		        		alert.setNegativeButton(app.getString(R.string.no), new DialogInterface.OnClickListener(){
				            public void onClick(DialogInterface dialog, int whichButton){
				            }
				        });
		        		alert.show();
					}
				});
        	}
        }
        // Visibility decided above is the signal here: stars are drawn only on rows that made them
        // visible.
        if(holder.stars.getVisibility() == View.VISIBLE){
        	AppUtils.showStars(holder.stars, activity.getPackCache().getWonStars(packId));
        }

        ImageView imageView = holder.image;
        // Called on every bind, so a recycled view's old image is replaced by this row's URI.
        imageLoader.displayImage(imgUri, imageView, imageOptions, loadingListener);
        
        return convertView;
    }

    private static class FadeInListener extends SimpleImageLoadingListener{
        /**
         * Static and synchronized, so it is shared across adapter instances and threads. It grows
         * with each distinct URI and is never cleared here.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
            // Only the first successful load of a URI fades in over 500 ms; later loads of the
            // same URI appear without animation.
            if(loadedImage!=null&&!loadedUris.contains(imageUri)){
                FadeInBitmapDisplayer.animate(view, 500);
                loadedUris.add(imageUri);
            }
        }
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    private class ViewHolder{
        public ImageView image;
        public ImageView lock;
        public ImageView play;
        public TextView header;
        public TextView header2;
        public TextView result;
        public TextView resultHeader;
        public View stars;
        public ImageButton restartButton;
    }
}
