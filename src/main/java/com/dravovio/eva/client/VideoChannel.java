/*
 * Carries H.264 video for a call on top of MediaChannel. Negotiation goes through selectMedia,
 * selectCodec and getCodecs, which offer and accept H.264 only when the device check in H264Codec
 * passes. onStart builds a VideoPlayer from the receive codec's profile and makes it the packet
 * filter; the player thread starts only through startPlayer, once the display surface given to
 * setDisplay is valid. onSendReady configures the VideoRecorder from either a bitrate preset or
 * manual preferences, then resets the RtcpBitrateController, whose cap is the encoder bitrate. The
 * stop, error and destroy paths tear down the player first and then the sender side.
 */
package com.dravovio.eva.client;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravovio.eva.client.video.H264Codec;
import com.dravovio.eva.client.video.H264Config;
import com.dravovio.eva.client.video.H264FormatFactory;
import com.dravovio.eva.client.video.VideoPlayer;
import com.dravovio.eva.client.video.Preset;
import com.dravovio.eva.client.video.VideoRecorder;
import com.dravovio.eva.client.video.VideoUtil;
import com.dravovio.eva.sipphone.R;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Video channel using the H264 codec.
 */
public final class VideoChannel extends MediaChannel implements SurfaceHolder.Callback {
    /**
     * Reset on every onSendReady and moved to STABLE by onSendStop.
     */
    final RtcpBitrateController sender = new RtcpBitrateController(this);
    /**
     * Null until onStart finds a receive codec; the same object is also packetFilter, and
     * onRecvStop clears both together.
     */
    private VideoPlayer playerThread;
    final VideoRecorder encoder = new VideoRecorder(this);
    private SurfaceView surfaceView;

    public VideoChannel(Direction direction) {
        super(direction, MediaChannel.MediaType.VIDEO);
    }

    private static int getBitrate(CodecInfo codec) {
        // No codec gives 0, which onSendReady treats as an unknown bitrate.
        return codec != null ? VideoUtil.parseMaxBitrate(codec.profile) : 0;
    }

    @Override
    protected final SdpMedia selectMedia(SdpSession offer) {
        // A null offer gives no media.
        return offer != null ? offer.getVideoMedia() : null;
    }

    @Override
    protected final CodecInfo selectCodec(SdpRtpMap offer) {
        String codecName = offer.codecName();
        int clockRate = offer.sampleRateHz();
        int payloadType = offer.payloadTypeNumber();
        String profile = offer.fmtpParams();

        // Example: H264 at 90000 Hz yields an H264Codec carrying the offered payload type and fmtp
        // profile; H264 at any other rate, any other codec, or a failing device check yields null.
        if (H264Codec.hasNonAllwinnerEncoder() && "H264".equalsIgnoreCase(codecName) && clockRate == 90000)
            return new H264Codec(codecName, clockRate, payloadType, profile);
        else
            return null;
    }

    /**
     * Sets the surface view used to display decoded video. The player starts once its surface is
     * created.
     */
    public final void setDisplay(SurfaceView view) {
        Log.i(tag, String.format("Set player display: %s", view != null && view.getHolder() != null ? view.getHolder().getSurface() : null));
        this.surfaceView = view;
        if (view != null) {
            // This callback later starts the player through surfaceCreated.
            view.getHolder().addCallback(this);
        }
    }

    @Override
    protected final void onStart() {
        // The player is created once and started if the display is ready. Its config is the
        // profile of session.recvCodec; without that codec no player is created.
        if (this.playerThread == null) {
            final RtpSession session = getOrCreateSession();
            final CodecInfo recvCodec = session.recvCodec;
            if (recvCodec != null) {
                playerThread = new VideoPlayer();
                playerThread.codecConfig = recvCodec.profile;
                packetFilter = playerThread;
                startPlayer();
            }
        }
    }

