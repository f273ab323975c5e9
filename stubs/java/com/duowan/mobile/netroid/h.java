// Stand-in for Netroid (not on Maven Central): download error.
package com.duowan.mobile.netroid;

public class h extends Exception {
    public h(String message, Throwable cause) {
        super(message, cause);
    }
}
