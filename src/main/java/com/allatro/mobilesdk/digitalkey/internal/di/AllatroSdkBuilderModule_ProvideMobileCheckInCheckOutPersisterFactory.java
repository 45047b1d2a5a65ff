/*
 * Makes the MobileCheckInCheckOutStatePersister from RxSharedPreferences and a Gson-backed
 * converter for PersistedState, using the module's provideMobileCheckInCheckOutPersister. Both
 * inputs come from sibling factories. RxSharedPreferences wraps the SharedPreferences built from
 * the Context, and the converter is built around a Gson instance. As a result, the graph fixes
 * both the persister's storage and its conversion.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter;
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState;
import com.f2prateek.rx.preferences2.RxSharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory implements Factory<MobileCheckInCheckOutStatePersister> {
  private final AllatroSdkBuilderModule module;

  private final Provider<RxSharedPreferences> rxSharedPreferencesProvider;

  /**
   * The PersistedState type argument ties this provider to the PersistedState converter factory's
   * result. A converter for another type would not satisfy it.
   */
  private final Provider<GsonPreferenceConverter<PersistedState>> converterProvider;

  public AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory(AllatroSdkBuilderModule module, Provider<RxSharedPreferences> rxSharedPreferencesProvider, Provider<GsonPreferenceConverter<PersistedState>> converterProvider) {
    this.module = module;
    this.rxSharedPreferencesProvider = rxSharedPreferencesProvider;
    this.converterProvider = converterProvider;
  }

  @Override
  public MobileCheckInCheckOutStatePersister get() {
    // The preferences are resolved before the converter, and both are fetched from their providers
    // again on each call.
    return provideMobileCheckInCheckOutPersister(module, rxSharedPreferencesProvider.get(), converterProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory create(AllatroSdkBuilderModule module, Provider<RxSharedPreferences> rxSharedPreferencesProvider, Provider<GsonPreferenceConverter<PersistedState>> converterProvider) {
    return new AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory(module, rxSharedPreferencesProvider, converterProvider);
  }

  public static MobileCheckInCheckOutStatePersister provideMobileCheckInCheckOutPersister(AllatroSdkBuilderModule instance, RxSharedPreferences rxSharedPreferences, GsonPreferenceConverter<PersistedState> converter) {
    return Preconditions.checkNotNullFromProvides(instance.provideMobileCheckInCheckOutPersister(rxSharedPreferences, converter));
  }
}
