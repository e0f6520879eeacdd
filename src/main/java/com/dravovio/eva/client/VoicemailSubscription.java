/*
 * Tracks one voicemail subscription, held in operation, and turns its signals into notification
 * changes. onSignal ends the subscription for certain signal types and codes. For a
 * message-summary payload it parses the body with three patterns: a body with no waiting messages
 * cancels the notification; otherwise an account URI and optional message text build a voicemail
 * intent, shown through RegistrationListener. stop removes the session from the user agent, closes
 * the operation and cancels the notification.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravovio.eva.sipphone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Voicemail subscription. Handles SIP message-summary events to show or cancel the voicemail
 * notification.
 */
public final class VoicemailSubscription implements CallSignalListener {
    private static final String vmTag = "SipSubscription";
    private final IntentFactory intentFactory;
    final SipUserAgent userAgent;
    private final RegistrationListener notifications;
    /**
     * Matches a line such as Messages-Waiting: yes, with at most one whitespace character after
     * the colon.
     */
    private static final Pattern messagesWaitingPattern =
            Pattern.compile("Messages-Waiting:\\s?yes");
    /**
     * Both this and the next pattern capture their value up to the first whitespace.
     */
    private static final Pattern messageAccountPattern =
            Pattern.compile("Message-Account:\\s?(\\S+)");
    private static final Pattern voiceMessagePattern =
            Pattern.compile("Voice-Message:\\s?(\\S+)");

    /**
     * Non-null while subscribed; stop does nothing when it is null, so repeated stops cancel the
     * notification only once.
     */
    SipOperation operation;

    public VoicemailSubscription(SipUserAgent userAgent, IntentFactory intentFactory, RegistrationListener notifications) {
        this.userAgent = userAgent;
        this.intentFactory = intentFactory;
        this.notifications = notifications;
    }

    /**
     * Stops voicemail subscription, cancels current voicemail notification.
     */
    public final void stop() {
        if (this.operation != null) {
            this.userAgent.removeSession(this.operation.handle);
            this.operation.close();
            this.operation = null;
            this.notifications.cancelVoicemailNotification();
            Log.i(vmTag, "Stopped");
        }
    }

    @Override
    public final void onSignal(CallSignal signal) {
        Log.i(vmTag, signal.format("Handle event %s/%d %s"));
        Uri messageAccount;
        // Type 21 stops on any code of 200 or more, type 18 logs and stops on 300 or more, type 10
        // is parsed as a message summary, type 104 always stops, and any other type is only
        // logged.
        switch (signal.type) {
            case 21:
                if (signal.code >= 200) {
                    stop();
                }
                break;

            case 18:
                if (signal.code >= 300) {
                    Log.e(vmTag, signal.format("Failed event %s/%d %s") );
                    stop();
                }
                break;
            case 10: {
                SipHeaders headers = signal.headers;
                // A zero header handle leaves nothing to read, so the signal is ignored.
                if (headers.handle != 0L) {
                    String contentType = headers.getContentType(headers.handle);
                    String event = headers.getEvent(headers.handle);
                    // Both checks are case-insensitive and both must match; any other payload
                    // leaves the notification untouched.
                    if ("application/simple-message-summary".equalsIgnoreCase(contentType)
                            && "message-summary".equalsIgnoreCase(event)) {
                        String body = headers.getPayload(headers.handle);
                        // A null payload, or one without Messages-Waiting: yes (for example
                        // Messages-Waiting: no), cancels the notification.
                        if (body == null) {
                            this.notifications.cancelVoicemailNotification();
                        }
                        else {
                            Matcher matcher = VoicemailSubscription.messagesWaitingPattern.matcher(body);
                            if (!matcher.find()) {
                                this.notifications.cancelVoicemailNotification();
                            }
                            else {
                                // The account comes from the body first, otherwise from the
                                // voicemail number preference as a voicemail URI, so number 123
                                // gives voicemail:123; with neither, the notification is
                                // cancelled.
                                Matcher accountMatcher = VoicemailSubscription.messageAccountPattern.matcher(body);
                                if (accountMatcher.find()) {
                                    String uri = accountMatcher.group(1);
                                    messageAccount = !TextUtils.isEmpty(uri) ? Uri.parse(uri) : null;
                                }
                                else {
                                    String mailbox = Preferences.getInstance().getVoicemailNumber();
                                    messageAccount = !TextUtils.isEmpty(mailbox) ? Uri.fromParts("voicemail", mailbox, null) : null;
                                }

                                if (messageAccount == null) {
                                    this.notifications.cancelVoicemailNotification();
                                }
                                else {
                                    Context context = SipApplication.getAppContext();
                                    Intent callIntent = this.intentFactory.createVoiceMailIntent().setData(messageAccount);
                                    // Example: Voice-Message: 2/8 puts 2/8 in TEXT; without that
                                    // line the notification has no text.
                                    Matcher messageMatcher = VoicemailSubscription.voiceMessagePattern.matcher(body);
                                    if (messageMatcher.find()) {
                                        String message = messageMatcher.group(1);
                                        if (message != null && !message.isEmpty()) {
                                            callIntent.putExtra("TEXT", message);
                                        }

                                    }

                                    // The title is always the voicemail string, whatever the body
                                    // holds.
                                    callIntent.putExtra("TITLE", context.getString(R.string.voicemail));
                                    this.notifications.showVoicemailNotification(callIntent);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 104:
                stop();
                break;

            default:
                Log.w(vmTag, signal.format("Unknown event %s/%d %s"));
        }

    }
}
