/*
 * Supplies the system notification service, looked up on each get call through the Context that a
 * ContextModule holds.
 */
package com.dravovio.eva.client.injection;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NotificationManagerProvider implements Factory<NotificationManager> {
	private final ContextModule module;

	public NotificationManagerProvider(ContextModule module) {
		this.module = module;
	}

	@Override
	public final NotificationManager get() {
		// The lookup result is cast to NotificationManager, and checkNotNull throws rather than
		// return null when the lookup gives null.
		return Preconditions.checkNotNull((NotificationManager) module.context.getSystemService(Context.NOTIFICATION_SERVICE),
				"Cannot return null from a non-@Nullable @Provides method");
	}
}
