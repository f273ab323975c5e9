// Stand-in for Netroid (not on Maven Central): a request with headers, a retry policy and a changeable URL.
package com.duowan.mobile.netroid;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public abstract class Request<T> {
    private volatile String url;
    private final Map<String, String> headers = new HashMap<String, String>();
    private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(2500, 1, 1f);
    private volatile boolean canceled;
    private Listener<?> listener;
    private Handler delivery;

    protected Request(String url) {
        this.url = url;
    }

    /** Adds (or replaces) a request header. */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Sets the retry policy. */
    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /** The retry policy. */
    public DefaultRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /** Prepares the headers; called before every attempt. */
    public void prepare() {
    }

    public abstract void handleResponse(HttpURLConnection connection) throws IOException;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setListener(Listener<?> listener, Handler delivery) {
        this.listener = listener;
        this.delivery = delivery;
    }

    protected void postProgress(final long transferred, final long total) {
        if (listener != null) {
            delivery.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressChange(total, transferred);
                }
            });
        }
    }
}
