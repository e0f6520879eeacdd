/*
 * Names intent-extra keys for this package; the dial pad sets VIDEO to true on an outgoing-call
 * intent to request a video call.
 */
package com.dravovio.eva.client;

public final class Extras {
	
	private Extras() {
		// prevents instantiating
	}
	
	public static final String USER_ID  = "USER_ID";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String KEY    	= "KEY";
	public static final String HANDLE 	= "HANDLE";
	public static final String TARGET 	= "TARGET";
	public static final String TEXT 	= "TEXT";
	public static final String TITLE 	= "TITLE";
	public static final String NAME 	= "NAME";
	public static final String VIDEO 	= "VIDEO";
}
