/*
 * Audio side of a SipMedia session. It starts a TrackProcessor for the negotiated receive codec
 * and registers it as the RTP input, so incoming packets reach it. It also starts a
 * RecordProcessor for the send codec, which is given this object. Hold tears the recorder down but
 * remembers whether it ran, so unhold can restart it. Both processors are stopped with
 * ThreadUtils.interruptAndJoin.
 */
package com.dravovio.eva.client;

import android.util.Log;

import com.dravovio.eva.client.audio.AudioCodecInfo;
import com.dravovio.eva.client.audio.AudioEngine;
import com.dravovio.eva.client.audio.RecordProcessor;
import com.dravovio.eva.client.audio.TrackProcessor;

public class SipAudio extends SipMedia {	
	private TrackProcessor mPlayer;
	private RecordProcessor mRecorder;
	private boolean mRecorderHold;

	public SipAudio(RtpMode mode) {
		super(mode, Type.AUDIO);
	}

	protected void createPlayer() {
		if (mPlayer == null) {
			Log.d(THIS_CLASS, "Start player");
										
			CodecInfo info = getSession().getRecvInfo();			
			// If the receive codec is missing or not audio, nothing starts and the player stays
			// null.
			if (info != null && info instanceof AudioCodecInfo) {					
				
				mPlayer = new TrackProcessor(
										((AudioCodecInfo) info).getCodec());
				mPlayer.start();
				
				setRtpInput(mPlayer);
			}			
		}	
	}

	protected void createRecorder() {
		// No recorder is created while held; unhold calls this again after super.unhold().
		if (mRecorder == null &&
				!getHold()) {
		
			CodecInfo info = getSession().getSendInfo();			
			if (info != null && info instanceof AudioCodecInfo) {					
				Log.d(THIS_CLASS, "Start recorder");
																			
				mRecorder = new RecordProcessor(
										((AudioCodecInfo) info).getCodec(),
										this);			
				mRecorder.start();				
			}			
		}	
	}

	public void destroy() {
		destroyPlayer();
		destroyRecorder();
		super.destroy();
	}

	protected void destroyPlayer() {
		if (mPlayer != null) {
			try {
				Log.d(THIS_CLASS, "Destroy player");
				ThreadUtils.interruptAndJoin(mPlayer);
				
			} catch (Exception e) {
				e.printStackTrace();
				
			} finally {
				mPlayer = null;
				setRtpInput(null);
			}
		}		
	}

	protected void destroyRecorder() {
		if (mRecorder != null) {
			try {
				Log.d(THIS_CLASS, "Destroy recorder");
				ThreadUtils.interruptAndJoin(mRecorder);
				
			} catch (Exception e) {
				e.printStackTrace();
				
			} finally {
				mRecorder = null;
			}
		}		
	}

	@Override
	protected CodecInfo getCodecInfo(SdpRtpMap rtpMap) {
		return AudioEngine.getCodecInfo(rtpMap.getCodecName(),
								rtpMap.getSampleRate(),
								rtpMap.getPayloadType(),
								rtpMap.getFmtp());
	}

	@Override
	protected CodecInfo[] getCodecInfos() {
		return AudioEngine.getCodecInfos();
	}

	@Override
	protected SdpMedia getMedia(SdpSession sdp) {
		return sdp != null ?
				sdp.getAudio() :
					null;
	}	
	
	/**
	 * Gives name/sampleRate, or an empty string while no receive codec is known.
	 */
	public String getRecvInfo() {
		CodecInfo info = getSession().getRecvInfo();
		
		return info != null ?
				String.format("%s/%d", info.getName(), info.getSampleRate()) :
					"";		
	}

	public String getSendInfo() {
		CodecInfo info = getSession().getSendInfo();
		
		return info != null ?
				String.format("%s/%d", info.getName(), info.getSampleRate()) :
					"";
	}

	@Override
	public void hold() {
		super.hold();

		// Must be read before destroyRecorder nulls the field.
		mRecorderHold = mRecorder != null;
		
		destroyRecorder();
	}

	public boolean isPlayerStarted() {
		return mPlayer != null;
	}

	protected void stop() {
		destroyPlayer();
		destroyRecorder();
		reset();
	}

	@Override
	public void unhold() {
		super.unhold();
		
		// Restarts only a recorder that was running when hold was called.
		if (mRecorderHold) {
			mRecorderHold = false;
			createRecorder();
		}
	}
}
