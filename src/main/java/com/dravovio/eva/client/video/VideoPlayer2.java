package com.dravovio.eva.client.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Process;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.dravovio.eva.client.SipApplication;
import com.dravovio.eva.client.H264Constants;
import com.dravovio.eva.client.ThreadUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class VideoPlayer2
{     
     /**
      * Must be set before start, because its holder's surface becomes the decoder's output; it is
      * also faded in as frames render.
      */
     SurfaceView surfaceView;
     /**
      * Base64 parameter sets without a start code, since queueNal prepends one; sendParameterSets
      * sends neither unless both are non-empty.
      */
     String spsBase64, ppsBase64;
     /**
      * Null whenever the player is stopped; decodeFrame and the output loop test it before use.
      */
     MediaCodec decoder;
     private Thread outputThread;
     private boolean dumpToFile = false;
     private BufferedOutputStream fileStream = null;
     private boolean spsSent = false;
     private boolean waitingForKeyFrame = true;

     /**
      * Shared with the output thread only to wake it early from its 10 ms wait.
      */
     final Object frameLock = new Object();

     private synchronized void decodeFrame(long timeStamp, byte[] buffer, int flags)
     {
         ByteBuffer[] inputBuffers;
         final int n = 5;

         if (decoder == null)
         {
             Log.d("VideoPlayer", "Decoder is null");
             return;
         }

         Log.d("VideoPlayer", String.format("Playing frame 0x%X (%d bytes, ts = %d, flags = %d)", buffer[4], buffer.length, timeStamp, flags));
         // The NAL type is the low five bits of the header byte right after the start code;
         // codec-config units pass the gate below whatever their type.
         int frameType = buffer[H264Constants.StartCode.startCodeLength] & 0x1F;
         if (flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && waitingForKeyFrame)
         {
             // Wait for IFrame
             if (frameType != H264Codec.TYPE_I)
             {
                 Log.w("VideoPlayer", "Not I frame. Skipping.");
                 return;
             }

             // Got it
             waitingForKeyFrame = false;
             if (!spsSent)
             {
                 sendParameterSets();
                 spsSent = true;
             }
         }

         // In dump mode units go only to the file and never reach the decoder.
         if (this.dumpToFile)
         {
             try
             {
                 this.fileStream.write(buffer);
             }
             catch (IOException e)
             {
                 Log.e("VideoPlayer", "Error writting video to file", e);
             }
             return;
         }

         int inIndex = -1;

         // Up to five tries of 10 ms each (dequeueInputBuffer takes microseconds), so a unit waits
         // at most about 50 ms for a slot before it is dropped.
         for (int i = 0; i < n; ++i)
         {
             // Wake the output thread before waiting for an input buffer
             synchronized (frameLock)
             {
                 frameLock.notifyAll();
             }
             inIndex = decoder.dequeueInputBuffer(10000);

             if (inIndex >= 0)
             {
                 inputBuffers = decoder.getInputBuffers();
                 ByteBuffer inputBuffer = inputBuffers[inIndex];
                 inputBuffer.clear();
                 inputBuffer.put(buffer);

                 try
                 {
                     // Multiplying by 1000 gives MediaCodec's microsecond presentation time, so
                     // timeStamp is taken as milliseconds: 40 becomes 40000 us.
                     this.decoder.queueInputBuffer(inIndex, 0, buffer.length, timeStamp * 1000, flags);
                 }
                 catch (Throwable e)
                 {
                     Log.e("VideoPlayer", "Error putting video input", e);
                     // A rejected queue tears the decoder down; calling the synchronized stop here
                     // works because this thread already holds the monitor.
                     stop();
                 }
                 return;
             }
         }

         Log.e("VideoPlayer", "dequeueInputBuffer failed");
         waitingForKeyFrame = true;
     }

    /**
     * Rebuilds an Annex B unit by putting 00 00 00 01 before the decoded bytes, then queues it as
     * codec config with timestamp 0; a 20-byte decoded SPS becomes a 24-byte buffer.
     */
    private void queueNal(String nalBase64)
    {
        byte[] inData = Base64.decode(nalBase64, Base64.DEFAULT);
        ByteBuffer buff = ByteBuffer.allocate(inData.length + 4);
        byte[] nal = new byte[]{0, 0, 0, 1};
        buff.put(nal);
        buff.put(inData);
        decodeFrame(0, buff.array(), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    }

     private void sendParameterSets()
     {
         // SPS is always queued before PPS.
         if (spsBase64 == null || spsBase64.length() == 0)
            return;
         if (ppsBase64 == null || ppsBase64.length() == 0)
             return;
         queueNal(spsBase64);
         queueNal(ppsBase64);
     }

     public synchronized void restart()
     {
         stop();
         start();
     }

     public synchronized void onEncodedFrame(long timeStamp, byte[] buffer)
     {
         int frameType = buffer[H264Constants.StartCode.startCodeLength] & 0x1F;
         int flags = 0;
         if (frameType == H264Codec.TYPE_PPS || frameType == H264Codec.TYPE_SPS)
         {
            flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            spsSent = true;
         }

         decodeFrame(timeStamp, buffer, flags);
     }

    public synchronized void  start()
    {
       Log.d("VideoPlayer", "Starting");
        waitingForKeyFrame = true;

        if (dumpToFile)
            try
            {
                // The raw units go to h264.raw in the app's external Downloads folder; if it can't
                // be opened, fileStream stays null.
                this.fileStream = new BufferedOutputStream(new FileOutputStream(new File(SipApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "h264.raw")));
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

         // The decoder is created only if none exists, so a repeated start keeps the running one.
         if (decoder == null)
         {
             Log.d("VideoPlayer", "Start");

             try
             {
                 decoder = MediaCodec.createDecoderByType("video/avc");

                  MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);

                 Surface surface = surfaceView.getHolder().getSurface();
                 decoder.configure(format, surface, null, 0 );
                 // Scales the picture to fill the surface, cropping what falls outside its aspect
                 // ratio.
                 decoder.setVideoScalingMode( MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING );
                 decoder.start();
                 sendParameterSets();
             }
             catch (Throwable e)
             {
                 e.printStackTrace();
                 Log.e("VideoPlayer", "Error creating video decoder", e);
                 // Any setup failure, such as a null surfaceView, releases the partly built
                 // decoder and leaves decoder null, so the output thread below returns at once.
                 stop();
             }
         }

        if (outputThread == null)
        {
         // Drains and renders every ready output buffer, then waits for a notify or 10 ms, as output
         // comes some time after its input; the zero timeout keeps the dequeue from blocking.
         outputThread = new Thread()
         {
             @Override
             public void run()
             {
                 try
                 {
                     if (decoder == null)
                        return;
                     int dequeueInfo = 0;
                     MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                     Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                     // dequeueInfo starts at 0, so the first pass polls without waiting.
                     while (decoder != null && !isInterrupted())
                     {
                         try
                         {
                             synchronized (frameLock)
                             {
                               if (dequeueInfo == MediaCodec.INFO_TRY_AGAIN_LATER)
                                  frameLock.wait(10);
                             }
                         }
                         catch (InterruptedException e)
                         {
                             // Restores the interrupt status that wait cleared, then leaves the
                             // loop.
                             interrupt();
                             break;
                         }

                         if (isInterrupted())
                             break;

                         dequeueInfo = decoder.dequeueOutputBuffer(info, 0);
                         if (dequeueInfo >= 0)
                         {
                             Log.d("VideoPlayer", "Output buffer READY");
                             // Passing true renders the buffer to the configured surface before
                             // handing it back to the codec.
                             decoder.releaseOutputBuffer(dequeueInfo, true);
                             VideoUtil.SurfaceFader.fadeIn(surfaceView);
                         }
                         else
                         {
                             String name;
                             // Buffer and format changes are only logged; INFO_TRY_AGAIN_LATER
                             // reaches continue and causes the wait on the next pass.
                             if (dequeueInfo == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                                name = "INFO_OUTPUT_BUFFERS_CHANGED";
                             else if (dequeueInfo == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                                name = "INFO_OUTPUT_FORMAT_CHANGED";
                             else
                                continue;
                             Log.d("VideoPlayer", name);
                         }
                     }
                 }
                 catch (Throwable e)
                 {
                     Log.e("VideoPlayer", "Error extracting video output.", e);
                        return;
                 }
             }
         };

        outputThread.start();
        }
     }
    public synchronized void stop()
    {
        Log.d("VideoPlayer", "Stopping");
        // The output thread is interrupted and passed to ThreadUtils.interruptAndJoin before the
        // decoder is stopped and released.
        if (outputThread != null)
        {
            outputThread.interrupt();
            ThreadUtils.interruptAndJoin(outputThread);
            outputThread = null;
        }

        if (decoder != null)
        {
            try
            {
                // release runs in finally, so the codec is freed even if stop throws; clearing the
                // field lets start build a new one.
                this.decoder.stop();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                this.decoder.release();
            }
            this.decoder = null;
        }

        if (fileStream != null)
        {
            try
            {
                fileStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            fileStream = null;
        }
    }
}
