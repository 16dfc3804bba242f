/*
 * Builds CallbackServiceManager objects from five dependencies. The factory keeps one Provider per
 * constructor argument of the manager. Each get() call asks every provider for a value and passes
 * the values to newInstance, which calls the manager's constructor. Whether those values are
 * shared or fresh depends on the providers themselves.
 */
package com.drarimex.contact.data.api;

import android.content.SharedPreferences;

import com.drarimex.contact.data.retrofit.GmsEndpoint;
import com.squareup.okhttp.OkHttpClient;

import com.google.gson.Gson;

import javax.inject.Provider;

public final class CallbackServiceManager_Factory implements Provider<CallbackServiceManager> {
    private final Provider<CallbackService> callbackServiceProvider;
    private final Provider<GmsEndpoint> gmsEndpointProvider;
    private final Provider<OkHttpClient> httpClientProvider;
    private final Provider<Gson> gsonProvider;
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    /**
     * Only stores the providers and does not call them, so no dependency is resolved until get()
     * runs.
     */
    public CallbackServiceManager_Factory(Provider<CallbackService> callbackServiceProvider, Provider<GmsEndpoint> gmsEndpointProvider, Provider<OkHttpClient> httpClientProvider, Provider<Gson> gsonProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
        this.callbackServiceProvider = callbackServiceProvider;
        this.gmsEndpointProvider = gmsEndpointProvider;
        this.httpClientProvider = httpClientProvider;
        this.gsonProvider = gsonProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    public static CallbackServiceManager_Factory create(Provider<CallbackService> callbackServiceProvider, Provider<GmsEndpoint> gmsEndpointProvider, Provider<OkHttpClient> httpClientProvider, Provider<Gson> gsonProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
        return new CallbackServiceManager_Factory(callbackServiceProvider, gmsEndpointProvider, httpClientProvider, gsonProvider, sharedPreferencesProvider);
    }

    /**
     * Lets a caller that already holds all five dependencies build a manager without wrapping them
     * in providers.
     */
    public static CallbackServiceManager newInstance(CallbackService callbackService, GmsEndpoint gmsEndpoint, OkHttpClient httpClient, Gson gson, SharedPreferences sharedPreferences) {
        return new CallbackServiceManager(callbackService, gmsEndpoint, httpClient, gson, sharedPreferences);
    }

    @Override
    public CallbackServiceManager get() {
        // Returns a new manager on every call, asking each provider in constructor-parameter
        // order.
        return newInstance(this.callbackServiceProvider.get(), this.gmsEndpointProvider.get(), this.httpClientProvider.get(), this.gsonProvider.get(), this.sharedPreferencesProvider.get());
    }
}
