/*
 * Builds the Gson-backed preference converter for persisted id-verification state, whose output
 * type is what the match persister factory takes as its converter.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter;
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationPersistedState;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideAcuantPersistedStateConverterFactory implements Factory<GsonPreferenceConverter<IdVerificationPersistedState>> {
  private final AllatroSdkBuilderModule module;

  private final Provider<Gson> gsonProvider;

  public AllatroSdkBuilderModule_ProvideAcuantPersistedStateConverterFactory(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public GsonPreferenceConverter<IdVerificationPersistedState> get() {
    // Whatever type adapters the fetched Gson carries also decide how the persisted state is
    // written and read back.
    return provideAcuantPersistedStateConverter(module, gsonProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideAcuantPersistedStateConverterFactory create(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider) {
    // Only stores the module and the provider.
    return new AllatroSdkBuilderModule_ProvideAcuantPersistedStateConverterFactory(module, gsonProvider);
  }

  public static GsonPreferenceConverter<IdVerificationPersistedState> provideAcuantPersistedStateConverter(AllatroSdkBuilderModule instance, Gson gson) {
    // A null converter from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideAcuantPersistedStateConverter(gson));
  }
}