    @Override
    protected final void onSendReady() {
        // Encoder settings are chosen only while the encoder is disabled; when it is already
        // enabled, only the controller reset below runs.
        if (!encoder.enabled) {
            final RtpSession session = getOrCreateSession();
            final CodecInfo sendCodec = session.sendCodec;
            // Without an H264Config send codec the method returns before enabling the encoder, so
            // the controller is not reset either.
            if (!(sendCodec instanceof H264Config)) {
                Log.e(tag, "Send codec info missing");

                return;
            }

            final Preferences preferences = Preferences.getInstance();
            if (preferences.isVideoAutoSetup()) {
                int localBitrate = getBitrate(sendCodec);
                int remoteBitrate = getBitrate(session.recvCodec);
                // Example: local 400 and remote 300 give 300; local 500 and remote 0 give 0 here
                // and then fall back to 500 below; local 0 returns with the encoder left disabled.
                int bitrate = (localBitrate != 0) && (remoteBitrate != 0) ? Math.min(localBitrate, remoteBitrate) : 0;

                if (bitrate == 0) {
                    if (localBitrate == 0) {
                        Log.i(tag, "Local bitrate is zero");
                        return;
                    } else {
                        bitrate = localBitrate;
                    }
                }

                Log.i(tag, String.format("Bitrate local = %d, remote = %d, selected = %d", localBitrate, remoteBitrate, bitrate));

                Preset preset;
                // Example: 300 kbps gives LOW, 320 gives NORMAL, and 480 or more gives HIGH; below
                // 240 the method returns and the encoder stays disabled.
                if (bitrate >= 480) {
                    preset = Preset.HIGH;
                } else if (bitrate >= 320) {
                    preset = Preset.NORMAL;
                } else if (bitrate >= 240) {
                    preset = Preset.LOW;
                } else {
                    Log.w(tag, "Bitrate is too small");
                    return;
                }

                // encoder.bitrate is read back as sender.maxBitrate and as the kbps figure in
                // getMediaName.
                encoder.bitrate = preset.bitrate;
                encoder.setFrameRate(preset.framerate);
                encoder.setPreviewHeight(preset.height);
                encoder.setPreviewWidth(preset.width);
            } else {
                int bitrate = preferences.getVideoBitrate();
                // A missing or non-positive frame rate becomes 0.
                int frameRate = preferences.parseIntOrDefault(R.string.video_framerate_key, 0);
                if (frameRate <= 0) {
                    frameRate = 0;
                }

                int width = 0;
                int height = 0;
                final String videoSize = preferences.getOptionalString(R.string.video_size_key);
                if (videoSize != null) {
                    // find accepts the size anywhere in the string, so 640x480 gives width 640 and
                    // height 480; no match or a zero side leaves both at 0.
                    Matcher sizeMatcher = Pattern.compile("(\\d+)x(\\d+)").matcher(videoSize);
                    if (sizeMatcher.find()) {
                        width = Integer.parseInt(sizeMatcher.group(1));
                        height = Integer.parseInt(sizeMatcher.group(2));
                        if (width <= 0 || height <= 0) {
                            width = 0;
                            height = 0;
                        }
                    }
                }

                // The manual bitrate preference becomes the cap in encoder.bitrate.
                encoder.bitrate = bitrate;
                encoder.setFrameRate(frameRate);
                encoder.setPreviewHeight(height);
                encoder.setPreviewWidth(width);
            }

            // The encoder is created from the send codec only after size, rate and bitrate are
            // set.
            encoder.encoder = ((H264Config) sendCodec).createEncoder();
        }

        // Runs on every call, so each send-ready resets the controller to HOLD with floor 64 and
        // cap encoder.bitrate.
        encoder.enable();
        sender.minBitrate = 64;
        sender.maxBitrate = encoder.bitrate;
        sender.clockRate = 0;
        sender.recoverRounds = 0;
        sender.stableCount = 0;
        sender.state = RtcpBitrateController.Phase.HOLD;
        sender.lastSample = new RtcpBitrateController.QualitySample();
    }

    @Override
    public final void destroy() {
        // The receive side stops first, then the send side, before the base class releases the
        // rest.
        this.onRecvStop();
        this.onSendStop();
        super.destroy();
    }

