/*
 * Declares an empty final class that holds no state and no methods.
 */
package com.dravovio.eva.client.injection;

public final class ServiceModule {}
