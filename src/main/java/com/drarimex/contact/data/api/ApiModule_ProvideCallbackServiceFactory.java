/*
 * Supplies a CallbackService by passing a RestAdapter from the injected provider to
 * ApiModule.provideCallbackService. Callers build it with the constructor or create and then call
 * get. The static provideCallbackService runs the same module call and null check without needing
 * a factory instance.
 */
package com.drarimex.contact.data.api;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit.RestAdapter;

public final class ApiModule_ProvideCallbackServiceFactory implements Provider {
    private final ApiModule module;
    private final Provider<RestAdapter> restAdapterProvider;

    public ApiModule_ProvideCallbackServiceFactory(ApiModule module, Provider<RestAdapter> restAdapterProvider) {
        this.module = module;
        this.restAdapterProvider = restAdapterProvider;
    }

    @Override
    public CallbackService get() {
        // Each call asks restAdapterProvider again and calls the module again, so this factory
        // holds no instance between calls.
        return provideCallbackService(module, restAdapterProvider.get());
    }

    public static ApiModule_ProvideCallbackServiceFactory create(ApiModule module, Provider<RestAdapter> restAdapterProvider) {
        return new ApiModule_ProvideCallbackServiceFactory(module, restAdapterProvider);
    }

    public static CallbackService provideCallbackService(ApiModule module, RestAdapter restAdapter) {
        return Preconditions.checkNotNull(module.provideCallbackService(restAdapter), "Cannot return null from a non-@Nullable @Provides method");
    }
}
