// Stand-in for the Google Play services advertising id client: there is no advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    /**
     * Gives null; Play services returns an Info or throws.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return null;
    }

    public static class Info {
        public String getId() {
            return null;
        }
    }
}
