/*
 * Dagger factory that builds a new AdFreeGate on each get() call, so this factory shares no
 * instance between callers. The non-null check always passes for a freshly created object.
 */
package com.dravovio.eva.client.injection;

import com.dravovio.eva.client.AdFreeGate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} implementation for {@link AdFreeGate}.
 */
public final class AdFreeGateProvider implements Factory<AdFreeGate> {


  private final ServiceModule module;


  public AdFreeGateProvider(ServiceModule module) {
    
    this.module = module;
  }


  @Override
  public AdFreeGate get() {
    return Preconditions.checkNotNull(new AdFreeGate(), "Cannot return null from a non-@Nullable @Provides method");
  }

}
