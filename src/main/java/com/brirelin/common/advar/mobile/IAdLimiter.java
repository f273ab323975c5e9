/*
 * Per-placement ad limiter contract; the reason comes back by mutating the passed
 * SomeStringReason.
 */
package com.brirelin.common.advar.mobile;

import com.brirelin.common.Constants;

/**
 * Returns true when ads must be suppressed at the place; reason (may be null) gets the why.
 */
public interface IAdLimiter {
    boolean limit(Constants.AD_WHERE where, SomeStringReason reason);
}
