/*
 * Adapts AppModule.getApplicationContext to a Provider of Context; get() and the static
 * provideApplicationContext both return the module's App.
 */
package com.drarimex.contact.modules;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideApplicationContextFactory implements Provider<Context> {
  private final AppModule module;

  public AppModule_ProvideApplicationContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideApplicationContext(module);
  }

  public static AppModule_ProvideApplicationContextFactory create(AppModule module) {
    return new AppModule_ProvideApplicationContextFactory(module);
  }

  public static Context provideApplicationContext(AppModule module) {
    // A null from the module throws NullPointerException with this message instead of handing null
    // on to dependents such as the preferences factory.
    return Preconditions.checkNotNull(module.getApplicationContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
