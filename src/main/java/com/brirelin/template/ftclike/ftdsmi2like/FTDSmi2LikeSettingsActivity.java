/*
 * Settings screen that overrides only getGameApplication, widening the cast so the inherited
 * FTD3-like screen runs on any FTCGameLikeApplication.
 */
package com.brirelin.template.ftclike.ftdsmi2like;

import com.brirelin.template.ftclike.FTCGameLikeApplication;
import com.brirelin.template.ftclike.ftd3like.FTD3LikeSettingsActivity;

/**
 * Settings screen of the Smi2-like main menu: the FTD3-like settings on an application that is
 * not an FTD3LikeApplication.
 */
public class FTDSmi2LikeSettingsActivity extends FTD3LikeSettingsActivity {

	@Override
	public FTCGameLikeApplication getGameApplication() {
		// Throws ClassCastException unless the application extends FTCGameLikeApplication.
		return (FTCGameLikeApplication) getApplication();
	}
}
