/*
 * Runs the audio side of a call on top of MediaChannel. It picks the SDP audio media and maps its
 * rtpmap entries to codec descriptors. It starts a playback thread for the receive codec and a
 * record processor for the send codec, and stops them on destroy, error or pause. The player and
 * recorder fields mark which side is running, and each start method does nothing while its field
 * is set. pause() stores in resumeRecording whether the recorder was running, so resume() restarts
 * only a recorder that pause() stopped.
 */
package com.dravovio.eva.client;

import android.util.Log;

import com.dravovio.eva.client.audio.AudioPlaybackThread;
import com.dravovio.eva.client.audio.CodecDescriptor;
import com.dravovio.eva.client.audio.IlbcDescriptor;
import com.dravovio.eva.client.audio.PcmaDescriptor;
import com.dravovio.eva.client.audio.PcmuDescriptor;
import com.dravovio.eva.client.audio.RecordProcessor;
import com.dravovio.eva.client.audio.SpeexDescriptor;
import com.dravovio.eva.client.audio.TelephoneEventDescriptor;

import java.util.List;
import java.util.Vector;

/**
 * Audio stream.
 */
public final class AudioStream extends MediaChannel {

    /** Audio player. */
    private AudioPlaybackThread player;
    /** Recorder processor. */
    private RecordProcessor recorder;
    /**
     * Whether the recording must be restarted on resume.
     */
    private boolean resumeRecording;

    /**
     * Creates audio stream instance.
     *
     * @param direction The stream direction.
     */
    public AudioStream(Direction direction) {
        super(direction, MediaType.AUDIO);
    }

    /**
     * Gets the desired media from the specified SDP.
     *
     * @param session The media session description information.
     * @return The session-defined audio media.
     */
    @Override
    protected SdpMedia selectMedia(SdpSession session) {
        return session != null ? session.getAudioMedia() : null;
    }

