/*
 * Dagger factory that looks up the system AlarmManager on each get() call, using the Context held
 * by the ContextModule. If the lookup returns null, Preconditions.checkNotNull throws
 * NullPointerException with the given message.
 */
package com.dravovio.eva.client.injection;

import android.app.AlarmManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} implementation for {@link AlarmManager}.
 */
public final class AlarmManagerProvider implements Factory<AlarmManager> {


  private final ContextModule module;

  public AlarmManagerProvider(ContextModule module) {
    
    this.module = module;
  }


  @Override
  public AlarmManager get() {
    return Preconditions.checkNotNull((AlarmManager) module.context.getSystemService(Context.ALARM_SERVICE), "Cannot return null from a non-@Nullable @Provides method");
  }

}
