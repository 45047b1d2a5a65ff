/*
 * Wraps the Android SharedPreferences in RxSharedPreferences through the module's
 * provideRxSharedPreferences. This is the middle of the preferences chain: SharedPreferences built
 * from the Context comes in, and the check-in/check-out persister factory takes the wrapped
 * result.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.SharedPreferences;
import com.f2prateek.rx.preferences2.RxSharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory implements Factory<RxSharedPreferences> {
  private final AllatroSdkBuilderModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory(AllatroSdkBuilderModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public RxSharedPreferences get() {
    // The SharedPreferences provider is asked on every call, so the wrapper covers whatever
    // preferences that provider returns.
    return provideRxSharedPreferences(module, sharedPreferencesProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory create(AllatroSdkBuilderModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
    return new AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory(module, sharedPreferencesProvider);
  }

  public static RxSharedPreferences provideRxSharedPreferences(AllatroSdkBuilderModule instance, SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNullFromProvides(instance.provideRxSharedPreferences(sharedPreferences));
  }
}
