/*
 * Checks where captures are saved. BaseCamera.getFullPath gives a photo (1) or video (2) path,
 * each kept in static state until resetFullPath for that type, and a type 3 path under the app's
 * external data directory that changes between calls. It also checks that Utils.uriToFileApiQ
 * gives no path for a picked MediaStore row it cannot read.
 */
package io.dcloud.uniplugin;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;

import io.dcloud.uniplugin.util.Utils;

import java.io.File;

import static org.junit.Assert.*;

public class SavePathTest extends CameraTestBase {

    @Test
    public void aPickedFileThatCannotBeReadGivesNoPath() {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "gone.jpg");
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/gone");
        // The row is inserted but no file is written for it.
        Uri picked = host.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        assertNull(Utils.uriToFileApiQ(host.activity, picked));
    }

    @Test
    public void pathIsKeptPerTypeUntilReset() throws InterruptedException {
        // With isSave2Album("0"), both files go into fileSavePath, and that directory is created.
        camera.isSave2Album("0");
        String photo = BaseCamera.getFullPath(1);
        String video = BaseCamera.getFullPath(2);
        assertTrue(photo.endsWith(".jpg"));
        assertTrue(video.endsWith(".mp4"));
        assertEquals(BaseCamera.fileSavePath, new File(photo).getParent());
        assertTrue(new File(BaseCamera.fileSavePath).isDirectory());

        // The sleep lets a newly made path differ from the earlier one. Switching to album saving
        // must still return the kept paths until each type is reset.
        Thread.sleep(2);
        camera.isSave2Album("1");
        assertEquals(photo, BaseCamera.getFullPath(1));
        camera.resetFullPath(1);
        String next = BaseCamera.getFullPath(1);
        assertNotEquals(photo, next);
        // After the reset with album saving on, the new photo path lies under DCIM. The video path
        // is unaffected until its own reset.
        assertTrue(next.contains("DCIM"));
        assertEquals(video, BaseCamera.getFullPath(2));
        camera.resetFullPath(2);
        assertNotEquals(video, BaseCamera.getFullPath(2));

        // Type 3 is not kept, so two calls 2 ms apart give different paths.
        String fixed = BaseCamera.getFullPath(3);
        assertTrue(fixed.startsWith("/storage/emulated/0/Android/data/"));
        Thread.sleep(2);
        assertNotEquals(fixed, BaseCamera.getFullPath(3));
    }
}
