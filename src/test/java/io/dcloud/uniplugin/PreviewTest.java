package io.dcloud.uniplugin;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import io.dcloud.uniplugin.example.PageHost;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Test
    public void previewStartsOnFirstSurfaceChange() {
        PageHost host = new PageHost();
        host.grantPermissions();
        host.playSurface();
        System.out.println("surface " + host.surfaceView.getWidth() + "x" + host.surfaceView.getHeight() + " preview " + App.previewWidth + "x" + App.previewHeight);
        assertTrue(host.camera.isPreviewing);
        host.camera.stopPreviewByUser();
        assertEquals("手动预览模式：用户主动停止预览", host.last("onReceiveInfo").get("message"));
    }
}
