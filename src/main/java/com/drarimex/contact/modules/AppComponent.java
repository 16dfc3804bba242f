package com.drarimex.contact.modules;

import com.drarimex.contact.App;

/**
 * Injector for the global {@link com.drarimex.contact.App} class.
 */
public interface AppComponent {

    /**
     * Sets the App's callback and chat service manager fields from this graph.
     */
    void inject(App app);

}
