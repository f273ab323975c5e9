/*
 * Main menu activity whose buttons, each wired only if the layout from showLayout has it, start
 * the game, reset progress, show the help overlay or open the coin shop. The first start press
 * records that help was shown and displays it, and the help OK button then launches the game;
 * later presses launch directly. Back hides the help overlay before it leaves the activity.
 */
package com.bravaren.template;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

public class MainActivity extends BaseActivity {

	/**
	 * Set by the start button's first press and cleared by the howto button; decides whether
	 * closing help launches the game.
	 */
	protected boolean launchGameAfterHelp;

	protected View helpView;
	protected ImageView helpImage;

	/**
	 * Overridable layout hook; the layout must provide help and help_image, which onCreate uses
	 * right after.
	 */
	public void showLayout() {
		setContentView(R.layout.ac_main);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showLayout();
		
		helpView = findViewById(R.id.help);
		helpImage = (ImageView) findViewById(R.id.help_image); 
		helpView.setVisibility(View.INVISIBLE);
		View v = findViewById(R.id.start);
		if (v != null)
		{
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (TemplateApplication.getInstance().isHowtoShown()) {
						onStartGame();
						Intent intent = new Intent(asActivity(), TemplateApplication.getInstance().getGameActivityClass());
						// With CLEAR_TOP, a game activity already running in the task is brought
						// forward and the activities above it are closed.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						TemplateApplication.getInstance().markHowtoShown();
						launchGameAfterHelp = true;
						showHelp();
					}
				}
			});
		}
		v = findViewById(R.id.reset);
		if (v != null)
		{
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
					builder.setTitle(getString(R.string.reset_all_the_progress_the_game));
					builder.setMessage(getString(R.string.all_sets_of_levels_will_start));
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {

					    }
					});
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
							// Progress is reset before the subclass hook runs.
							TemplateApplication.getInstance().resetRound();
							onResetConfirmed();
					    }
					});
					builder.show();
				}
			});
		}
		v = findViewById(R.id.howto);
		if (v != null)
		{
			v.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					launchGameAfterHelp = false;
					showHelp();
				}
			});
		}
		v = findViewById(R.id.get_money);
		if (v != null)
		{
			v.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("Get Coins Button");
					TemplateApplication.getInstance().openCoinsShop(asActivity());
				}
			});
		}
		v = findViewById(R.id.help_ok);
		if (v != null)
		{
			v.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					helpView.setVisibility(View.INVISIBLE);
					helpImage.setImageBitmap(null);
					if (launchGameAfterHelp) {
						onStartGame();
						Intent intent = new Intent(asActivity(), TemplateApplication.getInstance().getGameActivityClass());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			});
		}
		v = findViewById(R.id.vk_panel);
		if (v != null)
		{
			// An empty listener still makes the panel clickable, so its taps are consumed there.
			v.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	protected void onResetConfirmed() {
	}

	/**
	 * Hook run just before the game activity is launched, from either the start button or the help
	 * OK button.
	 */
	protected void onStartGame() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The ad view is hidden unless isAdsFreeBelow(300) returns true.
		if (!TemplateApplication.getInstance().isAdsFreeBelow(300))
		{
			View adview = findViewById(R.id.adview);
			if (adview != null) {
				adview.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		if (!hideHelpIfShown()) {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true only when the overlay was visible; hiding it also releases the help bitmap.
	 */
	public boolean hideHelpIfShown() {
		if (helpView.isShown()) {
			helpView.setVisibility(View.INVISIBLE);
			helpImage.setImageBitmap(null);
			return true;
		}
		return false;
	}

	public void showHelp() {
		helpView.setVisibility(View.VISIBLE);
		// The help image is loaded from assets each time the overlay opens and released when it
		// closes.
		helpImage.setImageBitmap(Utils.loadAssetBitmap(this, "hint.png"));
	}
}
