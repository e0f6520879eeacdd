/*
 * Builds the session-level ICE view of an SDP session: the connection address, the session-wide
 * ufrag, password and ice-lite flag, and an audio and a video media description, each parsed by
 * IceMediaStreamDescription.parseMedia. Session attributes are matched case-insensitively, and a
 * later ufrag or password overwrites an earlier one. parseSession returns null when neither stream
 * yields a description.
 */
package com.dravovio.eva.client.ice;

import android.util.Log;

import com.dravovio.eva.client.SdpAttribute;
import com.dravovio.eva.client.SdpMedia;
import com.dravovio.eva.client.SdpSession;

// Code to process SDP to derive information to drive ICE processing.
public final class IceSessionDescription {
	private boolean iceLite = false;

	public static IceSessionDescription parseSession(SdpSession session) {
		IceSessionDescription description = new IceSessionDescription();
		description.connectionAddress = session.getConnectionAddress(session.handle);

		SdpAttribute[] attributes = session.getAttributes(session.handle);
		if (attributes != null) {
			for (SdpAttribute a : attributes) {
				if (a.getName().equalsIgnoreCase("ice-ufrag")) {
					description.iceUsername = a.getValue();
					continue;
				}
				if (a.getName().equalsIgnoreCase("ice-pwd")) {
					description.icePassword = a.getValue();
					continue;
				}
				if (a.getName().equalsIgnoreCase("ice-lite")) {
					description.iceLite = true;
					continue;
				}
			}
		}

		SdpMedia media = session.getAudioMedia();
		if (media != null) {
			description.audioStream = IceMediaStreamDescription.parseMedia(media);
		}
		media = session.getVideoMedia();
		if (media != null) {
			description.videoStream = IceMediaStreamDescription.parseMedia(media);
		}
		// A stream that is absent or rejected leaves its field null, while the other stream can
		// still be used.
		if ((description.audioStream == null) && (description.videoStream == null)) {
			Log.w("IceMediaDescription", "There is no media streams with ICE support.");
			description = null;
		}
		return description;
	}

	IceMediaStreamDescription audioStream = null;
	IceMediaStreamDescription videoStream = null;
	String connectionAddress = null;
	String iceUsername = null;
	String icePassword = null;
}
