/*
 * Builds the id-verification match persister from reactive shared preferences and a Gson-backed
 * converter for its persisted state, by calling the matching provide method on the module. Each
 * get() fetches both dependencies, then lets the module build the persister.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter;
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationMatchPersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationPersistedState;
import com.f2prateek.rx.preferences2.RxSharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideAcuantMatchPersisterFactory implements Factory<IdVerificationMatchPersister> {
  private final AllatroSdkBuilderModule module;

  private final Provider<RxSharedPreferences> rxSharedPreferencesProvider;

  /**
   * Same type the persisted-state converter factory produces, so that factory can fill this
   * provider.
   */
  private final Provider<GsonPreferenceConverter<IdVerificationPersistedState>> converterProvider;

  public AllatroSdkBuilderModule_ProvideAcuantMatchPersisterFactory(AllatroSdkBuilderModule module, Provider<RxSharedPreferences> rxSharedPreferencesProvider, Provider<GsonPreferenceConverter<IdVerificationPersistedState>> converterProvider) {
    this.module = module;
    this.rxSharedPreferencesProvider = rxSharedPreferencesProvider;
    this.converterProvider = converterProvider;
  }

  @Override
  public IdVerificationMatchPersister get() {
    // Nothing is cached here: each call fetches both dependencies again and asks the module anew.
    return provideAcuantMatchPersister(module, rxSharedPreferencesProvider.get(), converterProvider.get());
  }

  /**
   * Only stores the arguments; nothing is built until get().
   */
  public static AllatroSdkBuilderModule_ProvideAcuantMatchPersisterFactory create(AllatroSdkBuilderModule module, Provider<RxSharedPreferences> rxSharedPreferencesProvider, Provider<GsonPreferenceConverter<IdVerificationPersistedState>> converterProvider) {
    return new AllatroSdkBuilderModule_ProvideAcuantMatchPersisterFactory(module, rxSharedPreferencesProvider, converterProvider);
  }

  public static IdVerificationMatchPersister provideAcuantMatchPersister(AllatroSdkBuilderModule instance, RxSharedPreferences rxSharedPreferences, GsonPreferenceConverter<IdVerificationPersistedState> converter) {
    // A null persister from the module throws NullPointerException here instead of entering the
    // graph.
    return Preconditions.checkNotNullFromProvides(instance.provideAcuantMatchPersister(rxSharedPreferences, converter));
  }
}
