/*
 * Runs a game's main menu screen on top of the shared game-menu base class. onCreate fills in the
 * title texts and wires the levels, share, license and settings buttons. onResume refreshes the
 * coin count. updateNotice can turn the notice area into a prompt to download new levels, then
 * calls the subclass hook. Subclasses supply the game name, progress title, levels screen class
 * and refresh hook. The application object must be an FTD3LikeApplication, because every accessor
 * here casts to it.
 */
package com.brirelin.template.ftclike.ftd3like;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.bravaren.template.TemplateApplication;
import com.brirelin.template.ASimpleApplication;
import com.brirelin.template.AppUtils;
import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeApplication;
import com.brirelin.template.ftclike.FTCGameLikeMainActivity;

public abstract class FTD3LikeMainActivity extends FTCGameLikeMainActivity {

	/**
	 * The four abstract members below are what a concrete game must supply; onCreate and
	 * updateNotice call them.
	 */
	public abstract String getGameName();
	public abstract String getProgressTitle();
	public abstract void onMenuRefreshed();
	public abstract Class getLevelsActivityClass();
	
	/**
	 * Both base-class accessors return the same cast application, so the base screen and this one
	 * share one state object.
	 */
	@Override
	protected ASimpleApplication getSimpleApp() {
		return getFtd3Application();
	}

	@Override
	protected FTCGameLikeApplication getGameApplication() {
		return getFtd3Application();
	}
	
	@Override
	public void showLayout() {
		setContentView(R.layout.ac_main_ftd3_like);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title doubles as a tap counter; clickCount is not declared in this class, so taps
		// keep adding up for as long as its owner lives.
		TextView gameName = (TextView) findViewById(R.id.ftd3like_menu_game_name);
		gameName.setText(getGameName());
		gameName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// repeated taps on the title switch the hidden mode on
				clickCount++;
				// From the seventeenth tap on, every further tap sets forced-online to true again;
				// nothing here turns it back off.
				if (clickCount >= 17) {
					getFtd3Application().setForcedOnline(true);
				}
			}
		});
		TextView progressTitle = (TextView) findViewById(R.id.ftd3like_menu_progress_title);
		progressTitle.setText(getProgressTitle());
		
		View levelsButton = this.findViewById(R.id.bttn_levels); 
		// Some menu layouts have no levels button, so it is wired only when present.
		if (levelsButton != null) {
			levelsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(asActivity(), getLevelsActivityClass());
					// CLEAR_TOP brings an existing levels screen in the task to the front and
					// drops the screens above it, rather than stacking a second copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		
		this.findViewById(R.id.bttn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Share Button Menu");
				// Rounds are counted from zero, so a current round of 4 is shared as level 5; the
				// game id fills the second format slot and the store page address is appended.
				String shareText = String.format(getString(R.string.i_have_reached_level), TemplateApplication.getInstance().getCurrentRound() + 1, TemplateApplication.getInstance().getGameId()) + " " + "https://play.google.com/store/apps/details?id=" + TemplateApplication.getInstance().getPackageName();
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(sendIntent, getString(R.string.tell)));
			}
		});
		
		this.findViewById(R.id.bttn_cc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Lic Button Menu");
				// The Runnable runs only on Yes; No gets null, so it just closes the dialog.
				AppUtils.showConfirmDialog(asActivity(), getString(R.string.cc_license_dlg_title), getString(R.string.cc_license_dlg_message), new Runnable() {
					@Override
					public void run() {
						FlurryAgent.logEvent("Lic Button Menu Visit");
						Intent visitLicenseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://creativecommons.org/licenses/by-sa/4.0/"));
						startActivity(visitLicenseIntent);
					}
				}, null, getString(R.string.yes), getString(R.string.no));
			}
		});
		
		this.findViewById(R.id.bttn_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(asActivity(), FTD3LikeSettingsActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Read on every resume, not once, because the coin balance can change elsewhere, for
		// example through purchases in the settings screen.
		int coins = getFtd3Application().getCoinsCount();
		TextView cointsLabel = (TextView) findViewById(R.id.ftd3like_menu_coins); 
		cointsLabel.setText(coins + "");
	}
	
	protected FTD3LikeApplication getFtd3Application() {
		return (FTD3LikeApplication) getApplication();
	}
	
	@Override
	protected void onStartGame() {
		super.onStartGame();
		// The selected round is cleared only after the base class has started the game.
		getFtd3Application().clearSelectedRound();
	}

	@Override
	protected void updateNotice() {
		super.updateNotice();
		ImageButton bttn = (ImageButton) findViewById(R.id.notice_bttn);
		
		ImageButton st_bttn = (ImageButton) findViewById(R.id.notice_download_bttn);
		TextView st_txt = (TextView) findViewById(R.id.notice_txt);
		
		// Hide the download button and drop its listener first, so a prompt from an earlier
		// refresh never lingers when levels are no longer pending.
		if (st_bttn != null) {
			st_bttn.setVisibility(View.INVISIBLE);
			st_bttn.setOnClickListener(null);
		}
		
		// The download prompt may only take the notice area when the base notice button is hidden.
		// The notice text is assumed to exist whenever the download button does.
		if (bttn.getVisibility() == View.INVISIBLE) {
			if ((st_bttn != null) && getFtd3Application().hasLevelsToDownload()) {
				st_bttn.setVisibility(View.VISIBLE);
				st_txt.setVisibility(View.VISIBLE);
				st_txt.setText(R.string.new_levels_are_available_for_download);
				st_bttn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(asActivity(), getLevelsActivityClass());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
			}
		}
		// The subclass hook runs at the end of every refresh, including the one started after a
		// reset.
		onMenuRefreshed();
	}
	
	@Override
	protected void onResetConfirmed() {
		// After a reset only the notice area is rebuilt.
		updateNotice();
	}
}
