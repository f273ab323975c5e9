/*
 * Generic game-screen base that loads the current level pack's rounds into a QuestionList, starts
 * them through the abstract startRound, and persists progress. setupViews initialises the shared
 * image loader only once. setupLevelPack builds roundProvider, which recordLevelResult rereads to
 * save every round's saved data as one LevelPackSD, so setupLevelPack must run before any result
 * is recorded. Subclasses supply the content view, image size, round lookup and round start; the
 * image-load callbacks, click handling and several hooks are no-ops here. onDestroy frees the
 * promo dialog and the sound pool.
 */
package com.brirelin.template.ftclike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;

import com.bravaren.template.QuestionList;
import com.brirelin.advar.interstitial.SelfPromoDialog;
import com.brirelin.common.Constants;
import com.brirelin.core.ByteTransform;
import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.ASimpleGameActivity;
import com.brirelin.template.LevelGameState;
import com.brirelin.template.levelpack.storage.ILevel;
import com.brirelin.template.levelpack.storage.ILevelSD;
import com.brirelin.template.levelpack.storage.LevelPackSD;
import com.brirelin.template.levelpack.storage.Round;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Game screen base for the find-the-differences games. The rounds of the current level pack are
 * played in index order; progress is saved as a LevelPackSD after every judged tap.
 */
