/*
 * Static setters for App's two package-private manager fields; they live in App's package so that
 * they can reach those fields.
 */
package com.drarimex.contact;

import com.drarimex.contact.data.api.CallbackServiceManager;
import com.drarimex.contact.data.api.ChatServiceManager;

public final class App_MembersInjector {
    /**
     * Each method writes one field directly and replaces any earlier value.
     */
    public static void injectCallbackServiceManager(App instance, CallbackServiceManager callbackServiceManager) {
        instance.callbackServiceManager = callbackServiceManager;
    }

    public static void injectChatServiceManager(App instance, ChatServiceManager chatServiceManager) {
        instance.chatServiceManager = chatServiceManager;
    }
}
