package com.drarimex.contact.data.api;

import android.content.SharedPreferences;

import com.drarimex.contact.data.retrofit.GmsEndpoint;
import com.squareup.okhttp.OkHttpClient;

import d.a.b.f_2;

import h.a.a_2;

public final class CallbackServiceManager_Factory implements a_2<CallbackServiceManager> {
    private final a_2<CallbackService> callbackServiceProvider;
    private final a_2<GmsEndpoint> gmsEndpointProvider;
    private final a_2<OkHttpClient> httpClientProvider;
    private final a_2<f_2> gsonProvider;
    private final a_2<SharedPreferences> sharedPreferencesProvider;

    /**
     * Providers are only stored here; none is called until get().
     */
    public CallbackServiceManager_Factory(a_2<CallbackService> callbackServiceProvider, a_2<GmsEndpoint> gmsEndpointProvider, a_2<OkHttpClient> httpClientProvider, a_2<f_2> gsonProvider, a_2<SharedPreferences> sharedPreferencesProvider) {
        this.callbackServiceProvider = callbackServiceProvider;
        this.gmsEndpointProvider = gmsEndpointProvider;
        this.httpClientProvider = httpClientProvider;
        this.gsonProvider = gsonProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    public static CallbackServiceManager_Factory create(a_2<CallbackService> callbackServiceProvider, a_2<GmsEndpoint> gmsEndpointProvider, a_2<OkHttpClient> httpClientProvider, a_2<f_2> gsonProvider, a_2<SharedPreferences> sharedPreferencesProvider) {
        return new CallbackServiceManager_Factory(callbackServiceProvider, gmsEndpointProvider, httpClientProvider, gsonProvider, sharedPreferencesProvider);
    }

    /**
     * Builds directly from already-resolved values, skipping the providers; argument order must
     * match the CallbackServiceManager constructor.
     */
    public static CallbackServiceManager newInstance(CallbackService callbackService, GmsEndpoint gmsEndpoint, OkHttpClient httpClient, f_2 gson, SharedPreferences sharedPreferences) {
        return new CallbackServiceManager(callbackService, gmsEndpoint, httpClient, gson, sharedPreferences);
    }

    @Override
    public CallbackServiceManager get() {
        // Every call asks each provider anew and builds a fresh CallbackServiceManager; nothing is
        // cached here. Java evaluates arguments left to right, so providers are queried in
        // constructor-parameter order.
        return newInstance(this.callbackServiceProvider.get(), this.gmsEndpointProvider.get(), this.httpClientProvider.get(), this.gsonProvider.get(), this.sharedPreferencesProvider.get());
    }
}
