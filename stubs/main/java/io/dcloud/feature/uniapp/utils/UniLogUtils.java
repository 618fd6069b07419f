// Stand-in for the uni-app host's log helper: writes to android.util.Log.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    private static final String TAG = "uniapp";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
