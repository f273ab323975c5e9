// Stand-in for Netroid (not on Maven Central): response cache; nothing is cached.
package com.duowan.mobile.netroid.a;

public interface a_2 {
}
