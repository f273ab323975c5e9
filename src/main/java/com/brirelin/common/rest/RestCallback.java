/*
 * Hooks that a REST request calls around its work: before, during, after, and on cancel.
 */
package com.brirelin.common.rest;

/**
 * Callback of a REST request. postExecute gets the body, or null on failure.
 */
public interface RestCallback {
    void preExecute();

    String inExecute();

    void postExecute(String response);

    void cancelExecute();
}
