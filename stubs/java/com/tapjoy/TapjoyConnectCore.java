// Stand-in for the Tapjoy SDK: connects to nothing; there is no core instance.
package com.tapjoy;

public class TapjoyConnectCore {
    public static TapjoyConnectCore getInstance() {
        // Always null in this stub, even after requestTapjoyConnect.
        return null;
    }

    public boolean isInitialized() {
        return false;
    }
}
