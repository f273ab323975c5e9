/*
 * Checked exception carrying a BillingResult; the superclass message comes from that result, so a
 * null reason throws NullPointerException.
 */
package com.bravaren.template.billing;

public class TemplateException extends Exception {
    BillingResult error; 

    public TemplateException(BillingResult reason) {
        this(reason, null);
    }

    /**
     * The int-and-message forms wrap their arguments in a new BillingResult first.
     */
    public TemplateException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public TemplateException(BillingResult reason, Exception cause) {
        super(reason.getMessage(), cause);
        this.error = reason;
    }

    public TemplateException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingResult getError() {
        return this.error;
    }
}
