/*
 * Retrofit calls intercept before each request, so the gms_user value is read fresh every time.
 * When no value is stored, myuser is sent.
 */
package com.drarimex.contact.data.retrofit;

import android.content.SharedPreferences;

import retrofit.RequestInterceptor;

/**
 * Adds the GMS user that login stored to every GMS request.
 */
public class GmsRequestInterceptor implements RequestInterceptor {

    private final SharedPreferences sharedPreferences;

    public GmsRequestInterceptor(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("gms_user", sharedPreferences.getString("gms_user", "myuser"));
    }
}
