/*
 * Raw Dagger AndroidInjector subcomponent type with a nested AndroidInjector.Factory builder
 * interface.
 */
package com.dravovio.eva.client.injection;

public interface ComposeMessageFragmentSubcomponent extends dagger.android.AndroidInjector {
  public static interface Builder extends dagger.android.AndroidInjector.Factory {}
}
