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
 * Wraps one MediaCodec H.264 encoder. Call the setters first, then start(). push, pull, start and
 * stop all lock this object, so frames are never fed to a codec that is being torn down.
 */
public class H264Encoder implements VideoEncoderInterface {

   private static final String THIS_CLASS = H264Encoder.class.getSimpleName();
   private static final long TIMEOUT_NOWAIT = 0;

   private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
   private int mBitRate;
   private int mColorFormat;
   private int mFrameInterval;
   private int mHeight;
   private int mWidth;
   private MediaCodec mEncoder;
   private float mFrameRate;
   private static boolean HACK_NVIDIA = false;
   private static boolean HACK_QUALCOMM = false;

   static {
      // Vendor checks run once per process, on the first encoder found for the MIME type.
      MediaCodecInfo codecInfo = Util.findMediaCodecInfo(H264Info.MIME_TYPE, true);
      HACK_NVIDIA = (codecInfo != null) && codecInfo.getName().startsWith("OMX.Nvidia.");
      HACK_QUALCOMM = (codecInfo != null) && codecInfo.getName().startsWith("OMX.qcom.");
   }

   public int getColorFormat() {
      return this.mColorFormat;
   }

   public float getFrameRate() {
      return this.mFrameRate;
   }

   public int getSampleRate() {
      // Same 90 kHz clock that H264Info registers.
      return 90000;
   }

   /**
    * Never blocks. Returns null when not started or when no output is ready yet.
    */
   public byte[] pull() {
      byte[] bytes = null;
      while (true) {
         synchronized (this) {
            if (this.mEncoder != null) {
               ByteBuffer[] buffers = this.mEncoder.getOutputBuffers();
               int index = this.mEncoder.dequeueOutputBuffer(this.mBufferInfo, TIMEOUT_NOWAIT);
               if (index >= 0) {
                  ByteBuffer buffer = buffers[index];
                  bytes = new byte[this.mBufferInfo.size];
                  buffer.get(bytes);
                  ((Buffer) buffer).clear();
                  this.mEncoder.releaseOutputBuffer(index, false);
               } else if (index == -3) {
                  continue;
               }
            }
            return bytes;
         }
      }
   }

   public synchronized void push(byte[] bytes) {
      if (this.mEncoder != null) {
         ByteBuffer[] buffers = this.mEncoder.getInputBuffers();
         // With no free input buffer, the frame is dropped and only logged.
         int index = this.mEncoder.dequeueInputBuffer(TIMEOUT_NOWAIT);
         if (index >= 0) {
            ByteBuffer buffer = buffers[index];
            ((Buffer) buffer).clear();
            // On Qualcomm up to API 17 the luma plane is padded. For 352x288, luma is 101376 bytes
            // and chroma starts at 102400.
            if (HACK_QUALCOMM && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
               // Chroma plane starts at a 2048-byte aligned offset after the luma plane
               buffer.put(bytes, 0, mWidth * mHeight);
               ((Buffer) buffer).position(Util.align(buffer.position(), 2048));
               buffer.put(bytes, mWidth * mHeight, mWidth * mHeight / 2);
            } else {
               buffer.put(bytes);
            }
            // The size is the bytes written, including any padding. The presentation time is
            // always 0.
            this.mEncoder.queueInputBuffer(index, 0, buffer.position(), 0, 0);
         } else {
            Log.w(THIS_CLASS, String.format("Skip input buffer size = %d.", bytes.length));
         }
      }
   }

   public void setBitRate(int bitrate) {
      this.mBitRate = bitrate;
   }

   public void setColorFormat(int colorFormat) {
      this.mColorFormat = colorFormat;
   }

   public void setFrameInterval(int interval) {
      this.mFrameInterval = interval;
   }

   public void setFrameRate(float framerate) {
      this.mFrameRate = framerate;
   }

   public void setHeight(int height) {
      this.mHeight = height;
   }

   public void setWidth(int width) {
      this.mWidth = width;
   }

   public synchronized void start() {
      // Releases any previous codec, so calling start() again reconfigures with the current
      // settings.
      stop();

      Log.d(THIS_CLASS, String.format("Start preview size = %dx%d, framerate = %f fps, bitrate = %d kbps, color = %d, interval = %d fs.",
              this.mWidth, this.mHeight, this.mFrameRate,  this.mBitRate, this.mColorFormat,  this.mFrameInterval));

      MediaFormat format = MediaFormat.createVideoFormat(H264Info.MIME_TYPE, this.mWidth, this.mHeight);
      // The bitrate is held in kbps. Preset.HIGH's 480 becomes 480000 bps.
      format.setInteger(MediaFormat.KEY_BIT_RATE, this.mBitRate * 1000);
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, this.mColorFormat);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, this.mFrameInterval);
      format.setFloat(MediaFormat.KEY_FRAME_RATE, this.mFrameRate);
      if (HACK_NVIDIA) {
         // Nvidia encoders get twice the requested rate, e.g. 960000 bps for 480.
         format.setInteger(MediaFormat.KEY_BIT_RATE, this.mBitRate * 2 * 1000);
      }
      try {
         this.mEncoder = MediaCodec.createEncoderByType(H264Info.MIME_TYPE);
      } catch (IOException e) {
         // createEncoderByType's IOException is thrown unchecked.
         throw rethrow(e);
      }
      this.mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      this.mEncoder.start();

      Log.d(THIS_CLASS, "Started");
   }

   /**
    * Does nothing when not started, so it can be called repeatedly.
    */
   public synchronized void stop() {
      if (this.mEncoder != null) {
         this.mEncoder.stop();
         this.mEncoder.release();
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
