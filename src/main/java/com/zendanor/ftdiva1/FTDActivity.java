/*
 * Runs one round of a spot-the-differences game on two views of the same background plus a third
 * view holding the differences image. startRound clears old marks, hides the views and starts
 * loading the background and differences images. onLoadingComplete waits for both loads, copies
 * the background bitmap into the second view, then builds the three zoom attachers; matrix
 * listeners keep all three views on one transform and move the marks with them. A tap on either
 * background is matched against the level's item zones: a hit adds a mark on both sides, records
 * it in the saved level data and may finish the round. RestoreHandler rebuilds marks from saved
 * progress, and lifecycle callbacks enable, disable, pause or stop the game controller.
 */
package com.zendanor.ftdiva1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendanor.ftdiva1.levelpack.storage.GameData;
import com.zendanor.ftdiva1.levelpack.storage.Level;
import com.zendanor.ftdiva1.levelpack.storage.LevelItem;
import com.zendanor.ftdiva1.levelpack.storage.LevelItemZone;
import com.zendanor.ftdiva1.levelpack.storage.LevelSD;
import com.brirelin.common.Constants;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.core.ByteTransform;
import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.AppUtils;
import com.brirelin.template.ftclike.FTCGameLikeActivity;
import com.brirelin.template.ftclike.FTCGameLikeApplication;
import com.brirelin.template.ftclike.ftd3like.FTD3LikeActivity;
import com.brirelin.template.ftclike.ftd3like.FTD3LikeApplication;
import com.brirelin.template.levelpack.storage.Round;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FTDActivity extends FTD3LikeActivity<Level, LevelSD> implements PhotoViewAttacher.OnViewTapListener, PhotoViewAttacher.OnPhotoTapListener {
	private static final String TAG = "ftd game:";
	/**
	 * Medium zoom of every attacher and the first step of the zoom button; MAX_SCALE is both the
	 * second step and the upper zoom limit.
	 */
	private final static float DEFAULT_SCALE = 1.8f;
	private final static float MAX_SCALE = 2.6f;
	/**
	 * Handed to the base class through getClickPrecision.
	 */
	private final static float CLICK_PRECISION = 3.f;

    /**
     * Created in initGameView; sendHandlerMessage posts to it, and message 1 rebuilds the marks of
     * differences already found.
     */
    private RestoreHandler restoreHandler;

	/**
	 * bgImage receives the loaded background and bgImage2 is given the same bitmap in
	 * onLoadingComplete; itemsImage receives the differences image.
	 */
	ImageView bgImage, bgImage2, itemsImage;
	private ImageView hintView;
	/**
	 * Pixel size of the scaled hint bitmap, used to centre hintView on the hinted item.
	 */
	private int hintWidth, hintHeight;

	private ImageButton helpButton, zoomButton;

	/**
	 * Null until both images of the first round have loaded; onLoadingComplete builds fresh ones
	 * after every pair of loads.
	 */
	PhotoViewAttacher attacher, attacher2, itemsAttacher;

	/**
	 * Length of the current run of wrong taps in which each tap came within 3000 ms of the one
	 * before.
	 */
	int wrongClicks = 0;
	long lastClickTime = 0;


	private Button nextButton;
	private TextView statusText;
	/**
	 * One cached bitmap per mark type 0 to 3, loaded on first use with the ratios current at that
	 * moment.
	 */
	private Bitmap[] markBitmaps = new Bitmap[4];

	/**
	 * Each found item paired with its mark view, on bgImage's parent (left) and bgImage2's parent
	 * (right); addMark appends to both lists together, so they stay the same length. Access is
	 * guarded by locking the list itself.
	 */
	private List<Pair<LevelItem,View>> leftMarks = new ArrayList<Pair<LevelItem,View>>();
	private List<Pair<LevelItem,View>> rightMarks = new ArrayList<Pair<LevelItem,View>>();

    private FindTheChangesView gameController;

	@Override
	public FTCGameLikeApplication getFtcApplication(){
		return getFtdApplication();
	}

	@Override
	public ASimpleApplication getSimpleApplication(){
		return getFtdApplication();
	}

	@Override
	public FTD3LikeApplication<Level, LevelSD, GameData> getFtdApplication(){
		// Unchecked cast: the application object must be an FTD3LikeApplication, or this throws
		// ClassCastException.
		return (FTD3LikeApplication<Level, LevelSD, GameData>) getApplication();
	}

	@Override
	public float getClickPrecision(){
		return CLICK_PRECISION;
	}

	@Override
	public void initContentView(){
		setContentView(R.layout.ac_simple_game_ftd3like_r2);
	}

	@Override
	public ByteTransform getByteTransform(){
		return null;
	}

	@Override
	public int getImageWidth(){
		// Size of the level's coordinate space: item and zone positions use it, taps are mapped
		// into it, and the first matrix change divides the displayed rect by it to get ratioW and
		// ratioH.
		return 720;
	}

	@Override
	public int getImageHeight(){
		return 480;
	}

	private boolean isHalfDone(){
		// True once the saved progress reaches at least 0.5; this gates the skip dialog and
		// clearing the next button's tint.
		return getRound().getLevelSD().getProgress() >= 0.5f;
	}

	private void refreshNextButton(){
		// Only clears the tint, once no round is selected and at least half the level is done.
		// startRound puts the tint back.
		if(!getFtdApplication().isRoundSelected() && isHalfDone()){
			nextButton.getBackground().clearColorFilter();
			nextButton.invalidate();
		}
	}

	@Override
	protected void initGameView(ViewGroup wrapperView){
        // Inflated with no parent and attached to wrapperView only at the end of this method, with
        // full width and height.
        gameView = getLayoutInflater().inflate(R.layout.game, null);
        restoreHandler = new RestoreHandler();

        nextButton = (Button) gameView.findViewById(R.id.bttn_next);
        helpButton = (ImageButton) gameView.findViewById(R.id.bttn_help);
        zoomButton = (ImageButton) gameView.findViewById(R.id.bttn_zoom);

        nextButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);

        // Buttons stay disabled until both images of the round have loaded; onLoadingComplete
        // enables them.
        helpButton.setEnabled(false);
        nextButton.setEnabled(false);
        zoomButton.setEnabled(false);

        statusText = (TextView)gameView.findViewById(R.id.change_status_txt);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Up to 10 streams on the music stream. The load listener is registered before the loads
		// start, so no completion is missed; each flag is set when the completed sample id matches
		// its field.
		soundPool = new SoundPool(10,AudioManager.STREAM_MUSIC,0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if(sampleId==wrongSoundId) wrongSoundLoaded = true;
				if(sampleId==bonusSoundId) bonusSoundLoaded = true;
			}});

		wrongSoundId = soundPool.load(this, R.raw.wrong, 1);
		bonusSoundId = soundPool.load(this, R.raw.bonus, 1);

        bgImage = (ImageView) gameView.findViewById(R.id.image_bg);
        bgImage2 = (ImageView) gameView.findViewById(R.id.image_bg2);
        itemsImage = (ImageView) gameView.findViewById(R.id.image_items);

        // The controller is created and initialised here; lifecycle callbacks later drive it only
        // when it is non-null.
        gameController = new FindTheChangesView();
        gameController.init(this);

        wrapperView.addView(gameView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	}

	public PhotoViewAttacher getAttacher(){
		return attacher;
	}

	/**
	 * clickable sends photo taps to onPhotoTap; otherwise the image's touch listener is cleared,
	 * so that view ignores touches even though it has a view-tap listener.
	 * matrixChangCallbackEnabled installs the listener that mirrors zoom and pan to the other
	 * views.
	 */
	private PhotoViewAttacher createAttacher(ImageView image, boolean clickable, boolean matrixChangCallbackEnabled) {
		PhotoViewAttacher attacher = new PhotoViewAttacher(image);
		Log.e(TAG, "image: "+image+" get attacher:" +attacher);
		attacher.setOnViewTapListener(FTDActivity.this);

		// FIT_XY stretches the image to the view, and scale 1 is the smallest allowed, so the user
		// cannot zoom out past the fitted size.
		attacher.setScaleType(ScaleType.FIT_XY);
		attacher.setMinimumScale(1);
		attacher.setMediumScale(DEFAULT_SCALE);
		attacher.setMaximumScale(MAX_SCALE);

		if(clickable)
			attacher.setOnPhotoTapListener(this);
		else
			image.setOnTouchListener(null);

		if(matrixChangCallbackEnabled){
		   attacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
			   @Override
			   public void onMatrixChanged(RectF rect) {
				   // keep the other background and the items layer on the same matrix as the moved image
				   if(attacher.getImageView() == bgImage){
					   // attacher2's listener is removed while its matrix is set and then put
					   // back, so mirroring bgImage's matrix does not call back here and copy it
					   // onto bgImage again in an endless loop.
					   PhotoViewAttacher.OnMatrixChangedListener oldPosChangeListener = attacher2.getOnMatrixChangeListener();
					   attacher2.setOnMatrixChangeListener(null);
					   attacher2.setDisplayMatrix(attacher.getDisplayMatrix());
					   attacher2.setOnMatrixChangeListener(oldPosChangeListener);

					   // The items attacher has no matrix listener, so its matrix is set directly
					   // and keeps the differences layer aligned.
					   itemsAttacher.setDisplayMatrix(attacher.getDisplayMatrix());
				   } else if (attacher.getImageView() == bgImage2) {
					   PhotoViewAttacher.OnMatrixChangedListener oldPosChangeListener = FTDActivity.this.attacher.getOnMatrixChangeListener();
					   FTDActivity.this.attacher.setOnMatrixChangeListener(null);
					   FTDActivity.this.attacher.setDisplayMatrix(attacher.getDisplayMatrix());
					   FTDActivity.this.attacher.setOnMatrixChangeListener(oldPosChangeListener);

					   itemsAttacher.setDisplayMatrix(attacher.getDisplayMatrix());
				   }
				   // The ratios are worked out once, at the first matrix change while ratioW is
				   // still 0. Example: a displayed rect 1080 wide and 720 high gives ratioW =
				   // 1080/720 = 1.5 and ratioH = 720/480 = 1.5.
				   if(ratioW == 0){
					   ratioW = rect.width() / getImageWidth();
					   ratioH = rect.height() / getImageHeight();
					   Log.e(TAG, "onMatrixChanged ratioW: " + ratioW + " (" + rect.width() + "/" + getImageWidth() + ")");
					   Log.e(TAG, "onMatrixChanged ratioH: " + ratioH + " (" + rect.height() + "/" + getImageHeight() + ")");
				   }

				   alignMarks();
			   }
		   });
		}
		return attacher;
	}

	/**
	 * Moves and resizes every mark to follow the current zoom: left marks use the first attacher's
	 * display rect and scale, right marks the second's, and both use the shared ratios. Example:
	 * item x 100, ratioW 1.5, mark 40 wide, scale 2, rect left -50 gives leftMargin (150 - 20) * 2
	 * - 50 = 210. If the first rect is null nothing moves; if only the second is null, the right
	 * marks and the layout requests are skipped.
	 */
	public void alignMarks(){
		if(attacher == null){
			Log.e(TAG, "!!!alignMarks mAttacher == null");
			return;
		}
		final RectF displayRect = attacher.getDisplayRect();
		float scale = attacher.getScale();

		if(null != displayRect){
			synchronized (leftMarks){
				for (Pair<LevelItem,View> pair : leftMarks){
					if(pair!=null){
						LevelItem item = pair.first;
						ImageView markImage = (ImageView)pair.second;

						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) markImage.getLayoutParams();
						int ivWidth = markImage.getDrawable().getIntrinsicWidth();
						int ivHeight = markImage.getDrawable().getIntrinsicHeight();

						// The mark's box is its intrinsic size times the zoom; the image matrix
						// below scales the bitmap to fill that box.
						lp.width = (int)((float)ivWidth*scale);
						lp.height = (int)((float)ivHeight*scale);
						lp.leftMargin = (int)(((float)item.getX()*ratioW-ivWidth/2)*scale+displayRect.left);
						lp.topMargin = (int)(((float)item.getY()*ratioH-ivHeight/2)*scale+displayRect.top);

						Matrix mat = markImage.getImageMatrix();

						RectF src = new RectF(0f,0f,(float)ivWidth,(float)ivHeight );
						RectF dst = new RectF(0f,0f,(float)ivWidth*scale,(float)ivHeight*scale );
						// Source and destination share an aspect ratio, so CENTER gives a plain
						// uniform scale by the zoom factor with no offset.
						mat.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
						markImage.setImageMatrix(mat);
					}
				}
			}
			final RectF displayRect2 = attacher2.getDisplayRect();
			float scale2 = attacher2.getScale();
			if(null != displayRect2){
				synchronized (rightMarks){
					for (Pair<LevelItem,View> pair : rightMarks){
						if(pair!=null){
							LevelItem item = pair.first;
							ImageView markImage = (ImageView)pair.second;

							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) markImage.getLayoutParams();
							int ivWidth = markImage.getDrawable().getIntrinsicWidth();
							int ivHeight = markImage.getDrawable().getIntrinsicHeight();

							lp.width = (int)((float)ivWidth*scale2);
							lp.height = (int)((float)ivHeight*scale2);
							lp.leftMargin = (int)(((float)item.getX()*ratioW-ivWidth/2)*scale2+displayRect2.left);
							lp.topMargin = (int)(((float)item.getY()*ratioH-ivHeight/2)*scale2+displayRect2.top);

							Matrix mat = markImage.getImageMatrix();

							RectF src = new RectF(0f,0f,(float)ivWidth,(float)ivHeight );
							RectF dst = new RectF(0f,0f,(float)ivWidth*scale2,(float)ivHeight*scale2 );
							mat.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
							markImage.setImageMatrix(mat);
						}
					}
				}
				((ViewGroup)bgImage.getParent()).requestLayout();
		    	((ViewGroup)bgImage.getParent()).invalidate();
		    	((ViewGroup)bgImage2.getParent()).requestLayout();
		    	((ViewGroup)bgImage2.getParent()).invalidate();
			}
		}
	}

	/**
	 * Creates the hint overlay once, sized by the mean of the two ratios, and adds it to the given
	 * image's parent; the help dialog's action positions it later. Example: ratioW 1.5 and ratioH
	 * 1.3 scale the hint bitmap by 1.4.
	 */
	public void addHintView(ImageView image){
		hintView = new ImageView(FTDActivity.this);
		float ratio = (ratioH+ratioW)/2;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		hintView.setScaleType(ScaleType.MATRIX);

		Bitmap hintBitmap = loadScaledBitmap(R.drawable.hint_area, ratio, ratio);

		hintWidth = hintBitmap.getWidth();
		hintHeight = hintBitmap.getHeight();

		hintView.setImageBitmap(hintBitmap);

		((ViewGroup)image.getParent()).addView(hintView, lp);
	}

	/**
	 * Does nothing when no hint view exists yet or when the visibility is already the requested
	 * one.
	 */
	public void setHintVisibility(int nVisibility){
		if(hintView == null)
			return;
		if(hintView.getVisibility() != nVisibility){
			hintView.setVisibility(nVisibility);
			hintView.invalidate();
		}
	}

	/**
	 * Out-of-range types fall back to type 0 with a log entry. Once a type is cached, the ratios
	 * passed in are ignored, so every later mark of that type keeps the size from the first load.
	 */
	private Bitmap getMarkBitmap(int markType, float ratioW, float ratioH){
		int resId;
		if(markType < 0 || markType > markBitmaps.length - 1) {
			Log.e(TAG, "bad markType in getMarkBitmap markType: " + markType);
			markType = 0;
		}
		// bitmaps are cached per mark type
		if(markBitmaps[markType] != null){
			return markBitmaps[markType];
		}

		switch(markType){
			case 0:
				resId = R.drawable.item_1;
				break;
			case 1:
				resId = R.drawable.item_2;
				break;
			case 2:
				resId = R.drawable.item_3;
				break;
			case 3:
				resId = R.drawable.item_4;
				break;
			default: Log.e(TAG,"unknown markType in getMarkBitmap markType: " + markType); resId = R.drawable.item_1;
		}
		markBitmaps[markType] = loadScaledBitmap(resId, ratioW, ratioH);
		return markBitmaps[markType];
	}

	/**
	 * Builds two separate ImageViews sharing one bitmap, one per background's parent, and records
	 * each in its side's list. If the bitmap is null, nothing is added and the lists stay
	 * unchanged.
	 */
	private void addMark(ViewGroup parent1, ViewGroup parent2, LevelItem item){

		Bitmap markIcon = getMarkBitmap(item.getMarkType(),ratioW,ratioH);

		if(markIcon != null){
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ImageView markImage = new ImageView(FTDActivity.this);

			markImage.setScaleType(ScaleType.MATRIX);
			markImage.setImageBitmap(markIcon);

			parent1.addView(markImage, lp);

			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			markImage = new ImageView(FTDActivity.this);

			markImage.setScaleType(ScaleType.MATRIX);
			markImage.setImageBitmap(markIcon);

			parent2.addView(markImage, lp);

			synchronized (leftMarks){
				// The view just added is found as the parent's last child, since addView without
				// an index appends at the end.
				leftMarks.add(new Pair<LevelItem,View>(item,parent1.getChildAt(parent1.getChildCount()-1)));
			}
			synchronized (rightMarks){
				rightMarks.add(new Pair<LevelItem,View>(item,parent2.getChildAt(parent2.getChildCount()-1)));
			}
		}else{
			Log.e(TAG, "while addMark markIcon== null  " + item);
		}
	}

	/**
	 * Among items not yet found, returns the one with a zone that contains the click and whose
	 * centre is nearest to it. Example: a zone of radius 30 at distance 20 and one of radius 50 at
	 * distance 10 both contain the click, and the second wins. Ties keep the first item met,
	 * because the comparison is strict. Any exception yields null.
	 */
	private LevelItem findItemAt(Level level, FTCGameLikeActivity.ClickInfo clickInfo){
		LevelItem item = null;
		try{
			Log.d(TAG, "checkClick clickInfo:"+clickInfo.toString());

			float minDist = Float.MAX_VALUE;

			// nearest not yet found item whose zone contains the click
			for(LevelItem cItem : level.getItems()){
				if(cItem.isFound()) continue;

				for(LevelItemZone zone : cItem.getZones()){
					final float currDist;
					// Short-circuit evaluation means currDist is only assigned, and compared, for
					// zones that contain the click.
					if(isInZone(clickInfo, zone) && (currDist = distanceToZone(clickInfo, zone)) < minDist){
						item = cItem;
						minDist = currDist;
					}
				}
			}
		}
		catch(Exception e){
			Log.e("ftc","pixel is out of image clickInfo:"+clickInfo+" e: "+e);
			item = null;
		}
		return item;
	}

	/**
	 * The boundary counts as inside: a click exactly r away from the centre is a hit.
	 */
	private static boolean isInZone(FTCGameLikeActivity.ClickInfo clickInfo, LevelItemZone zone){
		final float r = zone.getR();
		return distanceToZone(clickInfo, zone) <= r;
	}

	private static float distanceToZone(FTCGameLikeActivity.ClickInfo clickInfo, LevelItemZone zone){
		final float x = zone.getX();
		final float y = zone.getY();

		// Plain Euclidean distance in level coordinates; example: click (10, 0) and zone centre
		// (13, 4) give sqrt(9 + 16) = 5.
		return (float) Math.sqrt((clickInfo.x-x)*(clickInfo.x-x) + (clickInfo.y-y)*(clickInfo.y-y));
	}

	@Override
	protected void startRound(int rId, Round<Level, LevelSD> round, boolean isResuming){
		imagesLoadedCount = 0;
		ViewGroup parent = (ViewGroup)bgImage.getParent();

		synchronized (leftMarks){
			for (Pair<LevelItem,View> pair : leftMarks){
				if(pair!=null)
					parent.removeView(pair.second);
			}
			leftMarks.clear();
		}

		parent = (ViewGroup)bgImage2.getParent();

		synchronized (rightMarks){
			for (Pair<LevelItem,View> pair : rightMarks){
				if(pair!=null)
					parent.removeView(pair.second);
			}
			rightMarks.clear();
		}

		bgImage.setVisibility(View.INVISIBLE);
		bgImage2.setVisibility(View.INVISIBLE);
		itemsImage.setVisibility(View.INVISIBLE);

		String bgRef, diffRef;
		String packAssetsFolder = getFtdApplication().getCurrentLevelPackId();
        if(!round.isExternal()){
            bgRef = "assets://" + (packAssetsFolder == null ? "" : packAssetsFolder+"/") + round.getLevel().getBg();
            diffRef = "assets://" + (packAssetsFolder == null ? "" : packAssetsFolder+"/") + round.getLevel().getDiff();
        }else{
            bgRef = "file://" + round.getLevelPackDir().getPath() + File.separator + round.getLevel().getBg();
            diffRef = "file://" + round.getLevelPackDir().getPath() + File.separator + round.getLevel().getDiff();
        }

		// A multiply tint dims the next button for the new round; refreshNextButton clears it once
		// skipping is allowed.
		nextButton.getBackground().setColorFilter(0x33666666, PorterDuff.Mode.MULTIPLY);
		imageLoader.displayImage(bgRef, bgImage, imageOptions, this);

		imageLoader.displayImage(diffRef, itemsImage, imageOptions, this);
		// The game loop is reset only for a fresh round, so a resumed round keeps its loop state.
		if(!isResuming)
			gameController.getLoop().reset();

        showAuthor(round.getLevel().getAuthor(), round.getLevel().getAuthorLink(), false);
	}

	@Override
	public boolean hasGameView(){
		return true;
	}

	/**
	 * The handler was created in initGameView with no looper argument, so the message is handled
	 * on that thread's looper, not on the caller's thread.
	 */
	public void sendHandlerMessage(int whatMsg){
		Message msg = restoreHandler.obtainMessage(whatMsg);
		restoreHandler.sendMessage(msg);
	}

    @Override
    public void onStart(){
        Log.d(TAG, "FTDActivity onStart");
        super.onStart();
    }

    @Override
    public void onResume(){
        // The controller is enabled in onResume and disabled in onPause, resumed in onRestart and
        // paused in onStop; the null checks cover callbacks that arrive before initGameView.
        super.onResume();
        if(gameController !=null)
            gameController.setEnabled(true);
    }

    @Override
    public void onPause(){
        super.onPause();
        if(gameController !=null)
            gameController.setEnabled(false);
    }

    @Override
    public void onRestart(){
        super.onRestart();
        if(gameController !=null)
            gameController.resume();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(gameController !=null)
            gameController.pause();
    }

	@Override
	public void onDestroy(){
        super.onDestroy();
	}

	/**
	 * Message 1 gives every item its list position as index plus its saved found flag, adds marks
	 * for the found ones, aligns them and refreshes the status text. Any other message code is
	 * ignored.
	 */
	public final class RestoreHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case 1:
					// restore marks of the differences already found in this level
					LevelSD levelSD = getRound().getLevelSD();
					int idx = 0;
					for (LevelItem item : getRound().getLevel().getItems()) {
						// An item's index is its position in the level's list, the same value
						// onPhotoTap stores through getIdx.
						boolean found = levelSD.isDifferenceFound(idx);
						item.init(idx, found);
						if (found)
							addMark((ViewGroup) bgImage.getParent(), (ViewGroup) bgImage2.getParent(), item);
						idx++;
					}
					alignMarks();
					statusText.setText(String.format(getString(R.string.diff_found), getRound().getLevel().getFoundCount(), getRound().getLevel().getItems().size()));

					break;
			}
		}
	}

	/**
	 * The next button refuses with a message when a round was picked by hand, offers the paid skip
	 * dialog at half progress and otherwise shows the round cost. Help picks a random unfound item
	 * by shuffling and offers a paid hint. Zoom goes to the default scale when below it, else to
	 * the maximum: 1 becomes 1.8, while 1.8 or 2.2 becomes 2.6.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "Game onClick view:"+v);

		final int vId = v.getId();
		if(vId == R.id.bttn_next){
			if(getFtdApplication().isRoundSelected())
				AppUtils.showMessageDialog(this, getString(R.string.not_available), getString(R.string.postpone_na_replay), null, getString(R.string.ok));
			else if(isHalfDone())
				showSkipDialog(getFtdApplication().getSkipCost(), getString(R.string.postpone_level), "Skip Level", new Runnable() {
					@Override
					public void run() {
						hideHint();
						gameController.getLoop().hideHint();
					}
				});
			else
				AppUtils.showMessageDialog(this, getString(R.string.not_available), String.format(getString(R.string.postpone_na_logic), getFtdApplication().getRoundCost(currentRound)), null, getString(R.string.ok));
		}else if(vId == R.id.bttn_help){
			if(hintView == null)
				addHintView(bgImage);

			final List<LevelItem> items = new ArrayList<LevelItem>();

			for(LevelItem item : getRound().getLevel().getItems()){
				if(!item.isFound())
					items.add(item);
			}

			if(!items.isEmpty() && hintView != null){
				Collections.shuffle(items);

				final LevelItem hintItem = items.get(0);

				showHintDialog(getFtdApplication().getHintCost(), getString(R.string.show_area), "Show Area", new Runnable() {
					@Override
					public void run() {
						// The hint margins below use only the ratios, without the scale and
						// display offset that alignMarks applies, so they match the unzoomed view
						// set here.
						if(attacher.getScale() > 1)
							attacher.setScale(1, true);

						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hintView.getLayoutParams();

						lp.leftMargin = (int) (hintItem.getX()*ratioW)-hintWidth/2;
						lp.topMargin = (int)(hintItem.getY()*ratioH)-hintHeight/2;
						hintView.setLayoutParams(lp);

						gameController.getLoop().showHint();
					}
				});
			}
		}else if(vId == R.id.bttn_zoom){
			if(this.attacher.getScale() < DEFAULT_SCALE)
				this.attacher.setScale(DEFAULT_SCALE, true);
			else
				this.attacher.setScale(MAX_SCALE,true);
		}
	}

	public ImageView getHintView(){
		return hintView;
	}

	@Override
	public void finishGame(){
		if(gameController != null)
			gameController.stop();
		finish();
	}

	public void hideHint(){
		setHintVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadingComplete(String uri, View view, Bitmap bmp){
		imagesLoadedCount++;
		if(view==bgImage)
			bgImage2.setImageBitmap(bmp);

		Log.d(TAG, "onLoadingComplete s: "+uri+" imagesLoadedCount:"+imagesLoadedCount);

		// wait for both the background and the differences image
		if(imagesLoadedCount<2)
			return;
		Log.e(TAG, "imageBg: "+bgImage+" imageBg2:"+bgImage2+" imageItems:"+itemsImage);
		this.attacher = createAttacher(bgImage, true, true);
		this.attacher2 = createAttacher(bgImage2, true, true);
		this.itemsAttacher = createAttacher(itemsImage, false, false);
		Log.e(TAG, "mAttacher: "+this.attacher+" mAttacher2:"+this.attacher2+" mAttacherItems:"+this.itemsAttacher);

		bgImage.setVisibility(View.VISIBLE);
		bgImage2.setVisibility(View.VISIBLE);
		itemsImage.setVisibility(View.VISIBLE);

		helpButton.setEnabled(true);
		nextButton.setEnabled(true);
		zoomButton.setEnabled(true);
		refreshNextButton();
	}

	@Override
	public void onViewTap(View view, float x, float y){
		onPhotoTap(view, x, y);
	}

	@Override
	public void onPhotoTap(View view, float x, float y){
		if(view == bgImage || view == bgImage2){
			if(getRound().isFinishedOrSkipped()) return;

			if(gameController.getLoop().getState() == AppConstants.SceneState.SCENE_STATE_RESTARTING)
				return;

			FTCGameLikeActivity.ClickInfo clickInfo = new FTCGameLikeActivity.ClickInfo((int) (getImageWidth()*x), (int) (getImageHeight()*y), ratioW, ratioH);

			LevelItem item = findItemAt(getRound().getLevel(), clickInfo);

			if(item != null){
				item.setFound(true);

				statusText.setText(String.format(getString(R.string.diff_found), getRound().getLevel().getFoundCount(), getRound().getLevel().getItems().size()));
				playSound(bonusSoundId);
				gameController.getLoop().hideHint();
				hideHint();
				addMark((ViewGroup)bgImage.getParent(),(ViewGroup)bgImage2.getParent(),item);
				getRound().getLevelSD().setDifferenceFound(item.getIdx());
				alignMarks();

				if(getRound().getLevel().isAllItemsFound())
					getRound().setFinishedOrSkipped(true);

				refreshNextButton();
			}else{
				playSound(wrongSoundId);
				// three wrong taps within 3 seconds of each other suggest using a hint
				long diff = System.currentTimeMillis()- lastClickTime;
				if(diff < 3000){
					wrongClicks++;
					if(wrongClicks >= 3){
						wrongClicks = 0;

						new AlertDialog.Builder(getDialogContext())
								.setTitle(getString(R.string.wrong))
								.setMessage(getString(R.string.use_hint))
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {}}).show();
					}
				}else
					wrongClicks = 1;

				lastClickTime = System.currentTimeMillis();
			}
			// Called after every tap on a background that was not ignored, whether it hit or
			// missed.
			afterTap();
		}
	}

	@Override
	public void manageCommingSoon(){
		super.manageCommingSoon();
        TextView levelsHasTxt = (TextView) findViewById(R.id.levels_has);
        TextView levelsExpectedTxt = (TextView) findViewById(R.id.levels_expected);
        TextView updateDateTxt = (TextView) findViewById(R.id.update_date);

        View newVersionTxt = findViewById(R.id.new_version_txt);
        View newVersionBttn = findViewById(R.id.bttn_new_version);

        GameData gameData = getFtdApplication().getCurrentVersion().getGameData();
        if(gameData == null || (gameData.isInitial() && gameData.getExpectedUpdateDate()==null)){
            findViewById(R.id.coming_soon_data).setVisibility(View.INVISIBLE);
            if(newVersionTxt != null)
                newVersionTxt.setVisibility(View.INVISIBLE);
            if(newVersionBttn != null)
                newVersionBttn.setVisibility(View.INVISIBLE);
        }else{
            levelsHasTxt.setText(getFtdApplication().getAvailableLevelCount()+"");
            levelsExpectedTxt.setText(getFtdApplication().getTotalLevelCount()+"");
            updateDateTxt.setText(LocaleUtils.localize(LocaleUtils.getLocale(getFtdApplication()), gameData.getExpectedUpdateDate(), getString(R.string.unknown_update_date)));

            final String newVerId = gameData.getNewVerId();
            if(newVerId == null || getFtdApplication().isAppInstalled(newVerId)){
                if(newVersionTxt != null)
                    newVersionTxt.setVisibility(View.INVISIBLE);
                if(newVersionBttn != null)
                    newVersionBttn.setVisibility(View.INVISIBLE);
            }else{
                if(newVersionBttn != null){
                    newVersionBttn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
                            // Each step has its own try block, so a failed reward request does not
                            // stop the store page from opening.
                            try{
                                getFtdApplication().getAdManager().getRewardManager().requestReward(newVerId, 0, null, Constants.AD_WHERE.NEW_VER_NOTICE.getId());
                            }catch(Exception e){
                                Log.e(TAG, "FTDActivity manageCommingSoon cannot requestReward newVerId:"+newVerId+" e: "+e);
                            }

                            try{
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+newVerId)));
                            }catch(Exception e){
                                Log.e(TAG, "FTDActivity manageCommingSoon cannot startActivity newVerId:"+newVerId+" e: "+e);
                            }
                        }
                    });
                }
            }
        }
	}

	@Override
	protected int getContinueButtonDelay(){
		return getFtdApplication().getContinueButtonDelay();
	}
}
