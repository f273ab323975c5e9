// Stand-in for Netroid (not on Maven Central): the old-platform HTTP stack; uses HttpURLConnection as well.
package com.duowan.mobile.netroid.c;

public class a_2 extends c {
    public a_2(String userAgent) {
        super(userAgent, null);
    }
}
