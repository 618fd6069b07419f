/*
 * Takes a photo with a white "OK" tag watermark at the top-left and checks the saved JPEG. A file
 * stays in the sandbox or is put in the album, matches the preview's size, carries the merged
 * watermark, and shows the camera shadow's picture colour elsewhere.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import io.dcloud.uniplugin.device.ShadowCameraDevice;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class PhotoTest extends CameraTestBase {

    @SuppressWarnings("unchecked")
    private Bitmap takePhoto() {
        // The white tag sits at the origin, so the pixel at (3, 3) should be white in the photo.
        camera.setTagWaterMark((List<Map<String, Object>>) (List<?>) JSON.parseArray("[{text:'OK', bgColor:'#FFFFFF', x:0, y:0}]"));
        // Runs the tasks that are already due without moving the clock, so the tag is in place
        // before the photo is taken.
        idle(0);
        camera.takePhoto();
        String path = (String) host.last("onTakePhotoSuccess").get("imagePath");
        assertTrue(path, new File(path).isFile());
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void photoIsSavedInTheSandboxWithTheWatermarkMerged() {
        camera.isSave2Album("0");
        startPreview();
        Bitmap photo = takePhoto();
        assertTrue(((String) host.last("onTakePhotoSuccess").get("imagePath")).contains("mediasFiles"));
        // The 1440x1080 picture is turned upright and scaled to the 320 wide preview, then cut to its height.
        assertEquals(320, photo.getWidth());
        assertEquals(App.saveHeight, photo.getHeight());
        // A tolerance of 8 allows for JPEG compression changing the colours a little.
        assertEquals(255, Color.red(photo.getPixel(3, 3)), 8);
        // Pixel (300, 300) lies away from the small tag, so it should show the shadow camera's
        // picture colour.
        assertEquals(Color.red(ShadowCameraDevice.PICTURE_COLOR), Color.red(photo.getPixel(300, 300)), 8);
        assertEquals(Color.blue(ShadowCameraDevice.PICTURE_COLOR), Color.blue(photo.getPixel(300, 300)), 8);
    }

    @Test
    public void photoIsSavedInTheAlbum() {
        camera.isSave2Album("1");
        startPreview();
        Bitmap photo = takePhoto();
        assertEquals(320, photo.getWidth());
        // With album saving on, exactly one lq_img_ file lands in external Pictures, and the
        // event's path ends with its name.
        File[] album = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, album.length);
        assertTrue(album[0].getName().startsWith("lq_img_"));
        assertTrue(((String) host.last("onTakePhotoSuccess").get("imagePath")).endsWith(album[0].getName()));
        assertEquals(true, host.last("onTakePhotoSuccess").get("isSave2Album"));
    }
}
