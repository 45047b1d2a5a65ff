/*
 * Turns an Archivarius into a LogWriter by passing it to the module's provideLogWriter. The Logger
 * factory takes a LogWriter, so this is the start of the logging path: Archivarius, then
 * LogWriter, then Logger.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.archivarius.Archivarius;
import com.allatro.android.logger.LogWriter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideLogWriterFactory implements Factory<LogWriter> {
  private final AllatroSdkBuilderModule module;

  private final Provider<Archivarius> archivariusProvider;

  public AllatroSdkBuilderModule_ProvideLogWriterFactory(AllatroSdkBuilderModule module, Provider<Archivarius> archivariusProvider) {
    this.module = module;
    this.archivariusProvider = archivariusProvider;
  }

  @Override
  public LogWriter get() {
    return provideLogWriter(module, archivariusProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideLogWriterFactory create(AllatroSdkBuilderModule module, Provider<Archivarius> archivariusProvider) {
    return new AllatroSdkBuilderModule_ProvideLogWriterFactory(module, archivariusProvider);
  }

  public static LogWriter provideLogWriter(AllatroSdkBuilderModule instance, Archivarius archivarius) {
    // A null from provideLogWriter raises NullPointerException here instead of reaching the
    // Logger.
    return Preconditions.checkNotNullFromProvides(instance.provideLogWriter(archivarius));
  }
}
