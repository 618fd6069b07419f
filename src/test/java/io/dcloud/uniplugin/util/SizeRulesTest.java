package io.dcloud.uniplugin.util;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SizeRulesTest {

    private static Camera.Parameters sizes(String preview, String picture) {
        // The opened camera only supplies a Parameters object; unflatten sets the two size lists
        // the search reads.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.unflatten("preview-size-values=" + preview + ";picture-size-values=" + picture);
        return parameters;
    }

    private static String string(Camera.Size size) {
        return size.width + "x" + size.height;
    }

    @Test
    public void previewSizeByRatioThenWidthThenNearestHeight() {
        // Searched from the end of the list: the first wide size within 0.18 of the ratio wins.
        assertEquals("1280x720", string(Utils.getOptimalSizeByBest(sizes("1920x1080,1440x1080,1280x720,640x480", ""), 1920, 1080)));
        // Then widths from 700 within 0.15.
        assertEquals("800x600", string(Utils.getOptimalSizeByBest(sizes("1920x1080,800x600", ""), 1333, 1000)));
        // Then the nearest height, whatever the ratio.
        assertEquals("320x240", string(Utils.getOptimalSizeByBest(sizes("640x480,320x240", ""), 470, 320)));
    }

    @Test
    public void pictureSizeByQuality() {
        Camera.Parameters parameters = sizes("", "4608x3456,4000x3000,2048x1536,1440x1080");
        // An exact size in the list is taken.
        assertEquals("1440x1080", string(Utils.getOptimalPictureSize(parameters, 1440, 1080, "medium")));
        // "medium" keeps to widths of 1000 to 4000; "high" searches from the end of the list.
        assertEquals("4000x3000", string(Utils.getOptimalPictureSize(parameters, 1600, 1200, "medium")));
        assertEquals("1440x1080", string(Utils.getOptimalPictureSize(parameters, 1600, 1200, "high")));
        assertEquals("4608x3456", string(Utils.getOptimalPictureSize(sizes("", "4608x3456,640x480"), 1600, 1200, "low")));
        // Nothing near in size or ratio: the nearest height.
        assertEquals("640x480", string(Utils.getOptimalPictureSize(sizes("", "4608x3456,640x480"), 1600, 1200, "medium")));
    }
}
