/*
 * Checks the lifecycle hooks. Each reports its name through onReceiveInfo, pause stops the preview
 * but keeps the camera open, a resumed component still takes photos, and destroy releases the
 * camera and clears the static NV21 converter.
 */
package io.dcloud.uniplugin;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LifecycleTest extends CameraTestBase {

    @Test
    public void pauseAndDestroyReportAndDestroyReleasesTheCamera() {
        startPreview();
        camera.onActivityResume();
        assertEquals("组件生命周期 onActivityResume", lastInfo());
        camera.onActivityPause();
        assertEquals("组件生命周期 onActivityPause", lastInfo());
        // Paused but not released, so resume can carry on with the same camera.
        assertFalse(camera.isPreviewing);
        assertFalse(shadowOf(device()).isReleased());
        // An overlay paused the page but left the surface: the preview goes on after resume.
        camera.onActivityResume();
        camera.takePhoto();
        assertNotNull(host.last("onTakePhotoSuccess"));

        camera.onActivityDestroy();
        assertEquals("组件生命周期 onActivityDestroy", lastInfo());
        assertTrue(shadowOf(device()).isReleased());
        assertNull(LuanQingCamera.nv21Converter);
    }
}
