// Stand-in for Netroid (not on Maven Central): changeable download source (the app's server list).
package com.duowan.mobile.netroid.d;

import android.net.Uri;

public interface d {
    /** Current download URI. */
    Uri a();

    /** Moves to the next server; false when none is left. */
    boolean a(boolean clearUnavailableWhenExhausted);
}
