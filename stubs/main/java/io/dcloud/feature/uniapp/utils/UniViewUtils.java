// Stand-in for the uni-app host's view helpers, from the display's metrics.
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class UniViewUtils {
    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dip2px(float dpValue) {
        return (int) (dpValue * metrics().density + 0.5f);
    }

    public static int getWeexWidth(String instanceId) {
        return metrics().widthPixels;
    }

    public static int getUniHeight(String instanceId) {
        return metrics().heightPixels;
    }
}
