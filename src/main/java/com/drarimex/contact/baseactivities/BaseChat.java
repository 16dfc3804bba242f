/*
 * Chat activity base that, right after the action bar setup, builds a Dagger component from the
 * application and API modules and injects the chat controller, callback service manager and
 * preferences. The injected controller is stopped when the activity is destroyed.
 */
package com.drarimex.contact.baseactivities;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.drarimex.contact.App;
import com.drarimex.contact.client.GenesysChatController;
import com.drarimex.contact.data.api.ApiModule;
import com.drarimex.contact.data.api.CallbackServiceManager;
import com.drarimex.contact.modules.AppModule;
import com.drarimex.contact.modules.DaggerUiComponent;
import com.drarimex.contact.modules.UiComponent;

public class BaseChat extends ActionBarActivity {

    protected UiComponent uiComponent;
    protected GenesysChatController controller;
    protected CallbackServiceManager callbackServiceManager;
    protected SharedPreferences sharedPreferences;

    /**
     * Subclasses can override this to inject themselves into the component built in setupGraph.
     */
    protected void inject(){
        this.uiComponent.inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the injected fields are not set until then.
        setupGraph();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.stop();
    }

    protected void setupGraph(){
        this.uiComponent = DaggerUiComponent.builder()
                .appModule(new AppModule((App) this.getApplication()))
                .apiModule(new ApiModule())
                .build();
        this.inject();
    }

}
