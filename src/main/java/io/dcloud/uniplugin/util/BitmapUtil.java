/*
 * Draws a bitmap through a rounded-rectangle path onto a new ARGB_8888 bitmap. Only the flagged
 * corners are rounded, and the paint's alpha applies to the whole result.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

public class BitmapUtil {
    /**
     * 按角标记圆角并设置透明度
     *
     * @param corner 圆角半径 px，标记大于 0 的角才圆角
     * @param alpha  透明度 0 - 100，0 为不透明
     */
    public static Bitmap fillet(Bitmap bitmap, int corner, int leftTop, int rightTop, int rightBottom, int leftBottom, int alpha) {
        // The new ARGB_8888 bitmap starts transparent, so the corners cut off by the path stay
        // clear. The input is never changed.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAlpha(Utils.getAlphaValue255(alpha));
        // Each flag only picks radius corner or 0. For example, corner 12 with only leftTop 1
        // rounds just the top-left corner, by 12 px.
        float lt = leftTop > 0 ? corner : 0;
        float rt = rightTop > 0 ? corner : 0;
        float rb = rightBottom > 0 ? corner : 0;
        float lb = leftBottom > 0 ? corner : 0;
        Path path = new Path();
        // Path.addRoundRect takes x,y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new float[]{lt, lt, rt, rt, rb, rb, lb, lb}, Path.Direction.CW);
        canvas.drawPath(path, paint);
        return output;
    }
}