    @Override
    protected final synchronized void onRecvStop() {
        if (playerThread != null) {
            synchronized(playerThread) {
                try {
                    Log.i(tag, "Destroy player");
                    // interruptAndJoin blocks until the player thread has ended.
                    ThreadUtils.interruptAndJoin(playerThread);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // Cleared in finally even if stopping throws, so onStart can create a fresh
                    // player later.
                    playerThread = null;
                    packetFilter = null;
                }
            }
        }
    }

    @Override
    protected final void onSendStop() {
        // The controller is moved to STABLE before the encoder is disabled.
        sender.state = RtcpBitrateController.Phase.STABLE;
        encoder.disable();
    }

    @Override
    protected final CodecInfo[] getCodecs() {
        if (H264Codec.hasNonAllwinnerEncoder()) {
            List<H264Config> configs = new Vector<>();
            Preferences preferences = Preferences.getInstance();
            if (preferences.isVideoAutoSetup()) {
                // Auto setup offers one format chosen by network generation, 240 for 2 and 320 for
                // 3, and adds nothing for any other generation; manual setup offers the bitrate
                // preference only when it is above 0.
                switch(AudioSettings.getNetworkGeneration()) {
                    case 2:
                        configs.add(H264FormatFactory.buildH264Format(240));
                        break;
                    case 3:
                        configs.add(H264FormatFactory.buildH264Format(320));
                }
            } else {
                int bitrate = preferences.getVideoBitrate();
                if (bitrate > 0) {
                    configs.add(H264FormatFactory.buildH264Format(bitrate));
                }
            }

            List<H264Config> list = new Vector<>(configs.size());

            for (final H264Config config : configs) {
                // isSupported in CodecInfo also needs non-zero preference ids and a true stored
                // preference, so the list may end up empty.
                if (config.isSupported()) {
                    list.add(config);
                }
            }

            return list.toArray(new H264Config[list.size()]);
        } else {
            // A failing device check offers no video codecs at all.
            return new H264Config[0];
        }
    }

    @Override
    public final String getMediaName() {
        RtpSession session = getOrCreateSession();
        CodecInfo codec = session.sendCodec;
        // Example output: H264 640x480@15/500 kbps; the result is empty when there is no send
        // codec yet.
        return codec != null ? String.format("%s %dx%d@%d/%d kbps", codec.name, encoder.cameraPreview.previewWidth, encoder.cameraPreview.previewHeight, (int)encoder.cameraPreview.frameRate, encoder.bitrate) : "";
    }

    @Override
    public final void pause() {
        super.pause();
        // Pause releases the encoder, and resume starts it again.
        encoder.release();
    }

    public final boolean hasPlayer() {
        return playerThread != null;
    }

    @Override
    protected final void onError() {
        // Player and sender are stopped before the session is reset.
        onRecvStop();
        onSendStop();
        resetSession();
    }

    @Override
    public final void resume() {
        super.resume();
        encoder.start();
    }

    /**
     * Starts player if it is not running.
     */
    public final synchronized void startPlayer() {
        try {
            if (playerThread != null) {
                synchronized(playerThread) {
                    // The isAlive check keeps a running player from being started twice; a null
                    // surfaceView means setDisplay has not been given a view yet.
                    if (!playerThread.isAlive() && surfaceView != null) {
                        SurfaceHolder holder = surfaceView.getHolder();
                        if (holder != null) {
                            Surface surface = holder.getSurface();
                            // Without a valid surface nothing happens; surfaceCreated calls this
                            // again once the surface is ready.
                            if (surface != null && surface.isValid()) {
                                Log.i(tag, "Start player");
                                playerThread.surfaceView = surfaceView;
                                playerThread.start();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(tag, "Start player failed", ex);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        startPlayer();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Replaces an existing player with a fresh one built from the current receive codec but does
     * not start it; startPlayer or the next surfaceCreated does that. With no receive codec, the
     * player stays null after the stop.
     */
    public final synchronized void restartPlayer() {
        if (playerThread != null) {
            onRecvStop();
            RtpSession session = getOrCreateSession();
            CodecInfo codec = session.recvCodec;
            if (codec != null) {
                playerThread = new VideoPlayer();
                packetFilter = playerThread;
                playerThread.codecConfig = codec.profile;
            }
        }
    }
}
