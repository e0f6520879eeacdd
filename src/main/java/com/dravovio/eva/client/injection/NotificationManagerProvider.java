package com.dravovio.eva.client.injection;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerProvider implements a.b.c_2<NotificationManager> {
	private final ContextModule module;

	public NotificationManagerProvider(ContextModule module) {
		this.module = module;
	}

	@Override
	public final NotificationManager a() {
		// Looks up the notification service on every call. The cast throws ClassCastException if
		// another type comes back.
		return a.b.f.a((NotificationManager) module.context.getSystemService(Context.NOTIFICATION_SERVICE),
				"Cannot return null from a non-@Nullable @Provides method");
	}
}
