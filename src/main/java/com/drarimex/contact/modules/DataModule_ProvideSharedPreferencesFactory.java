/*
 * Adapts DataModule.provideSharedPreferences to a Provider: get() resolves the Context from its
 * provider, then returns the default preferences for it.
 */
package com.drarimex.contact.modules;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideSharedPreferencesFactory implements Provider<SharedPreferences> {
  private final DataModule module;

  private final Provider<Context> contextProvider;

  public DataModule_ProvideSharedPreferencesFactory(DataModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    // A null contextProvider is not checked in the constructor and fails here with
    // NullPointerException on the first get().
    return provideSharedPreferences(module, contextProvider.get());
  }

  public static DataModule_ProvideSharedPreferencesFactory create(DataModule module, Provider<Context> contextProvider) {
    return new DataModule_ProvideSharedPreferencesFactory(module, contextProvider);
  }

  public static SharedPreferences provideSharedPreferences(DataModule module, Context context) {
    // A null result from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideSharedPreferences(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
