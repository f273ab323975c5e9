/*
 * Abstract sender of REST GET requests whose getInstance always delegates to
 * RestProviderVolley.getInstance(), so callers never pick the implementation.
 */
package com.brirelin.common.rest;

/**
 * Sends REST GET requests. The working provider is RestProviderVolley.
 */
public abstract class RestProvider {
    static public RestProvider getInstance() {
        return RestProviderVolley.getInstance();
    }

    public abstract void callRestRequest(String restcommand, RestCallback callback);
}
