// Stand-in for the Tapjoy SDK: connects to nothing, only logs.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        // Only logs; the secret key is ignored and, unlike Tapjoy, nothing connects.
        Log.i("AdsStandIn", "Tapjoy connect requested appId:" + appId);
    }
}
