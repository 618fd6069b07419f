/*
 * Checks tap-to-focus. A tap on the running preview sets 200x200 focus and metering areas in the
 * camera's -1000..1000 space, sets focus mode auto, requests autofocus, and shows an indicator
 * centred on the tap for exactly one second. A tap before the preview is not consumed. A tap near
 * the bottom must keep the area inside the range.
 */
package io.dcloud.uniplugin;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import io.dcloud.feature.uniapp.utils.UniViewUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FocusTest extends CameraTestBase {

    @Test
    public void tapSetsFocusAndMeteringAreaAndShowsIndicatorForASecond() {
        startPreview();
        // The preview is 320 wide: a tap at (160, 80) is x = 0 in the camera's focus space, and y
        // runs from -1000 at the top to 1000 at the bottom of the preview's height.
        long now = SystemClock.uptimeMillis();
        host.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 80, 0));

        // Worked example: with a height of 640, 80/640*2000-1000 = -750, so both rects are (-100,
        // -850, 100, -650).
        int y = (int) (80f / host.surfaceView.getHeight() * 2000 - 1000);
        Camera.Parameters parameters = device().getParameters();
        assertEquals(new Rect(-100, y - 100, 100, y + 100), parameters.getFocusAreas().get(0).rect);
        assertEquals(new Rect(-100, y - 100, 100, y + 100), parameters.getMeteringAreas().get(0).rect);
        assertEquals("auto", parameters.getFocusMode());
        assertTrue(shadowOf(device()).hasRequestedAutoFocus());

        View indicator = host.view.findViewById(R.id.mClickFocusView);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // The indicator is 80 dp square, so shifting it by half its size puts its centre on the
        // tap.
        int half = UniViewUtils.dip2px(80) / 2;
        assertEquals(160 - half, indicator.getX(), 0);
        assertEquals(80 - half, indicator.getY(), 0);
        // Still visible at 999 ms and gone at 1000 ms, so it is hidden by a task delayed one
        // second.
        idle(999);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        idle(1);
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void aTapBeforeThePreviewIsLeftToOtherHandlers() {
        long now = SystemClock.uptimeMillis();
        // Without a preview the touch is not consumed, and dispatchTouchEvent returns false.
        assertFalse(host.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 80, 0)));
    }

    @Test
    public void aTapNearTheBottomKeepsTheAreaInRange() {
        startPreview();
        long now = SystemClock.uptimeMillis();
        int height = host.surfaceView.getHeight();
        // The preview must be portrait, so y spans more pixels than x.
        assertTrue(height > host.surfaceView.getWidth());
        // At 46 px above the bottom, the centre maps to 1000 - 92000/height. For a height of 960
        // that is about 904, and 100 more would pass 1000, so the area must stay within the range
        // while still lying in the lower part.
        host.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, height - 46, 0));
        Rect area = device().getParameters().getFocusAreas().get(0).rect;
        assertTrue(area.toString(), -1000 <= area.top && area.top < area.bottom && area.bottom <= 1000);
        assertTrue(area.toString(), area.top > 500);
    }
}
