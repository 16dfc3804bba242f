/*
 * Builds ApiService proxies on a Retrofit 1 RestAdapter that parses replies with one shared Gson.
 * The no-argument constructor targets the backend and copies any query of the configured URL onto
 * every request; the String constructor targets a GMS or NICE service URL as given.
 */
package com.drarimex.contact.rest;

import android.net.Uri;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.google.gson.Gson;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class RestClient {

    // Dates in replies (Feed.displayedDate) are ISO 8601 UTC timestamps, which Gson's default Date adapter reads
    private static final Gson GSON = new Gson();

    private final ApiService apiService;

    /**
     * The backend: prefs "remoteURL", or the backend_url setting when it is empty. Its scheme, host
     * and port are the endpoint; a query it carries is added to every request.
     */
    public RestClient() {
        String remoteUrl = App.instance.getPreferences().getString("remoteURL", "");
        if (remoteUrl.isEmpty())
            remoteUrl = App.instance.setting(R.string.backend_url);
        final Uri uri = Uri.parse(remoteUrl);
        String endpoint = uri.getScheme() + "://" + uri.getEncodedAuthority();
        final String query = uri.getEncodedQuery();
        RestAdapter.Builder builder = new RestAdapter.Builder().setEndpoint(endpoint).setConverter(new GsonConverter(GSON));
        if (query != null && !query.isEmpty()) {
            builder.setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Runs on every request, POSTs included: "org=a&k" adds org=a, and k with an
                    // empty value. Values are added encoded, as getEncodedQuery kept them, so they
                    // are not escaped twice.
                    for (String pair : query.split("&")) {
                        int separatorIndex = pair.indexOf('=');
                        if (separatorIndex < 0)
                            request.addEncodedQueryParam(pair, "");
                        else
                            request.addEncodedQueryParam(pair.substring(0, separatorIndex), pair.substring(separatorIndex + 1));
                    }
                }
            });
        }
        apiService = builder.build().create(ApiService.class);
    }

    /** A GMS or NICE service at the given URL. */
    public RestClient(String url) {
        // The whole URL, path included, is the endpoint, and no query from remoteURL is added.
        apiService = new RestAdapter.Builder().setEndpoint(url).setConverter(new GsonConverter(GSON)).build().create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
