/*
 * One mutable String slot; passing an instance lets a callee return a reason alongside its own
 * return value.
 */
package com.brirelin.common.advar.mobile;

/**
 * Mutable holder of a short reason code; ad selection and limiting overwrite it to tell why no ad
 * was chosen.
 */
public class SomeStringReason {
    private String reason;

    public SomeStringReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
