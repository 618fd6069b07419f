/*
 * Checks orientation handling. Accelerometer readings become a turn direction, and the listener
 * hears each change once. The tag watermark is rotated to match, and a photo taken while turned
 * reports that direction and comes out with its width and height swapped. With auto-rotate off the
 * listener still hears turns, but the tag keeps its last rotation.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OrientationTest extends CameraTestBase {

    /** The accelerometer's reading with gravity along the screen's x (or y) axis. */
    private void hold(float x, float y) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sends one reading to every registered listener, with gravity along x, along y, or both.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 0}).build());
    }

    @Test
    public void turnsReachTheListenerTheWaterMarksAndThePhoto() {
        List<Object> turns = new ArrayList<>();
        camera.addOrientationListener(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                fail();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                turns.add(data.toString());
            }
        });
        startPreview();
        camera.setTagWaterMark(WaterMarkTest.list("[{text:'甲'}]"));
        View tag = host.view.findViewById(R.id.mWaterMarkRootView).findViewWithTag("tag0");

        // Two readings that both resolve to right produce a single report, so only a change is
        // reported.
        hold(-9.8f, 0);
        hold(-9.7f, 0.5f);
        assertEquals(List.of("{\"orientation\":\"right\"}"), turns);
        // Turning right rotates the tag view by 270 degrees.
        assertEquals(270, tag.getRotation(), 0);

        camera.takePhoto();
        assertEquals("right", host.last("onTakePhotoSuccess").get("direction"));
        Bitmap photo = BitmapFactory.decodeFile((String) host.last("onTakePhotoSuccess").get("imagePath"));
        // Compared with PhotoTest's upright 320 x saveHeight photo, the sides are swapped for the
        // turned device.
        assertEquals(App.saveHeight, photo.getWidth());
        assertEquals(320, photo.getHeight());

        // "0" turns auto-rotate off. The listener still hears the turn back to normal, but the tag
        // stays at 270.
        camera.isAutoRotate("0");
        hold(0, 9.8f);
        assertEquals(List.of("{\"orientation\":\"right\"}", "{\"orientation\":\"normal\"}"), turns);
        assertEquals(270, tag.getRotation(), 0);
    }
}
