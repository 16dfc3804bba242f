/*
 * Holds the App and returns that same object both as the Application and as the Context that the
 * factories ask for.
 */
package com.drarimex.contact.modules;

import android.app.Application;
import android.content.Context;

import com.drarimex.contact.App;

/**
 * Provides application-wide dependencies.
 */
public class AppModule {

    private final App app;

    public AppModule(App app) {
        this.app = app;
    }

    Application getApplication() {
        return app;
    }

    Context getApplicationContext() {
        return app;
    }

}
