/*
 * Builds an H264Codec whose format parameter string is max-br set to the given limit, so a limit
 * of 512 gives "max-br=512".
 */
package com.dravovio.eva.client.video;

public final class H264FormatFactory {
    public static H264Codec buildH264Format(int bitrateLimit) {
        String formatParams = String.format("max-br=%d", new Object[]{Integer.valueOf(bitrateLimit)});
        return new H264Codec("H264", 90000, 96, formatParams);
    }
}
