// Stand-in for the camera device, a Robolectric shadow of android.hardware.Camera built on
// ShadowCamera. Each time it is opened it reports what a real camera reports and the plug-in
// reads (preview and picture sizes up to 1920x1080, focus modes, white balance), where
// Robolectric's reports small sizes and no white balance and keeps the last settings, and takePicture hands the JPEG callback a real JPEG
// of the picture size in one plain colour, where Robolectric's hands byte[0]. The camera opened
// last is kept for the host's side, which plays its preview frames. A test may make the camera busy,
// held by another app, or leave settings out that some cameras do not report.
package io.dcloud.uniplugin.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    /** The colour of every picture taken. */
    public static final int PICTURE_COLOR = Color.rgb(40, 90, 160);

    /** What the camera reports when it is opened. */
    private static final String DEFAULTS = "preview-size=640x480"
            + ";preview-size-values=1920x1080,1440x1080,1280x720,960x720,640x480,320x240"
            + ";preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p"
            + ";preview-frame-rate=30;preview-frame-rate-values=15,30"
            + ";preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000)"
            + ";picture-size=1920x1080;picture-size-values=1920x1080,1440x1080,1280x720,640x480"
            + ";picture-format=jpeg;picture-format-values=jpeg"
            + ";focus-mode=auto;focus-mode-values=auto,continuous-picture,continuous-video"
            + ";flash-mode=off;flash-mode-values=off,auto,on,torch"
            + ";whitebalance=auto;whitebalance-values=auto,daylight,cloudy-daylight,fluorescent,incandescent"
            + ";max-num-focus-areas=1;max-num-metering-areas=1";

    /** The camera opened last. */
    public static Camera opened;

    /** Another app holds the camera: opening it fails as on a device. */
    public static boolean busy;

    /** Settings that this camera does not report. */
    public static String[] unsupported = {};

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (busy) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        opened = ShadowCamera.open(cameraId);
        opened.getParameters().unflatten(DEFAULTS);
        for (String key : unsupported) {
            opened.getParameters().remove(key);
        }
        return opened;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
