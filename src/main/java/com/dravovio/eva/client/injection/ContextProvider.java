/*
 * Supplies the Context held by a ContextModule as a Factory, and throws instead of returning null
 * when that field is null.
 */
package com.dravovio.eva.client.injection;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextProvider implements Factory<Context> {
	private final ContextModule module;

	public ContextProvider(ContextModule module) {
		this.module = module;
	}

	@Override
	public final Context get() {
		// The field is read again on every call, so nothing is cached here.
		return Preconditions.checkNotNull(module.context, "Cannot return null from a non-@Nullable " +
				"@Provides method");
	}
}
