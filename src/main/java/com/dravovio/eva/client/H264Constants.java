/*
 * Holds the H.264 start-code bytes and their length, taken from the array.
 */
package com.dravovio.eva.client;

public final class H264Constants {
    public static final class StartCode {
        public static final byte[] startCode = new byte[]{0, 0, 0, 1};
        public static final int startCodeLength;

        static {
            startCodeLength = startCode.length;
        }
    }
}
