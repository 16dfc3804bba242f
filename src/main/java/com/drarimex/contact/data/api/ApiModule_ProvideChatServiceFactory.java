/*
 * Supplies a ChatService by passing the RestAdapter from restAdapterProvider to
 * ApiModule.provideChatService, mirroring the callback-service factory. Both get and the static
 * provideChatService route through the same null check.
 */
package com.drarimex.contact.data.api;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit.RestAdapter;

public final class ApiModule_ProvideChatServiceFactory implements Provider {
    private final ApiModule module;
    private final Provider<RestAdapter> restAdapterProvider;

    public ApiModule_ProvideChatServiceFactory(ApiModule module, Provider<RestAdapter> restAdapterProvider) {
        this.module = module;
        this.restAdapterProvider = restAdapterProvider;
    }

    @Override
    public ChatService get() {
        return provideChatService(module, restAdapterProvider.get());
    }

    public static ApiModule_ProvideChatServiceFactory create(ApiModule module, Provider<RestAdapter> restAdapterProvider) {
        return new ApiModule_ProvideChatServiceFactory(module, restAdapterProvider);
    }

    public static ChatService provideChatService(ApiModule module, RestAdapter restAdapter) {
        // If the module returns null, checkNotNull throws a NullPointerException with this
        // message, so get never hands back null.
        return Preconditions.checkNotNull(module.provideChatService(restAdapter), "Cannot return null from a non-@Nullable @Provides method");
    }
}
