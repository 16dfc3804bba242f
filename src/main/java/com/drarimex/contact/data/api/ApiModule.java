/*
 * Builds the GMS REST stack step by step. It creates an endpoint and an interceptor that adds
 * gms_user, wraps OkHttp as the Retrofit client, and joins these in a RestAdapter with a Gson
 * converter. From that adapter it creates the CallbackService and ChatService implementations.
 * Each provider takes its inputs as parameters, so the caller decides the order.
 */
package com.drarimex.contact.data.api;

import android.content.SharedPreferences;

import com.drarimex.contact.data.retrofit.GmsEndpoint;
import com.drarimex.contact.data.retrofit.GmsRequestInterceptor;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Provides the GMS REST stack: endpoint, gms_user interceptor, client, adapter and services.
 */
public class ApiModule {

    /**
     * The preferences argument is not used; GmsEndpoint reads App.instance on every request
     * instead.
     */
    GmsEndpoint provideEndpoint(SharedPreferences sharedPreferences) {
        return new GmsEndpoint();
    }

    GmsRequestInterceptor provideRequestInterceptor(SharedPreferences sharedPreferences) {
        return new GmsRequestInterceptor(sharedPreferences);
    }

    Client provideClient(OkHttpClient okHttpClient) {
        return new OkClient(okHttpClient);
    }

    RestAdapter provideRestAdapter(GmsEndpoint endpoint, GmsRequestInterceptor requestInterceptor, Client client, Gson gson) {
        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(requestInterceptor)
                .setClient(client)
                .setConverter(new GsonConverter(gson))
                .build();
    }

    CallbackService provideCallbackService(RestAdapter restAdapter) {
        return restAdapter.create(CallbackService.class);
    }

    ChatService provideChatService(RestAdapter restAdapter) {
        return restAdapter.create(ChatService.class);
    }
}
