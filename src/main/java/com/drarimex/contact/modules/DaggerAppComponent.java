/*
 * Wires the App's dependency graph: initialize turns each module method and manager factory into a
 * Provider, and inject pulls the two service managers from it and sets them on the App. Each
 * provider is wrapped by DoubleCheck, so its object is made on the first get() and the same
 * instance is returned afterward for this component. Nothing is built while initializing; the
 * first inject call triggers the chain, for example callbackServiceManager pulling in the REST
 * adapter, endpoint, preferences and context.
 */
package com.drarimex.contact.modules;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.drarimex.contact.App;
import com.drarimex.contact.App_MembersInjector;
import com.drarimex.contact.data.api.ApiModule;
import com.drarimex.contact.data.api.ApiModule_ProvideCallbackServiceFactory;
import com.drarimex.contact.data.api.ApiModule_ProvideChatServiceFactory;
import com.drarimex.contact.data.api.ApiModule_ProvideClientFactory;
import com.drarimex.contact.data.api.ApiModule_ProvideEndpointFactory;
import com.drarimex.contact.data.api.ApiModule_ProvideRequestInterceptorFactory;
import com.drarimex.contact.data.api.ApiModule_ProvideRestAdapterFactory;
import com.drarimex.contact.data.api.CallbackService;
import com.drarimex.contact.data.api.CallbackServiceManager;
import com.drarimex.contact.data.api.CallbackServiceManager_Factory;
import com.drarimex.contact.data.api.ChatService;
import com.drarimex.contact.data.api.ChatServiceManager;
import com.drarimex.contact.data.api.ChatServiceManager_Factory;
import com.drarimex.contact.data.retrofit.GmsEndpoint;
import com.drarimex.contact.data.retrofit.GmsRequestInterceptor;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit.RestAdapter;
import retrofit.client.Client;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Application> application;
  private Provider<Context> applicationContext;
  private Provider<GmsEndpoint> endpoint;
  private Provider<SharedPreferences> sharedPreferences;
  private Provider<GmsRequestInterceptor> requestInterceptor;
  private Provider<RestAdapter> restAdapter;
  private Provider<CallbackService> callbackService;
  private Provider<ChatService> chatService;
  private Provider<OkHttpClient> okHttpClient;
  private Provider<Gson> gson;
  private Provider<Client> client;
  private Provider<CallbackServiceManager> callbackServiceManager;
  private Provider<ChatServiceManager> chatServiceManager;

  private DaggerAppComponent(AppModule appModuleParam, DataModule dataModuleParam, ApiModule apiModuleParam) {
    initialize(appModuleParam, dataModuleParam, apiModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assignments must follow dependency order: each factory stores the provider fields passed to
   * it, so moving a line above the one that fills its input would capture null and fail with
   * NullPointerException on the first get().
   */
  private void initialize(final AppModule appModuleParam, final DataModule dataModuleParam, final ApiModule apiModuleParam) {
    this.application = DoubleCheck.provider(AppModule_ProvideApplicationFactory.create(appModuleParam));
    this.applicationContext = DoubleCheck.provider(AppModule_ProvideApplicationContextFactory.create(appModuleParam));
    // Preferences come from the Context view of the App; the endpoint and the request interceptor
    // both read from this one shared preferences instance.
    this.sharedPreferences = DoubleCheck.provider(DataModule_ProvideSharedPreferencesFactory.create(dataModuleParam, applicationContext));
    this.endpoint = DoubleCheck.provider(ApiModule_ProvideEndpointFactory.create(apiModuleParam, sharedPreferences));
    this.requestInterceptor = DoubleCheck.provider(ApiModule_ProvideRequestInterceptorFactory.create(apiModuleParam, sharedPreferences));
    this.okHttpClient = DoubleCheck.provider(DataModule_ProvideOkHttpClientFactory.create(dataModuleParam, application));
    this.client = DoubleCheck.provider(ApiModule_ProvideClientFactory.create(apiModuleParam, okHttpClient));
    this.gson = DoubleCheck.provider(DataModule_ProvideGsonFactory.create(dataModuleParam));
    // The REST adapter combines four shared providers; because of DoubleCheck the OkHttpClient and
    // Gson it uses are the same objects later handed to callbackServiceManager.
    this.restAdapter = DoubleCheck.provider(ApiModule_ProvideRestAdapterFactory.create(apiModuleParam, endpoint, requestInterceptor, client, gson));
    this.callbackService = DoubleCheck.provider(ApiModule_ProvideCallbackServiceFactory.create(apiModuleParam, restAdapter));
    this.callbackServiceManager = DoubleCheck.provider(CallbackServiceManager_Factory.create(callbackService, endpoint, okHttpClient, gson, sharedPreferences));
    // Reuses the restAdapter built for the callback service, so both services go through one
    // adapter and one HTTP client.
    this.chatService = DoubleCheck.provider(ApiModule_ProvideChatServiceFactory.create(apiModuleParam, restAdapter));
    this.chatServiceManager = DoubleCheck.provider(ChatServiceManager_Factory.create(chatService));
  }

  @Override
  public void inject(App app) {
    injectApp(app);
  }

  private App injectApp(App app) {
    // The first get() here builds the whole network chain; the chat manager on the next line then
    // finds the adapter already cached.
    App_MembersInjector.injectCallbackServiceManager(app, callbackServiceManager.get());
    App_MembersInjector.injectChatServiceManager(app, chatServiceManager.get());
    return app;
  }

  public static final class Builder {
    private ApiModule apiModule;

    private DataModule dataModule;

    private AppModule appModule;

    private Builder() {
    }

    public AppComponent build() {
      // Throws IllegalStateException when appModule was never set, since the application and
      // context providers need it.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      // The builder has no setters for these two modules, so build always supplies fresh default
      // instances.
      if (dataModule == null) {
       this.dataModule = new DataModule();
      }
      if (apiModule == null) {
       this.apiModule = new ApiModule();
      }
      return new DaggerAppComponent(appModule, dataModule, apiModule);
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
