/*
 * Creates the shared data objects: an OkHttp client with a disk cache, a started Jetty HTTP client
 * on a small fixed pool, default SharedPreferences for a Context, and a Gson with custom date and
 * transcript handling. Each call builds a new object, so sharing depends on the caller caching it.
 */
package com.drarimex.contact.modules;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drarimex.contact.data.api.pojo.TranscriptEntry;
import com.drarimex.contact.data.gson.DateTimeTypeAdapter;
import com.drarimex.contact.data.gson.TranscriptEntryTypeAdapter;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.joda.time.DateTime;

/**
 * Provides data-related dependencies.
 */
public class DataModule {

    OkHttpClient provideOkHttpClient(Application application) {
        return createOkHttpClient(application);
    }

    HttpClient provideJettyHttpClient() {
        return createJettyHttpClient();
    }

    SharedPreferences provideSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static OkHttpClient createOkHttpClient(Application app) {
        OkHttpClient client = new OkHttpClient();

        // Install an HTTP cache in the application cache directory
        try {
            File cacheDir = new File(app.getCacheDir(), "http");
            // The limit is 50 * 1024 * 1024 = 52,428,800 bytes; any failure creating the cache is
            // swallowed and the client works uncached.
            Cache cache = new Cache(cacheDir, 50 * 1024 * 1024);
            client.setCache(cache);
        } catch (Exception ignored) {
        }

        return client;
    }

    static HttpClient createJettyHttpClient() {
        HttpClient mHttpClient = new HttpClient();

        mHttpClient.setConnectTimeout(15000);

        QueuedThreadPool exchangePool = new QueuedThreadPool();
        // Min and max are both 3, so the pool stays at exactly three daemon threads that do not
        // keep the process alive.
        exchangePool.setMinThreads(3);
        exchangePool.setMaxThreads(3);
        exchangePool.setDaemon(true);
        exchangePool.setName("JettyHttpClient");
        mHttpClient.setThreadPool(exchangePool);

        try {
            // Started before return so callers get a usable client; a start failure surfaces as an
            // unchecked RuntimeException from the provider.
            mHttpClient.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return mHttpClient;
    }

    Gson provideGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        // This pattern applies to java.util.Date; the trailing Z is a quoted literal, so no zone
        // offset is read or written, while DateTime uses its own adapter.
        gsonBuilder.setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");

        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter());
        gsonBuilder.registerTypeAdapter(TranscriptEntry.class, new TranscriptEntryTypeAdapter());
        gsonBuilder.setLenient();
        return gsonBuilder.create();
    }

}
