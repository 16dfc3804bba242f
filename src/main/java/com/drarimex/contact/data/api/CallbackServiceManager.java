/*
 * Keeps the callback service, GMS endpoint, OkHttp client, Gson and preferences together, so that
 * one object carries the whole GMS callback setup. Every field is final and is set once in the
 * constructor.
 */
package com.drarimex.contact.data.api;

import android.content.SharedPreferences;

import com.drarimex.contact.data.retrofit.GmsEndpoint;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

/**
 * Holds the GMS callback stack for the app and the chat screens.
 */
public class CallbackServiceManager {

    private final CallbackService callbackService;
    private final GmsEndpoint gmsEndpoint;
    private final OkHttpClient httpClient;
    private final Gson gson;
    private final SharedPreferences sharedPreferences;

    public CallbackServiceManager(CallbackService callbackService, GmsEndpoint gmsEndpoint, OkHttpClient httpClient, Gson gson, SharedPreferences sharedPreferences) {
        this.callbackService = callbackService;
        this.gmsEndpoint = gmsEndpoint;
        this.httpClient = httpClient;
        this.gson = gson;
        this.sharedPreferences = sharedPreferences;
    }
}
