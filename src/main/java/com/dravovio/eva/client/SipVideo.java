/*
 * Video media for an RTP session. A StreamToVideo player decodes received RTP onto a display
 * surface, and a VideoRecorder encodes outgoing video, paced by an RTCP bitrate controller.
 * createPlayer builds the player from the receive codec but does not start it. startPlayer starts
 * it once a display with a valid surface has been set, and stopPlayer joins it and builds a fresh
 * idle one for a later start. createRecorder picks encoder settings either from negotiated
 * bitrates or from preferences. destroy and stop release both sides; stop also resets the base
 * media.
 */
package com.dravovio.eva.client;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravovio.eva.client.video.Preset;
import com.dravovio.eva.client.video.StreamToVideo;
import com.dravovio.eva.client.video.Util;
import com.dravovio.eva.client.video.VideoCodecInfo;
import com.dravovio.eva.client.video.VideoEngine;
import com.dravovio.eva.client.video.VideoRecorder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipVideo extends SipMedia {

	public SipVideo(RtpMode mode) {
		super(mode, SipMedia.Type.VIDEO);
	}

	@Override
	protected void createPlayer() {
		// No player is built while the receive codec is still unknown.
		if (mPlayer == null) {
			CodecInfo info = getSession().getRecvInfo();
			if (info != null) {
				mPlayer = new StreamToVideo();
				mPlayer.SetCodecConfig(info.getParams());
				setRtpInput(mPlayer);
			}
		}
	}

	@Override
	protected void createRecorder() {
		// Settings are applied only when the recorder is not already running, but recorder start
		// and the controller range are reached either way.
		if (!mRecorder.isStarted()) {
			RtpSession session = getSession();
			CodecInfo info = session.getSendInfo();
			if (info == null || !(info instanceof VideoCodecInfo)) {
				Log.e(THIS_CLASS, "Send codec info missing");
				return;
			}
			Preferences prefs = Preferences.getPreferences();
			boolean autoSetup = prefs.isVideoAutoSetup();
			if (autoSetup) {
				int local = extractMaxBitRate(info);
				int remote = extractMaxBitRate(session.getRecvInfo());
				int selected;
				// Takes the lower of both offers when both are known: local 512 and remote 384
				// give 384 and the NORMAL preset. A zero remote falls back to local, and a zero
				// local returns with nothing started.
				if (local != 0 && remote != 0) {
					selected = Math.min(local, remote);
				} else if (local != 0) {
					selected = local;
				} else {
					Log.i(THIS_CLASS, "Local bitrate is zero");
					return;
				}

				Log.i(THIS_CLASS, String.format("Bitrate local = %d, remote = %d, selected = %d", local, remote, selected));

				Preset preset;
				// Below 240 the method returns and neither recorder nor controller is started.
				if (selected >= 480) {
					preset = Preset.HIGH;
				} else if (selected >= 320) {
					preset = Preset.NORMAL;
				} else if (selected >= 240) {
					preset = Preset.LOW;
				} else {
					Log.w(THIS_CLASS, "Bitrate is too small");
					return;
				}

				mRecorder.setBitRate(preset.bitrate);
				mRecorder.setFrameRate(preset.framerate);
				mRecorder.setHeight(preset.height);
				mRecorder.setWidth(preset.width);
			} else {
				int bitrate = prefs.getVideoBitrate();
				int framerate = prefs.getInt(R.string.video_framerate_key, 0);
				// Negative frame rates are normalised to 0.
				if (framerate <= 0) {
					framerate = 0;
				}
				int width = 0;
				int height = 0;
				String size = prefs.getString(R.string.video_size_key);
				if (size != null) {
					// A size such as 640x480 yields width 640 and height 480. No match, or a zero
					// part, leaves both at 0.
					Pattern pattern = Pattern.compile("(\\d+)x(\\d+)");
					Matcher matcher = pattern.matcher(size);
					if (matcher.find()) {
						width = Integer.parseInt(matcher.group(1));
						height = Integer.parseInt(matcher.group(2));
						if (width <= 0 || height <= 0) {
							width = 0;
							height = 0;
						}
					}
				}

				mRecorder.setBitRate(bitrate);
				mRecorder.setFrameRate(framerate);
				mRecorder.setHeight(height);
				mRecorder.setWidth(width);
			}

			mRecorder.setEncoder(((VideoCodecInfo)info).getEncoder());
		}
		mRecorder.start();
		// The controller may vary the bitrate between 64 and whatever bitrate the recorder ended
		// up with.
		mController.setMinBitrate(64);
		mController.setMaxBitrate(mRecorder.getBitRate());
		mController.start();		
	}		
	
	@Override
	public void destroy() {
		destroyPlayer();
		destroyRecorder();
		super.destroy();
	}	

	/**
	 * Locks this object and the player, interrupts the player and waits for it to end. It then
	 * always clears the field and detaches the RTP input, even when join fails.
	 */
	@Override
	synchronized protected void destroyPlayer() {
		if (mPlayer != null) {
			synchronized (mPlayer) {
				try {
					Log.i(THIS_CLASS, "Destroy player");
					mPlayer.interrupt();
					mPlayer.join();
				} catch (InterruptedException e) {
					// Do nothing
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					mPlayer = null;
					setRtpInput(null);
				}
			}
		}
	}

	@Override
	protected void destroyRecorder() {
		// The controller is stopped before the recorder it adjusts.
		mController.stop();		
		mRecorder.stop();
	}	

	private static int extractMaxBitRate(CodecInfo info) {
		return info != null ? Util.extractMaxBitRate(info.getParams()) : 0;
	}	
	@Override
	protected CodecInfo getCodecInfo(SdpRtpMap rtpmap) {
		return VideoEngine.getCodecInfo(rtpmap.getCodecName(),
				rtpmap.getSampleRate(), rtpmap.getPayloadType(),
				rtpmap.getFmtp());
	}

	@Override
	protected CodecInfo[] getCodecInfos() {
		return VideoEngine.getCodecInfos();
	}

	public RtcpVideoController getController() {
		return mController;
	}

	@Override
	public String getRecvInfo() {
		String value = "";
		CodecInfo info = getSession().getRecvInfo();
		if (info != null) {
			value = String.format("%s", info.getName());
		}
		return value;
	}

	@Override
	public String getSendInfo() {
		String value = "";
		CodecInfo info = getSession().getSendInfo();
		if (info != null) {
			// Gives, for example, name 640x480@15/512 kbps; the frame rate is truncated to an int.
			value = String.format("%s %dx%d@%d/%d kbps", info.getName(), mRecorder.getWidth(), mRecorder.getHeight(), (int)mRecorder.getFrameRate(), mRecorder.getBitRate());
		}
		return value;
	}

	@Override
	protected SdpMedia getMedia(SdpSession sdp) {
		return sdp != null ? sdp.getVideo() : null;
	}

	public boolean getPlayerState() {
		return mPlayer != null;
	}

	public VideoRecorder getRecorder() {
		return mRecorder;
	}

	@Override
	public void hold() {
		super.hold();
		mRecorder.hold();
	}		

	/**
	 * Only stores the view; startPlayer must be called afterwards for playback to begin.
	 */
	public void setPlayerDisplay(SurfaceView value) {
		Log.i(THIS_CLASS, String.format("Set player display: %s",
				value != null && value.getHolder() != null ? value.getHolder()
						.getSurface() : null));
		mPlayerDisplay = value;
	}

	synchronized public void startPlayer() {
		try {
			// Each failing condition is silent: no player, a running player, no display or an
			// invalid surface all leave it unstarted.
			if (mPlayer != null) {
				synchronized (mPlayer) {
					if (!mPlayer.isAlive()) {
						if (mPlayerDisplay != null) {
							SurfaceHolder holder = mPlayerDisplay.getHolder();
							if (holder != null) {
								Surface surface = holder.getSurface();
								if (surface != null && surface.isValid()) {
									Log.i(THIS_CLASS, "Start player");
									mPlayer.setDisplay(mPlayerDisplay);
									mPlayer.start();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(THIS_CLASS, "Start player failed", e);
		}
	}

	@Override
	protected void stop() {
		destroyPlayer();
		destroyRecorder();
		reset();
	}

	synchronized public void stopPlayer() {
		if (mPlayer != null) {
			// The old player is destroyed and, if a receive codec exists, replaced by a new
			// unstarted one so startPlayer can run it again.
			destroyPlayer();
			CodecInfo info = getSession().getRecvInfo();
			if (info != null) {
				mPlayer = new StreamToVideo();
				setRtpInput(mPlayer);
				mPlayer.SetCodecConfig(info.getParams());
			}
		}
	}		

	@Override
	public void unhold() {
		super.unhold();
		mRecorder.unhold();
	}		

	private final RtcpVideoController mController = new RtcpVideoController(this);
	private final VideoRecorder mRecorder = new VideoRecorder(this);
	private StreamToVideo mPlayer;
	private SurfaceView mPlayerDisplay;
}
