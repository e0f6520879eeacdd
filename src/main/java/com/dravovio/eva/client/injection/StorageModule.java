package com.dravovio.eva.client.injection;

/**
 * Carries no state. An instance is passed to StorageProvider alongside the context source.
 */
public final class StorageModule {}
