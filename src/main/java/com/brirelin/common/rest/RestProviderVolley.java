/*
 * Provides one process-wide RestProvider that sends GET requests through a single Volley queue and
 * reports each outcome to a RestCallback. initInstance must run before getInstance, which
 * otherwise returns null; later initInstance calls keep the first instance.
 */
package com.brirelin.common.rest;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class RestProviderVolley extends RestProvider {
    private RequestQueue mRequestQueue;
    private static RestProviderVolley instance;

    static public void initInstance(Context ctx) {
        if (instance == null) {
            instance = new RestProviderVolley(ctx);
        }
    }

    private RestProviderVolley(Context ctx) {
        // Using the application context keeps the long-lived queue from holding on to whatever
        // shorter-lived context was passed in.
        mRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
    }

    static public RestProviderVolley getInstance() {
        return instance;
    }

    /**
     * The callback gets the response body on success and null on any Volley error, so null is the
     * only failure signal; a null callback simply drops the result.
     */
    public void callRestRequest(String restcommand, final RestCallback callback) {
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, restcommand,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (callback != null) {
                            callback.postExecute(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.postExecute(null);
                }
            }
        });
        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest);
    }
}
