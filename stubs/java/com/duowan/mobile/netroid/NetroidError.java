// Stand-in for Netroid (not on Maven Central): download error.
package com.duowan.mobile.netroid;

public class NetroidError extends Exception {
    public NetroidError(String message, Throwable cause) {
        super(message, cause);
    }
}
