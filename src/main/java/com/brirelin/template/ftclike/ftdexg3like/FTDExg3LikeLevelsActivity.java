/*
 * Shows a one-time help image before the levels activity opens. openLevelsScreen goes straight to
 * startLevelsActivity once the how-to is marked shown. Otherwise showHelp reveals the overlay,
 * loads a hint bitmap from assets through a chain of fallbacks, and marks the how-to shown. The
 * overlay's OK button hides it, drops the bitmap and then starts the levels activity. onCreate has
 * to run first, because it looks up the overlay views that the other methods use.
 */
package com.brirelin.template.ftclike.ftdexg3like;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.ftd3like.FTD3LikeLevelsActivity;

public class FTDExg3LikeLevelsActivity extends FTD3LikeLevelsActivity {

    protected View helpView;
    protected ImageView helpImage;

    @Override
    public void initLayout() {
        setContentView(R.layout.ac_levels_ftdexg3like);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helpView = findViewById(R.id.help);
        helpImage = (ImageView) findViewById(R.id.help_image);
        // The overlay starts hidden, and only showHelp makes it visible.
        helpView.setVisibility(View.INVISIBLE);

        View ok = findViewById(R.id.help_ok);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helpView.setVisibility(View.INVISIBLE);
                    // Clearing the image lets the hint bitmap go once the overlay is closed, since
                    // it is reloaded on every showHelp.
                    helpImage.setImageBitmap(null);
                    startLevelsActivity();
                }
            });
        }
    }

    @Override
    public void openLevelsScreen() {
        if (TemplateApplication.getInstance().isHowtoShown()) {
            startLevelsActivity();
        } else {
            showHelp();
        }
    }

    public void showHelp() {
        helpView.setVisibility(View.VISIBLE);

        // Each failed load leaves helpBitmap null, so the next candidate is tried: the game-locale
        // or device-locale jpg, then hint.jpg, then hint_en.jpg, then png files.
        Bitmap helpBitmap = null;

        String gameLocale = TemplateApplication.getInstance().getGameLocale();
        if (gameLocale != null) {
            helpBitmap = Utils.loadAssetBitmap(this, "hint_" + gameLocale + ".jpg");
        } else {
            helpBitmap = Utils.loadAssetBitmap(this, "hint_" + LocaleUtils.getLocale(getFtdApplication()) + ".jpg");
        }

        if (helpBitmap == null) {
            helpBitmap = Utils.loadAssetBitmap(this, "hint.jpg");
        }

        if (helpBitmap == null) {
            helpBitmap = Utils.loadAssetBitmap(this, "hint_en.jpg");
        }

        if (helpBitmap == null) {
            String locale = LocaleUtils.getLocale(getFtdApplication());
            // Only the "ru" locale tries hint_ru.png before the generic hint.png.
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

        // The how-to is marked shown even if every load failed, so later calls to openLevelsScreen
        // skip the overlay.
        TemplateApplication.getInstance().markHowtoShown();
    }
}
