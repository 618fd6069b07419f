/*
 * Reads int and string options from a map, falling back to defaults, and remaps a side name
 * ("top", "bottom", "left", "right") according to the device orientation held in
 * BaseCamera.direction.
 */
package io.dcloud.uniplugin.util;

import io.dcloud.uniplugin.BaseCamera;

import java.util.Map;

public class DataUtil {
    public static int getIntValue(Map<String, Object> optionsData, String key, int defaultValue) {
        Object value = optionsData.get(key);
        if (value != null) {
            //判断value是否包含.如果包含，则取整数部分返回
            String s = value.toString();
            // A value whose text holds a dot is truncated, so 3.7 gives 3 and -2.5 gives -2. A
            // value without a dot must already be an Integer, or the cast throws.
            if (s.contains(".")) {
                return Double.valueOf(s).intValue();
            }
            return (Integer) value;
        }
        return defaultValue;
    }
    /*
        转换朝向
     */
    public static String transDirection(String direction) {
        String deviceDirection = BaseCamera.direction;
        // With device "reverse" only top and bottom swap. With "right", top becomes bottom and
        // left becomes right. With "left", bottom becomes top and right becomes left. Every other
        // pairing, and any unknown name, returns the input unchanged.
        switch (direction) {
            case "top":
                if ("reverse".equals(deviceDirection) || "right".equals(deviceDirection)) {
                    return "bottom";
                }
                break;
            case "bottom":
                if ("reverse".equals(deviceDirection)  || "left".equals(deviceDirection)) {
                    return "top";
                }
                break;
            case "left":
                if ("right".equals(deviceDirection)) {
                    return "right";
                }
                break;
            case "right":
                if ("left".equals(deviceDirection)) {
                    return "left";
                }
                break;
        }
        return direction;
    }
    public static String getStringValue(Map<String, Object> optionsData, String key, String defaultValue) {
        Object value = optionsData.get(key);
        if (value != null) {
            // A non-string value makes this cast throw rather than fall back to the default.
            return (String) value;
        }
        return defaultValue;
    }
    /**
     * Same lookup, but an absent key yields null.
     */
    public static String getStringValue(Map<String, Object> optionsData, String key) {
        Object value = optionsData.get(key);
        if (value != null) {
            return (String) value;
        }
        return null;
    }
}
