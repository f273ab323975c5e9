// Stand-in for Netroid (not on Maven Central): runs a request over the HTTP stack, retrying per its policy.
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.stack.HttpStack;

import java.io.IOException;
import java.net.HttpURLConnection;

public class BasicNetwork {
    private final HttpStack stack;

    public BasicNetwork(HttpStack stack, String defaultCharset) {
        this.stack = stack;
    }

    /**
     * Returns when the request succeeded or was canceled; onRetry runs before each retry.
     */
    public void perform(Request<?> request, Runnable onRetry) throws NetroidError {
        while (!request.isCanceled()) {
            request.prepare();
            HttpURLConnection connection = null;
            try {
                connection = stack.open(request.getUrl(), request.getHeaders(), request.getRetryPolicy().getCurrentTimeout());
                request.handleResponse(connection);
                return;
            } catch (IOException e) {
                if (request.isCanceled()) {
                    return;
                }
                if (!request.getRetryPolicy().retry()) {
                    throw new NetroidError("download failed: " + e, e);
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
