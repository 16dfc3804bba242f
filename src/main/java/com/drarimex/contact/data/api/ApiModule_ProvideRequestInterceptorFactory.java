/*
 * Produces the GmsRequestInterceptor that ApiModule.provideRequestInterceptor builds from
 * SharedPreferences. Like the endpoint factory, it takes only the module and a preferences
 * provider. Its output type matches the interceptor input of the RestAdapter factory.
 */
package com.drarimex.contact.data.api;

import android.content.SharedPreferences;

import com.drarimex.contact.data.retrofit.GmsRequestInterceptor;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiModule_ProvideRequestInterceptorFactory implements Provider {
    private final ApiModule module;
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public ApiModule_ProvideRequestInterceptorFactory(ApiModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
        this.module = module;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public GmsRequestInterceptor get() {
        // Each get asks the provider for SharedPreferences and asks the module for a new
        // interceptor, with no caching in this class.
        return provideRequestInterceptor(module, sharedPreferencesProvider.get());
    }

    public static ApiModule_ProvideRequestInterceptorFactory create(ApiModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
        return new ApiModule_ProvideRequestInterceptorFactory(module, sharedPreferencesProvider);
    }

    public static GmsRequestInterceptor provideRequestInterceptor(ApiModule module, SharedPreferences sharedPreferences) {
        // A null interceptor throws NullPointerException with this message instead of returning.
        return Preconditions.checkNotNull(module.provideRequestInterceptor(sharedPreferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
