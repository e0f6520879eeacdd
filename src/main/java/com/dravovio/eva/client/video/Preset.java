/*
 * Immutable video settings; three fixed presets pair a frame size with a frame rate and a bitrate.
 */
package com.dravovio.eva.client.video;

public class Preset {

   public static final Preset HIGH = new Preset(640, 480, 15, 480);
   public static final Preset LOW = new Preset(240, 160, 15, 240);
   public static final Preset NORMAL = new Preset(352, 288, 15, 320);
   public final int bitrate;
   public final float framerate;
   public final int width;
   public final int height;

   /**
    * Arguments run width, height, frame rate, bitrate; NORMAL is 352x288 at 15 fps with bitrate
    * 320.
    */
   public Preset(final int width, final int height, final float framerate, final int bitrate) {
      this.bitrate = bitrate;
      this.framerate = framerate;
      this.width = width;
      this.height = height;
   }
}
