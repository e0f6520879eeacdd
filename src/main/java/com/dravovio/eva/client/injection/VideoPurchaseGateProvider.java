/*
 * Dagger factory that builds a new VideoPurchaseGate on each get() call, so this factory itself
 * shares no instance between callers. The non-null check always passes for a freshly created
 * object.
 */
package com.dravovio.eva.client.injection;

import com.dravovio.eva.client.VideoPurchaseGate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} implementation for {@link VideoPurchaseGate}.
 */
public final class VideoPurchaseGateProvider implements Factory<VideoPurchaseGate> {


  private final ServiceModule module;


  public VideoPurchaseGateProvider(ServiceModule module) {
    
    this.module = module;
  }


  @Override
  public VideoPurchaseGate get() {
    return Preconditions.checkNotNull(new VideoPurchaseGate(), "Cannot return null from a non-@Nullable @Provides method");
  }

}
