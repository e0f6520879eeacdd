/*
 * Builds the ICE view of an SDP session: its connection address, the session-level ICE username
 * fragment, password and lite flag, and per-stream descriptions for audio and video. CreateFromSDP
 * is the only place these private fields are set, and the getters expose them without change.
 */
package com.dravovio.eva.client.ice;

import android.util.Log;

import com.dravovio.eva.client.SdpAttribute;
import com.dravovio.eva.client.SdpMedia;
import com.dravovio.eva.client.SdpSession;

public class IceMediaDescription {

	private static final String TAG_LOG = IceMediaDescription.class.getSimpleName();

	// Property fields

	private IceMediaStreamDescription mAudio = null;
	private IceMediaStreamDescription mVideo = null;

	private String mAddress = null;

	private String mUfrag = null;
	private String mPwd = null;

	private boolean mLite = false;

	// Getter methods

	public IceMediaStreamDescription getAudio() {
		return mAudio;
	}

	public IceMediaStreamDescription getVideo() {
		return mVideo;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getUfrag() {
		return mUfrag;
	}

	public String getPwd() {
		return mPwd;
	}

	public boolean isLite() {
		return mLite;
	}

	// Static creation methods

	public static IceMediaDescription CreateFromSDP(SdpSession sdp) {
		IceMediaDescription result = new IceMediaDescription();

		result.mAddress = sdp.getConnectionAddress();

		SdpAttribute[] sdpAttrs = sdp.getAttributes();
		// A null attribute array leaves ufrag and pwd null and lite false.
		if (sdpAttrs != null) {
			for (SdpAttribute attr : sdpAttrs) {
				// Names match case-insensitively, and if an attribute repeats, the last value
				// wins. For ice-lite, its presence alone sets the flag and its value is ignored.
				if (attr.getName().equalsIgnoreCase("ice-ufrag")) {
					result.mUfrag = attr.getValue();
				}
				else if (attr.getName().equalsIgnoreCase("ice-pwd")) {
					result.mPwd = attr.getValue();
				}
				else if (attr.getName().equalsIgnoreCase("ice-lite")) {
					result.mLite = true;
				}
			}
		}

		SdpMedia audioSdp = sdp.getAudio();
		if (audioSdp != null) {
			result.mAudio = IceMediaStreamDescription
				.CreateFromSDP(audioSdp);
		}

		SdpMedia videoSdp = sdp.getVideo();
		if (videoSdp != null) {
			result.mVideo = IceMediaStreamDescription
				.CreateFromSDP(videoSdp);
		}

		// If neither stream description was set, the whole result is discarded and null is
		// returned, so callers must handle null.
		if (result.mAudio == null && result.mVideo == null) {
			Log.w(TAG_LOG, "There is no media streams with ICE support.");
			result = null;
		}

		return result;
	}
}
