/*
 * Adapts DataModule.provideJettyHttpClient to a Provider; each get() creates and starts a fresh
 * Jetty client with its own three-thread pool, so the component's DoubleCheck wrapper is what
 * keeps it to one client.
 */
package com.drarimex.contact.modules;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.eclipse.jetty.client.HttpClient;

public final class DataModule_ProvideJettyHttpClientFactory implements Provider<HttpClient> {
  private final DataModule module;

  public DataModule_ProvideJettyHttpClientFactory(DataModule module) {
    this.module = module;
  }

  @Override
  public HttpClient get() {
    return provideJettyHttpClient(module);
  }

  public static DataModule_ProvideJettyHttpClientFactory create(DataModule module) {
    return new DataModule_ProvideJettyHttpClientFactory(module);
  }

  /**
   * A startup failure propagates as RuntimeException before the null check runs.
   */
  public static HttpClient provideJettyHttpClient(DataModule module) {
    return Preconditions.checkNotNull(module.provideJettyHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
