package com.drarimex.contact.modules;

import com.drarimex.contact.baseactivities.BaseChat;

/**
 * Entry point for injecting the UI layer.
 */
public interface UiComponent {

    /**
     * Sets the activity's preferences, callback manager and a new chat controller.
     */
    void inject(BaseChat activity);

}
