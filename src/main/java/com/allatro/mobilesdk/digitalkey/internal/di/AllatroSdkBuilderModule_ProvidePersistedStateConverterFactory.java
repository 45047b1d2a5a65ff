/*
 * Wraps a Gson instance in a GsonPreferenceConverter for PersistedState, using the module's
 * providePersistedStateConverter. The check-in/check-out persister factory takes the result, so
 * the Gson configuration supplied here decides how that persister converts its state.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter;
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory implements Factory<GsonPreferenceConverter<PersistedState>> {
  private final AllatroSdkBuilderModule module;

  private final Provider<Gson> gsonProvider;

  public AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public GsonPreferenceConverter<PersistedState> get() {
    // Gson is fetched on every call, and then the module builds the converter around it. The
    // result is null-checked.
    return providePersistedStateConverter(module, gsonProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory create(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider) {
    return new AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory(module, gsonProvider);
  }

  public static GsonPreferenceConverter<PersistedState> providePersistedStateConverter(AllatroSdkBuilderModule instance, Gson gson) {
    return Preconditions.checkNotNullFromProvides(instance.providePersistedStateConverter(gson));
  }
}
