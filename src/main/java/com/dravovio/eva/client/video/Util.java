package com.dravovio.eva.client.video;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {
	private Util() {
	}

	private static final String THIS_CLASS = Util.class.getSimpleName();

	private static int COUNT = 0;

	/**
	 * Convenience method to align given value to given size
	 * 
	 * @param s
	 *            - given size
	 * @param size
	 *            - required alignment
	 * @return aligned value.
	 */
	public static int align(int s, int size) {
		// Works only when size is a power of two, because ~(size - 1) must be a mask of whole low
		// bits; for example align(100, 16) = 115 & ~15 = 112.
		return (s + size - 1) & ~(size - 1);
	}

	/**
	 * Calculates size of buffer required for storing picture with given format
	 * and dimensions
	 * 
	 * @param format
	 *            - see android.graphics.ImageFormat
	 * @param width
	 *            - picture's width
	 * @param height
	 *            - picture's height
	 * @return size of required buffer.
	 */
	public static int calcBufferSize(int format, int width, int height) {
		// For example NV21 gives 12 bits per pixel, so 640x480 needs 640 * 480 * 12 / 8 = 460800
		// bytes. The product is taken in bits before dividing, so very large frames overflow int.
		int bpp = ImageFormat.getBitsPerPixel(format);
		int pixels = width * height * bpp;

		return pixels / Byte.SIZE;
	}

	/**
	 * Calculates required bitrate (heuristic).
	 * 
	 * @param width
	 *            - stream's width.
	 * @param height
	 *            - stream's height.
	 * @param frameRate
	 *            - frame rate.
	 * @param bpp
	 *            - bits per pixel. Different for different codecs.
	 * @return required bitrate.
	 */
	public static int calcBitrate(int width, int height, float frameRate,
			float bpp) {
		// For example 640x480 at 15 fps with bpp 0.1 gives 460800; the fraction is truncated by
		// the int cast.
		int bitrate = (int) (width * height * frameRate * bpp);

		return bitrate;
	}

	/**
	 * Tries to extract max-br value from given attribute list in a format
	 * "max-br=123"
	 * 
	 * @param optionalParams
	 *            - given attribute list.
	 * @return parsed max-br value or 0 if not found.
	 */
	public static int extractMaxBitRate(String optionalParams) {
		// Returns 0 for a null or empty string, for no match, and for digits too long to fit an
		// int. Only the first "max-br=" match is used.
		if (!TextUtils.isEmpty(optionalParams)) {
			Matcher m = MAX_BITRATE_PATTERN.matcher(optionalParams);
			if (m.find()) {
				try {
					int value = Integer.parseInt(m.group(1));
					return value;
				} catch (NumberFormatException e) {
				}
			}
		}

		return 0;
	}

	/**
	 * Finds suitable media codec (encoder or decoder) by given MIME type
	 * 
	 * @param mimeType
	 *            - given MIME type.
	 * @param encoder
	 *            - look for encoder or decoder?
	 * @return instanceof MediaCodecInfo object or null if no suitable media
	 *         codec found.
	 */
	public static MediaCodecInfo findMediaCodecInfo(String mimeType,
			boolean encoder) {
		// Returns the first codec in list order whose type string equals mimeType exactly, so the
		// comparison is case-sensitive.
		final int codecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecCount; ++i) {
			MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
			if (mci.isEncoder() == encoder) {
				String[] types = mci.getSupportedTypes();
				for (int j = 0; j < types.length; ++j) {
					if (types[j].equals(mimeType)) {
						return mci;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Get supported list of color formats for given MIME type
	 * 
	 * @param mimeType
	 *            - MIME type
	 * @return instance of List<Integer> of supported color formats.
	 */
	public static List<Integer> getColorFormats(String mimeType) {
		// Keeps only codec formats that also appear in COLOR_FORMATS, in the codec's own order, so
		// the list may be empty. With no encoder, or on any Throwable, the whole default list is
		// returned instead.
		List<Integer> result = null;

		try {
			MediaCodecInfo mci = Util.findMediaCodecInfo(mimeType, true);
			if (mci != null) {
				result = new ArrayList<Integer>();

				MediaCodecInfo.CodecCapabilities ccs = mci
						.getCapabilitiesForType(mimeType);
				for (int i = 0; i < ccs.colorFormats.length; ++i) {
					int cf = ccs.colorFormats[i];

					// Planar YUV420 is skipped on Exynos encoders
					if (cf == COLOR_FormatYUV420Planar
							&& mci.getName().startsWith(
									"OMX.Exynos.")) {
						continue;
					}

					// The size before the scan shows whether this format was matched.
					int count = result.size();

					for (int j = 0; j < COLOR_FORMATS.length; ++j) {
						if (COLOR_FORMATS[j] == cf) {
							result.add(cf);
							break;
						}
					}

					if (result.size() == count) {
						Log.d(THIS_CLASS, String.format(
								"Unsupported color format %d [%#x]",
								cf, cf));
					}
				}

				return result;
			}
		} catch (Throwable th) {
		}

		// Arrays.asList is fixed-size and backed by COLOR_FORMATS, so callers must not add or
		// remove entries.
		result = Arrays.asList(COLOR_FORMATS);

		return result;
	}

	/**
	 * Print information about available media codecs
	 */
	public static void logMediaCodecs() {
		final int codecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecCount; ++i) {
			MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
			Log.i(THIS_CLASS, String.format(
					"Codec name = %s, encoder = %s",
					mci.getName(), mci.isEncoder()));

			String[] types = mci.getSupportedTypes();
			for (int j = 0; j < types.length; ++j) {
				String type = types[j];

				Log.i(THIS_CLASS, String.format(
						"Supported type = %s", type));

				// The try is per type, so one failing type is logged and the listing goes on with
				// the rest.
				try {
					MediaCodecInfo.CodecCapabilities ccs = mci
							.getCapabilitiesForType(type);
					for (int k = 0; k < ccs.colorFormats.length; ++k) {
						int cf = ccs.colorFormats[k];

						Log.i(THIS_CLASS, String.format(
								"Color format = %d", cf));
					}
				} catch (Exception e) {
					Log.e(THIS_CLASS, String.format(
							"MediaCodecInfo.getCapabilitiesForType(\"%s\") failed",
							type), e);
				}
			}
		}
	}

	/**
	 * Print camera parameters info
	 * 
	 * @param params
	 *            - camera parameters
	 */
	public static void logParams(Camera.Parameters params) {
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				Log.d(THIS_CLASS, String.format(
						"SupportedPreviewSizes: width= %d height = %d",
						size.width, size.height));
			}
		}

		sizes = params.getSupportedVideoSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				Log.d(THIS_CLASS, String.format(
						"SupportedVideoSizes: width= %d height = %d",
						size.width, size.height));
			}
		}

		Camera.Size size = params.getPreferredPreviewSizeForVideo();
		if (size != null) {
			Log.d(THIS_CLASS, String.format(
					"PreferredPreviewSizeForVideo: width = %d height = %d",
					size.width, size.height));
		}

		List<Integer> frameRates = params.getSupportedPreviewFrameRates();
		if (frameRates != null) {
			for (Integer frameRate : frameRates) {
				Log.d(THIS_CLASS, String.format(
						"SupportedPreviewFrameRate = %d", frameRate));
			}
		}

		List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
		if (fpsRanges != null) {
			for (int[] range : fpsRanges) {
				Log.d(THIS_CLASS, String.format(
						"getSupportedPreviewFpsRange: min = %d max = %d",
						range[0], range[1]));
			}
		}

		final int frameRate = params.getPreviewFrameRate();
		Log.d(THIS_CLASS, String.format("PreviewFrameRate = %d",
				frameRate));

		// The camera reports these bounds scaled by 1000, for example 30000 for 30 fps.
		final int[] range = new int[2];
		params.getPreviewFpsRange(range);
		Log.d(THIS_CLASS, String.format(
				"PreviewFpsRange: min = %d max = %d", range[0], range[1]));
	}

	/**
	 * Dump byte sequence into file in SD card
	 * 
	 * @param name
	 *            - file base name. Full name looks like "baseName0000.bin"
	 * @param buffer
	 *            - given buffer
	 * @param offset
	 *            - starting offset in buffer
	 * @param length
	 *            - amount of data to save.
	 */
	public static void save(String name, byte[] buffer, int offset, int length) {
		try {
			// COUNT grows on every call, even when the file cannot be opened, so names run
			// base0000.bin, base0001.bin and so on. %04d pads to at least four digits.
			File f = new File(Environment.getExternalStorageDirectory(),
					String.format("Download/%s%04d.bin", name, COUNT++));
			BufferedOutputStream os = new BufferedOutputStream(
					new FileOutputStream(f));

			try {
				os.write(buffer, offset, length);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The stream is closed even when the write failed.
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	// Default list of color formats supported by most devices
	private static final Integer[] COLOR_FORMATS = new Integer[] {
			COLOR_FormatYUV420Planar, COLOR_FormatYUV420SemiPlanar,
			COLOR_TI_FormatYUV420PackedSemiPlanar };

	// Pattern to extract max br value from attribute string
	private static final Pattern MAX_BITRATE_PATTERN = Pattern
			.compile("max-br=(\\d+)");

	/**
	 * Alpha changes are posted to the view's UI thread, so hide and show can be called from any
	 * thread. Null views are ignored, and nothing is posted when alpha is already at the target.
	 */
	public static final class Surface {
		public static void hide(final SurfaceView surface) {
			if (surface != null) {
				if (surface.getAlpha() > ALPHA_TRANSPARENT) {
					setAlpha(surface, ALPHA_TRANSPARENT);
				}
			}
		}

		public static void show(final SurfaceView surface) {
			if (surface != null) {
				if (surface.getAlpha() < ALPHA_OPAQUE) {
					setAlpha(surface, ALPHA_OPAQUE);
				}
			}
		}

		private static void setAlpha(final SurfaceView surface, final float value) {
			surface.post(new Runnable() {

				@Override
				public void run() {
					surface.setAlpha(value);
				}
			});
		}

		public static final float ALPHA_OPAQUE = 1.0f;
		public static final float ALPHA_TRANSPARENT = 0.0f;
	}
}
