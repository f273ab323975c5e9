/*
 * Main menu screen that adds six language flag buttons and a banner ad on top of the inherited
 * screen. onCreate connects each flag to a locale switch. It then builds a BannerManager over the
 * layout's ad container and registers it with the application's ad manager. The banner follows the
 * activity lifecycle: it resumes and is requested in onStart, is unloaded in onStop, and is
 * destroyed and unregistered in onDestroy, so each registration has a matching removal. showHelp
 * chooses a hint image from assets through a chain of fallbacks and marks the how-to as shown.
 */
package com.brirelin.template.ftclike.ftdtim2like;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.brirelin.advar.interstitial.BannerManager;
import com.brirelin.common.Constants;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.ftd3like.FTD3LikeMainActivity;

public abstract class FTDTim2LikeMainActivity
		extends FTD3LikeMainActivity {

	/**
	 * Created in onCreate and used by every later lifecycle callback, so those callbacks rely on
	 * onCreate having run first.
	 */
	private BannerManager adBanner;

	@Override
	public void showLayout() {
		setContentView(R.layout.ac_main_ftdtim2_like_w_flags_no_anclix);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each call is tied to a view id; if a layout lacks one of these flags, setupFlagButton
		// skips it without error.
		setupFlagButton("en", R.id.bttn_flag_en);
		setupFlagButton("ru", R.id.bttn_flag_ru);
		setupFlagButton("de", R.id.bttn_flag_de);
		setupFlagButton("fr", R.id.bttn_flag_fr);
        setupFlagButton("es", R.id.bttn_flag_es);
        setupFlagButton("it", R.id.bttn_flag_it);
		LinearLayout mainView = (LinearLayout) findViewById(R.id.adview);
		// The two AD_WHERE constants and the shared ad manager go to the banner together with the
		// container found just above.
		adBanner = new BannerManager(this, mainView,
				Constants.AD_WHERE.LEVEL_PACKS_LIST_BANNER, Constants.AD_WHERE.MAIN_MENU_BANNER,
				getFtd3Application().getAdManager());
		// Registered as an ad listener here and removed in onDestroy; a registration with no
		// matching removal would keep the manager holding this activity's banner.
		getFtd3Application().getAdManager().addAdVarListener(adBanner);
	}

	@Override
	public void onStart() {
		super.onStart();
		adBanner.onResume();
		// The cast on null decides which manageBannerAd overload the compiler chooses.
		adBanner.manageBannerAd((Constants.AD_TYPE) null);
	}

	@Override
	public void onStop() {
		// The banner is unloaded before super.onStop, while this activity is still in its own stop
		// handling.
		adBanner.unloadBanner();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		adBanner.onDestroy();
		getFtd3Application().getAdManager().removeAdVarListener(adBanner);
		super.onDestroy();
	}

	/**
	 * Clicks compare case-insensitively against the current game locale, so "EN" and "en" count as
	 * the same and cause no restart.
	 */
	private void setupFlagButton(final String lang, int id) {
		View flagBttn = findViewById(id);
		if (flagBttn != null) {
			flagBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String locale = TemplateApplication.getInstance().getGameLocale();
					if (!lang.equalsIgnoreCase(locale)) {
						getFtd3Application().setGameLocale(lang);
						// finish followed by startActivity with the same intent rebuilds the
						// screen after setGameLocale has stored the new language.
						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
				}
			});
		}
	}

    @Override
    public void showHelp() {
        helpView.setVisibility(View.VISIBLE);
        Bitmap bitmap = null;
        // Fallback order, for example with game locale "de": hint_de.jpg, then hint.jpg, then
        // hint_en.jpg, then hint_ru.png (only when the system locale is "ru"), then hint.png. A
        // null game locale uses the system locale in the first step instead.
        String locale = TemplateApplication.getInstance().getGameLocale();
        if (locale != null) {
            String fileName = "hint_" + locale + ".jpg";
            bitmap = Utils.loadAssetBitmap(this, fileName);
        } else {
            String fileName = "hint_" + LocaleUtils.getLocale(getFtd3Application()) + ".jpg";
            bitmap = Utils.loadAssetBitmap(this, fileName);
        }
        if (bitmap == null) {
            String fileName = "hint.jpg";
            bitmap = Utils.loadAssetBitmap(this, fileName);
        }
        if (bitmap == null) {
            String fileName = "hint_en.jpg";
            bitmap = Utils.loadAssetBitmap(this, fileName);
        }
        if (bitmap == null) {
	        String localeStr = LocaleUtils.getLocale(getFtd3Application());
	        if ("ru".equals(localeStr)) {
		        String fileName = "hint_ru.png";
		        bitmap = Utils.loadAssetBitmap(this, fileName);
		        if (bitmap == null) {
			        bitmap = Utils.loadAssetBitmap(this, "hint.png");
		        }
	        } else {
		        bitmap = Utils.loadAssetBitmap(this, "hint.png");
	        }
        }
        // If every lookup failed, bitmap is still null here and is set on the view that way.
        helpImage.setImageBitmap(bitmap);

	    // Runs whether or not any hint image was found.
	    TemplateApplication.getInstance().markHowtoShown();
    }

}
