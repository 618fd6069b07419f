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
        // The preview is 320 wide: a tap at (160, 80) is (0, -500) in the camera's focus space.
        long now = SystemClock.uptimeMillis();
        host.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 80, 0));

        Camera.Parameters parameters = device().getParameters();
        assertEquals(new Rect(-100, -600, 100, -400), parameters.getFocusAreas().get(0).rect);
        assertEquals(new Rect(-100, -600, 100, -400), parameters.getMeteringAreas().get(0).rect);
        assertEquals("auto", parameters.getFocusMode());
        assertTrue(shadowOf(device()).hasRequestedAutoFocus());

        View indicator = host.view.findViewById(R.id.mClickFocusView);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        int half = UniViewUtils.dip2px(80) / 2;
        assertEquals(160 - half, indicator.getX(), 0);
        assertEquals(80 - half, indicator.getY(), 0);
        idle(999);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        idle(1);
        assertEquals(View.GONE, indicator.getVisibility());
    }
}
