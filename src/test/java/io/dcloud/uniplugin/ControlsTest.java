/*
 * Checks the camera controls. Switching front, back, flash and autofocus reopens a new previewing
 * camera with the setting applied, each with its own onReceiveInfo message.
 */
package io.dcloud.uniplugin;

import android.hardware.Camera;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ControlsTest extends CameraTestBase {

    /**
     * The earlier camera must be released, and a different, previewing one must now be open.
     */
    private Camera reopened(Camera before) {
        assertTrue(shadowOf(before).isReleased());
        assertNotSame(before, device());
        assertTrue(shadowOf(device()).isPreviewing());
        return device();
    }

    @Test
    public void eachControlReopensTheCameraWithItsSetting() {
        startPreview();
        Camera first = device();

        camera.openFront();
        Camera front = reopened(first);
        // The id of the last opened camera tells front (1) from back (0).
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("打开前置摄像头", lastInfo());

        camera.openBack();
        Camera back = reopened(front);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("打开后置摄像头", lastInfo());

        camera.openFlash("torch");
        Camera torch = reopened(back);
        assertEquals("torch", torch.getParameters().getFlashMode());
        assertEquals("开启拍照时的闪光灯类型：torch", lastInfo());
        // With no mode given, flash falls back to "on". Here only the parameter is checked, not a
        // reopen.
        camera.openFlash(null);
        assertEquals("on", device().getParameters().getFlashMode());
        camera.closeFlash();
        assertEquals("off", reopened(torch).getParameters().getFlashMode());
        assertEquals("关闭拍照时的闪光灯", lastInfo());

        // Closing autofocus leaves focus mode "auto", and the test does not require a reopen.
        // Opening it again reopens with continuous-video.
        camera.closeAutoFocus();
        assertEquals("auto", device().getParameters().getFocusMode());
        assertEquals("关闭自动对焦", lastInfo());
        Camera manual = device();
        camera.openAutoFocus();
        assertEquals("continuous-video", reopened(manual).getParameters().getFocusMode());
        assertEquals("设置为自动对焦", lastInfo());
    }
}
