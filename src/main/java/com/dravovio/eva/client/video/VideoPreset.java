package com.dravovio.eva.client.video;

public class VideoPreset {

   /**
    * The arguments are width, height, fps and bitrate in kbps, an order that differs from the
    * field declarations.
    */
   public static final VideoPreset VGA = new VideoPreset(640, 480, 15, 480);
   public static final VideoPreset SMALL = new VideoPreset(240, 160, 15, 240);
   public static final VideoPreset CIF = new VideoPreset(352, 288, 15, 320);
   public final int sizeHint;
   public final float frameRate;
   public final int width;
   public final int height;

   public VideoPreset(final int width, final int height, final float frameRate, final int sizeHint) {
      this.sizeHint = sizeHint;
      this.frameRate = frameRate;
      this.width = width;
      this.height = height;
   }
}
