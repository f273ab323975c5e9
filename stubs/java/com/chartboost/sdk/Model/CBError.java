// Stand-in for the Chartboost SDK: no ads; loads report no fill.
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        NO_AD_FOUND
    }
}
