/*
 * Dagger factory that fetches a Context from the supplied provider and wraps it in a new
 * ContactCache. Each get() call yields a separate ContactCache. The non-null check always passes
 * for a freshly created object.
 */
package com.dravovio.eva.client.injection;

import android.content.Context;

import com.dravovio.eva.client.ContactCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A {@link Factory} implementation for {@link ContactCache}.
 */
public final class ContactCacheProvider implements Factory<ContactCache> {


  private final ClientModule module;

  private final Provider<Context> contextProvider;

  public ContactCacheProvider(ClientModule module, Provider<Context> contextProvider) {
    
    this.module = module;
    this.contextProvider = contextProvider;
  }


  @Override
  public ContactCache get() {
    // The context is requested on every call, so whether the same Context is reused depends on the
    // supplied provider.
    Context context = contextProvider.get();
    return Preconditions.checkNotNull(new ContactCache(context), "Cannot return null from a non-@Nullable @Provides method");
  }

}
