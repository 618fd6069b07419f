/*
 * Base for the camera component tests. Before each test it resets the statics that the plug-in and
 * the camera shadow keep, adds an accelerometer, and builds a fresh PageHost; after each test it
 * destroys the component. Subclasses call startPreview to grant permissions and play the surface.
 * device returns the camera the shadow last opened, lastInfo the newest onReceiveInfo message, and
 * idle advances the main looper's clock.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import io.dcloud.uniplugin.device.ShadowCameraDevice;
import io.dcloud.uniplugin.example.PageHost;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The camera component as the host joins it, on a device with an accelerometer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CameraTestBase {
    protected PageHost host;
    protected LuanQingCamera camera;

    @Before
    public void createComponent() {
        // The plug-in keeps these in statics; each test starts as a freshly loaded page.
        BaseCamera.direction = "normal";
        BaseCamera.cameraType = 0;
        BaseCamera.isAutoRotate = true;
        BaseCamera.jpgSavePath = null;
        BaseCamera.mp4SavePath = null;
        // Clears the shadow's record of the opened camera, its busy flag and its unsupported list,
        // so one test's camera cannot leak into the next.
        ShadowCameraDevice.opened = null;
        ShadowCameraDevice.busy = false;
        ShadowCameraDevice.unsupported = new String[0];
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the host is built, so it is already there when the
        // component starts. OrientationTest sends its readings through it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        host = new PageHost();
        camera = host.camera;
    }

    @After
    public void destroyComponent() {
        // Releases the camera after every test, including tests that never started the preview.
        camera.onActivityDestroy();
    }

    protected void startPreview() {
        host.grantPermissions();
        host.playSurface();
    }

    protected Camera device() {
        return ShadowCameraDevice.opened;
    }

    protected String lastInfo() {
        // Throws NullPointerException if no onReceiveInfo event has been fired yet.
        return (String) host.last("onReceiveInfo").get("message");
    }

    protected void idle(long millis) {
        // Moves the looper's clock forward by millis and runs every task that falls due, so
        // delayed UI work can be tested exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
