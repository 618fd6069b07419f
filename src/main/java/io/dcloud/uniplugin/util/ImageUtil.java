/*
 * Renders views into bitmaps sized by the app-wide App.saveWidth and App.saveHeight, then scales
 * or crops them, and draws a rendered watermark view onto a photo. Each render method draws the
 * view into a new ARGB_8888 bitmap of that size and detaches the canvas. It then applies its own
 * adjustment: a given scale, a crop to measured dimensions, or a shrink to the preview height.
 * mergeWaterMark2Photo builds on viewToBitmap, while dp2px stands apart. The App size fields must
 * hold real values before any render call, since each rendered bitmap is sized from them.
 */
package io.dcloud.uniplugin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.App;

/**
 * 图片工具类
 */
public class ImageUtil {
    public interface OnBitmapCapturedListener {
        void onBitmapCaptured(Bitmap bitmap);
    }

    // 合并水印到照片
    public static void mergeWaterMark2Photo(Bitmap photo, View waterMarkView) {
        // Drawing goes straight into photo, so the caller's bitmap is changed in place and must be
        // mutable, because Canvas rejects immutable bitmaps.
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        // The scale maps the view's width onto the photo's width: with a 1000-pixel view, a
        // 3000-pixel photo and saveWidth 1000, the watermark bitmap is scaled by 3 to 3000 pixels
        // wide and drawn from the top-left corner.
        Bitmap waterMarkBitmap = viewToBitmap(waterMarkView,photo.getWidth() * 1.0f / waterMarkView.getWidth());
        canvas.drawBitmap(waterMarkBitmap, 0, 0, paint);
    }

    //View转Bitamp–自适应
    public static Bitmap viewToBitmapWithSize(View mView, int measuredWidth, int measuredHeight) {
        //默认的尺寸
        int sWidth = App.saveWidth;
        int sHeight = App.saveHeight;
        Bitmap mBitmap = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);

        mView.draw(mCanvas);
        // Detaching the bitmap ends the canvas's hold on it before it is cropped or returned.
        mCanvas.setBitmap(null);
        //如果打印出来的数值和图片本身不一致 那么认为不是接近于标准比例的分辨率 那么就需要调整/裁剪
        if (sHeight != measuredHeight) {
            // The crop starts heightDifference rows down, so the bottom of the render is kept:
            // saveHeight 1920 and measuredHeight 1440 keep rows 480 to 1919, while a larger
            // measuredHeight leaves the offset at 0 and caps the height at saveHeight.
            int heightDifference = 0; //差值打印高度
            if (sHeight > measuredHeight) {
                heightDifference = sHeight - measuredHeight;
            }
            UniLogUtils.e("差值：" + heightDifference + "--->" + measuredHeight + ":" + measuredWidth + " --->" + mBitmap.getHeight() + ":" + mBitmap.getWidth());

            UniLogUtils.e("对比值差值：" + Math.min(measuredWidth, sWidth) + ":" + Math.min(measuredHeight, sHeight));
            //不足 mBitmap.getHeight()  则调整
            mBitmap = Bitmap.createBitmap(mBitmap, 0, heightDifference, Math.min(measuredWidth, sWidth), Math.min(measuredHeight, sHeight));
        }
        return mBitmap;
    }

    //View转Bitamp
    public static Bitmap viewToBitmap(View mView, float actualScale) {
        //默认的尺寸
        int sWidth = App.saveWidth;
        int sHeight = App.saveHeight;
        UniLogUtils.e("宽高值打印：" + sWidth + ":" + sHeight + " --->" + mView.getWidth() + ":" + mView.getHeight());
        Bitmap mBitmap = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        mView.draw(mCanvas);
        mCanvas.setBitmap(null);
        // A scale of zero or below returns the render unscaled; the filtered createBitmap smooths
        // the resampled pixels.
        if (actualScale > 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(actualScale, actualScale);
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        }
        return mBitmap;
    }


    public static Bitmap viewToBitmap4Video(View mView) {

        int sWidth = App.saveWidth;
        int sHeight = App.saveHeight;

        UniLogUtils.e("新图片的尺寸宽高值打印：" + sWidth + ":" + sHeight + " --->" + App.previewWidth + ":" + App.previewHeight);
        Bitmap mBitmap = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);

        mView.draw(mCanvas);
        mCanvas.setBitmap(null);
        float actualScale = 0.0f;
        //保存宽度大于预览高度时 按预览高度/保存宽度的比例缩小
        if (sWidth > App.previewHeight) {
            // Shrinks so the width equals previewHeight: saveWidth 1080 and previewHeight 720 give
            // 0.667, turning a 1080x1920 render into 720x1280.
            actualScale = App.previewHeight * 1.0f / sWidth;
            UniLogUtils.e("新图片的尺寸  比例：" + actualScale);
            Matrix matrix = new Matrix();
            matrix.postScale(actualScale, actualScale);
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        }
        UniLogUtils.e("新图片的尺寸：" + mBitmap.getWidth() + ":" + mBitmap.getHeight() + " --->  " + (sWidth > App.previewWidth));
        return mBitmap;
    }


    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5, which gives 28.
        return (int) (dpValue * scale + 0.5f);
    }
}
