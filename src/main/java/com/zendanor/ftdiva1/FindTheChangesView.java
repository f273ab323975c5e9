/*
 * Creates a GameLoop when init is called and forwards enable, resume, pause and stop to it; until
 * init runs the loop is null and each forwarder does nothing, and dispose does nothing at all.
 */
package com.zendanor.ftdiva1;

import android.util.Log;

public class FindTheChangesView {
    private GameLoop loop;

    public FindTheChangesView() {
    }

    public void init(FTDActivity activity) {
        Log.d("ftdgame examplegames:", "FindTheChangesView init");
        loop = new GameLoop(activity, this);
    }

    public void dispose() {
    }

    public void setEnabled(boolean enabled) {
        if (this.loop != null) this.loop.setActive(enabled);
    }

    public void resume() {
        if (this.loop != null) this.loop.resumeThread();
    }

    public void pause() {
        if (this.loop != null) this.loop.pauseLoop();
    }

    public void stop() {
        if (this.loop != null) this.loop.stopLoop();
    }

    public GameLoop getLoop() {
        return loop;
    }
}
