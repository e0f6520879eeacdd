/*
 * Immutable record of one SIP event: a SipEvents code, a status, a reason phrase and a header
 * handle. Events without headers share ZERO_HEADERS, so getHeaders never returns null. getName
 * turns the code into its constant name for logging. The to... methods format name, status and
 * phrase into one line.
 */
package com.dravovio.eva.client;

public class SipEvent {
	/**
	 * Shared wrapper around handle 0, used in place of null headers.
	 */
	private static final SipHeaders ZERO_HEADERS = new SipHeaders(0L);
	private final int mEvent;
	private final SipHeaders mHeaders;
	private final String mPhrase;
	private final int mStatus;
	
	public SipEvent(int event) {
		mEvent = event;
		mHeaders = ZERO_HEADERS;
		mPhrase = null;
		mStatus = 0;
	}

	/**
	 * Status stays 0 and headers stay the shared empty wrapper, as with the code-only constructor.
	 */
	public SipEvent(int event, String phrase) {
		mEvent = event;
		mHeaders = ZERO_HEADERS;
		mPhrase = phrase;
		mStatus = 0;
	}

	/**
	 * A headers handle of 0 reuses the shared wrapper instead of creating a new one.
	 */
	public SipEvent(int event, int status, String phrase, long headers) {
		mEvent = event;
		mHeaders = headers != 0 ?
				new SipHeaders(headers) :
					ZERO_HEADERS;
		mPhrase = phrase;
		mStatus = status;
	}

	public int getEvent() {
		return mEvent;
	}

	public SipHeaders getHeaders() {
		return mHeaders;
	}

	/**
	 * @short Gets event name
	 * 
	 * @return Event name
	 */
	public String getName() {
		String name;

		// Each SipEvents constant needs a case here; any other code, such as 55, is printed as its
		// number.
		switch (getEvent()) {
			case SipEvents.ACK_INDICATION:
				name = "ACK_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.ACTIVE_INDICATION:
				name = "ACTIVE_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.BYE_INDICATION:
				name = "BYE_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.CANCEL_INDICATION:
				name = "CANCEL_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.CANCEL_RESPONSE:
				name = "CANCEL_RESPONSE"; //$NON-NLS-1$
				break;

			case SipEvents.ERROR_INDICATION:
				name = "ERROR_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.INVITE_INDICATION:
				name = "INVITE_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.INVITE_RESPONSE:
				name = "INVITE_RESPONSE"; //$NON-NLS-1$
				break;
							
			case SipEvents.NETWORK_CHANGED_INDICATION:
				name = "NETWORK_CHANGED_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.NOTIFY_INDICATION:
				name = "NOTIFY_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.OPTIONS_INDICATION:
				name = "OPTIONS_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.REFER_RESPONSE:
				name = "REFER_RESPONSE"; //$NON-NLS-1$
				break;

			case SipEvents.REGISTER_RESPONSE:
				name = "REGISTER_RESPONSE"; //$NON-NLS-1$
				break;

			case SipEvents.RUN_RESPONSE:
				name = "RUN_RESPONSE"; //$NON-NLS-1$
				break;

			case SipEvents.SETUP_RESPONSE:
				name = "SETUP_RESPONSE"; //$NON-NLS-1$
				break;

			case SipEvents.SHUTDOWN_RESPONSE:
				name = "SHUTDOWN_RESPONSE"; //$NON-NLS-1$
				break;

			case SipEvents.STATE_INDICATION:
				name = "STATE_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.SUBSCRIBE_RESPONSE:
				name = "SUBSCRIBE_RESPONSE"; //$NON-NLS-1$
				break;

			case SipEvents.TERMINATE_INDICATION:
				name = "TERMINATE_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.UNREGISTER_RESPONSE:
				name = "UNREGISTER_RESPONSE"; //$NON-NLS-1$
				break;

			case SipEvents.UNSUBSCRIBE_RESPONSE:
				name = "UNSUBSCRIBE_RESPONSE"; //$NON-NLS-1$
				break;

			case SipEvents.CONTACT_CHANGED_INDICATION:
				name = "CONTACT_CHANGED_INDICATION"; //$NON-NLS-1$
				break;
				
			case SipEvents.DESTROY_INDICATION:
				name = "DESTROY_INDICATION"; //$NON-NLS-1$
				break;

			case SipEvents.DETACH_INDICATION:
				name = "DETACH_INDICATION"; //$NON-NLS-1$
				break;
				
			case SipEvents.DIE_INDICATION:
				name = "DIE_INDICATION"; //$NON-NLS-1$
				break;
				
			default:
				name = Integer.toString(getEvent());
				break;
		}

		return name;
	}

	public String getPhrase() {
		return mPhrase;
	}

	public int getStatus() {
		return mStatus;
	}

	public String toFailed() {
		return toString("Failed event %s/%d %s"); //$NON-NLS-1$
	}

	public String toHandle() {
		return toString("Handle event %s/%d %s"); //$NON-NLS-1$
	}

	/**
	 * The template takes name, status and phrase in that order, so a BYE_INDICATION with no status
	 * or phrase reads "Handle event BYE_INDICATION/0 null".
	 */
	private String toString(String template) {
		return String.format(template,
							getName(),
							getStatus(),
							getPhrase());
	}

	public String toUnknown() {
		return toString("Unknown event %s/%d %s"); //$NON-NLS-1$
	}

	public String toUnwanted() {
		return toString("Unwanted event %s/%d %s"); //$NON-NLS-1$
	}
}