    /**
     * Selects the best matching codec to use.
     *
     * @param map The RTP payloads.
     * @return The Codec descriptor or null if it is not match.
     */
    @Override
    protected CodecInfo selectCodec(SdpRtpMap map) {
        // Names match case-insensitively, and the rate must match exactly. For example, "pcma" at
        // 8000 Hz with payload 8 gives a PcmaDescriptor, but PCMA with payload 96, or Speex at
        // 44100 Hz, falls through to null.
        String codecName = map.codecName();
        int rate = map.sampleRateHz();
        int payload = map.payloadTypeNumber();
        String fmtp = map.fmtpParams();
        // select codecs descriptor
        if ("speex".equalsIgnoreCase(codecName)) {
            if (rate == 8000) {
                return new SpeexDescriptor.NarrowBandDescriptor(codecName, rate, payload, fmtp);
            }
            if (rate == 16000) {
                return new SpeexDescriptor.WideBandDescriptor(codecName, rate, payload, fmtp);
            }
            if (rate == 32000) {
                return new SpeexDescriptor.UltraWideBandDescriptor(codecName, rate, payload, fmtp);
            }
        } else if ("PCMA".equalsIgnoreCase(codecName)) {
            if (rate == 8000 && payload == 8) {
                return new PcmaDescriptor(codecName, rate, payload, fmtp);
            }
        } else if ("PCMU".equalsIgnoreCase(codecName)) {
            if (rate == 8000 && payload == 0) {
                return new PcmuDescriptor(codecName, rate, payload, fmtp);
            }
        } else if ("iLBC".equalsIgnoreCase(codecName)) {
            if (rate == 8000) {
                return new IlbcDescriptor(codecName, rate, payload);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // Only one player is made per start, because a second onStart while one runs does nothing.
        if (player == null) {
            Log.d(tag, "Start player");
            // create the audio player thread
            CodecInfo codecInfo = getOrCreateSession().recvCodec;
            // A receive codec that is not a CodecDescriptor gets no player, so packetFilter stays
            // unset.
            if (codecInfo != null && codecInfo instanceof CodecDescriptor) {
                CodecDescriptor desc = (CodecDescriptor) codecInfo;
                player = new AudioPlaybackThread(desc.createCodec());
                player.start();
                // The player also becomes the packetFilter for received packets, and onRecvStop
                // clears both together.
                packetFilter = player;
            }
        }
    }

    /**
     * Enables Send media.
     */
    @Override
    protected void onSendReady() {
        // While paused no recorder starts, and resume() calls this again if recording was active
        // before the pause.
        if (recorder == null && !paused) {
            CodecInfo codecInfo = getOrCreateSession().sendCodec;
            if (codecInfo != null && codecInfo instanceof CodecDescriptor) {
                CodecDescriptor desc = ((CodecDescriptor) codecInfo);
                Log.d(tag, "Start recorder");
                recorder = new RecordProcessor(desc.createCodec(), this);
                recorder.start();
            }
        }
    }

    /**
     * Destroys the audio stream.
     */
    @Override
    public void destroy() {
        // Both media threads are stopped and joined before the base channel is torn down.
        onRecvStop();
        onSendStop();
        super.destroy();
    }

    /**
     * Disables Recv media.
     */
    @Override
    protected void onRecvStop() {
        if (player != null) {
            try {
                Log.d(tag, "Destroy player");
                // Any failure while stopping is only printed, and the finally block still clears
                // the fields so a later onStart can create a fresh player.
                ThreadUtils.interruptAndJoin(player);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                player = null;
                packetFilter = null;
            }
        }
    }

    /**
     * Disables Send media.
     */
    @Override
    protected void onSendStop() {
        if (recorder != null) {
            try {
                Log.d(tag, "Destroy recorder");
                ThreadUtils.interruptAndJoin(recorder);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Clearing recorder lets onSendReady start a new one later.
                recorder = null;
            }
        }
    }

    /**
     * Gets supported codecs according to the configured mode.
     *
     * @return the list of supported codecs sorted by priority.
     */
    @Override
    protected CodecInfo[] getCodecs() {
        List<CodecDescriptor> codecs = new Vector<>();
        // The network generation sets the preference order. For example, generation 2 with
        // wideband Speex unsupported gives UltraWideBand, PCMA, PCMU, NarrowBand, iLBC. Any other
        // value adds nothing here, leaving only the telephone event.
        switch (AudioSettings.getNetworkGeneration()) {
            case 1:
                codecs.add(new SpeexDescriptor.NarrowBandDescriptor());
                codecs.add(new IlbcDescriptor());
                codecs.add(new SpeexDescriptor.WideBandDescriptor());
                codecs.add(new SpeexDescriptor.UltraWideBandDescriptor());
                codecs.add(new PcmaDescriptor());
                codecs.add(new PcmuDescriptor());
                break;
            case 2:
                codecs.add(new SpeexDescriptor.WideBandDescriptor());
                codecs.add(new SpeexDescriptor.UltraWideBandDescriptor());
                codecs.add(new PcmaDescriptor());
                codecs.add(new PcmuDescriptor());
                codecs.add(new SpeexDescriptor.NarrowBandDescriptor());
                codecs.add(new IlbcDescriptor());
                break;
            case 3:
                codecs.add(new SpeexDescriptor.UltraWideBandDescriptor());
                codecs.add(new PcmaDescriptor());
                codecs.add(new PcmuDescriptor());
                codecs.add(new SpeexDescriptor.WideBandDescriptor());
                codecs.add(new SpeexDescriptor.NarrowBandDescriptor());
                codecs.add(new IlbcDescriptor());
                break;
        }
        // Size plus one leaves room for the telephone-event entry that is always appended.
        List<CodecDescriptor> filtered = new Vector<>(codecs.size() +1);
        for(CodecDescriptor codec : codecs) {
            // Filtering keeps the priority order and drops codecs this device reports as
            // unsupported.
            if (codec.isSupported()) {
                filtered.add(codec);
            }
        }
        // always on last position
        filtered.add(TelephoneEventDescriptor.INSTANCE);
        return filtered.toArray(new CodecDescriptor[filtered.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMediaName() {
        String desc = "";
        CodecInfo codecInfo = getOrCreateSession().sendCodec;
        if (codecInfo != null) {
            // Gives, for example, "PCMA/8000", or an empty string when no send codec is
            // negotiated.
            desc = String.format("%s/%d", codecInfo.name, codecInfo.clockRate);
        }
        return desc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause() {
        super.pause();
        // This must be read before onSendStop, which sets recorder to null.
        resumeRecording = recorder != null;
        onSendStop();
    }

    /**
     * Checks whether the player is running.
     */
    public boolean hasPlayer() {
        return player != null;
    }

    /**
     * Stops audio on error.
     */
    @Override
    protected void onError() {
        onRecvStop();
        onSendStop();
        // The session is reset only after both threads are stopped.
        resetSession();
    }

    /**
     * Resumes audio from hold.
     */
    @Override
    public void resume() {
        super.resume();
        // The flag is cleared before restarting, so a later resume without a new pause does
        // nothing. onSendReady runs after super.resume() because it skips starting while paused is
        // set.
        if (resumeRecording) {
            resumeRecording = false;
            onSendReady();
        }
    }
}
