/*
 * Turns a RelativeLayout watermark to follow the device's physical rotation while the camera
 * screen stays fixed. The constructor reads the display density for subclasses to scale sizes by,
 * then enables an orientation listener. Each sensor callback asks the subclass for its panel view
 * and for isMoveWhenRotate. It then sets the rotation of this watermark and, when the subclass
 * asks for it, a translation chosen from the positionHorizontal and positionVertical fields that
 * subclasses fill in.
 */
package io.dcloud.uniplugin.view.watermark;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.BaseCamera;

/**
 * 水印view 基类
 */
public abstract class BaseWaterMark extends RelativeLayout {

    //设备密度
    protected float density = 1;

    //水平方向位置
    protected String positionHorizontal;
    //垂直方向位置
    protected String positionVertical;

    //屏幕方向监听
    private MyOrientationEventListener orientationListener;

    public BaseWaterMark(Context context) {
        super(context);

        //获取设备密度
        try {
            // If the context is not an Activity, the cast throws, the exception is swallowed and
            // density keeps its default of 1, so sizes scaled by it stay unscaled.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        } catch (Exception e) {
        }

        //监听屏幕方向
        if (orientationListener == null) {
            // The listener is an inner class and holds this view, and it keeps delivering sensor
            // callbacks until destroyWaterMark disables it.
            orientationListener = new MyOrientationEventListener(context);
            orientationListener.enable();
        }
    }

    /**
     * 是否旋转时移动位置
     *
     * @return
     */
    protected abstract boolean isMoveWhenRotate();

    /**
     * 屏幕方向发生变化时 用于计算位移的view 一般是最外层的view
     *
     * @return
     */
    protected abstract View getWaterMarkPanelView();

    /**
     * 销毁水印，释放资源，清理内存
     */
    public void destroyWaterMark() {
        // Clearing the field after disabling makes a second call a no-op.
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

            //获取用于计算位移的view，一般为水印最外层view
            View targetView = getWaterMarkPanelView();

            //不自动旋转则不执行 旋转水印
            if (!BaseCamera.isAutoRotate) {
                // With auto-rotate off, the method returns before any change, so the watermark
                // keeps the last rotation and translation it was given.
                return;
            }
            // ORIENTATION_UNKNOWN arrives when the device lies about flat, and a null panel leaves
            // nothing to measure, so both skip the update.
            if (orientation == ORIENTATION_UNKNOWN || targetView == null) {
                //处理异常情况
                return;
            }
            // Sensor angles map to rotations as follows: 45–134 gives 270, 225–314 gives 90,
            // 135–224 gives 180, and 0–44 or 315–359 gives 0.
            if (orientation >= 45 && orientation < 135) {
                //拍照屏幕 横屏 正向左旋转
                int dWidth = targetView.getWidth();
                // A quarter turn about the centre swaps the visible width and height, so half
                // their difference shifts the turned box back against its edge. The sizes come
                // from the panel view, but the shift is applied to this watermark. For a panel 200
                // wide and 100 high, (100 - 200) / 2 = -50: left moves X by -50 and right by +50,
                // while top moves Y by +50 and anything else by -50.
                int dHeight = targetView.getHeight();
                if (isMoveWhenRotate()) {
                    // Only "left" is shifted as the left edge; "center" and any other value shift
                    // as the right edge.
                    if ("left".equals(positionHorizontal)) {
                        //左侧
                        BaseWaterMark.this.setTranslationX((dHeight - dWidth) / 2);
                    } else {
                        //右侧
                        BaseWaterMark.this.setTranslationX((dHeight - dWidth) / 2 * -1);
                    }
                    if ("top".equals(positionVertical)) {
                        //顶部
                        BaseWaterMark.this.setTranslationY((dHeight - dWidth) * -1 / 2);
                    } else {
                        //底部、垂直居中、其他
                        BaseWaterMark.this.setTranslationY((dHeight - dWidth) / 2);
                    }
                }

                //执行水印view 旋转
                BaseWaterMark.this.setRotation(270);
            } else if (orientation >= 225 && orientation < 315) {
                //拍照屏幕 横屏 反向左旋转
                int dWidth = targetView.getWidth();
                // The 90 degree turn swaps width and height the same way, so each position gets
                // the same shift as in the 270 degree branch.
                int dHeight = targetView.getHeight();
                if (isMoveWhenRotate()) {
                    if ("left".equals(positionHorizontal)) {
                        //左侧
                        BaseWaterMark.this.setTranslationX((dHeight - dWidth) / 2);
                    } else {
                        //右侧
                        BaseWaterMark.this.setTranslationX((dHeight - dWidth) * -1 / 2);
                    }
                    if ("top".equals(positionVertical)) {
                        //顶部
                        BaseWaterMark.this.setTranslationY((dHeight - dWidth) * -1 / 2);
                    } else {
                        //底部、垂直居中、其他
                        BaseWaterMark.this.setTranslationY((dHeight - dWidth) / 2);
                    }

                }
                //执行水印view 旋转
                BaseWaterMark.this.setRotation(90);
            } else if (orientation >= 135 && orientation < 225) {
                //拍照屏幕 竖屏 反向旋转
                if (isMoveWhenRotate()) {
                    // Upright and upside-down keep width and height, so any shift left over from a
                    // landscape turn is cleared.
                    BaseWaterMark.this.setTranslationX(0);
                    BaseWaterMark.this.setTranslationY(0);
                }
                //执行水印view 旋转
                BaseWaterMark.this.setRotation(180);
            } else {
                //拍照屏幕 竖屏 正向旋转
                if (isMoveWhenRotate()) {
                    BaseWaterMark.this.setTranslationX(0);
                    BaseWaterMark.this.setTranslationY(0);
                }
                //执行水印view 旋转
                BaseWaterMark.this.setRotation(0);
            }
        }
    }

}
