/*
 * Builds the app-install persister from plain Android SharedPreferences and Gson, unlike the
 * id-verification persister, which takes the reactive preferences wrapper.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.SharedPreferences;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory implements Factory<AppInstallPersister> {
  private final AllatroSdkBuilderModule module;

  /**
   * Plain android.content.SharedPreferences, so the graph needs a binding for that exact type,
   * separate from any RxSharedPreferences.
   */
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<Gson> gsonProvider;

  public AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory(AllatroSdkBuilderModule module, Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public AppInstallPersister get() {
    // Preferences and Gson are fetched fresh on every call; nothing is kept between calls.
    return provideAppInstallPersistence(module, prefsProvider.get(), gsonProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory create(AllatroSdkBuilderModule module, Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider) {
    return new AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory(module, prefsProvider, gsonProvider);
  }

  public static AppInstallPersister provideAppInstallPersistence(AllatroSdkBuilderModule instance, SharedPreferences prefs, Gson gson) {
    // A null persister from the module throws NullPointerException, so no null one enters the
    // graph from here.
    return Preconditions.checkNotNullFromProvides(instance.provideAppInstallPersistence(prefs, gson));
  }
}
