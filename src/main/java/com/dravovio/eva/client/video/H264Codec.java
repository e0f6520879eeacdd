package com.dravovio.eva.client.video;

import android.media.MediaCodecInfo;

import com.dravovio.eva.client.Preferences;
import com.dravovio.eva.sipphone.R;

import java.util.TimerTask;

/**
 * H.264 at a 90 kHz clock. SetupActivity picks a working encoder color format and stores it in
 * preferences.
 */
public class H264Codec extends H264Config {

   public static final String NAME = "H264";
   public static final String MIME_TYPE = "video/avc";
   public static final int TYPE_STAP_A = 24;
   public static final int TYPE_FU_A = 28;

   public static final int TYPE_SPS = 7;
   public static final int TYPE_PPS = 8;
   public static final int TYPE_I = 5;
   /**
    * Null until the first hasNonAllwinnerEncoder() call, then cached for the process.
    */
   private static Boolean sSupported;

   public H264Codec() {
      super(NAME, 90000);
      // 96 is the first dynamic RTP payload type.
      this.payloadType = 96;
   }

   public H264Codec(final String name, final int sampleRate, final int payloadType, final String parameters) {
      super(name, sampleRate);
      this.payloadType = payloadType;
      this.profile = parameters;
   }

   @Override
   public final H264Encoder createEncoder() {
      H264Encoder encoder = new H264Encoder();
      int colorFormat = Preferences.getInstance().getInt(
              R.string.h264_90000_color_format_key,
              R.integer.h264_90000_color_format_default_value);
      encoder.colorFormat = colorFormat;
      return encoder;
   }

   public static boolean isColorFormatSet() {
      int colorFormat = Preferences.getInstance().getInt(
              R.string.h264_90000_color_format_key,
              R.integer.h264_90000_color_format_default_value);
      // 0 means SetupActivity never stored a color format.
      return colorFormat != 0;
   }

   public static boolean hasNonAllwinnerEncoder() {
      if (H264Codec.sSupported == null) {
         boolean supported = true;
         MediaCodecInfo codecInfo = VideoUtil.findEncoder(H264Codec.MIME_TYPE);
         // Allwinner encoders count as unsupported.
         if ((codecInfo == null) || codecInfo.getName().startsWith("OMX.allwinner.")) {
            supported = false;
         }
         H264Codec.sSupported = supported;
      }
      return H264Codec.sSupported;
   }

   /**
    * Ends a probe that never produces output by interrupting the probing thread.
    */
   public static final class InterruptTask extends TimerTask {
      private final Thread thread;

      public InterruptTask(H264Codec codec, Thread thread) {
         this.thread = thread;
      }

      @Override
      public void run() {
         thread.interrupt();
      }
   }
}
