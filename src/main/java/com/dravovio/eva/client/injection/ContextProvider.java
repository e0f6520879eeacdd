package com.dravovio.eva.client.injection;

import android.content.Context;

/**
 * Hands out the context held by the given ContextModule, read anew on every call.
 */
public final class ContextProvider implements a.b.c_2<Context> {
	private final ContextModule module;

	public ContextProvider(ContextModule module) {
		this.module = module;
	}

	@Override
	public final Context a() {
		return a.b.f.a(module.context, "Cannot return null from a non-@Nullable " +
				"@Provides method");
	}
}
