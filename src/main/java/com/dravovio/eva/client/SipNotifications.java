/*
 * Posts and cancels the app's status-bar notifications through the system NotificationManager: an
 * ongoing registration notice, a voicemail notice, and an ongoing call notice for each call
 * handle. Call notices are tagged with the handle, so several can coexist and cancelCall removes
 * only its own. Registration and voicemail use fixed IDs, so each new one replaces the last. All
 * four notifyRegistration variants share one builder and differ only in icon and title.
 */
package com.dravovio.eva.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SipNotifications
{
	/**
	 * Each kind has its own ID; call notices also carry a tag, so ID 2 can appear once per call.
	 */
	public static final int CALL_NOTIFICATION = 2;
	public static final int REGISTRATION_NOTIFICATION = 1;
	public static final int VOICEMAIL_NOTIFICATION = 3;

	private final Context mContext;

	private final NotificationManager mNotificationManager;

	public SipNotifications(Context context)
	{
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public synchronized void cancelAll()
	{
		mNotificationManager.cancelAll();
	}

	/**
	 * The tag must match the one notifyCall used: the handle in decimal.
	 */
	public synchronized void cancelCall(long handle)
	{
		mNotificationManager.cancel(String.valueOf(handle), CALL_NOTIFICATION);
	}

	public synchronized void cancelRegistation()
	{
		mNotificationManager.cancel(REGISTRATION_NOTIFICATION);
	}
	
	public synchronized void cancelVoiceMail()
	{
		mNotificationManager.cancel(VOICEMAIL_NOTIFICATION);
	}
	
	/**
	 * Name, URI and handle come from the intent, which is also opened when the notice is tapped. A
	 * missing URI shows empty text, and a missing HANDLE falls back to 0. Example: handle 42 is
	 * tagged "42".
	 */
	public synchronized void notifyCall(Intent intent)
	{
		String nameExtra = intent.getStringExtra("NAME");
		Uri uri = intent.getData();
		String text = (uri != null) ? uri.toString() : "";
		Notification.Builder builder = new Notification.Builder(mContext);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
		// intent's extras rather than keeping the old ones.
		builder.setSmallIcon(R.drawable.phone_call)
				.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setContentText(text)
				.setContentTitle(nameExtra)
				.setOngoing(true)
				.setWhen(0)
				;

		Notification notification = builder.getNotification();
		long handle = intent.getLongExtra("HANDLE", 0);
		mNotificationManager.notify(String.valueOf(handle), CALL_NOTIFICATION, notification);
	}

	/**
	 * Tapping opens the dialer action; the title is a string resource resolved here.
	 */
	private synchronized void notifyRegistration(int icon, int title, String text)
	{
		Intent intent = new Intent("com.dravovio.eva.client.action.DIALER");
		Notification.Builder builder = new Notification.Builder(mContext);
		
		builder.setSmallIcon(icon)
		.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
		.setContentText(text)
		.setContentTitle(mContext.getString(title))
		.setOngoing(true)
		.setWhen(0)
		;

		Notification notification = builder.getNotification();
		mNotificationManager.notify(REGISTRATION_NOTIFICATION, notification);
	}

	public void notifyRegistrationFail(String text)
	{
		notifyRegistration(R.drawable.registration_off, R.string.sip_registration_off, text);
	}

	public void notifyRegistrationIdle(String text)
	{
		notifyRegistration(R.drawable.registration_idle, R.string.sip_registration_idle, text);
	}
	
	public void notifyRegistrationNone(String text)
	{
		notifyRegistration(R.drawable.registration_none, R.string.sip_registration_none, text);
	}

	public void notifyRegistrationOk(String text)
	{
		notifyRegistration(R.drawable.registration_on, R.string.sip_registration_on, text);
	}
	
	/**
	 * Not marked ongoing, unlike the call and registration notices; a new voicemail notice
	 * replaces the previous one under ID 3.
	 */
	public synchronized void notifyVoceMail(Intent intent)
	{
		String text = intent.getStringExtra("TEXT");
		String title = intent.getStringExtra("TITLE");
		Notification.Builder builder = new Notification.Builder(mContext);

		builder.setSmallIcon(R.drawable.ic_voicemail)
				.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setContentText(text)
				.setContentTitle(title)
				.setWhen(0)
				;

		Notification notification = builder.getNotification();
		mNotificationManager.notify(VOICEMAIL_NOTIFICATION, notification);
	}
}
