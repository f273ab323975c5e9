/*
 * Main screen that adds a bonus-levels button. The button opens the pack list activity, or shows a
 * toast when there are no bonus packs. A bulb image is found and hidden at startup.
 */
package com.brirelin.template.ftclike.pfd;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeMainActivity;

public abstract class PFDMainActivity extends FTCGameLikeMainActivity {

	private ImageView bulbView;

	@Override
	public void showLayout() {
		setContentView(R.layout.ac_main_pfd);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bulbView = (ImageView) findViewById(R.id.pfd_bulb);
		// The bulb starts hidden; nothing in this class shows it again.
		bulbView.setVisibility(View.INVISIBLE);
		View pfdBttn = findViewById(R.id.pfd_bttn);
		pfdBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The emptiness check uses getAvailableLevelPacks(true, false), while the list
					// screen uses (true, true), so the two calls can see different sets of packs.
					if (getGameApplication().getAvailableLevelPacks(true, false).getPfdPacks().isEmpty()) {
						Toast.makeText(asActivity(), getString(R.string.no_bonus_levels), Toast.LENGTH_LONG).show();
						return;
					}
				} catch (Exception e) {
					// If the check throws, the error is logged and the list activity still opens.
					Log.e("varrav_tmplt", "PFDMainActivity onCreate e:" + e, e);
				}
				Intent intent = new Intent(asActivity(), getPfdLevelPackActivityClass());
				// NEW_TASK together with CLEAR_TOP reuses an existing list activity and clears the
				// activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Chooses which activity the bonus button opens; the list is opened only through this method.
	 */
	public Class<PFDLevelPackActivity> getPfdLevelPackActivityClass() {
		return PFDLevelPackActivity.class;
	}
}
