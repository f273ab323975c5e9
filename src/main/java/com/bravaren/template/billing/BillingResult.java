/*
 * Pairs a response code with a message. isSuccess holds only for code 0, so any other value,
 * negative ones included, is a failure; toString shows both.
 */
package com.bravaren.template.billing;

/**
 * Outcome of a billing call: a response code (0 = ok) and a message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (" + response + ")";
    }
}
