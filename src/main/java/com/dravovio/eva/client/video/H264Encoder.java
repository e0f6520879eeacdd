/*
 * Feeds raw frames into a hardware H.264 encoder and pulls encoded buffers back out, without ever
 * waiting on the codec. The setters fill public fields, and prepare() reads those fields to build
 * the MediaFormat and start a fresh codec. Before prepare() and after stop(), consumeFrame does
 * nothing and dequeueOutput returns null. Vendor flags are computed once when the class loads, and
 * they adjust the bitrate and the input layout.
 */
package com.dravovio.eva.client.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wraps one MediaCodec H.264 encoder. Set the fields first, then prepare(). consumeFrame, dequeueOutput,
 * prepare and stop all lock this object, so frames are never fed to a codec that is being torn down.
 */
public class H264Encoder implements VideoEncoder {

   private static final String THIS_CLASS = H264Encoder.class.getSimpleName();
   /**
    * A zero timeout makes every dequeue call return at once instead of waiting for a free buffer.
    */
   private static final long TIMEOUT_NOWAIT = 0;

   /**
    * Reused by every dequeueOutput call; the codec writes the size of the buffer just dequeued
    * into it, so it is read only under the lock.
    */
   private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
   /**
    * Kilobits per second; prepare multiplies it by 1000.
    */
   public int bitrate;
   public int colorFormat;
   public int iFrameInterval;
   public int height;
   public int width;
   private MediaCodec mEncoder;
   public float frameRate;
   private static boolean HACK_NVIDIA = false;
   private static boolean HACK_QUALCOMM = false;

   static {
      // Looked up once per class load; with no encoder found, both flags stay false.
      MediaCodecInfo codecInfo = VideoUtil.findEncoder(H264Codec.MIME_TYPE);
      HACK_NVIDIA = (codecInfo != null) && codecInfo.getName().startsWith("OMX.Nvidia.");
      HACK_QUALCOMM = (codecInfo != null) && codecInfo.getName().startsWith("OMX.qcom.");
   }

   public int getColorFormat() {
      return this.colorFormat;
   }

   /**
    * VideoProcessor divides the 90 kHz clock by this value, so it is the frame rate.
    */
   public float getFrameRate() {
      return this.frameRate;
   }

   public byte[] dequeueOutput() {
      byte[] bytes = null;
      // Loops only to retry after INFO_OUTPUT_BUFFERS_CHANGED, fetching the buffer array again;
      // any other negative index falls through and returns null, as does an absent codec.
      while (true) {
         synchronized (this) {
            if (this.mEncoder != null) {
               ByteBuffer[] buffers = this.mEncoder.getOutputBuffers();
               int index = this.mEncoder.dequeueOutputBuffer(this.mBufferInfo, TIMEOUT_NOWAIT);
               if (index >= 0) {
                  ByteBuffer buffer = buffers[index];
                  // The copy length comes from mBufferInfo.size; clearing and then releasing hands
                  // the buffer back to the codec for reuse.
                  bytes = new byte[this.mBufferInfo.size];
                  buffer.get(bytes);
                  ((Buffer) buffer).clear();
                  this.mEncoder.releaseOutputBuffer(index, false);
               } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                  continue;
               }
            }
            return bytes;
         }
      }
   }

   public synchronized void consumeFrame(byte[] bytes) {
      if (this.mEncoder != null) {
         ByteBuffer[] buffers = this.mEncoder.getInputBuffers();
         // If no input buffer is free right now, the frame is dropped with a warning rather than
         // kept for later.
         int index = this.mEncoder.dequeueInputBuffer(TIMEOUT_NOWAIT);
         if (index >= 0) {
            ByteBuffer buffer = buffers[index];
            ((Buffer) buffer).clear();
            if (HACK_QUALCOMM && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
               // Chroma plane starts at a 2048-byte aligned offset after the luma plane
               buffer.put(bytes, 0, width * height);
               ((Buffer) buffer).position(VideoUtil.alignToBlock(buffer.position()));
               // Chroma is half the luma size, as in 4:2:0 frames: at 352x288 the luma plane is
               // 101376 bytes and the chroma 50688 bytes.
               buffer.put(bytes, width * height, width * height / 2);
            } else {
               buffer.put(bytes);
            }
            // The size is the write position, so on the Qualcomm path it includes the alignment
            // gap; the timestamp and the flags are both zero.
            this.mEncoder.queueInputBuffer(index, 0, buffer.position(), 0, 0);
         } else {
            Log.w(THIS_CLASS, String.format("Skip input buffer size = %d.", bytes.length));
         }
      }
   }

   public void setBitrate(int bitrate) {
      this.bitrate = bitrate;
   }

   /**
    * One key frame a second, as SetupActivity sets it.
    */
   public void start() {
      this.iFrameInterval = 1;
   }

   public void setFrameRate(float framerate) {
      this.frameRate = framerate;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public synchronized void prepare() {
      // Releases any previous codec, so calling prepare() again reconfigures with the current
      // settings.
      stop();

      Log.d(THIS_CLASS, String.format("Start preview size = %dx%d, framerate = %f fps, bitrate = %d kbps, color = %d, interval = %d fs.",
              this.width, this.height, this.frameRate,  this.bitrate, this.colorFormat,  this.iFrameInterval));

      MediaFormat format = MediaFormat.createVideoFormat(H264Codec.MIME_TYPE, this.width, this.height);
      // 320 kbps becomes 320000 bits per second; on Nvidia encoders a later line overrides this
      // with 640000.
      format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate * 1000);
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, this.colorFormat);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, this.iFrameInterval);
      format.setFloat(MediaFormat.KEY_FRAME_RATE, this.frameRate);
      if (HACK_NVIDIA) {
         format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate * 2 * 1000);
      }
      try {
         this.mEncoder = MediaCodec.createEncoderByType(H264Codec.MIME_TYPE);
      } catch (IOException e) {
         // rethrow always throws; the throw keyword only satisfies the compiler, and the
         // IOException leaves prepare undeclared.
         throw rethrow(e);
      }
      try {
         this.mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
         this.mEncoder.start();
      } catch (RuntimeException e) {
         // A codec that refused its settings is released at once, not kept for stop().
         this.mEncoder.release();
         this.mEncoder = null;
         throw e;
      }

      Log.d(THIS_CLASS, "Started");
   }

   public synchronized void stop() {
      if (this.mEncoder != null) {
         this.mEncoder.stop();
         this.mEncoder.release();
         // Nulling the field is what turns consumeFrame into a no-op afterwards and makes
         // dequeueOutput return null.
         this.mEncoder = null;
         Log.d(THIS_CLASS, "Stopped");
      }
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
