package com.dravovio.eva.client.video;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import com.dravovio.eva.client.Preferences;
import com.dravovio.eva.client.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * H.264 at a 90 kHz clock. setup() picks a working encoder color format and stores it in
 * preferences.
 */
public class H264Info extends VideoCodecInfo {

   public static final String NAME = "H264";
   public static final String MIME_TYPE = "video/avc";
   public static final int TYPE_STAP_A = 24;
   public static final int TYPE_FU_A = 28;

   public static final int TYPE_SPS = 7;
   public static final int TYPE_PPS = 8;
   public static final int TYPE_I = 5;
   /**
    * Null until the first isSupported() call, then cached for the process.
    */
   private static Boolean sSupported;
   private static final long SETUP_TIMEOUT_SEC = 3;

   public H264Info() {
      super(NAME, 90000, R.string.h264_90000_enabled_key, R.bool.h264_90000_enabled_default_value);
      // 96 is the first dynamic RTP payload type.
      setPayloadType(96);
   }

   public H264Info(final String name, final int sampleRate, final int payloadType, final String parameters) {
      super(name, sampleRate, R.string.h264_90000_enabled_key, R.bool.h264_90000_enabled_default_value);
      setPayloadType(payloadType);
      setParams(parameters);
   }

   @Override
   public final H264Encoder getEncoder() {
      H264Encoder encoder = new H264Encoder();
      int colorFormat = Preferences.getPreferences().getIntDefId(
              R.string.h264_90000_color_format_key,
              R.integer.h264_90000_color_format_default_value);
      encoder.setColorFormat(colorFormat);
      return encoder;
   }

   public static boolean isInitialized() {
      int colorFormat = Preferences.getPreferences().getH264ColorFormat();
      // 0 means setup() never stored a color format.
      return colorFormat != 0;
   }

   public static boolean isSupported() {
      if (H264Info.sSupported == null) {
         boolean sSupported = true;
         MediaCodecInfo codecInfo = Util.findMediaCodecInfo(H264Info.MIME_TYPE, true);
         // Allwinner encoders count as unsupported.
         if ((codecInfo == null) || codecInfo.getName().startsWith("OMX.allwinner.")) {
            sSupported = false;
         }
         H264Info.sSupported = sSupported;
      }
      return H264Info.sSupported;
   }

   @Override
   public void setup(boolean initial) {
      if (initial) {
         final Thread thread = Thread.currentThread();
         final Timer timer = new Timer();
         timer.schedule(new TimerTask() {
            @Override
            public void run() {
               thread.interrupt();
            }
         }, SETUP_TIMEOUT_SEC * 1000);
         H264Encoder encoder = new H264Encoder();
         List<Integer> colorFormats = Util.getColorFormats(H264Info.MIME_TYPE);
         for (Integer colorFormat : colorFormats) {
            try {
               Preset preset = Preset.HIGH;
               encoder.setBitRate(preset.bitrate);
               encoder.setColorFormat(colorFormat);
               encoder.setFrameInterval(1);
               encoder.setFrameRate(preset.framerate);
               encoder.setHeight(preset.height);
               encoder.setWidth(preset.width);
               encoder.start();
               int bufferSize = Util.calcBufferSize(ImageFormat.NV21, preset.width, preset.height);
               // A zero-filled NV21-sized frame; only whether output appears matters.
               byte[] input = new byte[bufferSize];
               // interrupted() clears the flag. A timeout leaves the loop and ends the whole probe
               // without saving anything.
               while (!Thread.interrupted()) {
                  encoder.push(input);
                  byte[] output = encoder.pull();
                  if (output != null) {
                     Preferences.getPreferences().setH264ColorFormat(colorFormat);
                     return;
                  }
               }
               return;
            } catch (Throwable e) {
               // This color format failed, try the next one
            } finally {
               timer.cancel();
               // Releases the codec on every path: success, timeout or exception.
               encoder.stop();
            }
         }
         // Reached only when every format threw.
         timer.cancel();
      }
   }
}
