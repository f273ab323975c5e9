/*
 * Tracks promo-app rewards in two stages, stored as one JSON blob in private SharedPreferences.
 * requestReward puts an app into the waiting map and saves. applyRewards later moves each waiting
 * app that the promo catalog reports as present into the rewarded map, saves, then notifies the
 * listener and logs statistics. Each change to RewardData is saved right away, and if the save
 * fails the in-memory change is undone so memory matches what is stored. The constructor loads the
 * stored state, so rewardData is set before any other method runs.
 */
package com.brirelin.advar.interstitial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.brirelin.common.advar.mobile.IAdStatisticHelper;
import com.brirelin.common.advar.mobile.IStatPromoLogger;
import com.brirelin.coins.RewardController;
import com.brirelin.coins.RewardData;
import com.brirelin.coins.RewardData.RewardEntry;
import com.brirelin.coins.RewardListener;
import com.brirelin.core.AdHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RewardManager implements RewardController {
    private RewardListener listener;
    private SharedPreferences prefs;
    private RewardData rewardData;
    private Gson gson;
    private AdHelper promoCatalog;

    private IAdStatisticHelper statisticHelper;
    private IStatPromoLogger promoLogger;

    public RewardManager(Context context, RewardListener listener, AdHelper promoCatalog, IAdStatisticHelper statisticHelper, IStatPromoLogger promoLogger) {
        super();
        this.listener = listener;
        this.promoCatalog = promoCatalog;
        this.statisticHelper = statisticHelper;
        this.promoLogger = promoLogger;
        gson = new Gson();
        prefs = context.getSharedPreferences("advar_reward_prefs", Context.MODE_PRIVATE);
        // A failed load leaves an empty RewardData, so the manager still works, starting with no
        // rewards.
        if (!loadData()) {
            Log.e("advar varrav", "RewardManager !load()");
        }
    }

    @Override
    public boolean canReward(String appId) {
        // Only the rewarded map is checked, so an app that is merely waiting can be requested
        // again, and the new entry replaces the old one in waiting.
        return !rewardData.getRewarded().containsKey(appId);
    }

    @Override
    public boolean requestReward(String appId, int rewardAmount, String shortDescr, String where) {
        boolean canReward = false;
        if (canReward(appId)) {
            rewardData.waitForReward(appId, rewardAmount, shortDescr, where);
            if (!saveData()) {
                // Undo the in-memory wait so it matches what is stored; the method then returns
                // false.
                rewardData.revertWait(appId);
                // todo notify about exception
            } else {
                if (promoLogger != null) {
                    try {
                        // Logging is best effort: a failure here is caught and does not change the
                        // true result.
                        promoLogger.statWaitPromo(promoCatalog.getPackageId(), appId, where);
                    } catch (Exception e) {
                        Log.e("advar varrav", "cannot statWaitPromo while waitForReward e:" + e);
                    }
                }
                canReward = true;
            }
        }
        return canReward;
    }

    @Override
    public void applyRewards() {
        Map<String, RewardEntry> rewards = null;
        // Iterates over a copy because moveToRewarded removes from the waiting map inside the
        // loop; walking that map's entry set directly would throw ConcurrentModificationException.
        Set<HashMap.Entry<String, RewardEntry>> waitingAppsEntries = new HashSet<>(rewardData.getWaiting().entrySet());
        Iterator<HashMap.Entry<String, RewardEntry>> waitingAppIdsEntryIterator = waitingAppsEntries.iterator();
        Set<String> existsAppIds = null;
        while (waitingAppIdsEntryIterator.hasNext()) {
            HashMap.Entry<String, RewardEntry> nextEntry = waitingAppIdsEntryIterator.next();
            if (existsAppIds == null) {
                // The catalog is asked once per call, and only if something is waiting.
                existsAppIds = promoCatalog.getAppIds();
            }
            String appId = nextEntry.getKey();
            if (existsAppIds.contains(appId)) {
                if (rewards == null) {
                    rewards = new HashMap<>();
                }
                RewardEntry rewardEntry = nextEntry.getValue();
                if (rewardEntry.getTitle() == null) {
                    // The entry object is shared with the waiting map, so the filled-in title
                    // moves to rewarded and is saved with it.
                    rewardEntry.setTitle(promoCatalog.getAppLabel(appId));
                }
                rewards.put(appId, rewardEntry);
                rewardData.moveToRewarded(appId);
            }
        }
        if (rewards != null && !rewards.isEmpty()) {
            // The listener and stats run only after the save succeeds. If it fails, the moves are
            // undone in memory, so the rewards wait, as stored, for the next call.
            if (!saveData()) {
                // Rollback example: if apps A and B were moved, both are removed from rewarded and
                // put back into waiting with the same entries, including any title set above.
                rewardData.getRewarded().keySet().removeAll(rewards.keySet());
                rewardData.getWaiting().putAll(rewards);
            } else {
                if (listener != null) {
                    listener.onRewardsApplied(rewards);
                }
                if (statisticHelper != null) {
                    Set<HashMap.Entry<String, RewardEntry>> rewardedSet = rewards.entrySet();
                    for (HashMap.Entry<String, RewardEntry> curRewardEntry : rewardedSet) {
                        RewardEntry rewardEntry = curRewardEntry.getValue();
                        try {
                            String appId = curRewardEntry.getKey();
                            // Each app gets two events; a failure for one app is logged and the
                            // loop goes on to the next.
                            statisticHelper.statisticEvent("Promo Installed AdVar", new String[]{"Where", "Id"}, new String[]{rewardEntry.getWhere(), appId});
                            statisticHelper.statisticEvent("Promo Installed AdVar W", rewardEntry.getWhere(), appId);
                        } catch (Exception e) {
                            Log.e("advar varrav", "cannot statisticEvent while applyReward e:" + e);
                        }
                    }
                }
                if (promoLogger != null) {
                    Set<HashMap.Entry<String, RewardEntry>> rewardedSet = rewards.entrySet();
                    for (HashMap.Entry<String, RewardEntry> curRewardEntry : rewardedSet) {
                        RewardEntry rewardEntry = curRewardEntry.getValue();
                        try {
                            promoLogger.statPromo(promoCatalog.getPackageId(), curRewardEntry.getKey(), rewardEntry.getWhere());
                        } catch (Exception e) {
                            Log.e("advar varrav", "cannot statPromo while applyReward e:" + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the whole RewardData under "reward_data_key" with commit(), which writes
     * synchronously. Returns true when the commit succeeds.
     */
    public boolean saveData() {
        boolean success = false;
        try {
            String value = gson.toJson(rewardData);
            success = prefs.edit().putString("reward_data_key", value).commit();
        } catch (Exception e) {
            Log.e("advar varrav", "RewardManager cannot save e:" + e);
        }
        return success;
    }

    public boolean loadData() {
        boolean success = false;
        // Reset first so a missing key or a parse failure leaves an empty state rather than a
        // stale one; a missing key still returns true.
        rewardData = new RewardData();
        try {
            String rewardDataString = prefs.getString("reward_data_key", null);
            if (rewardDataString != null) {
                rewardData = gson.fromJson(rewardDataString, RewardData.class);
            }
            success = true;
        } catch (Exception e) {
            Log.e("", "RewardManager cannot save e:" + e);
        }
        return success;
    }
}
