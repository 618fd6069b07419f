/*
 * Helpers that put a watermark view into a RelativeLayout host and take it out again, disabling
 * its orientation listener on the way out.
 */
package io.dcloud.uniplugin.view.watermark;

import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class WaterMarkUtil {

    public static BaseWaterMark baseView;


    public static void removeAllChildView(RelativeLayout surfaceView) {
        if (surfaceView == null) {
            return;
        }
        if (surfaceView.getChildCount() > 0) {
            // Only the child at index 0 gets destroyWaterMark; any other children are just
            // removed.
            View view = surfaceView.getChildAt(0);
            if (view instanceof BaseWaterMark) {
                ((BaseWaterMark) view).destroyWaterMark();
            }
            surfaceView.removeAllViews();
        }
    }


    /**
     * 往 view 添加水印view
     *
     * @param surfaceView
     * @param waterMarkView
     */
    public static void addViewToSurfaceView(RelativeLayout surfaceView, BaseWaterMark waterMarkView) {
        if (waterMarkView != null) {
            // A null watermark is only logged, and the host is left unchanged.
            surfaceView.addView(waterMarkView);
        } else {
            UniLogUtils.e("添加子视图失败！");
        }
    }

}
