/*
 * Keeps a message-summary subscription for voicemail and turns its notifications into a voicemail
 * notification or its cancellation. start drops any existing operation. Then, only when the
 * voicemail subscription preference is on, it creates one, registers this object as its handler
 * and subscribes. stop only asks to unsubscribe. destroy, reached from handle on a final or failed
 * event, removes the handler, frees the operation and clears the notification.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipSubscription implements SipHandlerInterface {
	private static final String CONTENT_TYPE = "application/simple-message-summary";
	private static final String EVENT = "message-summary";
	private static final Pattern MESSAGES_WAITING = Pattern.compile("Messages-Waiting:\\s?yes");
	private static final Pattern MESSAGE_ACCOUNT = Pattern.compile("Message-Account:\\s?(\\S+)");
	private static final String THIS_CLASS = SipSubscription.class.getSimpleName();
	private static final Pattern VOICE_MESSAGE = Pattern.compile("Voice-Message:\\s?(\\S+)");	
	
	public SipSubscription(SipUserAgent userAgent) {
		mUserAgent = userAgent;
		mNotifications = ClientApplication.getNotifications();
	}
	
	/**
	 * Does nothing when no operation exists, so repeated terminal events only tear down once.
	 */
	public void destroy() {
		if (mOperation != null) {
			mUserAgent.removeHandler(mOperation.getHandle());
			mOperation.destroy();
			mOperation = null;
			mNotifications.cancelVoiceMail();
			Log.i(THIS_CLASS, "Stopped");
		}
	}
	
	@Override
	public void handle(SipEvent event) {
		Log.i(THIS_CLASS, event.toHandle());
		switch (event.getEvent()) {
		case 10:
			SipHeaders headers = event.getHeaders();
			// Events whose headers fail these checks are ignored and leave any current
			// notification unchanged.
			if (headers.isValid() && CONTENT_TYPE.equalsIgnoreCase(headers.getContentType())
					&& EVENT.equalsIgnoreCase(headers.getEvent())) {
				String paylod = headers.getPayload();
				if (paylod != null) {
					Matcher messageWaitingmatcher = MESSAGES_WAITING.matcher(paylod);
					// The match is case-sensitive and allows at most one whitespace after the
					// colon. Messages-Waiting: no, or a missing line, cancels the notification.
					if (messageWaitingmatcher.find()) {
						Uri voiceMailUri = null;
						Matcher voiceMailmatcher = MESSAGE_ACCOUNT.matcher(paylod);
						if (voiceMailmatcher.find()) {
							String value = voiceMailmatcher.group(1);
							if (!TextUtils.isEmpty(value)) {
								voiceMailUri = Uri.parse(value);
							}
						} else {
							// Without a Message-Account line the voicemail number from preferences
							// is used, so 123 becomes voicemail:123. With neither, the
							// notification is cancelled.
							String number = Preferences.getPreferences().getVoiceMail();
							if (!TextUtils.isEmpty(number)) {
								voiceMailUri = Uri.fromParts("voicemail", number, null);
							}
						}
						if (voiceMailUri != null) {
							Context context = ClientApplication.getContext();
							Intent intent = new Intent("com.dravovio.eva.client.action.VOICE_MAIL", voiceMailUri);
							voiceMailmatcher = VOICE_MESSAGE.matcher(paylod);
							if (voiceMailmatcher.find()) {
								String value = voiceMailmatcher.group(1);
								if (value != null && !value.isEmpty()) {
									intent.putExtra("TEXT", value);
								}
							}
							intent.putExtra("TITLE", context.getString(R.string.voicemail));
							mNotifications.notifyVoceMail(intent);
						} else {
							mNotifications.cancelVoiceMail();
						}
					} else {
						mNotifications.cancelVoiceMail();
					}
				} else {
					mNotifications.cancelVoiceMail();
				}
			}
			break;
		case 21:
			// Event 21 tears the subscription down only once the status reaches 200 or above;
			// lower statuses keep it.
			if (event.getStatus() >= 200) {
				destroy();
			}
			break;
		case 104:
			destroy();
			break;
		case 18:
			// Event 18 ends the subscription only on a status of 300 or above.
			if (event.getStatus() >= 300) {
				Log.e(THIS_CLASS, event.toFailed());				
				destroy();
			}
			break;
		default:
			Log.w(THIS_CLASS, event.toUnknown());
			break;
		}
	}	
	public void start() {
		// Any previous operation is torn down first so only one handler stays registered. Unlike
		// destroy, this keeps the current notification.
		if (mOperation != null) {
			mUserAgent.removeHandler(mOperation.getHandle());
			mOperation.destroy();
			mOperation = null;
			Log.i(THIS_CLASS, "Stopped");
		}
		
		if (Preferences.getPreferences().isVoicemailSubscription()) {
			mOperation = mUserAgent.createOperation();
			mUserAgent.appendHandler(mOperation.getHandle(), this);			
			mOperation.subscribe(EVENT, CONTENT_TYPE);
			Log.i(THIS_CLASS, "Started");
		}
	}
	public void stop() {
		if (mOperation != null) {
			mOperation.unsubscribe();
		}
	}
	
	private SipOperation mOperation;
	private final SipNotifications mNotifications;
	private final SipUserAgent mUserAgent;
}
