// Stand-in for the Amazon Mobile Ads SDK: no ads; loads report no fill.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError " + message;
    }
}
