/*
 * Provides MobileSdkDatabase from the Android Context through the module's
 * provideMobileSdkDatabase. The KeyManager and ReservationManager factories both take this
 * database, so the two share storage only if the graph hands them the same instance.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideMobileSdkDatabaseFactory implements Factory<MobileSdkDatabase> {
  private final AllatroSdkBuilderModule module;

  private final Provider<Context> contextProvider;

  public AllatroSdkBuilderModule_ProvideMobileSdkDatabaseFactory(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MobileSdkDatabase get() {
    return provideMobileSdkDatabase(module, contextProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideMobileSdkDatabaseFactory create(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
    return new AllatroSdkBuilderModule_ProvideMobileSdkDatabaseFactory(module, contextProvider);
  }

  public static MobileSdkDatabase provideMobileSdkDatabase(AllatroSdkBuilderModule instance, Context context) {
    // A null database from the module becomes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.provideMobileSdkDatabase(context));
  }
}
