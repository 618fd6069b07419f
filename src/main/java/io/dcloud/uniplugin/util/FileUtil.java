/*
 * Writes bitmaps as quality-100 JPEG files and makes photos and videos visible in the device's
 * shared media collections. On Android Q and later it inserts MediaStore rows and streams data
 * into them. Below Q it writes plain files and asks the media scanner to index them. Several
 * output paths come from BaseCamera.getFullPath. I/O failures are logged and reported through a
 * null, empty, false or passed-in return value rather than an exception.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.BaseCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Arrays;

public class FileUtil {
    /**
     * Compresses the bitmap to the path BaseCamera.getFullPath(3) gives and returns that file's
     * absolute path, or null after an I/O error.
     */
    public static String saveSandBoxRand(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            File photoFile = new File(BaseCamera.getFullPath(3));
            out = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return photoFile.getAbsolutePath();
        } catch (IOException e) {
            UniLogUtils.e("图片保存失败：" + e.toString());
            e.printStackTrace();
        } finally {
            // The finally block runs after the return as well, so the stream is closed on success
            // and on failure.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Same as saveSandBoxRand, but the target path comes from BaseCamera.getFullPath(1), the path
     * saveFileUnderAndroidQ also uses.
     */
    public static String saveSandBox(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            File photoFile = new File(BaseCamera.getFullPath(1));
            out = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return photoFile.getAbsolutePath();
        } catch (IOException e) {
            UniLogUtils.e("图片保存失败：" + e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Writes into the app's external "img" directory under fileName plus fileType; for example "a"
     * and ".jpg" give img/a.jpg. The data is JPEG whatever fileType says. Returns an empty string
     * if the directory cannot be made or writing fails.
     */
    public static String save2SandboxSimple(Context context, String fileName, Bitmap bitmap, String fileType) {
        FileOutputStream out = null;
        try {
            UniLogUtils.e("开始图片保存：");
            File file = context.getExternalFilesDir("img");
            // mkdir creates only the last directory level, so this succeeds only when the parent
            // already exists.
            if (!file.exists() && !file.mkdir()) {
                return "";
            }
            File photoFile = new File(file, fileName + fileType);
            out = new FileOutputStream(photoFile);
            UniLogUtils.e("开始图片保存2：");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return photoFile.getAbsolutePath();
        } catch (IOException e) {
            UniLogUtils.e("保存失败：" + e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * On Q and later, inserts a row into the shared Pictures collection and streams the JPEG into
     * it. It then returns the file path that Utils.uriToFileApiQ derives from the row's Uri. The
     * incoming path is returned instead when the insert or the write fails.
     */
    public static String saveFileOnAndroidQ(Context context, String path, String filename, Bitmap photo,
                                            boolean needBroadcast) {
        // RELATIVE_PATH and this insert-then-write flow need API 29, so older devices get an empty
        // string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "";
        }
        //二、保存文件
        UniLogUtils.e("准备写入存储Q系统");
        String relativePath = Environment.DIRECTORY_PICTURES;//保存到相册
        //将要保存图片的路径
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, "工友会");
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        // DATE_TAKEN is in milliseconds since the epoch, which currentTimeMillis supplies.
        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        // insert can return null; then nothing is written and the caller's path comes back
        // unchanged.
        Uri insertUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues);
        UniLogUtils.e("开始写入存储" + (insertUri == null));
        OutputStream outputStream = null;
        try {
            if (insertUri != null) {
                outputStream = context.getContentResolver().openOutputStream(insertUri);
                photo.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                path = Utils.uriToFileApiQ(context, insertUri);
            } else {
                UniLogUtils.e("保存文件添加失败！！！");
            }
        } catch (IOException e) {
            UniLogUtils.e("写入存储失败");
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;

    }

    /**
     * Asks the media scanner to index one file as a video; the completion callback only logs the
     * indexed path.
     */
    public static void scanMediaFile(Context context, final String file) {
        String[] path = new String[] {file};
        String[] mimeTypes = new String[] {"video/*"};
        //使用MediaScannerConnection类具体扫描文件
        MediaScannerConnection.scanFile(context, path, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                UniLogUtils.e("视频文件路径扫描完成：" + path);
            }

        });
    }

    /**
     * Makes sure the public DCIM directory exists, then writes the JPEG to
     * BaseCamera.getFullPath(1) and returns its absolute path. If the directory cannot be created
     * or the write throws, the caller's path is returned unchanged.
     */
    public static String saveFileUnderAndroidQ(Context context, Bitmap sourceBitmap, String fileName, String fileFormat,
                                               String path, boolean needBroadcast) {
        FileOutputStream outputStream = null;
        try {
            File filesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (!filesDir.exists()) {
                if (!filesDir.mkdir()) {
                    return path;
                }
            }
            String fullPath = BaseCamera.getFullPath(1);
            File saveFile = new File(fullPath);
            outputStream = new FileOutputStream(saveFile);

            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);//bitmap，outputStream就是我们要得到的文件。
            outputStream.flush();
            // path is reassigned only after the write succeeds, so a failed write leaves the
            // caller's value in place.
            path = saveFile.getAbsolutePath();
            UniLogUtils.e("获取到图片保存地址：" + path);
            if (needBroadcast) {
                // The scan runs asynchronously after this method returns; the callback only logs
                // the result.
                MediaScannerConnection.scanFile(context, new String[] {saveFile.getAbsolutePath()},
                    new String[] {"image/jpeg", "image/jpg", "image/png"}, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            UniLogUtils.e("开始保存 扫描文件ExternalStorage" + path + ":");
                            Log.i("保存ExternalStorage", "-> uri=" + uri);
                        }
                    });
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Below Q, broadcasts a scan request for the file and returns null. On Q and later, copies the
     * file into a new video row from insertVideo and returns that row's Uri. The Uri is returned
     * even when the copy after the insert fails, and is null when the insert itself fails or
     * throws.
     */
    public static Uri copyFile(Context context, String sourcePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(sourcePath));
            scannerIntent.setData(contentUri);
            context.sendBroadcast(scannerIntent);
            return null;
        }
        Uri collection = null;
        OutputStream stream = null;
        FileInputStream inputStream = null;
        AssetFileDescriptor fdi = null;
        try {
            collection = FileUtil.insertVideo(context, sourcePath);
            fdi = context.getContentResolver().
                openAssetFileDescriptor(collection, "w");
            if (fdi != null) {
                inputStream = new FileInputStream(sourcePath);
                stream = fdi.createOutputStream();
                // Copies 1 KB per pass until read returns -1; for example, a 2500-byte file is
                // written as 1024, 1024 and 452 bytes.
                byte[] buf = new byte[1024];
                int cnt = -1;
                while ((cnt = inputStream.read(buf)) != -1) {
                    stream.write(buf, 0, cnt);
                }
                // These streams are closed again in the finally block; closing an already closed
                // stream has no effect.
                inputStream.close();
                stream.flush();
                stream.close();
            }
        } catch (Exception e) {
            // Any exception is logged here, and the method still returns whatever collection
            // holds.
            Log.e("dddd", Arrays.toString(e.getStackTrace()), e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (fdi != null) {
                    fdi.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return collection;
    }

    /**
     * Describes the file as an mp4 video: its name as title and display name, its length as size
     * and its absolute path as DATA. Returns the Uri of the new row, or null if the insert gives
     * none.
     */
    private static Uri insertVideo(Context context, String videoPath) {
        File videoFile = new File(videoPath);
        long currentTime = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, currentTime);
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, videoFile.length());
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * On Q and later, copies the file into a new DCIM row of the video collection and returns
     * false when the insert or the copy fails. Below Q it only starts a scan of the file and
     * returns true immediately, without waiting for the scan to finish.
     */
    public static boolean videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(Context context, File file) {
        String path = file.getParent() + "/";
        String fileName = file.getName();
        UniLogUtils.e("文件打印信息：" + path + fileName + "  SDK=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // The MIME type is guessed from the file name's extension; for an extension the map
            // does not know it is null.
            String mimeType = URLConnection.getFileNameMap()
                .getContentTypeFor(file.getName());
            UniLogUtils.e("媒体类型：" +mimeType);
            final ContentValues mediaValues = new ContentValues();
            mediaValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            mediaValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            mediaValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaValues);
            if (uri == null) {
                UniLogUtils.e("视频文件保存失败");
                return false;
            }
            // Both streams are closed when the copy ends, also on an error, so the row's data is
            // committed. openOutputStream may return null, in which case the copy would throw.
            try (OutputStream outputStream = resolver.openOutputStream(uri);
                 FileInputStream inputStream = new FileInputStream(file)) {
                FileUtils.copy(inputStream, outputStream);
                inputStream.close();
                outputStream.flush();
                UniLogUtils.e("视频文件保存成功-->:" + file.getParent());
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                UniLogUtils.e("开始保存视频：15" + e.toString());
                return false;
            }
        } else {
            UniLogUtils.e("开始保存视频文件 低端API " + path + fileName);
            // path already ends in "/", so the join gives the full path; for example, parent
            // /sdcard/DCIM and name a.mp4 give /sdcard/DCIM/a.mp4.
            String[] paths = new String[] {path + fileName};
            String[] mimeTypes = new String[] {"video/mp4"};
            MediaScannerConnection.scanFile(context, paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    UniLogUtils.e("开始保存 扫描文件ExternalStorage" + path + ":");
                }
            });
        }
        return true;

    }
}
