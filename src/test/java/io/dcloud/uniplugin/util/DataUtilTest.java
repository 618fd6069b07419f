/*
 * Checks how DataUtil reads page JSON values and how it turns directions by the static
 * BaseCamera.direction. upright resets that static value after each test, so later tests see the
 * normal orientation.
 */
package io.dcloud.uniplugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;

import io.dcloud.uniplugin.BaseCamera;

import static org.junit.Assert.*;

public class DataUtilTest {

    @After
    public void upright() {
        BaseCamera.direction = "normal";
    }

    @Test
    public void valuesFromThePageData() {
        JSONObject data = JSON.parseObject("{width:120, corner:3.7, text:'3.7', alpha:'x'}");
        assertEquals(120, DataUtil.getIntValue(data, "width", 0));
        // Fractional numbers and numeric strings are cut to an int, so 3.7 and '3.7' both give 3.
        // A missing key gives the default, and a non-numeric string throws ClassCastException.
        assertEquals(3, DataUtil.getIntValue(data, "corner", 0));
        assertEquals(3, DataUtil.getIntValue(data, "text", 0));
        assertEquals(25, DataUtil.getIntValue(data, "offsetLeft", 25));
        assertEquals("3.7", DataUtil.getStringValue(data, "text", "-1"));
        assertEquals("-1", DataUtil.getStringValue(data, "background", "-1"));
        // Without a default, a missing key gives null, whereas Utils.getValueByKey gives an empty
        // string.
        assertNull(DataUtil.getStringValue(data, "background"));
        assertThrows(ClassCastException.class, () -> DataUtil.getIntValue(data, "alpha", 0));
        assertEquals("", Utils.getValueByKey(data, "title"));
        // The alpha scale runs backwards: 0 gives 255 and 100 gives 0.
        assertEquals(255, Utils.getAlphaValue255(0));
        assertEquals(0, Utils.getAlphaValue255(100));
    }

    @Test
    public void directionsFollowTheDevice() {
        // With the device turned right, top and bottom both map to bottom. Turned left or
        // reversed, both map to top. Left and right follow the same pattern.
        BaseCamera.direction = "right";
        assertEquals("bottom", DataUtil.transDirection("top"));
        assertEquals("right", DataUtil.transDirection("left"));
        assertEquals("bottom", DataUtil.transDirection("bottom"));
        BaseCamera.direction = "left";
        assertEquals("top", DataUtil.transDirection("bottom"));
        assertEquals("left", DataUtil.transDirection("right"));
        assertEquals("top", DataUtil.transDirection("top"));
        BaseCamera.direction = "reverse";
        assertEquals("top", DataUtil.transDirection("bottom"));
        assertEquals("left", DataUtil.transDirection("left"));
    }
}
