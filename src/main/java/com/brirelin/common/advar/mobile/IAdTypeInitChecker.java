/*
 * Reports per ad type whether it counts as initialised; IAdManager.choseAd takes one.
 */
package com.brirelin.common.advar.mobile;

import com.brirelin.common.Constants;

public interface IAdTypeInitChecker {
    boolean isInited(Constants.AD_TYPE adType);
}
