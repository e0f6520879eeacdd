package com.dravovio.eva.client.injection;

import android.content.Context;

import com.dravovio.eva.client.ContactLookup2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A {@link Factory} implementation for {@link ContactLookup2}.
 */
public final class ContactLookup2Provider implements Factory<ContactLookup2> {


  private final ClientModule module;

  private final Provider<Context> contextProvider;

  public ContactLookup2Provider(ClientModule module, Provider<Context> contextProvider) {
    
    this.module = module;
    this.contextProvider = contextProvider;
  }


  /**
   * The context is fetched from the provider on every call, and each call builds a new lookup. The
   * module field is not used here.
   */
  @Override
  public ContactLookup2 get() {
    Context context = contextProvider.get();
    return Preconditions.checkNotNull(new ContactLookup2(context), "Cannot return null from a non-@Nullable @Provides method");
  }

}
