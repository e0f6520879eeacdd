package com.dravovio.eva.client.injection;

/**
 * Declares no members of its own, and neither does its Builder.
 */
public interface DialatoneFragmentSubcomponent extends a.a.b_2 {
  public static interface Builder extends a.a.b_2.a_2 {}
}
