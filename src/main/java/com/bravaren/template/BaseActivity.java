/*
 * Base activity that applies a game-locale override when created and, on every start, refreshes
 * the application's installed-apps cache and self-promo apps before opening a Flurry session that
 * onStop closes. Subclasses overriding these callbacks must call super to keep that pairing.
 */
package com.bravaren.template;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.brirelin.common.locale.LocaleUtils;

public class BaseActivity extends Activity {

	public Activity asActivity() {
		return this;
	}

	public Context getContext() {
		return this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyLocale();
	}

	protected void applyLocale() {
		try {
			String overridenLocale = TemplateApplication.getInstance().getGameLocale();
			// A non-null game locale wins; only without one are the locale aliases applied.
			if (overridenLocale != null)
			{
				LocaleUtils.applyResoucesLocale(overridenLocale, this);
			}
			else
			{
				LocaleUtils.applyResoucesAliaces(TemplateApplication.getInstance().getLocaleAliases(), this);
			}
		} catch (Exception e) {
			Log.e("TPLT app:", "updateResoucesLocale e:" + e, e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		TemplateApplication.getInstance().resetInstalledAppsCache();
		TemplateApplication.getInstance().updateSelfPromoApps(true);
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
