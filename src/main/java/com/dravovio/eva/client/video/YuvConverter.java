package com.dravovio.eva.client.video;

/**
 * Converts NV21 camera frames into the encoder's layout, turned clockwise by a quarter-turn count.
 * The plain names give planar Y, U, V (color format 19); the Mirror names give semi-planar Y then
 * interleaved U, V (NV12, color formats 21 and 2130706688). After a 90 or 270 turn the frame is h
 * wide and w high; the byte count stays w*h*3/2.
 */
public final class YuvConverter {
    private YuvConverter() {
    }

    public static void toYv12(byte[] nv21, int w, int h, byte[] out) {
        convert(nv21, w, h, out, 0, false);
    }

    public static void rotateYuv90(byte[] nv21, int w, int h, byte[] out) {
        convert(nv21, w, h, out, 1, false);
    }

    public static void flipYuv(byte[] nv21, int w, int h, byte[] out) {
        convert(nv21, w, h, out, 2, false);
    }

    public static void rotateYuv270(byte[] nv21, int w, int h, byte[] out) {
        convert(nv21, w, h, out, 3, false);
    }

    public static void swapUvPlanes(byte[] nv21, int w, int h, byte[] out) {
        convert(nv21, w, h, out, 0, true);
    }

    public static void rotateYuv90Mirror(byte[] nv21, int w, int h, byte[] out) {
        convert(nv21, w, h, out, 1, true);
    }

    public static void flipYuvMirror(byte[] nv21, int w, int h, byte[] out) {
        convert(nv21, w, h, out, 2, true);
    }

    public static void rotateYuv270Mirror(byte[] nv21, int w, int h, byte[] out) {
        convert(nv21, w, h, out, 3, true);
    }

    private static void convert(byte[] nv21, int w, int h, byte[] out, int turns, boolean semiPlanar) {
        int ow = (turns & 1) == 0 ? w : h;
        int oh = (turns & 1) == 0 ? h : w;
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                out[y * ow + x] = nv21[source(x, y, w, h, turns)];
            }
        }
        int frame = w * h;
        int quarter = frame / 4;
        for (int y = 0; y < oh / 2; y++) {
            for (int x = 0; x < ow / 2; x++) {
                // NV21 chroma pairs are V then U.
                int s = frame + 2 * source(x, y, w / 2, h / 2, turns);
                int o = y * (ow / 2) + x;
                if (semiPlanar) {
                    out[frame + 2 * o] = nv21[s + 1];
                    out[frame + 2 * o + 1] = nv21[s];
                } else {
                    out[frame + o] = nv21[s + 1];
                    out[frame + quarter + o] = nv21[s];
                }
            }
        }
    }

    /**
     * The index in a w x h plane of the pixel that lands at (x, y) after the clockwise turns.
     */
    private static int source(int x, int y, int w, int h, int turns) {
        switch (turns) {
            case 1:
                return (h - 1 - x) * w + y;
            case 2:
                return (h - 1 - y) * w + (w - 1 - x);
            case 3:
                return x * w + (w - 1 - y);
            default:
                return y * w + x;
        }
    }
}
