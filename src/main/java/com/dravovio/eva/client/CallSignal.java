/*
 * Holds one call event: an integer type, a status code, optional text and SIP headers, all in
 * final fields. Signals built without headers, or with a headers value of 0, share one empty
 * SipHeaders instance. The third constructor always makes type 102 with only text set, and format
 * writes the event into a caller-supplied pattern, with the type shown by name through typeName.
 */
package com.dravovio.eva.client;

public final class CallSignal {
    /**
     * One instance shared by every signal without headers, so those signals don't each wrap their
     * own.
     */
    private static final SipHeaders emptyHeaders = new SipHeaders(0);
    final int code;
    final SipHeaders headers;
    final String text;
    final int type;

    public CallSignal(int type) {
        this.type = type;
        this.headers = emptyHeaders;
        this.text = null;
        this.code = 0;
    }

    public CallSignal(int type, int code, String text, long headers) {
        this.type = type;
        // A headers value of 0 maps to the shared empty instance that the other constructors also
        // use; any other value is wrapped in a new SipHeaders.
        this.headers = headers != 0 ? new SipHeaders(headers) : emptyHeaders;
        this.text = text;
        this.code = code;
    }

    public CallSignal(String statusText) {
        // Type 102 is the value typeName reports as DESTROY_INDICATION; code stays 0.
        this.type = 102;
        this.headers = emptyHeaders;
        this.text = statusText;
        this.code = 0;
    }

    /**
     * Types 1 to 21 are named by the outer switch and 101 to 104 by the inner one, which is
     * reached only through the outer default. Any other type comes back as its decimal digits, so
     * type 50 yields "50".
     */
    private String typeName() {
        switch (this.type) {
            case 1:
                return "ACK_INDICATION";
            case 2:
                return "ACTIVE_INDICATION";
            case 3:
                return "BYE_INDICATION";
            case 4:
                return "CANCEL_INDICATION";
            case 5:
                return "CANCEL_RESPONSE";
            case 6:
                return "ERROR_INDICATION";
            case 7:
                return "INVITE_INDICATION";
            case 8:
                return "INVITE_RESPONSE";
            case 9:
                return "NETWORK_CHANGED_INDICATION";
            case 10:
                return "NOTIFY_INDICATION";
            case 11:
                return "OPTIONS_INDICATION";
            case 12:
                return "REFER_RESPONSE";
            case 13:
                return "REGISTER_RESPONSE";
            case 14:
                return "RUN_RESPONSE";
            case 15:
                return "SETUP_RESPONSE";
            case 16:
                return "SHUTDOWN_RESPONSE";
            case 17:
                return "STATE_INDICATION";
            case 18:
                return "SUBSCRIBE_RESPONSE";
            case 19:
                return "TERMINATE_INDICATION";
            case 20:
                return "UNREGISTER_RESPONSE";
            case 21:
                return "UNSUBSCRIBE_RESPONSE";
            default:
                switch (this.type) {
                    case 101:
                        return "CONTACT_CHANGED_INDICATION";
                    case 102:
                        return "DESTROY_INDICATION";
                    case 103:
                        return "DETACH_INDICATION";
                    case 104:
                        return "DIE_INDICATION";
                    default:
                        return Integer.toString(this.type);
                }
        }
    }

    /**
     * The arguments for pattern are typeName(), code and text, in that
     * order, so a pattern such as "%s %d %s" fits.
     */
    final String format(String pattern) {
        // A null text is written by %s as the word null.
        return String.format(pattern, typeName(), this.code, this.text);
    }
}
