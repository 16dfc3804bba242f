/*
 * Turns the OkHttpClient from clientProvider into the retrofit Client that ApiModule.provideClient
 * builds. It sits in front of the RestAdapter factory, which takes a Client provider.
 */
package com.drarimex.contact.data.api;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit.client.Client;

public final class ApiModule_ProvideClientFactory implements Provider {
    private final ApiModule module;
    private final Provider<OkHttpClient> clientProvider;

    public ApiModule_ProvideClientFactory(ApiModule module, Provider<OkHttpClient> clientProvider) {
        this.module = module;
        this.clientProvider = clientProvider;
    }

    @Override
    public Client get() {
        // A fresh module call happens on every get, and the OkHttpClient is fetched from its
        // provider each time.
        return provideClient(module, clientProvider.get());
    }

    public static ApiModule_ProvideClientFactory create(ApiModule module, Provider<OkHttpClient> clientProvider) {
        return new ApiModule_ProvideClientFactory(module, clientProvider);
    }

    public static Client provideClient(ApiModule module, OkHttpClient okHttpClient) {
        return Preconditions.checkNotNull(module.provideClient(okHttpClient), "Cannot return null from a non-@Nullable @Provides method");
    }
}
