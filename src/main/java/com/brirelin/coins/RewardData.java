/*
 * Holds reward entries in two maps keyed by app id, waiting and rewarded; an entry is created in
 * waiting and reaches rewarded only through moveToRewarded.
 */
package com.brirelin.coins;

import java.util.HashMap;
import java.util.Map;

public class RewardData {

    private Map<String, RewardEntry> rewarded = new HashMap<String, RewardEntry>();
    private Map<String, RewardEntry> waiting = new HashMap<String, RewardEntry>();

    public RewardData() {
    }

    public void waitForReward(String appId, int rewardAmount, String shortDescr, String where) {
        // A second call for the same id replaces the earlier waiting entry.
        waiting.put(appId, new RewardEntry(rewardAmount, shortDescr, where));
    }

    public void revertWait(String appId) {
        waiting.remove(appId);
    }

    public void moveToRewarded(String appId) {
        // An id not in waiting is ignored, so repeated calls cannot add a null entry to rewarded.
        RewardEntry removed = waiting.remove(appId);
        if (removed != null) {
            rewarded.put(appId, removed);
        }
    }

    public Map<String, RewardEntry> getRewarded() {
        return rewarded;
    }

    public Map<String, RewardEntry> getWaiting() {
        return waiting;
    }

    /**
     * The title is mutable so a caller can fill it in after the entry is created; the entries are
     * serialized with the rest of RewardData.
     */
    public static class RewardEntry {
        int amount;
        String title;
        String where;

        public RewardEntry(int amount, String title, String where) {
            this.amount = amount;
            this.title = title;
            this.where = where;
        }

        public int getAmount() {
            return amount;
        }

        public String getTitle() {
            return title;
        }

        public String getWhere() {
            return where;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
