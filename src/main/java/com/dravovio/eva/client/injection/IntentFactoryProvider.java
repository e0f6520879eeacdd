package com.dravovio.eva.client.injection;

import android.content.Context;

import com.dravovio.eva.client.IntentFactory;
import com.dravovio.eva.client.DefaultIntentFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies an IntentFactory built on the context from the given source.
 */
public final class IntentFactoryProvider implements Factory<IntentFactory> {
	private final StorageModule module;

	private final Provider<Context> contextProvider;

	public IntentFactoryProvider(StorageModule module,
						   Provider<Context> contextProvider) {
		this.module = module;
		this.contextProvider = contextProvider;
	}

	@Override
	public final IntentFactory get() {
		// The context is read on each call and a new DefaultIntentFactory is made every time. No
		// instance is kept in this class.
		Context context = contextProvider.get();
		return Preconditions.checkNotNull(new DefaultIntentFactory(context), "Cannot return null from a non-@Nullable " +
				"@Provides method");
	}
}
