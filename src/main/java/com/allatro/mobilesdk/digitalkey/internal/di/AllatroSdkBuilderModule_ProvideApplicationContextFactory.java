/*
 * Exposes the module's application Context to the graph, where the REST client factories and the
 * Archivarius factory take it.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AllatroSdkBuilderModule_ProvideApplicationContextFactory implements Factory<Context> {
  private final AllatroSdkBuilderModule module;

  public AllatroSdkBuilderModule_ProvideApplicationContextFactory(AllatroSdkBuilderModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // No providers are involved; the Context comes straight from the module, and a null one throws
    // NullPointerException.
    return provideApplicationContext(module);
  }

  public static AllatroSdkBuilderModule_ProvideApplicationContextFactory create(AllatroSdkBuilderModule module) {
    return new AllatroSdkBuilderModule_ProvideApplicationContextFactory(module);
  }

  public static Context provideApplicationContext(AllatroSdkBuilderModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideApplicationContext());
  }
}
