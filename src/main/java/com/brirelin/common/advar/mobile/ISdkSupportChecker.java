/*
 * Single-method SDK range check taking minimum and maximum bounds and a caller-supplied
 * defaultValue.
 */
package com.brirelin.common.advar.mobile;

/**
 * Answers whether the running Android SDK lies in the given range; values <= 0 mean no bound.
 */
public interface ISdkSupportChecker {
    boolean isSupportedSdk(int minSdk, int maxSdk, boolean defaultValue);
}
