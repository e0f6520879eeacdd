/*
 * Collects fixed values for the app: dial tone settings, provisioning timing and URL, URI schemes,
 * DTMF content types, SIP status codes and video encoding parameters. setupUrl is the only method;
 * the private constructors stop the holder classes from being instantiated.
 */
package com.dravovio.eva.client;

import android.graphics.ImageFormat;

/**
 * Various application constants.
 */
public final class Constants {

    public static final int DIAL_TONE_DURATION = 160;
    public static final int DIAL_TONE_VOLUME = 80;

    public static final int OMX_COLOR_FormatAndroidOpaque = 0x7F000789;

    public static final int SETUP_RETRY_INTERVAL = 5;
    public static final int SETUP_TIMEOUT_REQUEST = 15;
    public static final int SETUP_WAIT_SERVER_INTERVAL = 3;

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_SIP = "sip";
    public static final String SCHEME_TEL = "tel";
    public static final String SCHEME_VOICEMAIL = "voicemail";
    public static final String SETUP_PROTOCOL_VERSION = "1.0";
    public static final String SETUP_URL_FORMAT = "http://192.168.1.1/cgi-bin/register?%s";
    /**
     * The system property "eva.setup.server" (host[:port]), when set, replaces the address above, so
     * runs and tests reach a provisioning server on this machine.
     */
    public static final String SETUP_SERVER_PROPERTY = "eva.setup.server";

    /**
     * Formats the query into the URL, then replaces every occurrence of the fixed host with the
     * property value, including any occurrence inside the query. When the property is unset, the
     * default is the same host, so the URL is unchanged. For example, the query id=7 with the
     * property set to localhost:8080 yields the register path on localhost:8080 with ?id=7.
     */
    public static String setupUrl(String query) {
        return String.format(SETUP_URL_FORMAT, query)
                .replace("192.168.1.1", System.getProperty(SETUP_SERVER_PROPERTY, "192.168.1.1"));
    }
    public static final String CONTENT_TYPE_DTMF = "application/dtmf";
    public static final String CONTENT_TYPE_DTMF_INFO = "application/dtmf-info";

    private Constants() {
    }

    public static final class Sip {

        public static final int STATUS_100_TRYING = 100;
        public static final int STATUS_200_OK = 200;
        public static final int STATUS_300_MULTIPLE_CHOICES = 300;

        private Sip() {

        }
    }

    /**
     * Various video constants.
     */
    public static final class Video {

        public static final boolean ROTATE = true;
        public static final int DEFAULT_IMAGE_FORMAT = ImageFormat.NV21;

        // Resolutions
        public static final int FULLHD_HEIGHT = 1080;
        public static final int FULLHD_WIDTH = 1920;

        // Bandwidth configuration

        public static final int DEFAULT_I_FRAME_INTERVAL = 1;

        /**
         * The bit-rate levels rise from MINIMAL (64) through LOW (240) and NORMAL (320) to HIGH
         * (480).
         */
        public static final int HIGH_BIT_RATE = 480;

        public static final int LOW_BIT_RATE = 240;

        public static final int MINIMAL_BIT_RATE = 64;

        public static final int NORMAL_BIT_RATE = 320;

        public static final byte[] NAL_PREFIX = new byte[] {
                0x00, 0x00, 0x00, 0x01
        };

        /**
         * Derived from the array, so it is 4 and follows any change to the declared size of
         * NAL_PREFIX.
         */
        public static final int NAL_PREFIX_LENGTH = NAL_PREFIX.length;

        private Video() {
        }
    }
}
