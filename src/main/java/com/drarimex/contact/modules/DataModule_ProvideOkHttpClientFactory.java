/*
 * Adapts DataModule.provideOkHttpClient to a Provider that resolves the Application on each get()
 * and passes it in for the cache directory; a null client throws NullPointerException.
 */
package com.drarimex.contact.modules;

import android.app.Application;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideOkHttpClientFactory implements Provider<OkHttpClient> {
  private final DataModule module;

  private final Provider<Application> applicationProvider;

  public DataModule_ProvideOkHttpClientFactory(DataModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public OkHttpClient get() {
    // The Application provider is consulted only when a client is requested, not when the factory
    // is created, so building the provider chain stays lazy.
    return provideOkHttpClient(module, applicationProvider.get());
  }

  public static DataModule_ProvideOkHttpClientFactory create(DataModule module, Provider<Application> applicationProvider) {
    return new DataModule_ProvideOkHttpClientFactory(module, applicationProvider);
  }

  public static OkHttpClient provideOkHttpClient(DataModule module, Application application) {
    return Preconditions.checkNotNull(module.provideOkHttpClient(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
