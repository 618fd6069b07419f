/*
 * Checks the camera preview lifecycle. Each test drives the shared camera and host from the test
 * base, reads the opened camera through device() and inspects it with its Robolectric shadow. The
 * tests cover the settings applied on the first start, the user's start and stop calls with their
 * info messages, a busy camera or one without white balance values, missing permissions, and
 * turning auto preview off.
 */
package io.dcloud.uniplugin;

import org.junit.Test;

import io.dcloud.uniplugin.device.ShadowCameraDevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PreviewTest extends CameraTestBase {

    @Test
    public void previewStartsOnFirstSurfaceChangeAndFollowsTheUser() {
        startPreview();
        assertTrue(shadowOf(device()).isPreviewing());
        // The camera is configured for a 1440-wide preview and picture, continuous-video focus,
        // auto white balance and a 90-degree display turn, with at least one preview callback
        // buffer queued.
        android.hardware.Camera.Parameters parameters = device().getParameters();
        assertEquals(1440, parameters.getPreviewSize().width);
        assertEquals(1440, parameters.getPictureSize().width);
        assertEquals("continuous-video", parameters.getFocusMode());
        assertEquals("auto", parameters.getWhiteBalance());
        assertEquals(90, shadowOf(device()).getDisplayOrientation());
        assertFalse(shadowOf(device()).getAddedCallbackBuffers().isEmpty());

        // A start while already previewing only reports an info message. The stop that follows
        // releases the device, so a second stop reports that nothing is previewing.
        camera.startPreviewByUser();
        assertEquals("当前已是预览状态，无需重复开启", lastInfo());
        camera.stopPreviewByUser();
        assertEquals("手动预览模式：用户主动停止预览", lastInfo());
        assertTrue(shadowOf(device()).isReleased());
        camera.stopPreviewByUser();
        assertEquals("当前不是预览状态，无需停止预览", lastInfo());
        // After the release, the user's start opens a device again and previews.
        camera.startPreviewByUser();
        assertTrue(shadowOf(device()).isPreviewing());
    }

    @Test
    public void aBusyCameraLeavesThePreviewOffAndOneWithoutWhiteBalanceStillStarts() {
        // A busy camera opens nothing, so device() stays null and isPreviewing stays false.
        ShadowCameraDevice.busy = true;
        startPreview();
        assertNull(device());
        assertFalse(camera.isPreviewing);

        ShadowCameraDevice.busy = false;
        // The white balance values are reported as unsupported, yet the start still succeeds.
        ShadowCameraDevice.unsupported = new String[]{"whitebalance-values"};
        camera.startPreviewByUser();
        assertTrue(shadowOf(device()).isPreviewing());
        assertTrue(camera.isPreviewing);
    }

    @Test
    public void noPreviewWithoutPermissions() {
        // Only the surface is played and no permissions are granted, so no camera is opened.
        host.playSurface();
        assertNull(device());
        assertFalse(camera.isPreviewing);
    }

    @Test
    public void withoutAutoPreviewThePreviewWaitsForTheUser() {
        camera.setAutoPreview(false);
        startPreview();
        assertNull(device());
        // takePhoto with no preview running answers code 400 through onReceiveInfo.
        camera.takePhoto();
        assertEquals(400, host.last("onReceiveInfo").get("code"));
        camera.startPreviewByUser();
        assertTrue(shadowOf(device()).isPreviewing());
    }
}
