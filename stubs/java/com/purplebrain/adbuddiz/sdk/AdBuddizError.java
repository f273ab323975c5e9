// Stand-in for the AdBuddiz SDK: no ads; shows report no fill.
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizError {
    /**
     * Only value here; the SDK's enum also names other failures.
     */
    NO_MORE_AVAILABLE_ADS
}
