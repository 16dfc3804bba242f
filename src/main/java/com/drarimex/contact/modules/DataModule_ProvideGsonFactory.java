/*
 * Adapts DataModule.provideGson to a Provider; every get() builds a new Gson and a null result
 * throws NullPointerException, so the components wrap it in DoubleCheck, which shares one
 * instance.
 */
package com.drarimex.contact.modules;

import com.google.gson.Gson;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideGsonFactory implements Provider<Gson> {
  private final DataModule module;

  public DataModule_ProvideGsonFactory(DataModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideGson(module);
  }

  public static DataModule_ProvideGsonFactory create(DataModule module) {
    return new DataModule_ProvideGsonFactory(module);
  }

  public static Gson provideGson(DataModule module) {
    return Preconditions.checkNotNull(module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
