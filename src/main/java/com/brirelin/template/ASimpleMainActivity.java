/*
 * Main menu activity that adds startup work and lifecycle hooks on the app object. onCreate runs
 * three separate steps, each in its own try block so that a failure in one does not stop the next:
 * a postponed request, the optional privacy dialog, and event logging based on intent extras.
 * onStart and onStop refresh update parameters when an update system exists and report the
 * activity to the app as resumed or paused. onResume claims pending rewards, and showHelp picks a
 * help image by locale.
 */
package com.brirelin.template;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bravaren.template.MainActivity;
import com.bravaren.template.Utils;
import com.brirelin.common.locale.LocaleUtils;
import com.brirelin.common.update.AUpdateSystem;

public abstract class ASimpleMainActivity<T> extends MainActivity {

	protected ASimpleApplication getSimpleApp() {
		return (ASimpleApplication) getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The postponed request is made only when the app flags it as postponed. A failure is
        // logged and does not block the remaining startup steps.
        if (getSimpleApp().isTapjoyPostponed()) {
            try {
                getSimpleApp().requestPostponedTapjoy();
            } catch (Exception e) {
                Log.e("TPLT varrav:", "while requestPostponedTapjoyConnect e:" + e, e);
            }
        }
        try {
            // The privacy dialog is tried only when it is enabled, with the app's request code.
            if (getSimpleApp().isPrivacyDialogEnabled()) {
                getSimpleApp().getAdManager().tryToCallPrivacyDialog(this, getSimpleApp().getPrivacyDialogRequestCode());
            }
        } catch (Exception e) {
            Log.e("TPLT varrav:", "while tryToCallPrivacyDialog e:" + e, e);
        }
        try {
            // The usual start type is what getStartType returns when the extra is absent, so the
            // events are logged only for launches carrying another start type.
            if (getStartType() != AUpdateSystem.INTENT_EXTRA_VALUE_AC_START_TYPE_USUAL) {
                // Two events are logged: one keyed only by icon type and one whose key also
                // carries the start type. For example, start type 2 with icon type 5 logs key
                // icon_type_2 with value type_5.
                Utils.logEvent("update", "icon_type", "type_" + getIconType());
                Utils.logEvent("update", "icon_type_" + getStartType(), "type_" + getIconType());
            }
        } catch (Exception e) {
            Log.e("varrav_tmplt", "ASimpleMainActivity cannot fl ic_type e:" + e);
        }
	}

	/**
	 * Returns the usual start type when the extra is missing or reading the intent throws.
	 */
	protected int getStartType() {
	    int t = AUpdateSystem.INTENT_EXTRA_VALUE_AC_START_TYPE_USUAL;
	    try {
	        t = getIntent().getIntExtra("iep_ac_start_type", AUpdateSystem.INTENT_EXTRA_VALUE_AC_START_TYPE_USUAL);
        } catch(Exception e) {
	        // nothing
        }
	    return t;
    }

    protected int getIconType() {
	    // -1 is returned when the extra is absent or reading the intent throws.
	    int t = -1;
	    try {
	        t = getIntent().getIntExtra("iep_icon_type", -1);
        } catch(Exception e) {
	        // nothing
        }
        return t;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
		// The get_money view is handed over before super.onStart, and removeViewIfFullVersion
		// decides whether to remove it.
		getSimpleApp().removeViewIfFullVersion(findViewById(R.id.get_money));
		super.onStart();

        if (getSimpleApp().getUpdateSystem() != null) {
            getSimpleApp().getUpdateSystem().changeSpecificUpdateParams();
        }

        // Paired with onActivityPaused in onStop, so the app is told about each start and stop of
        // this screen.
        getSimpleApp().onActivityResumed(this);
	}

	@Override
	public void onResume() {
        super.onResume();
        getSimpleApp().claimPendingRewards();
	}
	
	@Override
	public void onPause() {
        super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

        if (getSimpleApp().getUpdateSystem() != null) {
            getSimpleApp().getUpdateSystem().changeSpecificUpdateParams();
        }

        getSimpleApp().onActivityPaused(this);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void showHelp() {
		helpView.setVisibility(View.VISIBLE);
		Bitmap helpBitmap;
        // For the ru locale, hint_ru.png is tried first and hint.png is used if it fails to load.
        // Other locales use hint.png directly. A null bitmap is still passed to setImageBitmap.
        if ("ru".equals(LocaleUtils.getLocale(getSimpleApp()))) {
            helpBitmap = Utils.loadAssetBitmap(this, "hint_ru.png");
            if (helpBitmap == null) {
                helpBitmap = Utils.loadAssetBitmap(this, "hint.png");
            }
        } else {
            helpBitmap = Utils.loadAssetBitmap(this, "hint.png");
        }
		helpImage.setImageBitmap(helpBitmap);

	}

}
