/*
 * Wires the chat screen's dependencies and injects them into a BaseChat: preferences, the callback
 * service manager and a chat controller. initialize builds the same network chain as the app
 * component plus a Jetty HTTP client, each wrapped by DoubleCheck so it is created once per
 * component on first use. Because the providers belong to this component instance, the
 * OkHttpClient, Gson and Jetty client it makes are separate from those of any other component.
 */
package com.drarimex.contact.modules;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.drarimex.contact.baseactivities.BaseChat;
import com.drarimex.contact.baseactivities.BaseChat_MembersInjector;
import com.drarimex.contact.client.GenesysChatController;
import com.drarimex.contact.data.api.ApiModule;
import com.drarimex.contact.data.api.ApiModule_ProvideCallbackServiceFactory;
import com.drarimex.contact.data.api.ApiModule_ProvideClientFactory;
import com.drarimex.contact.data.api.ApiModule_ProvideEndpointFactory;
import com.drarimex.contact.data.api.ApiModule_ProvideRequestInterceptorFactory;
import com.drarimex.contact.data.api.ApiModule_ProvideRestAdapterFactory;
import com.drarimex.contact.data.api.CallbackService;
import com.drarimex.contact.data.api.CallbackServiceManager;
import com.drarimex.contact.data.api.CallbackServiceManager_Factory;
import com.drarimex.contact.data.retrofit.GmsEndpoint;
import com.drarimex.contact.data.retrofit.GmsRequestInterceptor;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.eclipse.jetty.client.HttpClient;

import retrofit.RestAdapter;
import retrofit.client.Client;

public final class DaggerUiComponent implements UiComponent {
  private Provider<Application> application;
  private Provider<Context> applicationContext;
  private Provider<GmsEndpoint> endpoint;
  private Provider<SharedPreferences> sharedPreferences;
  private Provider<GmsRequestInterceptor> requestInterceptor;
  private Provider<RestAdapter> restAdapter;
  private Provider<CallbackService> callbackService;
  private Provider<OkHttpClient> okHttpClient;
  private Provider<Gson> gson;
  private Provider<Client> client;
  private Provider<CallbackServiceManager> callbackServiceManager;
  private Provider<HttpClient> jettyHttpClient;

  private DaggerUiComponent(AppModule appModuleParam, DataModule dataModuleParam, ApiModule apiModuleParam) {
    initialize(appModuleParam, dataModuleParam, apiModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters as in any provider chain: each factory captures the field passed in, so a
   * provider must be assigned before a later line hands it on, or get() hits a null provider.
   */
  private void initialize(final AppModule appModuleParam, final DataModule dataModuleParam, final ApiModule apiModuleParam) {
    this.application = DoubleCheck.provider(AppModule_ProvideApplicationFactory.create(appModuleParam));
    this.applicationContext = DoubleCheck.provider(AppModule_ProvideApplicationContextFactory.create(appModuleParam));
    this.sharedPreferences = DoubleCheck.provider(DataModule_ProvideSharedPreferencesFactory.create(dataModuleParam, applicationContext));
    this.endpoint = DoubleCheck.provider(ApiModule_ProvideEndpointFactory.create(apiModuleParam, sharedPreferences));
    this.requestInterceptor = DoubleCheck.provider(ApiModule_ProvideRequestInterceptorFactory.create(apiModuleParam, sharedPreferences));
    this.okHttpClient = DoubleCheck.provider(DataModule_ProvideOkHttpClientFactory.create(dataModuleParam, application));
    this.client = DoubleCheck.provider(ApiModule_ProvideClientFactory.create(apiModuleParam, okHttpClient));
    this.gson = DoubleCheck.provider(DataModule_ProvideGsonFactory.create(dataModuleParam));
    this.restAdapter = DoubleCheck.provider(ApiModule_ProvideRestAdapterFactory.create(apiModuleParam, endpoint, requestInterceptor, client, gson));
    this.callbackService = DoubleCheck.provider(ApiModule_ProvideCallbackServiceFactory.create(apiModuleParam, restAdapter));
    this.callbackServiceManager = DoubleCheck.provider(CallbackServiceManager_Factory.create(callbackService, endpoint, okHttpClient, gson, sharedPreferences));
    // The Jetty client is created and started inside DataModule when first requested, which
    // happens on the first inject through getGenesysChatController, not here.
    this.jettyHttpClient = DoubleCheck.provider(DataModule_ProvideJettyHttpClientFactory.create(dataModuleParam));
  }

  @Override
  public void inject(BaseChat activity) {
    injectBaseChat(activity);
  }

  private BaseChat injectBaseChat(BaseChat baseChat) {
    // The shared preferences object set here is the same one the controller and the callback
    // manager receive, since all three read the one memoized provider.
    BaseChat_MembersInjector.injectSharedPreferences(baseChat, sharedPreferences.get());
    BaseChat_MembersInjector.injectCallbackServiceManager(baseChat, callbackServiceManager.get());
    BaseChat_MembersInjector.injectController(baseChat, getGenesysChatController());
    return baseChat;
  }

  /**
   * Builds a new controller on every call, unlike the memoized providers, but its preferences,
   * Jetty client and Gson are the component's shared instances, so two BaseChat injections get
   * distinct controllers over one Jetty client.
   */
  public GenesysChatController getGenesysChatController() {
    return new GenesysChatController(sharedPreferences.get(), jettyHttpClient.get(), gson.get());
  }

  public static final class Builder {
    private ApiModule apiModule;

    private DataModule dataModule;

    private AppModule appModule;

    private Builder() {
    }

    public UiComponent build() {
      // Fails with IllegalStateException if appModule is missing; dataModule has no setter and is
      // always created here, while apiModule is created only when none was supplied.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      if (dataModule == null) {
       this.dataModule = new DataModule();
      }
      if (apiModule == null) {
       this.apiModule = new ApiModule();
      }
      return new DaggerUiComponent(appModule, dataModule, apiModule);
    }

    public Builder apiModule(ApiModule apiModule) {
      // Rejects null at once with NullPointerException, so the default ApiModule in build applies
      // only when this setter was never called.
      this.apiModule = Preconditions.checkNotNull(apiModule);
      return this;
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
