// Stand-in for Netroid (not on Maven Central): download listener; every callback runs on the main looper.
package com.duowan.mobile.netroid;

public abstract class Listener<T> {
    /** Before the download starts. */
    public void onPreExecute() {
    }

    /** Download finished and stored. */
    public abstract void onSuccess(T response);

    /** Download failed after all retries. */
    public void onError(NetroidError error) {
    }

    /** After success, error or discard. */
    public void onFinish() {
    }

    /** Progress: total size (-1 when unknown) and bytes transferred so far. */
    public void onProgressChange(long fileSize, long downloadedSize) {
    }

    /** A failed attempt is about to be retried. */
    public void onRetry() {
    }
}
