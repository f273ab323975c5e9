// Stand-in for the Amazon Mobile Ads SDK: no ads; loads report no fill.
package com.amazon.device.ads;

public class AdRegistration {
    public static void setAppKey(String appKey) {
    }
}
