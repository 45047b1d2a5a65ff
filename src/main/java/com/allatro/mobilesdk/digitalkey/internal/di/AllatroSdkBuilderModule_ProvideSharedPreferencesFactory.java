/*
 * Obtains SharedPreferences from the Android Context through the module's
 * provideSharedPreferences, and the RxSharedPreferences factory takes the result. The module
 * decides which preferences are opened; this class does not.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final AllatroSdkBuilderModule module;

  private final Provider<Context> contextProvider;

  public AllatroSdkBuilderModule_ProvideSharedPreferencesFactory(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    return provideSharedPreferences(module, contextProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideSharedPreferencesFactory create(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
    return new AllatroSdkBuilderModule_ProvideSharedPreferencesFactory(module, contextProvider);
  }

  public static SharedPreferences provideSharedPreferences(AllatroSdkBuilderModule instance, Context context) {
    // A null from the module becomes a NullPointerException instead of reaching the Rx wrapper.
    return Preconditions.checkNotNullFromProvides(instance.provideSharedPreferences(context));
  }
}
