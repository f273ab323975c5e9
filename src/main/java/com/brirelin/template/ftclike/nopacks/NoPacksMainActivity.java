/*
 * Main screen with no level-pack list. Its layout shows one passed/total level counter, which is
 * refreshed every time the notice updates, including after a reset is confirmed.
 */
package com.brirelin.template.ftclike.nopacks;

import android.view.View;
import android.widget.TextView;

import com.brirelin.template.R;
import com.brirelin.template.ftclike.FTCGameLikeMainActivity;

public class NoPacksMainActivity extends FTCGameLikeMainActivity {

    @Override
    public void showLayout() {
        setContentView(R.layout.ac_main_no_packs);
    }

    @Override
    protected void updateNotice() {
        super.updateNotice();
        View textLevels = findViewById(R.id.text_levels_passed);
        // The counter view is optional in the layout. When it exists it reads, for example, "12 /
        // 40".
        if (textLevels != null) {
            ((TextView) textLevels).setText(getPassedLevelCount() + " / " + getTotalLevelCount());
        }
    }

    @Override
    protected void onResetConfirmed() {
        updateNotice();
    }

    protected int getPassedLevelCount() {
        // Both counts pass the same null pack argument, so the passed and total figures share the
        // same scope.
        return getGameApplication().getFinishedCount(null);
    }

    protected int getTotalLevelCount() {
        return getGameApplication().getLevelCount(null);
    }
}
