/*
 * Assembles the RestAdapter from four providers: GmsEndpoint, GmsRequestInterceptor, retrofit
 * Client and Gson. The first three types are what the endpoint, interceptor and client factories
 * in this package produce. Its RestAdapter type, in turn, is the input taken by the
 * callback-service and chat-service factories. One get here can thus pull on several of the other
 * factories.
 */
package com.drarimex.contact.data.api;

import com.drarimex.contact.data.retrofit.GmsEndpoint;
import com.drarimex.contact.data.retrofit.GmsRequestInterceptor;

import com.google.gson.Gson;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit.RestAdapter;
import retrofit.client.Client;

public final class ApiModule_ProvideRestAdapterFactory implements Provider {
    private final ApiModule module;
    private final Provider<GmsEndpoint> endpointProvider;
    private final Provider<GmsRequestInterceptor> requestInterceptorProvider;
    private final Provider<Client> clientProvider;
    private final Provider<Gson> gsonProvider;

    public ApiModule_ProvideRestAdapterFactory(ApiModule module, Provider<GmsEndpoint> endpointProvider, Provider<GmsRequestInterceptor> requestInterceptorProvider, Provider<Client> clientProvider, Provider<Gson> gsonProvider) {
        this.module = module;
        this.endpointProvider = endpointProvider;
        this.requestInterceptorProvider = requestInterceptorProvider;
        this.clientProvider = clientProvider;
        this.gsonProvider = gsonProvider;
    }

    @Override
    public RestAdapter get() {
        // Java evaluates these arguments left to right, so the endpoint is fetched first, then the
        // interceptor, the client and Gson, before the module is called.
        return provideRestAdapter(module, endpointProvider.get(), requestInterceptorProvider.get(), clientProvider.get(), gsonProvider.get());
    }

    public static ApiModule_ProvideRestAdapterFactory create(ApiModule module, Provider<GmsEndpoint> endpointProvider, Provider<GmsRequestInterceptor> requestInterceptorProvider, Provider<Client> clientProvider, Provider<Gson> gsonProvider) {
        return new ApiModule_ProvideRestAdapterFactory(module, endpointProvider, requestInterceptorProvider, clientProvider, gsonProvider);
    }

    public static RestAdapter provideRestAdapter(ApiModule module, GmsEndpoint endpoint, GmsRequestInterceptor gmsRequestInterceptor, Client client, Gson gson) {
        // If the module returns null, this throws NullPointerException, so the service factories
        // never receive a null RestAdapter.
        return Preconditions.checkNotNull(module.provideRestAdapter(endpoint, gmsRequestInterceptor, client, gson), "Cannot return null from a non-@Nullable @Provides method");
    }
}