public abstract class FTCGameLikeActivity<L extends ILevel, LSD extends ILevelSD> extends ASimpleGameActivity<Round<L, LSD>>
		implements View.OnClickListener, ImageLoadingListener {

	/**
	 * A tap in image coordinates together with the display ratios in force when it was made.
	 */
	public static class ClickInfo {
		/**
		 * Tap position in the image's own coordinates, not screen pixels.
		 */
		public final int x, y;
		/**
		 * Display scale at tap time, stored with the tap so it can later be read against the scale
		 * that was in force when the tap was made.
		 */
		public final float ratioW, ratioH;

		public ClickInfo(int x, int y, float ratioW, float ratioH) {
			this.x = x;
			this.y = y;
			this.ratioW = ratioW;
			this.ratioH = ratioH;
		}

		@Override
		public String toString() {
			return "ClickInfo{x=" + x + ", y=" + y + ", ratioW=" + ratioW + ", ratioH=" + ratioH + '}';
		}
	}

	/**
	 * Every round of the current level pack, in idx order.
	 */
	public static class RoundProvider<L extends ILevel, LSD extends ILevelSD> {
		private final List<Round<L, LSD>> roundList;

		public RoundProvider(List<Round<L, LSD>> roundList) {
			// A null list becomes an empty one, so iterating getRoundList never needs a null
			// check.
			this.roundList = roundList == null ? new ArrayList<Round<L, LSD>>() : roundList;
		}

		public List<Round<L, LSD>> getRoundList() {
			// Returns the field itself, not a copy; setupLevelPack and recordLevelResult both
			// iterate this same list.
			return roundList;
		}
	}

	protected View gameView;
	protected RoundProvider<L, LSD> roundProvider;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageOptions;
	/**
	 * Count of the current round's images loaded so far; getLoadingStage reports it.
	 */
	protected int imagesLoadedCount;
	protected SoundPool soundPool;
	protected int wrongSoundId, bonusSoundId;
	protected boolean wrongSoundLoaded, bonusSoundLoaded;
	/**
	 * Display-to-image scale factors; they stay 0 until set, and loadScaledBitmap treats 0 as 1.
	 */
	protected float ratioW, ratioH;
	/**
	 * Set by startLevel before startRound runs, so getRound already returns the new round inside
	 * startRound.
	 */
	protected Round<L, LSD> currentRound;
	/**
	 * Created lazily in showAdvarPromo, reused on later calls, and destroyed in onDestroy.
	 */
	private SelfPromoDialog inGamePromo;

	public abstract void initContentView();

	public abstract ByteTransform getByteTransform();

	public abstract int getImageWidth();

	public abstract int getImageHeight();

	public abstract LevelGameState getRoundAt(int i);

	public abstract Round<L, LSD> findPlayableRound(int idx);

	protected abstract void startRound(int rId, Round<L, LSD> round, boolean isResuming);

	public FTCGameLikeApplication getFtcApplication() {
		// The cast assumes the application is an FTCGameLikeApplication; any other application
		// throws ClassCastException.
		return (FTCGameLikeApplication) getApplication();
	}

	public FTCGameLikeApplication getGameApplication() {
		return getFtcApplication();
	}

	public ASimpleApplication getSimpleApplication() {
		return getFtcApplication();
	}

	public Context getDialogContext() {
		return this;
	}

	public Round<L, LSD> getRound() {
		return currentRound;
	}

	public Round<L, LSD> getCurrentRound() {
		return currentRound;
	}

	/**
	 * Number of the round's images loaded so far; 2 means the background and the differences.
	 */
	public int getLoadingStage() {
		return imagesLoadedCount;
	}

	/**
	 * Decodes the drawable at its own pixel size and scales it by the given ratios. Ratios not set
	 * yet (0) count as 1.
	 */
	public Bitmap loadScaledBitmap(int resId, float ratioW, float ratioH) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled false disables density scaling at decode, so the bitmap keeps the
			// drawable's own pixel size and only ratioW/ratioH resize it.
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
			float rw = ratioW > 0 ? ratioW : 1f;
			float rh = ratioH > 0 ? ratioH : 1f;
			// Each side is truncated after scaling and kept at least 1, because createScaledBitmap
			// rejects zero sizes. For example, 200x100 with ratios 0.5 and 0.004 gives 100x1,
			// since 100*0.004 truncates to 0.
			return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * rw)), Math.max(1, (int) (bitmap.getHeight() * rh)), true);
		} catch (Exception e) {
			// Any failure, including a null from decodeResource that then fails at getWidth,
			// yields null.
			return null;
		}
	}

	protected void showAuthor(String author, String link, boolean isPLink) {
		setLinks(author, link, isPLink);
	}

	public void manageCommingSoon() {
	}

	/**
	 * Saves the progress of the tap, then ends the round if it is finished or skipped.
	 */
	protected void afterTap() {
		// Saving comes first, so progress is stored before the round may end.
		recordLevelResult();
		onLevelSkipped();
	}

	protected void playSound(int soundId) {
		// Does nothing when sound is disabled or the pool is null, as it is after onDestroy.
		if (getSimpleApplication().isSoundEnabled() && soundPool != null) {
			// Full volume on both channels, priority 1, no loop, normal playback rate.
			soundPool.play(soundId, 1, 1, 1, 0, 1f);
		}
	}

	public void initLevelsButton() {
	}

	protected void initGameView(ViewGroup wrapperView) {
	}

	public boolean hasGameView() {
		return false;
	}

	public float getClickPrecision() {
		return 1f;
	}

	public void finishGame() {
		finish();
	}

	/**
	 * Delay in ms before the continue button of the round-end dialog shows.
	 */
	protected int getContinueButtonDelay() {
		return 0;
	}

	@Override
	public void setupViews() {
		initContentView();
		imageLoader = ImageLoader.getInstance();
		// init only when not already initialised, so a later activity reuses the first
		// configuration.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		// ARGB_8888 keeps the transparency of the differences overlay.
		imageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true).build();
		initLevelsButton();
	}

	@Override
	protected void setupLevelPack(QuestionList<Round<L, LSD>> levelPack) {
		// Rounds come from the application for its current pack id, and roundProvider keeps them
		// for recordLevelResult.
		roundProvider = new RoundProvider<L, LSD>(getFtcApplication().getRounds(getFtcApplication().getCurrentLevelPackId()));
		for (Round<L, LSD> round : roundProvider.getRoundList()) {
			// Added in list order, so the pack's item order follows roundList.
			levelPack.addItem(round);
		}
	}

	@Override
	protected void setupGameField(ViewGroup gameField) {
		if (hasGameView()) {
			initGameView(gameField);
		}
	}

	@Override
	public Round<L, LSD> createLevel(int levelIndex) {
		// getRoundAt's LevelGameState must be a Round, or this cast throws ClassCastException; the
		// type arguments are not checked at runtime.
		return (Round<L, LSD>) getRoundAt(levelIndex);
	}

	@Override
	protected void startLevel(int levelIndex, Round<L, LSD> level, boolean replay) {
		// Stored before startRound so getRound and getCurrentRound return the new round inside it.
		currentRound = level;
		startRound(levelIndex, level, replay);
	}

	@Override
	public void showLevelUnavailable() {
		manageCommingSoon();
	}

	/**
	 * The in-game self-promo dialog of the ad config (place ig_td), if it picks one.
	 */
	@Override
	public void showAdvarPromo(boolean shouldUsePref) {
		if (inGamePromo == null) {
			// Built for the in-game text dialog place with this activity and the app's ad manager;
			// the last two arguments are null.
			inGamePromo = new SelfPromoDialog(Constants.AD_WHERE.IN_GAME_TEXT_DIALOG, this, getApp().getAdManager(), getApp(), null, null);
		}
		inGamePromo.showPromo();
	}

	@Override
	protected int getContinueDelay() {
		return getContinueButtonDelay();
	}

	@Override
	protected void onLevelStart() {
	}

	@Override
	protected int getLevelIndex() {
		return 0;
	}

	@Override
	public void goBack() {
		finishGame();
	}

	@Override
	public float getCoinDivisor() {
		return 1f;
	}

	@Override
	public void recordLevelResult() {
		// A fresh LevelPackSD on every call holds the saved data of every round, so each save
		// carries the whole pack's state, not just the current round.
		LevelPackSD<LSD> levelPackSD = new LevelPackSD<LSD>();
		// roundProvider is null until setupLevelPack has run, so that call must come first.
		for (Round<L, LSD> round : roundProvider.getRoundList()) {
			levelPackSD.addLevelSD(round.getLevelSD());
		}
		getFtcApplication().saveLevelPackSD(levelPackSD);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (inGamePromo != null) {
			// The dialog is released together with the activity.
			inGamePromo.destroy();
		}
		if (soundPool != null) {
			soundPool.release();
			// Nulled after release so a later playSound finds no pool and does nothing.
			soundPool = null;
		}
	}
}
