/*
 * Contract for checking, requesting and granting per-app rewards, keyed by app id.
 */
package com.brirelin.coins;

public interface RewardController {
    boolean canReward(String appId);

    boolean requestReward(String appId, int rewardAmount, String shortDescr, String where);

    void applyRewards();
}
