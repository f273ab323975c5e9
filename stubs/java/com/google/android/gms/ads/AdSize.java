// Stand-in for the Google Mobile Ads SDK: no ads; loads report no fill.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
