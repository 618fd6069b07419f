/*
 * Checks SYUtils' frame arithmetic on tiny hand-made frames: rotating an NV21 frame by 90, 180 and
 * 270 degrees, swapping chroma order to I420 semi-planar, and converting ARGB pixels or a bitmap
 * to NV21 in studio range. Native graphics mode makes Bitmap pixels behave as they do on a device.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameRulesTest {
    // A 2x2 NV21 frame: Y = a b / c d, then one V,U pair.
    private static final byte[] FRAME = {1, 2, 3, 4, 9, 8};

    @Test
    public void rotations() {
        // Turning the 2x2 frame 90 degrees clockwise puts c above a and d above b, giving 3 1 / 4
        // 2. The single chroma pair is copied unchanged.
        assertArrayEquals(new byte[]{3, 1, 4, 2, 9, 8}, SYUtils.rotateYUV420Degree90(FRAME, new byte[6], 2, 2));
        assertArrayEquals(new byte[]{4, 3, 2, 1, 9, 8}, SYUtils.rotateYUV420Degree180(FRAME, new byte[6], 2, 2));
        assertArrayEquals(new byte[]{2, 4, 1, 3, 9, 8}, SYUtils.rotateYUV420Degree270(FRAME, new byte[6], 2, 2));
        // A 4x2 frame turned by 90 is 2 wide and 4 high.
        byte[] wide = {1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0};
        byte[] turned = SYUtils.rotateYUV420Degree90(wide, new byte[12], 4, 2);
        // Rows 1 2 3 4 / 5 6 7 8 turned clockwise become 5 1 / 6 2 / 7 3 / 8 4. Only the 8 Y bytes
        // are compared.
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4}, java.util.Arrays.copyOf(turned, 8));
    }

    @Test
    public void conversions() {
        byte[] semiPlanar = new byte[6];
        SYUtils.NV21toI420SemiPlanar(FRAME, semiPlanar, 2, 2);
        // Y is copied as is, and each V,U pair becomes U,V, so 9,8 turns into 8,9.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 8, 9}, semiPlanar);

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(3, 3, Color.BLACK);
        // A 4x4 bitmap needs 4 * 4 * 3 / 2 = 24 bytes and 16 ints of scratch space. White gives Y
        // 235, the black pixel at index 15 gives 16, and grey chroma is 128.
        byte[] nv21 = SYUtils.bitmapToNv21(bitmap, 4, 4, new byte[24], new int[16]);
        assertEquals(235, nv21[0] & 0xff);
        assertEquals(16, nv21[15] & 0xff);
        assertEquals(128, nv21[16] & 0xff);
        assertEquals(128, nv21[17] & 0xff);
        // The last V,U pair is written too.
        assertEquals(128, nv21[22] & 0xff);
        assertEquals(128, nv21[23] & 0xff);
        int[] red = new int[16];
        java.util.Arrays.fill(red, Color.RED);
        byte[] redNv21 = SYUtils.argbToNv21(red, 4, 4, new byte[24]);
        // V before U.
        assertEquals(240, redNv21[16] & 0xff);
        assertEquals(90, redNv21[17] & 0xff);
        // Asking for 8x8 from a 4x4 bitmap returns null.
        assertNull(SYUtils.bitmapToNv21(bitmap, 8, 8, new byte[96], new int[64]));
    }
}
