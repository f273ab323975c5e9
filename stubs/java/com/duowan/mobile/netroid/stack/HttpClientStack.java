// Stand-in for Netroid (not on Maven Central): the old-platform HTTP stack; uses HttpURLConnection as well.
package com.duowan.mobile.netroid.stack;

public class HttpClientStack extends HurlStack {
    public HttpClientStack(String userAgent) {
        super(userAgent, null);
    }
}
