// Stand-in for Netroid (not on Maven Central): response cache; nothing is cached.
package com.duowan.mobile.netroid.cache;

public interface DiskCache {
}
