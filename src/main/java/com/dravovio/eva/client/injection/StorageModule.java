package com.dravovio.eva.client.injection;

/**
 * Carries no state. An instance is passed to IntentFactoryProvider alongside the context source.
 */
public final class StorageModule {}
