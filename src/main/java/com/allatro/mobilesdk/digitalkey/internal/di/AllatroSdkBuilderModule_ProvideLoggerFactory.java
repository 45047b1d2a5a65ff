/*
 * Builds the Logger from a LogWriter through the module's provideLogger. The key manager,
 * keystore, ticket client and several other factories take this Logger as a dependency. Each get
 * asks the LogWriter provider again, so whether loggers share a writer depends on that provider.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.LogWriter;
import com.allatro.android.logger.Logger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideLoggerFactory implements Factory<Logger> {
  private final AllatroSdkBuilderModule module;

  private final Provider<LogWriter> logWriterProvider;

  public AllatroSdkBuilderModule_ProvideLoggerFactory(AllatroSdkBuilderModule module, Provider<LogWriter> logWriterProvider) {
    this.module = module;
    this.logWriterProvider = logWriterProvider;
  }

  @Override
  public Logger get() {
    // Every call resolves the writer first, and then the module builds the Logger.
    return provideLogger(module, logWriterProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideLoggerFactory create(AllatroSdkBuilderModule module, Provider<LogWriter> logWriterProvider) {
    return new AllatroSdkBuilderModule_ProvideLoggerFactory(module, logWriterProvider);
  }

  public static Logger provideLogger(AllatroSdkBuilderModule instance, LogWriter logWriter) {
    return Preconditions.checkNotNullFromProvides(instance.provideLogger(logWriter));
  }
}
