/*
 * Constants holder whose only member is the SceneState enum of game-loop phases.
 */
package com.zendanor.ftdiva1;

public class AppConstants {

    /**
     * States of the game loop: images loading, short pause before play, playing.
     */
    public enum SceneState {
        SCENE_STATE_LOADING,
        SCENE_STATE_PLAYING,
        SCENE_STATE_RESTARTING
    }
}
