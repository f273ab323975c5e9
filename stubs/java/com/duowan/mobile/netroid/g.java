// Stand-in for Netroid (not on Maven Central): download listener; every callback runs on the main looper.
package com.duowan.mobile.netroid;

public abstract class g<T> {
    /** Before the download starts. */
    public void a() {
    }

    /** Download finished and stored. */
    public abstract void a(T response);

    /** Download failed after all retries. */
    public void a(h error) {
    }

    /** After success, error or discard. */
    public void b() {
    }

    /** Progress: bytes transferred so far and total size (-1 when unknown). */
    public void a(long transferred, long total) {
    }

    /** A failed attempt is about to be retried. */
    public void f() {
    }
}
