// Stand-in for the Vungle publisher SDK: no ads; plays report no fill.
package com.vungle.publisher;

public class AdConfig {
    public AdConfig() {
    }

    /**
     * Ignored here, as is setSoundEnabled; Vungle applies both to the ad played with this config.
     */
    public void setIncentivized(boolean incentivized) {
    }

    public void setSoundEnabled(boolean soundEnabled) {
    }
}
