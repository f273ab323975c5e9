/*
 * Shared ad-related defaults: a label lookup enum for download backends, and the interstitial
 * manager type used when none is configured.
 */
package com.brirelin.template;

import com.brirelin.common.Constants;

public interface AdDefaults {

    enum DownloadBackend {
        DOWNLOAD_MANAGER("downloadManager"),
        NETROID("netroid");

        String label;

        DownloadBackend(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Matches the label ignoring case, e.g. "NetRoid" gives NETROID. A null or unknown label
         * never matches and returns defaultValue.
         */
        public static DownloadBackend fromLabel(String label,
                                                DownloadBackend defaultValue) {
            for (DownloadBackend v : DownloadBackend.values()) {
                if (v.getLabel().equalsIgnoreCase(label)) {
                    return v;
                }
            }
            return defaultValue;
        }

    };

    // used when no interstitial manager type is configured
    Constants.InterstitialManagerType defaultManagerType = Constants.InterstitialManagerType.AUTO_CACHE;

}
