package com.dravovio.eva.client.injection;

/**
 * Dagger module for client objects.
 */
public final class ClientModule { }
