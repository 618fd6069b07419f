/*
 * Gathers static helpers with no shared state. They cover a string lookup in a map, turning a file
 * or content Uri into a local file path, and choosing camera preview and picture sizes. They also
 * build a matrix that makes a preview fill a surface, and do small geometry and alpha conversions.
 * The size pickers try stricter filters first and fall back to looser ones, returning the first
 * size that passes; getOptimalSizeByBest ends with getOptimalSize, which picks by nearest height.
 * For content Uris the data is copied into the external cache, so each such call can leave a new
 * file there.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.MediaStore;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Utils {

    /**
     * Missing keys and null values both give an empty string; any other value is cast to String,
     * so a non-String value throws ClassCastException.
     */
    public static String getValueByKey(Map<String, Object> map,String key) {
        if(map.get(key)==null){
            return  "";
        }
        return (String) map.get(key);
    }

    public static String uriToFileApiQ(Context context, Uri uri) {
        File file = null;
        //android10以上转换
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                if (displayName != null) {
                    // Keeping only the last path segment makes the copy land directly in the cache
                    // directory even if the display name contains slashes.
                    displayName = new File(displayName).getName();
                }
                // The random prefix, a number from 1000 to 2000, keeps copies of files with the
                // same display name apart; a null name becomes the text null after the prefix.
                File cache = new File(context.getExternalCacheDir().getAbsolutePath(), Math.round((Math.random() + 1) * 1000) + displayName);
                // Both streams are closed also when the copy fails partway.
                try (InputStream is = contentResolver.openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(cache)) {
                    // android.os.FileUtils.copy exists only from API level 29, so this branch
                    // needs Android 10 or later.
                    FileUtils.copy(is, fos);
                    file = cache;
                    fos.close();
                    is.close();
                } catch (IOException e) {
                    // On a failed copy, file stays null and null is returned, though a partly
                    // written cache file can remain.
                    e.printStackTrace();
                }
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        }
        // For content URIs this is the path of the cached copy, not of the original; null when
        // no file could be had.
        return file == null ? null : file.getAbsolutePath();
    }


    /////////////////////////////////////////////////////////
    // camera相关
    ////////////////////////////////////////////////////////



    public static Camera.Size getOptimalSizeByBest(Camera.Parameters mParams, int targetWidth, int targetHeight) {
        //原始数据
        List<Camera.Size> reversedSizes = mParams.getSupportedPreviewSizes();
        //倒序
        Collections.reverse(reversedSizes);
        // The tolerances below are absolute differences in this width-over-height ratio: for a
        // 1920x1080 target (1.778), 0.18 lets 1.6 through but not 1.333.
        float targetRatio = (float) (targetWidth * 1.0 / targetHeight); //我们要适配的预览尺寸 的宽高比
        //常见的16:9 960/540 比例是1.77
        int minWidth = 1000; //指定一个最小宽度  排除一些极为变态的相机大小
        // Returns the first size in the reversed list that is at least 1000 wide and within 0.18
        // of the ratio; for a 1920x1080 target, 1280x720 passes and 1440x1080 does not.
        for (Camera.Size tempPreviewSize : reversedSizes) {
            if (tempPreviewSize.width < minWidth) {
                continue;
            }
            float tempWH = (float) (tempPreviewSize.width * 1.0 / tempPreviewSize.height); //设备支持到 比例 一般是1.33
            if (Math.abs(targetRatio - tempWH) <= 0.18) { //比例误差18%
                return tempPreviewSize;
            }
        }

        //如果第一个方式轮询没有 那么降低 比例范围/或者宽度/ 我们进行第二次比例筛选
        int secondMinWidth = 700; //最小宽度 700 有宽度和比例的过滤 不会出现很小分辨率取出来的情况
        // Any size at least 1000 wide and within 0.15 already passed the first loop, so this pass
        // can only add sizes 700 to 999 wide.
        for (Camera.Size tempPreviewSize : reversedSizes) {
            if (tempPreviewSize.width < secondMinWidth) {
                continue;
            }
            float tempWH = (float) (tempPreviewSize.width * 1.0 / tempPreviewSize.height); //设备支持到 比例 一般是1.33
            if (Math.abs(targetRatio - tempWH) <= 0.15) { //比例误差15%
                return tempPreviewSize;
            }
        }

        //如果第二个方式轮询没有 那么按宽高差值 我们进行第三步筛选
        List<Camera.Size> sizes = mParams.getSupportedPreviewSizes();
        int thirdMinWidth = 1000;  //最小宽度为1000PX
        int thirdMaxDifference = 20;  //最大宽高差为20PX
        // Here a size must be within 19 pixels of the target on each axis, whatever its ratio: for
        // 1920x1080 only sizes from 1901x1061 to 1939x1099 pass.
        for (Camera.Size tempPreviewSize : sizes) {
            if (tempPreviewSize.width < thirdMinWidth) {
                continue; //在轮询中 进行指定宽度的筛选
            }
            int cWidth = tempPreviewSize.width;
            int cHeight = tempPreviewSize.height;
            //轮询 筛选 两者误差可以接受的相机分辨率
            if (Math.abs(targetWidth - cWidth) < thirdMaxDifference && Math.abs(targetHeight - cHeight) < thirdMaxDifference) //宽度和高度差很小的情况下
                return tempPreviewSize;
        }
        //如果第三个方式轮询没有 那么降低宽度 我们进行第四次筛选
        int fourthMinWidth = 700;  //最小宽度为700PX
        int fourthMaxDifference = 20;  //最大宽高差为20PX
        // Like the second pass, this one can only add sizes 700 to 999 wide, since wider matches
        // were already returned by the third loop.
        for (Camera.Size tempPreviewSize : sizes) {
            if (tempPreviewSize.width < fourthMinWidth) {
                continue; //在轮询中 进行指定宽度的筛选
            }
            int cWidth = tempPreviewSize.width;
            int cHeight = tempPreviewSize.height;
            //轮询 筛选 两者误差可以接受的相机分辨率
            if(Math.abs(targetWidth - cWidth) < fourthMaxDifference && Math.abs(targetHeight - cHeight) < fourthMaxDifference) //宽度和高度差很小的情况下
                return tempPreviewSize;
        }


        //获取最接近 高度 的 尺寸
        return getOptimalSize(sizes,targetWidth,targetHeight);
    }

    private static Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {
        // The ratio is height over width while sizes are tested as width over height, so a
        // portrait target such as 1080x1920 (1.778) matches landscape sizes like 1920x1080.
        double targetRatio = (double) height / width;

        double minDiff = Double.MAX_VALUE;

        int targetHeight = height;
        Camera.Size optimalSize = null;

        // Try to find the size closest to the target ratio and size
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width * 1.0 / size.height - targetRatio) > 0.1) continue;
            // Strict less-than keeps the first size among equal height distances.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find one that matches the aspect ratio, ignore the aspect ratio
        if (optimalSize == null) {
            // With no ratio match, the nearest height over all sizes wins; an empty list returns
            // null.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    public static Matrix calculateSurfaceHolderTransform(int screenWidth, int screenHeight, int previewWidth, int previewHeight) {
        float sx = 1f;
        float sy = 1f;
        float dx;
        float dy;

        // The axis whose ratio falls short is stretched so the preview's aspect fills the screen,
        // and the result is then centered, cropping the overflow equally on both sides.
        float screenRatio = (float)screenWidth / screenHeight;
        float previewRatio = (float)previewWidth / previewHeight;

        if (screenRatio < previewRatio) {
            // For a 1080x1920 screen (0.5625) and a 1080x1440 preview (0.75), sx is 1.333, so the
            // width grows to 1440.
            sx = previewRatio / screenRatio;
        } else {
            sy = screenRatio / previewRatio;
        }

        // In that example dx is (1080 - 1440) / 2 = -180, shifting the stretched content left so
        // that it is centered.
        dx = (screenWidth - screenWidth * sx) / 2;
        dy = (screenHeight - screenHeight * sy) / 2;

        Matrix matrix = new Matrix();
        // Scaling comes before translating, so dx and dy apply in screen pixels after the scale.
        matrix.postScale(sx, sy);
        matrix.postTranslate(dx, dy);

        return matrix;
    }



    public static Camera.Size getOptimalPictureSize(Camera.Parameters parameters, int targetWidth, int targetHeight,String mode) {
        //原始数据
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // Only high mode reverses the list, which changes which of several passing sizes is met
        // first.
        if ("high".equals(mode))
            Collections.reverse(sizes); //倒序
        for (Camera.Size tempPreviewSize : sizes) {
            UniLogUtils.e("模式->"+mode+" 高度支持的照片尺寸："+tempPreviewSize.width+":"+tempPreviewSize.height+"  比例："+tempPreviewSize.height*1.0/tempPreviewSize.width);
        }
        //第一次
        for (Camera.Size size : sizes) {
            int width = size.width;
            // In medium mode the first two passes skip widths below 1000 or above 4000; the third
            // pass uses every size.
            if ("medium".equals(mode) && (width < 1000 || width > 4000))
                continue;
            int height = size.height;
            // Accepts a size within 19 pixels of the target on both axes.
            if (Math.abs(targetWidth - width) < 20 && Math.abs(targetHeight - height) < 20) //宽度和高度差很小的情况下
                return size;
        }
        UniLogUtils.e("第一步未获得分辨率高度宽度");
        //常见的16:9 960/540 比例是1.77
        float targetRatio = targetWidth * 1.0f / targetHeight; //我们要适配的尺寸 的宽高比
        //第二次
        for (Camera.Size size : sizes) {
            int width = size.width;
            int height = size.height;
            if ("medium".equals(mode) && (width < 1000 || width > 4000))
                continue;
            float tempWH = width * 1.0f / height; //设备支持到 比例 一般是1.33
            // The ratio test is an absolute difference of 0.1 in width over height.
            if (Math.abs(targetRatio - tempWH) <= 0.1) { //比例误差10%
                return size;
            }
        }
        UniLogUtils.e("第二步未获得分辨率高度宽度");
        //第三次
        double heightRatio = (double) targetHeight / targetWidth;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            // As in getOptimalSize, width over height is compared with height over width, so
            // landscape sizes match a portrait target; among those, the nearest height wins.
            if (Math.abs((double) size.width / size.height - heightRatio) > 0.1) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // Cannot find one that matches the aspect ratio, ignore the aspect ratio
        if (optimalSize == null) {
            // Without a ratio match, the nearest height over all sizes is taken.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        UniLogUtils.e("第三步未获得分辨率高度宽度"+optimalSize.width + ":"+optimalSize.height);

        return optimalSize;
    }




    /**
     * Gives the straight-line distance between the two points, for example 5 for (0,0) and (3,4).
     */
    public static double spacing(float x1, float y1, float x2, float y2) {
        double x = x2 - x1;
        double y = y2 - y1;
        x = x * x;
        y = y * y;
        return Math.sqrt(x + y);
    }

    public static float degree(float x, float y) {
        // atan of y/x gives degrees from -90 to 90, so (1,1) and (-1,-1) both yield 45; x of 0
        // with nonzero y gives plus or minus 90, and (0,0) gives NaN.
        return (float) (Math.atan(y  / x ) * 180 / Math.PI);
    }

    public static float angleBetweenPoints(float centerX, float centerY, float x1, float y1) {
        // atan2 takes (dx, dy) here, so the angle is measured from the +y axis. A point 10 to the
        // right of the center gives 90, and the result is -180.
        double c = Math.atan2((x1 - centerX), (y1 - centerY)) * 180.0 / Math.PI;
        // Since c lies from -180 to 180, the result lies from -270 to 90; a point 10 greater in y
        // than the center gives c of 0 and returns -90.
        return (float) -(c + 90.0);
    }


    /**
     * Maps a 0 to 100 progress to an inverted alpha: 0 gives 255, 100 gives 0, and 50 gives 127
     * once the cast drops the fraction of 127.5; values outside 0 to 100 are not clamped.
     */
    public static int getAlphaValue255(int alphaProgress) {

        //alphaProgress 0.0 - 100.0
        //255.0 - 0.0

        return (int) (255.0f - (alphaProgress * 2.55f));
    }
}
