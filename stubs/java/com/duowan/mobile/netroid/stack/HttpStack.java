// Stand-in for Netroid (not on Maven Central): HTTP stack that opens a connection.
package com.duowan.mobile.netroid.stack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public interface HttpStack {
    HttpURLConnection open(String url, Map<String, String> headers, int timeoutMs) throws IOException;
}
