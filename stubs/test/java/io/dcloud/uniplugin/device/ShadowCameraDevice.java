// Stand-in for the camera device, a Robolectric shadow of android.hardware.Camera built on
// ShadowCamera. It reports what a real back or front camera reports and the plug-in reads
// (preview and picture sizes up to 1920x1080, focus modes, white balance), where Robolectric's
// reports small sizes and no white balance, and takePicture hands the JPEG callback a real JPEG
// of the picture size in one plain colour, where Robolectric's hands byte[0]. The camera opened
// last is kept for the host's side, which plays its preview frames.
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

    /** The camera opened last. */
    public static Camera opened;

    @RealObject
    private Camera camera;
    private boolean reported;

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!reported) {
            reported = true;
            parameters.unflatten(parameters.flatten()
                    + ";preview-size-values=1920x1080,1440x1080,1280x720,960x720,640x480,320x240"
                    + ";picture-size-values=1920x1080,1440x1080,1280x720,640x480"
                    + ";focus-mode-values=auto,continuous-picture,continuous-video"
                    + ";whitebalance-values=auto,daylight,cloudy-daylight,fluorescent,incandescent"
                    + ";whitebalance=auto");
        }
        return parameters;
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
