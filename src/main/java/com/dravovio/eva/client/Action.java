/*
 * Defines the action-name strings, all under one package prefix, for the dialer, incoming and
 * outgoing calls, preferences, redirect, sending DTMF and voice mail; the private constructor
 * allows no instances.
 */
package com.dravovio.eva.client;

public final class Action {

    public static final String DIALER = "com.dravovio.eva.client.action.DIALER";

    public static final String INGOING_CALL = "com.dravovio.eva.client.action.INGOING_CALL";

    public static final String OUTGOING_CALL = "com.dravovio.eva.client.action.OUTGOING_CALL";

    public static final String PREFERENCES = "com.dravovio.eva.client.action.PREFERENCES";

    public static final String REDIRECT = "com.dravovio.eva.client.action.REDIRECT";

    public static final String SEND_DTMF = "com.dravovio.eva.client.action.SEND_DTMF";

    public static final String VOICE_MAIL = "com.dravovio.eva.client.action.VOICE_MAIL";

    private Action() {
    }
}
