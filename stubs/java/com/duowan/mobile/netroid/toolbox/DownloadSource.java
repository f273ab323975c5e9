// Stand-in for Netroid (not on Maven Central): changeable download source (the app's server list).
package com.duowan.mobile.netroid.toolbox;

import android.net.Uri;

public interface DownloadSource {
    /** Current download URI. */
    Uri getUri();

    /** Moves to the next server; false when none is left. */
    boolean chooseNextServer(boolean clearUnavailableWhenExhausted);
}
