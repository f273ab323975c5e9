// Stand-in for Netroid (not on Maven Central): retry policy of a download request, written from the callers.
package com.duowan.mobile.netroid;

public class DefaultRetryPolicy {
    private int currentTimeoutMs;
    private int currentRetryCount;
    private final int maxNumRetries;
    private final float backoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    /** Current timeout in ms. */
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /** Retries made so far. */
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    /** Counts one more retry and grows the timeout; false when no retry is left. */
    public boolean retry() {
        currentRetryCount++;
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        return currentRetryCount <= maxNumRetries;
    }
}
