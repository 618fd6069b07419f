/*
 * Works like the RelativeLayout watermark base, with three differences. Rotation and shifts are
 * applied to the panel view the subclass returns rather than to this layout, and no auto-rotate
 * flag is checked. The shift for one landscape direction is also measured against the app window
 * width.
 */
package io.dcloud.uniplugin.view.watermark;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.LinearLayout;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.App;

/**
 * The constructor starts an orientation listener, which turns the panel view with the device until
 * destroyWaterMark disables it.
 */
public abstract class BaseWaterMarkLinearLayout extends LinearLayout {

    //屏幕方向监听
    private MyOrientationEventListener orientationListener;

    public BaseWaterMarkLinearLayout(Context context) {
        super(context);
        orientationListener = new MyOrientationEventListener(context);
        orientationListener.enable();
    }

    /**
     * 屏幕方向发生变化时 作用在指定的view 一般是最外层的view
     *
     * @return
     */
    protected abstract View getWaterMarkPanelView();

    /**
     * 销毁水印，释放资源，清理内存
     */
    public void destroyWaterMark() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }


    private class MyOrientationEventListener extends OrientationEventListener {
        Context mContext;

        public MyOrientationEventListener(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public void onOrientationChanged(int orientation) {

            //获取要旋转的view，一般为水印最外层view
            View targetView = getWaterMarkPanelView();
            if (targetView == null) {
                return;
            }

            //横屏 左旋转
            if (orientation >= 50 && orientation <= 145) {
                UniLogUtils.e("转移角度：50 - 145");
                int dWidth = targetView.getWidth();
                int dHeight = targetView.getHeight();
                int margin = UniViewUtils.dip2px(10);
                // maxMoveX is how far the panel can move right while keeping a 10 dp margin on
                // each side, and maxMoveY is half the gap the turn opens between height and width.
                // With a window 1080 wide, a margin of 30 and a panel 200 by 100: maxMoveX = 1080
                // - 60 - 200 = 820 and maxMoveY = -50. X therefore becomes 870 and Y becomes -50.
                int maxMoveX = App.windowWidth - margin * 2 - dWidth;
                int maxMoveY = (dHeight - dWidth) / 2;

                targetView.setTranslationX(maxMoveX - maxMoveY);
                targetView.setTranslationY(maxMoveY);
                targetView.setRotation(270);
            } else if (orientation >= 200 && orientation <= 300) {
                //横屏 右旋转
                UniLogUtils.e("转移角度：200 - 300");
                int dWidth = targetView.getWidth();
                // The subtraction and halving run in int before widening to float, so an odd
                // difference such as -101 gives -50 rather than -50.5.
                float maxMoveY = (targetView.getHeight() - dWidth) / 2;

                targetView.setTranslationX(maxMoveY);
                targetView.setTranslationY(maxMoveY);
                targetView.setRotation(90);
            } else {
                // Angles outside both ranges, including ORIENTATION_UNKNOWN (-1), reset rotation
                // and shifts to upright.
                UniLogUtils.e("转移角度：其他角度");
                targetView.setRotation(0);
                targetView.setTranslationX(0);
                targetView.setTranslationY(0);
            }
        }
    }

}
