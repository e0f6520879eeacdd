package com.dravovio.eva.client.video;

import com.dravovio.eva.client.Capabilities;
import com.dravovio.eva.client.Network;
import com.dravovio.eva.client.Preferences;

import java.util.List;
import java.util.Vector;

/**
 * Defines engine intended for establishing and managing video related stuff.
 * Provides required information to specific layers (RTP, SDP for example) and
 * uses the information from these layers to "adjust" specific codecs according
 * to the information gathered from other ends of the video session.
 * 
 */
public final class VideoEngine {
	private VideoEngine() {
	}

	/**
	 * Video setup routine.
	 */
	public static void setup() {
		if (Capabilities.isVideoSupported()) {
			// Does nothing when Capabilities reports no video; H264 is the only codec set up.
			new H264Info().setup(true);
		}
	}

	/**
	 * Check if video codecs required for the engine to run are initialized.
	 * 
	 * @return true if all codecs are initialized.
	 * @see void setup()
	 */
	public static boolean isInitialized() {
		return H264Info.isInitialized();
	}

	/**
	 * Check if video is supported on device at all.
	 * 
	 * @return true if video is supported.
	 */
	public static boolean isSupported() {
		return H264Info.isSupported();
	}

	/**
	 * Retrieve codec from list supported by the engine.
	 * 
	 * @param name
	 *            - codec's name
	 * @param sampleRate
	 *            - codec's sample rate
	 * @param payloadType
	 *            - codec's payload type
	 * @param optionalParams
	 *            - optional arguments (format-specific parameters)
	 * @return object of VideoCodecInfo class or null if there isn't such codec
	 *         in supported list
	 */
	public static VideoCodecInfo getCodecInfo(final String name,
			final int sampleRate, final int payloadType, final String optionalParams) {
		VideoCodecInfo vci = null;

		if (Capabilities.isVideoSupported()) {
			if ("H264".equalsIgnoreCase(name)) {
				// Only H264, matched ignoring case, at the 90000 Hz RTP clock rate is accepted;
				// any other name or rate gives null.
				switch (sampleRate) {
				case 90000:
					vci = new H264Info(name, sampleRate, payloadType,
							optionalParams);
					break;
				}
			}
		}

		return vci;
	}

	/**
	 * Get list of video codecs supported by the engine.
	 * 
	 * @return copy of array of supported video codecs. May be empty array but
	 *         never null.
	 */
	public static VideoCodecInfo[] getCodecInfos() {
		VideoCodecInfo[] codecs = null;

		if (Capabilities.isVideoSupported()) {
			List<VideoCodecInfo> vcis = new Vector<VideoCodecInfo>();

			// Get list of available codecs (may use performance parameters if
			// required)
			Preferences pr = Preferences.getPreferences();
			boolean auto = pr.isVideoAutoSetup();
			// Auto mode picks max-br from the bandwidth class, 240 for 2 and 320 for 3. Any other
			// class adds nothing, so the result is empty.
			if (auto) {
				int bw = Network.getBandWidth();
				switch (bw) {
				case 2:
					vcis.add(createH264Info(240));
					break;

				case 3:
					vcis.add(createH264Info(320));
					break;
				}
			} else {
				int bitrate = pr.getVideoBitrate();
				// Manual mode adds a codec only for a positive bitrate.
				if (bitrate > 0) {
					vcis.add(createH264Info(bitrate));
				}
			}

			List<VideoCodecInfo> tmp = new Vector<VideoCodecInfo>(vcis.size());
			for (VideoCodecInfo vci : vcis) {
				if (vci.enabled()) {
					tmp.add(vci);
				}
			}

			// Only enabled codecs are returned, in a new array on every call.
			codecs = tmp.toArray(new VideoCodecInfo[tmp.size()]);
		} else {
			codecs = new VideoCodecInfo[] {};
		}

		return codecs;
	}

	private static H264Info createH264Info(final int bitrate) {
		String optionalParams = String.format("max-br=%d", bitrate);

		// Payload type 96 is the first dynamic RTP type. The string looks like "max-br=240", the
		// form that Util.extractMaxBitRate parses.
		return new H264Info("H264", 90000, 96, "" + optionalParams);
	}
}
