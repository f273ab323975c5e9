/*
 * Abstract base that joins the ad-manager, promo-logging and network-observer contracts; it
 * declares no members itself.
 */
package com.brirelin.common.advar.mobile;

import com.brirelin.common.network.INetworkStatusObserver;

public abstract class AAdManager implements IAdManager, IStatPromoLogger, INetworkStatusObserver {


}
