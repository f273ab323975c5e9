/*
 * Main screen variant that sets its own layout and wires the start button to open the activity
 * returned by getLevelsActivityClass. It does nothing when the layout has no start button.
 */
package com.brirelin.template.ftclike.ftdexg3like;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brirelin.template.R;
import com.brirelin.template.ftclike.ftdtim2like.FTDTim2LikeMainActivity;

public abstract class FTDExg3LikeMainActivity extends FTDTim2LikeMainActivity {

    @Override
    public void showLayout() {
        setContentView(R.layout.ac_main_ftdexg3like_r1_w_flags_no_anclix_no_lvl_bttn);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View startBttn = findViewById(R.id.start);
        if (startBttn != null) {
            startBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent levelsActivityIntent = new Intent(asActivity(), getLevelsActivityClass());
                    // CLEAR_TOP brings an existing levels activity forward and finishes any
                    // activities above it, instead of stacking a second copy.
                    levelsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(levelsActivityIntent);
                }
            });
        }
    }
}
