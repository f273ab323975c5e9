/*
 * Runs a background loop that ticks about every 50 ms and, while the activity has a current round,
 * moves a scene through loading, restarting and playing and drives the hint image. Loading waits
 * for the activity's loading stage to reach 2, restarting counts down 8 ticks and waits for an
 * attacher, and playing counts hint ticks down. The constructor starts the thread at once; pause
 * and stop only clear running, and resumeThread starts a fresh thread after the old one exits.
 */
package com.zendanor.ftdiva1;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brirelin.template.levelpack.storage.Round;

public class GameLoop implements Runnable {
    /**
     * Checked once per tick, so after stopLoop or pauseLoop the thread leaves its loop when its
     * current tick ends.
     */
    private volatile boolean running = true;
    private Thread thread;
    private long lastSecondTime=0;
    /**
     * When false, updateIfActive skips the state machine, but processRound still runs each tick
     * with the current state.
     */
    private volatile boolean active=false;
    private FTDActivity activity;
    private FindTheChangesView view;
    private AppConstants.SceneState state;

    private int hintTicks;
    private int restartTicks;

    public GameLoop(final FTDActivity activity,
                    final FindTheChangesView view) {
        this.activity = activity;
        this.view = view;
        this.initState();
        this.active = true;
        thread=new Thread(this);
        this.startThread();
    }

    public FTDActivity getActivity() {
        return activity;
    }

    public AppConstants.SceneState getState() {
        return this.state;
    }

    public final void initState() {
        setState(AppConstants.SceneState.SCENE_STATE_LOADING);
    }

    public void showHint() {
        hintTicks = 80;
    }

    public void hideHint() {
        hintTicks = 0;
    }

    public void reset() {
        setState(AppConstants.SceneState.SCENE_STATE_LOADING);
    }

    public final void startThread() {
        thread.start();
    }

    /**
     * A Thread cannot be started twice, so resuming builds a new one, once the old one has left its
     * loop; a loop that still runs is kept. running is set first so the new thread does not leave
     * its loop at once.
     */
    public void resumeThread() {
        if (running && thread.isAlive()) return;
        try {
            // Waits until the old thread has left its loop, at most one tick after running was
            // cleared; if that thread already ended, join returns at once.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        running =true;
        thread = new Thread(this);
        thread.start();
    }

    public void stopLoop(){
        running=false;
    }

    public void pauseLoop() {
        running = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (System.currentTimeMillis() - lastSecondTime >= 1000) {
                    lastSecondTime = System.currentTimeMillis();
                }

                long loopTime = System.currentTimeMillis();

                // With no current round the tick does nothing but sleep, so even the loading state
                // does not advance.
                if(getActivity().getCurrentRound()!=null){
                    updateIfActive();
                    Round round = getActivity().getCurrentRound();
                    processRound(round);
                }

                // sleep for the rest of a 50 ms tick
                long sleep = 50;
                long loopTimeEnd = System.currentTimeMillis();
                // Work time is subtracted from the 50 ms: a tick that took 12 ms sleeps 38 ms, and
                // one that took 50 ms or more does not sleep at all.
                long time = (loopTimeEnd - loopTime);
                if (sleep - time > 0) {
                    try {
                        Thread.sleep(sleep - time);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }


    public void updateIfActive() {
        try {
            if(!active)return;
            update();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void update() {
        this.updateState();
    }

    public final void setState(final AppConstants.SceneState newState) {
        Log.d("ftdgame examplegames:", "Logic setState " + newState);

        switch (newState) {
            case SCENE_STATE_LOADING:
                getActivity().sendHandlerMessage(0);
                break;
            case SCENE_STATE_PLAYING:
                getActivity().sendHandlerMessage(1);
                break;
            case SCENE_STATE_RESTARTING:
                // 40 / 5 leaves 8, so the restart phase lasts at least 8 update ticks, about 400
                // ms.
                restartTicks = 40;
                restartTicks /= 5;
                break;
        }

        state = newState;
    }

   public void updateState() {
        switch (state) {
            case SCENE_STATE_LOADING:
                if (getActivity().getLoadingStage() >= 2) {
                    setState(AppConstants.SceneState.SCENE_STATE_RESTARTING);
                }

                break;
            case SCENE_STATE_PLAYING:
                if(hintTicks>0)
                    hintTicks--;
                break;
            case SCENE_STATE_RESTARTING:
                restartTicks--;
                // With no attacher the state stays restarting and restartTicks keeps falling below
                // zero, so play starts on the first tick an attacher is present.
                if (restartTicks <= 0 && getActivity().getAttacher() != null) {
                    setState(AppConstants.SceneState.SCENE_STATE_PLAYING);
                }
                break;
            default:
                break;
        }
    }

    public void processRound(Round round) {
        switch (state) {
            case SCENE_STATE_PLAYING:
                // While the hint counter runs the image blinks; once it reaches 0, hideHint is
                // called on every playing tick from the loop thread.
                if(hintTicks>0){
                    blinkView(this.getActivity().getHintView());
                }else{
                    getActivity().hideHint();
                }
                break;
            case SCENE_STATE_RESTARTING:
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().hideHint();
                    }
                });
                break;
            default:
                break;
        }
    }

    // toggles the view's visibility every 10 ticks while the hint is active
    public void blinkView(final ImageView imageView){
        if(imageView==null)return;
        // hintTicks / 10 picks a 10-tick band: 79 to 70 gives 7, odd, so the image shows; 69 to 60
        // gives 6, so it hides, and so on.
        if (hintTicks/10 % 2 == 1) {
            imageView.post(new Runnable() {
                public void run() {
                    // hintTicks is read when the runnable runs, not when it was posted, so a hint
                    // hidden in between leaves the image invisible.
                    if (hintTicks > 0) {
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            imageView.post(new Runnable() {
                public void run() {
                    imageView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
