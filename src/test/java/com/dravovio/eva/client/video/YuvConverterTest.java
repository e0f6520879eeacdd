/*
 * Runs each YuvConverter conversion on one 4x2 NV21 frame and checks the full output, luma and
 * chroma alike, so any change to plane order, U/V order or turn direction fails here.
 */
package com.dravovio.eva.client.video;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** J18: NV21 preview frames into the encoder's planar or semi-planar layout, turned. */
public class YuvConverterTest {
    // 4x2 NV21: luma 0..7, chroma pairs (V, U) = (100, 200), (101, 201).
    private static final byte[] NV21 = {0, 1, 2, 3, 4, 5, 6, 7, 100, (byte) 200, 101, (byte) 201};

    private static byte[] run(String layout) {
        // Twelve bytes is width*height*3/2: eight luma bytes plus four chroma bytes.
        byte[] out = new byte[12];
        switch (layout) {
            case "I420": YuvConverter.toYv12(NV21, 4, 2, out); break;
            case "NV12": YuvConverter.swapUvPlanes(NV21, 4, 2, out); break;
            case "I420/90": YuvConverter.rotateYuv90(NV21, 4, 2, out); break;
            case "I420/270": YuvConverter.rotateYuv270(NV21, 4, 2, out); break;
            // Any name not listed above, such as "NV12/180", falls through to flipYuvMirror.
            default: YuvConverter.flipYuvMirror(NV21, 4, 2, out); break;
        }
        return out;
    }

    @Test
    public void convertsLayoutsAndTurnsClockwise() {
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, (byte) 200, (byte) 201, 100, 101}, run("I420"));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, (byte) 200, 100, (byte) 201, 101}, run("NV12"));
        // Turned frames are 2 wide and 4 high.
        assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, (byte) 200, (byte) 201, 100, 101}, run("I420/90"));
        // The 270 turn reads the last input column first: its first row is 3 over 7.
        assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, (byte) 201, (byte) 200, 101, 100}, run("I420/270"));
        // Luma comes out fully reversed, 7 down to 0, and the two chroma pairs swap places with U
        // written first.
        assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, (byte) 201, 101, (byte) 200, 100}, run("NV12/180"));
    }
}
