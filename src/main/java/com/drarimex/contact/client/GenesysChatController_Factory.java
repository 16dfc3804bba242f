package com.drarimex.contact.client;

import android.content.SharedPreferences;

import d.a.b.f_2;

import h.a.a_2;

import k.b.a.a.g_2;

public final class GenesysChatController_Factory implements a_2<GenesysChatController> {
    private final a_2<SharedPreferences> sharedPreferencesProvider;

    private final a_2<g_2> httpClientProvider;

    private final a_2<f_2> gsonProvider;

    public GenesysChatController_Factory(a_2<SharedPreferences> sharedPreferencesProvider, a_2<g_2> httpClientProvider, a_2<f_2> gsonProvider) {
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.httpClientProvider = httpClientProvider;
        this.gsonProvider = gsonProvider;
    }

    @Override
    public GenesysChatController get() {
        return newInstance(sharedPreferencesProvider.get(), httpClientProvider.get(), gsonProvider.get());
    }

    public static GenesysChatController_Factory create(a_2<SharedPreferences> sharedPreferencesProvider, a_2<g_2> httpClientProvider, a_2<f_2> gsonProvider) {
        return new GenesysChatController_Factory(sharedPreferencesProvider, httpClientProvider, gsonProvider);
    }

    /**
     * Takes dependencies directly, without providers, and always returns a new instance.
     */
    public static GenesysChatController newInstance(SharedPreferences sharedPreferences, g_2 httpClient, f_2 gson) {
        return new GenesysChatController(sharedPreferences, httpClient, gson);
    }
}
