// Stand-in for Netroid (not on Maven Central): runs a request over the HTTP stack, retrying per its policy.
package com.duowan.mobile.netroid.d;

import com.duowan.mobile.netroid.h;
import com.duowan.mobile.netroid.p;

import java.io.IOException;
import java.net.HttpURLConnection;

public class a_2 {
    private final com.duowan.mobile.netroid.c.b stack;

    public a_2(com.duowan.mobile.netroid.c.b stack, String defaultCharset) {
        this.stack = stack;
    }

    /**
     * Returns when the request succeeded or was canceled; onRetry runs before each retry.
     */
    public void perform(p request, Runnable onRetry) throws h {
        while (!request.isCanceled()) {
            request.m();
            HttpURLConnection connection = null;
            try {
                connection = stack.open(request.getUrl(), request.getHeaders(), request.r().a());
                request.handleResponse(connection);
                return;
            } catch (IOException e) {
                if (request.isCanceled()) {
                    return;
                }
                if (!request.r().retry()) {
                    throw new h("download failed: " + e, e);
                }
                onRetry.run();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
