package com.dravovio.eva.client.injection;

import android.content.Context;

import com.dravovio.eva.client.IntentFactory;
import com.dravovio.eva.client.IntentFactoryImpl;

/**
 * Supplies an IntentFactory built on the context from the given source.
 */
public final class StorageProvider implements a.b.c_2<IntentFactory> {
	private final StorageModule module;

	private final javax.a.a_2<Context> contextProvider;

	public StorageProvider(StorageModule module,
						   javax.a.a_2<Context> contextProvider) {
		this.module = module;
		this.contextProvider = contextProvider;
	}

	@Override
	public final IntentFactory a() {
		// The context is read on each call and a new IntentFactoryImpl is made every time. No
		// instance is kept in this class.
		Context context = contextProvider.a();
		IntentFactory element = new IntentFactoryImpl(context);
		return a.b.f.a(element, "Cannot return null from a non-@Nullable " +
				"@Provides method");
	}
}
