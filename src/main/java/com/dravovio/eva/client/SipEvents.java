/*
 * Integer codes carried by SipEvent: 1 to 21 in alphabetical order, then a separate range from 101
 * to 104. Values must stay distinct because SipEvent.getName switches on them. A new code needs a
 * matching case there, or it is logged as a bare number.
 */
package com.dravovio.eva.client;

/**
 * SIP event constants
 */
public final class SipEvents
{
	public static final int ACK_INDICATION   = 1;
     
	public static final int ACTIVE_INDICATION   = 2;
     
	public static final int BYE_INDICATION   = 3;

	public static final int CANCEL_INDICATION   = 4;
     
	public static final int CANCEL_RESPONSE   = 5;

	public static final int ERROR_INDICATION   = 6;

	public static final int INVITE_INDICATION   = 7;

	public static final int INVITE_RESPONSE   = 8;

	public static final int NETWORK_CHANGED_INDICATION   = 9;

	public static final int NOTIFY_INDICATION   = 10;

	public static final int OPTIONS_INDICATION   = 11;

	public static final int REFER_RESPONSE = 12;
	
	public static final int REGISTER_RESPONSE = 13;

	@SuppressWarnings("nls")	
	public static final int RUN_RESPONSE = 14;
	
	public static final int SETUP_RESPONSE = 15;

	@SuppressWarnings("nls")	
	public static final int SHUTDOWN_RESPONSE = 16;

	public static final int STATE_INDICATION = 17;
	
	public static final int SUBSCRIBE_RESPONSE = 18;

	public static final int TERMINATE_INDICATION   = 19;

	public static final int UNREGISTER_RESPONSE = 20;

	public static final int UNSUBSCRIBE_RESPONSE = 21;

	public static final int CONTACT_CHANGED_INDICATION = 101;
	public static final int DESTROY_INDICATION = 102;
	public static final int DETACH_INDICATION = 103;
	public static final int DIE_INDICATION = 104;

	// No need to instance
	private SipEvents() {}
}
