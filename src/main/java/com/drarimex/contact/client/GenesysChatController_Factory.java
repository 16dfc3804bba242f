/*
 * Dagger provider that builds a new GenesysChatController on each get() call. Each call pulls
 * fresh values from the preferences, HTTP client and Gson providers at that moment. create only
 * wraps the providers, and newInstance builds a controller directly from ready values.
 */
package com.drarimex.contact.client;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import javax.inject.Provider;

import org.eclipse.jetty.client.HttpClient;

public final class GenesysChatController_Factory implements Provider<GenesysChatController> {
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    private final Provider<HttpClient> httpClientProvider;

    private final Provider<Gson> gsonProvider;

    public GenesysChatController_Factory(Provider<SharedPreferences> sharedPreferencesProvider, Provider<HttpClient> httpClientProvider, Provider<Gson> gsonProvider) {
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.httpClientProvider = httpClientProvider;
        this.gsonProvider = gsonProvider;
    }

    @Override
    public GenesysChatController get() {
        return newInstance(sharedPreferencesProvider.get(), httpClientProvider.get(), gsonProvider.get());
    }

    public static GenesysChatController_Factory create(Provider<SharedPreferences> sharedPreferencesProvider, Provider<HttpClient> httpClientProvider, Provider<Gson> gsonProvider) {
        return new GenesysChatController_Factory(sharedPreferencesProvider, httpClientProvider, gsonProvider);
    }

    public static GenesysChatController newInstance(SharedPreferences sharedPreferences, HttpClient httpClient, Gson gson) {
        return new GenesysChatController(sharedPreferences, httpClient, gson);
    }
}
