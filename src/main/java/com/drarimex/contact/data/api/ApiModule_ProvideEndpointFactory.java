/*
 * Produces the GmsEndpoint that ApiModule.provideEndpoint derives from SharedPreferences. The
 * endpoint therefore depends on whatever the module reads from those preferences. This factory's
 * output type matches the endpoint input of the RestAdapter factory below.
 */
package com.drarimex.contact.data.api;

import android.content.SharedPreferences;

import com.drarimex.contact.data.retrofit.GmsEndpoint;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiModule_ProvideEndpointFactory implements Provider {
    private final ApiModule module;
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public ApiModule_ProvideEndpointFactory(ApiModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
        this.module = module;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public GmsEndpoint get() {
        // The preferences are fetched at call time, so each get reflects the SharedPreferences
        // instance the provider returns then.
        return provideEndpoint(module, sharedPreferencesProvider.get());
    }

    public static ApiModule_ProvideEndpointFactory create(ApiModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
        return new ApiModule_ProvideEndpointFactory(module, sharedPreferencesProvider);
    }

    public static GmsEndpoint provideEndpoint(ApiModule module, SharedPreferences sharedPreferences) {
        // A null endpoint from the module ends in a NullPointerException here rather than reaching
        // the RestAdapter.
        return Preconditions.checkNotNull(module.provideEndpoint(sharedPreferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
