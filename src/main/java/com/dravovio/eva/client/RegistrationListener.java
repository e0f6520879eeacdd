/*
 * Posts and cancels the app's status-bar notifications in three groups: registration state under
 * id 1, calls under id 2 tagged with the call handle, and voicemail under id 3. Each show method
 * first creates its notification channel on Android O and later when that channel is missing, then
 * posts through notificationManager. The four registration methods only choose an icon and title,
 * so each new state replaces the previous one. context, intentFactory and notificationManager must
 * be set before any method runs, and the methods that post or cancel are synchronized on the
 * instance.
 */
package com.dravovio.eva.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dravovio.eva.sipphone.R;

/**
 * Uses system notification manager to display "registration" etc. notifications.
 */
public final class RegistrationListener {
    public Context context;
    public IntentFactory intentFactory;
    public NotificationManager notificationManager;

    private synchronized void showRegistrationNotification(int smallIcon, int title, String description) {
        // The channel id is the package name plus a fixed suffix, so it is the same on every call.
        String channelId = String.format("%s.RegistrationNotificationChannel", context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only when missing, so later runs leave an existing channel as it is; this
            // channel has no lights, vibration or sound.
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.registration), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        }

        // Fixed id 1 with no tag means each registration state replaces the last one; the
        // notification is ongoing, has no timestamp, and tapping it opens the dialer intent.
        notificationManager.notify(1,
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(smallIcon)
                        .setContentIntent(PendingIntent.getActivity(
                                context, 0, intentFactory.createDialerIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .setContentText(description)
                        .setContentTitle(context.getString(title))
                        .setOngoing(true)
                        .setWhen(0)
                        .build());
    }

    /**
     * Cancels all notifications.
     */
    public final synchronized void cancelAll() {
        // This removes every notification of the app, calls and voicemail included.
        this.notificationManager.cancelAll();
    }

    /**
     * Cancels call notification with specified {@code handle}.
     */
    public final synchronized void cancelCallNotification(long handle) {
        // Tag and id must match showCallNotification: the handle as a string and id 2.
        notificationManager.cancel(String.valueOf(handle), 2);
    }

    /**
     * Shows call notification with {@code call} data.
     */
    public final synchronized void showCallNotification(Intent call) {
        String channelId = String.format("%s.CallsNotificationChannel", context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.calls), NotificationManager.IMPORTANCE_DEFAULT);
                // Unlike the registration channel, this one uses a red light; vibration and sound
                // stay off.
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        }

        // The intent's data URI becomes the text, or an empty string when absent; HANDLE,
        // defaulting to 0, is the tag, so each call handle gets its own notification, and NAME is
        // the title.
        Uri data = call.getData();
        notificationManager.notify(
                String.valueOf(call.getLongExtra("HANDLE", 0)),
                2,
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.phone_call)
                        .setContentIntent(PendingIntent.getActivity(
                                context, 0, call, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .setContentText(data != null ? data.toString() : "")
                        .setContentTitle(call.getStringExtra("NAME"))
                        .setOngoing(true)
                        .setWhen(0)
                        .build());
    }

    /**
     * Each registration state maps to its own icon and title, with the address as the text.
     */
    public final void registrationOff(String address) {
        showRegistrationNotification(R.drawable.registration_off,
                R.string.sip_registration_off, address);
    }

    /**
     * Cancels voicemail notification.
     */
    public final synchronized void cancelVoicemailNotification() {
        // Id 3 matches showVoicemailNotification.
        notificationManager.cancel(3);
    }

    /**
     * Shows voicemail notification with {@code message} data.
     */
    public final synchronized void showVoicemailNotification(Intent message) {
        String channelId = String.format("%s.VoicemailNotificationChannel", context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.voicemail), NotificationManager.IMPORTANCE_DEFAULT);
                // Here vibration is on and the sound is not cleared, so this channel keeps its
                // default sound.
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
            }
        }

        // Not ongoing, so the user can dismiss it, and a new one with id 3 replaces the old one; a
        // missing TEXT extra leaves no content text.
        notificationManager.notify(
                3,
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_voicemail)
                        .setContentIntent(PendingIntent.getActivity(
                                context, 0, message, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .setContentText(message.getStringExtra("TEXT"))
                        .setContentTitle(message.getStringExtra("TITLE"))
                        .setWhen(0)
                        .build());
    }

    public final void registrationIdle(String address) {
        showRegistrationNotification(R.drawable.registration_idle,
                R.string.sip_registration_idle, address);
    }

    public final void registrationNone(String address) {
        showRegistrationNotification(R.drawable.registration_none,
                R.string.sip_registration_none, address);
    }

    public final void registrationOn(String address) {
        showRegistrationNotification(R.drawable.registration_on,
                R.string.sip_registration_on, address);
    }
}
