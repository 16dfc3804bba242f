/*
 * Static setters that a Dagger component calls to fill BaseChat's injected fields. They can write
 * the protected fields directly because they share its package.
 */
package com.drarimex.contact.baseactivities;

import android.content.SharedPreferences;

import com.drarimex.contact.client.GenesysChatController;
import com.drarimex.contact.data.api.CallbackServiceManager;

public final class BaseChat_MembersInjector {
    public static void injectCallbackServiceManager(BaseChat instance, CallbackServiceManager callbackServiceManager) {
        instance.callbackServiceManager = callbackServiceManager;
    }

    public static void injectController(BaseChat instance, GenesysChatController controller) {
        instance.controller = controller;
    }

    public static void injectSharedPreferences(BaseChat instance, SharedPreferences sharedPreferences) {
        instance.sharedPreferences = sharedPreferences;
    }


}
