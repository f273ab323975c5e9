/*
 * Callback that receives the app ids and entries granted in one pass.
 */
package com.brirelin.coins;

import java.util.Map;

public interface RewardListener {
    void onRewardsApplied(Map<String, RewardData.RewardEntry> rewards);
}
