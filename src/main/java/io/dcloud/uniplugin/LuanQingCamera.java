/*
 * Runs an Android Camera-API preview inside a uni-app component, and takes photos or records video
 * with watermarks laid over them. The inflated host view registers for surface callbacks; when the
 * surface reports its size, the save size is fixed and, once permissions are granted, startPreview
 * opens the camera and feeds NV21 frames through a reused buffer into onPreviewFrame. The
 * watermark setters add or update children of one root layout and raise a flag, so the next
 * recorded frame renders that layout to a bitmap for the muxer. Each setting change reopens the
 * camera through startPreview.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.util.FileUtil;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 相机插件
 * 支持拍照、录像、水印、预览
 */
public class LuanQingCamera extends BaseCamera implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The single open camera, or null when none is open; startPreview replaces it and stopPreview
     * releases it and sets it back to null.
     */
    private Camera camera;
    //surfaceView中承载预览的view
    private SurfaceView surfaceView;
    //私有成员变量承载当前layout中布局视图
    private FrameLayout frameLayout;
    /**
     * Parent of every watermark view; photos merge it into the image and recording renders it to a
     * bitmap, so anything added here shows in the output.
     */
    private RelativeLayout mWaterMarkRootView;
    //surface的获取句柄
    private SurfaceHolder mHolder;
    /**
     * Set by each watermark setter and cleared by onPreviewFrame, so the layout is rendered again
     * only after a change rather than on every frame.
     */
    protected boolean isChangeWaterMark = true;
    //上一帧水印的bitmap
    protected Bitmap lastWaterMark = null;
    /**
     * Square indicator shown at the tap point and hidden again by hideFocusHandler.
     */
    private View mClickFocusView;

    /**
     * Created with the instance, so the Handler binds to the looper of the thread that builds the
     * component.
     */
    private HandleObj hideFocusHandler = new HandleObj();

    //属性初始化
    //fps
    int frameRate = 25;
    //码率等级
    int bitRate = 1;
    //分辨率等级
    int sizeLevel = 3;
    /**
     * Slot i holds the view tagged "img"+i; slots past the current data are null, and the array is
     * null when no image watermarks exist.
     */
    private WaterMark4Image[] waterMark4Images;
    /**
     * Slot i holds the view tagged "tag"+i, following the same rules as waterMark4Images.
     */
    private WaterMark4Tag[] waterMark4Tags;

    public LuanQingCamera(UniSDKInstance uniSDKInstance, AbsVContainer absVContainer, AbsComponentData absComponentData) {
        super(uniSDKInstance, absVContainer, absComponentData);
    }

    /**
     * Inflates the layout, stores the preview, indicator and watermark views, attaches
     * tap-to-focus and registers for surface callbacks; the returned FrameLayout becomes the
     * component's view.
     */
    @Override
    protected FrameLayout initComponentHostView(Context context) {
        //获取layout布局
        View rootView = LayoutInflater.from(context).inflate(R.layout.main_view, null);
        //预览视图
        frameLayout = rootView.findViewById(R.id.mFrameLayout);
        //实例化界面元素
        surfaceView = rootView.findViewById(R.id.mSurfaceView);
        // Turns a tap into a 200-unit focus and metering square in the camera's -1000..1000 area
        // space, then shows the indicator at the tap point.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Maps view pixels onto -1000..1000; on a 1080-pixel-wide view, x=540 gives
                // 540/1080*2000-1000 = 0, the centre, and x=0 gives -1000.
                int rawX = (int) (event.getX() / surfaceView.getWidth() * 2000 - 1000);
                int rawY = (int) (event.getY() / surfaceView.getHeight() * 2000 - 1000);
                Rect focusRect = new Rect();
                // Clamping keeps the square inside the legal range; a tap at the left edge gives
                // rawX=-1000, so left stays -1000 and right is -900, a narrower area.
                focusRect.left = Math.max(rawX - 100, -1000);
                focusRect.top = Math.max(rawY - 100, -1000);
                focusRect.right = Math.min(rawX + 100, 1000);
                focusRect.bottom = Math.min(rawY + 100, 1000);

                // The indicator size is 80dp converted to pixels; subtracting half of it below
                // centres the indicator on the touch point.
                int viewWidth = UniViewUtils.dip2px(80);
                int touchX = (int) event.getX();
                // Adds the surface view's Y offset inside its parent, so the point is measured in
                // the parent's coordinates and not the surface's.
                int touchY = (int) (event.getY() +  v.getY() );
                if (touchX <= 0) {
                    touchX = 0;
                }
                if (touchY <= 0) {
                    touchY = 0;
                }
                mClickFocusView.setVisibility(View.VISIBLE);
                mClickFocusView.setX(touchX - viewWidth / 2);
                mClickFocusView.setY(touchY - viewWidth / 2);

                if (hideFocusHandler != null) {
                    // Posts a message that hides the focus indicator one second after each tap; the
                    // one still pending from an earlier tap is dropped first.
                    hideFocusHandler.removeMessages(1);
                    hideFocusHandler.sendEmptyMessageDelayed(1, 1000);
                }

                // Weight 1000 is the top of the Camera.Area weight range; the one area is used for
                // both focus and metering.
                Camera.Area area = new Camera.Area(focusRect, 1000);
                // With no camera open there is nothing to focus; the tap is left to other handlers.
                if (camera == null) {
                    return false;
                }
                Camera.Parameters mParameters = camera.getParameters();
                List<Camera.Area> meteringAreas = new ArrayList<>();
                List<Camera.Area> focusAreas = new ArrayList<>();
                // Each list stays empty unless the device supports that kind of area; empty lists are
                // passed on as they are.
                if (mParameters.getMaxNumMeteringAreas() > 0) {
                    meteringAreas.add(area);
                }
                if (mParameters.getMaxNumFocusAreas() > 0) {
                    focusAreas.add(area);
                }
                // Focus areas take effect in AUTO mode, so any continuous mode set by startPreview
                // is replaced until the camera is reopened.
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mParameters.setFocusAreas(focusAreas);
                mParameters.setMeteringAreas(meteringAreas);
                try {
                    // Any focus run still going is cancelled before the new parameters and a fresh
                    // autoFocus are applied; errors from a busy or released camera are dropped.
                    camera.cancelAutoFocus();
                    camera.setParameters(mParameters);
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            UniLogUtils.e("开始对焦："+success);
                            // Sets the same captured parameters again when focusing ends, success
                            // or not.
                            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            camera.setParameters(mParameters);
                        }
                    });
                } catch (Exception e) {
                }

                // Returning false leaves the event unconsumed.
                return false;
            }
        });
        mClickFocusView = rootView.findViewById(R.id.mClickFocusView);
        mWaterMarkRootView = rootView.findViewById(R.id.mWaterMarkRootView);
        // This is the usual place the holder is taken; surfaceCreated only fills it in if it is
        // still null.
        if (mHolder == null) {
            mHolder = surfaceView.getHolder();
            mHolder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：initComponentHostView");
        return frameLayout;
    }

    /**
     * Hides the focus indicator whatever the message; the tap handler sends what=1 and drops the
     * pending one on each new tap. The context is cast to Activity so the change runs on the UI
     * thread.
     */
    private class HandleObj extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mClickFocusView != null) {
                            mClickFocusView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    //帧率
    @Override
    @UniComponentProp(name = "frameRate")
    public void frameRate(int frameRate) {
        // Kept in this class and passed on to the base class as well.
        this.frameRate = frameRate;
        super.frameRate(frameRate);
    }

    @Override
    @UniComponentProp(name = "bitRate")
    public void bitRate(int bitRate) {
        this.bitRate = bitRate;
        super.bitRate(bitRate);
    }


    @UniComponentProp(name = "sizeLevel")
    public void sizeLevel(int sizeLevel) {
        // Only stored here; nothing in this class reads it and it is not passed to the base class.
        this.sizeLevel=sizeLevel;
    }

    /**
     * 预览画面创建
     *
     * @param holder
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // initComponentHostView normally sets mHolder already, so this branch only runs if it did
        // not.
        if (mHolder == null) {
            this.mHolder = holder;
            holder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceCreated w=" + App.saveWidth + " h=" + App.saveHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Heights from 1081 to 1089 snap to 1080 and from 1921 to 1929 snap to 1920, so a surface
        // of 1084 is saved as 1080; widths get only the 1080 snap.
        App.saveHeight = (height > 1080 && height <= 1089) ? 1080 : height;
        App.saveHeight = (App.saveHeight > 1920 && App.saveHeight <= 1929) ? 1920 : App.saveHeight;
        App.saveWidth = (width > 1080 && width <= 1089) ? 1080 : width;

        // Window size in uni-app units for this instance, kept with the save size in the shared
        // App fields.
        App.windowWidth = UniViewUtils.getWeexWidth(mUniSDKInstance.getInstanceId());
        App.windowHeight = UniViewUtils.getUniHeight(mUniSDKInstance.getInstanceId());
        LogUtils.e("最佳 保存的高度 转移角度：" + App.saveHeight + "  " + App.saveWidth + "   app=" + App.windowWidth + ":" + App.windowHeight);
        // Static and shared by all instances; each size change replaces it, and onActivityDestroy
        // sets it to null.
        nv21Converter = new Nv21Converter(mUniSDKInstance.getContext());
        // Starts preview only if none is running and autoPreview is on, after the permission
        // request succeeds, so a repeated size change does not reopen the camera.
        if (!isPreviewing && isAutoPreview) {
            checkPermission();
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceChanged -- isPreviewing：" + isPreviewing + "  isAutoPreview：" + isAutoPreview);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Recording is stopped before the camera is released, so the muxer is closed while frames
        // have stopped.
        if (isRecording) {
            stopRecord();
        }
        stopPreview();
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceDestroyed");
    }

    /**
     * Converter made in surfaceChanged; being static, the last instance to report a size change
     * owns it.
     */
    public static Nv21Converter nv21Converter;

    /**
     * 设置图片类型的水印，传入水印数组
     * @param mImageData
     */
    @UniJSMethod
    public void setImageWaterMark(List<Map<String, Object>> mImageData) {
        try {
            isChangeWaterMark = true;
            this.mImageData = mImageData;
            // An empty or null list removes every stored view and drops the array; any exception
            // in that step leaves the method at once.
            if (mImageData == null || mImageData.size() == 0) {
                if (waterMark4Images != null && waterMark4Images.length > 0) {
                    for (int i = 0; i < waterMark4Images.length; i++) {
                        WaterMark4Image waterMark4Image = waterMark4Images[i];
                        //如果是null直接忽略跳过
                        if (waterMark4Image == null) {
                            continue;
                        }
                        mWaterMarkRootView.removeView(waterMark4Image);
                    }
                    waterMark4Images = null;
                }
            }
        } catch (Exception e) {
            return;
        }
        if (mImageData != null && mImageData.size() != 0) {
            // The array only grows; when the list shrinks, the views with higher indexes are
            // removed after the loop below.
            if (waterMark4Images == null) {
                waterMark4Images = new WaterMark4Image[mImageData.size()];
            } else if (waterMark4Images.length < mImageData.size()) {
                //数据增多时扩容，保留已有水印
                waterMark4Images = Arrays.copyOf(waterMark4Images, mImageData.size());
            }
            for (int i = 0; i < mImageData.size(); i++) {
                // Finding the view by tag lets a repeat call update the same view instead of
                // adding a duplicate.
                WaterMark4Image waterMark4Image = mWaterMarkRootView.findViewWithTag("img" + i);
                if (waterMark4Image == null) {
                    waterMark4Images[i] = new WaterMark4Image(mUniSDKInstance.getContext());
                    waterMark4Image = waterMark4Images[i];
                    waterMark4Image.setTag("img" + i);
                    //设置点击监听,传入的参数用来识别当前点击的是哪个水印，以及这个水印的类型
                    waterMark4Image.setOnClickListener(new BaseCamera.WaterMarkClickEvent(2, i));//index设置为数组的位置，追溯当前点击的是哪个水印
                    mWaterMarkRootView.addView(waterMark4Image);
                }
                waterMark4Image.updateData(mImageData.get(i));
            }
            for (int i = mImageData.size(); i < waterMark4Images.length; i++) {
                // Removes views left over from a longer earlier list.
                mWaterMarkRootView.removeView(mWaterMarkRootView.findViewWithTag("img" + i));
                waterMark4Images[i] = null;
            }
        }
    }

    @UniJSMethod
    public void setTableWaterMark(Map<String, Object> mTableData) {
        this.mTableData = mTableData;
        isChangeWaterMark = true;
        if (mTableData == null || mTableData.isEmpty()) {
            // An empty or null map removes the view returned by newInstance from the root.
            mWaterMarkRootView.removeView(WaterMark4Table.newInstance(mUniSDKInstance.getContext()));
        } else {
            WaterMark4Table waterMark4Table = WaterMark4Table.newInstance(mUniSDKInstance.getContext());
            waterMark4Table.setTag(waterMark4Table.getWaterMarkName());
            WaterMark4Table tagWaterMark4Table = mWaterMarkRootView.findViewWithTag(waterMark4Table.getWaterMarkName());
            if (tagWaterMark4Table == null) {
                mWaterMarkRootView.addView(waterMark4Table);
            }
            waterMark4Table.updateData(mTableData);
        }
    }

    @UniJSMethod
    public void setTagWaterMark(List<Map<String, Object>> mTagData) {
        this.mTagData = mTagData;
        isChangeWaterMark = true;
        try {
            if (mTagData == null || mTagData.size() == 0) {
                if (waterMark4Tags != null && waterMark4Tags.length > 0) {
                    for (int i = 0; i < waterMark4Tags.length; i++) {
                        WaterMark4Tag waterMark4Tag = waterMark4Tags[i];
                        if (waterMark4Tag == null) {
                            continue;
                        }
                        //移除所有
                        mWaterMarkRootView.removeView(waterMark4Tag);
                    }
                    waterMark4Tags = null;
                }
            }
        } catch (Exception e) {
            return;
        }
        if (mTagData != null && mTagData.size() != 0) {
            // Same growth-only rule as the image watermarks, with "tag"+index keys; views past the
            // list's end are removed after the loop.
            if (waterMark4Tags == null) {
                waterMark4Tags = new WaterMark4Tag[mTagData.size()];
            } else if (waterMark4Tags.length < mTagData.size()) {
                //数据增多时扩容，保留已有水印
                waterMark4Tags = Arrays.copyOf(waterMark4Tags, mTagData.size());
            }
            for (int i = 0; i < mTagData.size(); i++) {
                WaterMark4Tag waterMark4Tag = mWaterMarkRootView.findViewWithTag("tag" + i);
                if (waterMark4Tag == null) {
                    waterMark4Tags[i] = new WaterMark4Tag(mUniSDKInstance.getContext());
                    waterMark4Tag = waterMark4Tags[i];
                    waterMark4Tag.setTag("tag" + i);
                    waterMark4Tag.setOnClickListener(new BaseCamera.WaterMarkClickEvent(4, i));
                    mWaterMarkRootView.addView(waterMark4Tag);
                }
                waterMark4Tag.updateData(mTagData.get(i));
            }
            for (int i = mTagData.size(); i < waterMark4Tags.length; i++) {
                mWaterMarkRootView.removeView(mWaterMarkRootView.findViewWithTag("tag" + i));
                waterMark4Tags[i] = null;
            }
        }
    }

    @UniJSMethod
    public void setTextWaterMark(Map<String, Object> mProjectData) {
        this.mProjectData = mProjectData;
        isChangeWaterMark = true;
        if (mProjectData == null || mProjectData.isEmpty()) {
            mWaterMarkRootView.removeView(WaterMark4Project.newInstance(mUniSDKInstance.getContext()));
        } else {
            WaterMark4Project waterMark4Project = WaterMark4Project.newInstance(mUniSDKInstance.getContext());
            waterMark4Project.setTag(waterMark4Project.getWaterMarkName());
            WaterMark4Project tagWaterMark4Project = mWaterMarkRootView.findViewWithTag(waterMark4Project.getWaterMarkName());
            if (tagWaterMark4Project == null) {
                mWaterMarkRootView.addView(waterMark4Project);
                // The click listener with type 1 and index 0 is attached only when the view is
                // first added, so later updates keep that one listener.
                waterMark4Project.setOnClickListener(new BaseCamera.WaterMarkClickEvent(1, 0));
            }
            waterMark4Project.updateData(mProjectData);
        }
    }


    /**
     * 保存图片
     *
     * @param data
     */
    public void saveImage(byte[] data) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            Matrix matrix = new Matrix();
            // A landscape or square frame is rotated 90 degrees into portrait.
            if (bitmap.getWidth() >= bitmap.getHeight()) {
                matrix.postRotate( 90);
                LogUtils.e("插件检测中 旋转90度");
            }

            // The height before rotation becomes the width after it, so the scale targets
            // saveWidth: for 4000x3000, ratio is 1080/3000 = 0.36, giving 1080x1440.
            if (bitmap.getHeight()>App.saveWidth){
                int originWidth = bitmap.getHeight();
                float ratio = App.saveWidth * 1.0f / originWidth;
                matrix.postScale(ratio, ratio);
            }

            // Rotation and scale are applied in one copy through the combined matrix.
            bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            Matrix mirrorMatrix = new Matrix();
            if (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For the front camera the crop copy is scaled by -1 on y, which flips the rows of
                // the image.
                mirrorMatrix.postScale(1, -1);
            }
            //按保存尺寸裁剪
            bitmap =Bitmap.createBitmap(bitmap, 0, 0, Math.min(App.saveWidth, bitmap.getWidth()), Math.min(App.saveHeight, bitmap.getHeight()), mirrorMatrix, true);

            //水印合成处理
            ImageUtil.mergeWaterMark2Photo(bitmap, mWaterMarkRootView);

            //处理横竖屏问题
            if (isAbleLandscape && !"normal".equals(direction)) {
                Matrix directionMatrix = new Matrix();
                if ("left".equals(direction)) {
                    directionMatrix.setRotate(-90);
                }
                if ("right".equals(direction)) {
                    directionMatrix.setRotate(90);
                }
                if ("reverse".equals(direction)) {
                    directionMatrix.setRotate(180);
                }
                bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), directionMatrix, true);
            }

            //保存图片处理
            imageFileName = "lq_img_" + System.currentTimeMillis();
            // Sandbox saving needs no storage permission; album saving uses the helper for the
            // device's API level, before or from Android Q.
            if (!isSave2Album) {
                //保存在沙盒目录中
                imageSavePath = FileUtil.saveSandBox(bitmap);
            } else {
                //AndroidQ以下,保存相册
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    imageSavePath = FileUtil.saveFileUnderAndroidQ(mUniSDKInstance.getContext(), bitmap, imageFileName, imageFormat, imageSavePath, isSave2Album);
                } else {
                    imageSavePath = FileUtil.saveFileOnAndroidQ(mUniSDKInstance.getContext(), imageSavePath, imageFileName, bitmap, isSave2Album);
                }
            }
            backData("onTakePhotoSuccess", 200, "拍照成功，图片保存成功！");
            // Recycled only after saving and reporting, since the save helpers read the pixels.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            UniLogUtils.e("拍照保存出现异常：" + e.toString());
            backData("onReceiveInfo", 2004, "拍照图片保存失败:[" + e.toString() + "]");
            e.printStackTrace();
        }

    }

    //检查权限
    public void checkPermission() {
        String[] group = isNeedRecordModule > 0 ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[]{Manifest.permission.CAMERA};
        XXPermissions.with(mUniSDKInstance.getContext())
                .permission(group)
                .request((permissions, all) -> {
                    UniLogUtils.e("权限--->" + all + "  " + permissions.toString());
                    if (all) {
                        startPreview();
                    }
                });
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if (isRecording) {
            if (bytes != null) {
                //绘制水印
                if (isChangeWaterMark) {
                    isChangeWaterMark = false;
                    // With no watermark views the previous lastWaterMark, or null, goes on being
                    // passed to the muxer.
                    if (mWaterMarkRootView.getChildCount() > 0) {
                        lastWaterMark = ImageUtil.viewToBitmap4Video(mWaterMarkRootView);
                    }
                }
                // The muxer receives the raw NV21 bytes and the watermark bitmap to combine.
                MediaMuxerThread.addVideoFrameData(bytes, lastWaterMark);
                camera.addCallbackBuffer(getCacheBuffer());
            }
        } else {
            //将相关的数据缓存数组添加到缓存中
            camera.addCallbackBuffer(getCacheBuffer(0));
        }

    }

    /**
     * Clears the callback before stopping and releasing, so no frame arrives on a released camera.
     * A second call finds camera null and only clears the flag.
     */
    private void stopPreview() {
        if (isPreviewing) {
            isPreviewing = false;
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            UniLogUtils.e("原生相机插件 停止预览：stopPreview");
        }
    }

    /**
     * Closes any open camera and reopens the one selected by cameraType with the current focus,
     * flash and quality settings; every setter that changes them calls this. On failure
     * isPreviewing is false again.
     */
    private void startPreview() {
        stopPreview();
        isPreviewing = true;
        //打开摄像头
        try {
            camera = Camera.open(cameraType);
        } catch (RuntimeException e) {
            // The camera is held by another app or is missing; it is left closed like any other
            // failure below.
            UniLogUtils.e("摄像头模式发生异常：" + e.toString());
            isPreviewing = false;
            return;
        }
        //设置预览顺时针旋转角度
        camera.setDisplayOrientation(90);

        Camera.Parameters parameters = camera.getParameters();
        //设置预览时每帧数据格式
        parameters.setPreviewFormat(ImageFormat.NV21);
        //获取最佳预览分辨率
        Camera.Size bestSize = Utils.getOptimalSizeByBest(parameters, App.saveHeight, App.saveWidth);
        UniLogUtils.e("最佳分辨率：" + bestSize.width + "  " + bestSize.height);
        App.previewWidth = bestSize.width;
        App.previewHeight = bestSize.height;

        List<String> supportedFocusModes = null;
        // Prefers continuous video focus, then continuous picture, then auto; with autoFocus off
        // the camera's default mode is kept.
        if (autoFocus) {
            //获取所有的支持的对焦模式
            supportedFocusModes = parameters.getSupportedFocusModes();

            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        parameters.setRecordingHint(true);
        //后置摄像头设置闪光灯模式
        if (cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // Flash is set only on the back camera; front-camera parameters keep their default
            // flash mode.
            parameters.setFlashMode(flashMode);
        }

        //按预览尺寸比例调整预览视图高度
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        // Gives the view the preview's aspect ratio at full screen width; a 1920x1080 preview on a
        // 1080-pixel screen gives 1080*1920/1080 = 1920. Multiplying first keeps integer division
        // from truncating the ratio to 1.
        layoutParams.height = ScreenUtils.getAppScreenWidth() * App.previewWidth / App.previewHeight;
        surfaceView.setLayoutParams(layoutParams);

        //设置预览视图
        parameters.setPreviewSize(App.previewWidth, App.previewHeight);
        // The picture size is chosen against the preview size and the quality setting.
        Camera.Size pictureSize = Utils.getOptimalPictureSize(parameters, App.previewWidth, App.previewHeight, quality);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        //白平衡
        List<String> listWhiteBalance = parameters.getSupportedWhiteBalance();
        // Auto white balance is preferred, and daylight is the fallback; a camera without white
        // balance settings reports null and keeps its own.
        if (listWhiteBalance == null) {
            UniLogUtils.e("不支持白平衡");
        } else if (listWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            UniLogUtils.e("支持白平衡，并设置为自动");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } else if (listWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
            UniLogUtils.e("不支持白平衡，并设置白天模式");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        }

        try {
            //每像素位数
            previewFormat = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            camera.setParameters(parameters);

            //通过SurfaceView显示预览
            camera.setPreviewDisplay(mHolder);

            //将相关的数据缓存数组添加到缓存中
            initCacheBuffer();
            camera.addCallbackBuffer(getCacheBuffer(0));

            //根据当前的回调数据具体预览实现类设置回调
            camera.setPreviewCallbackWithBuffer(this);
            //开启预览
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            UniLogUtils.e("摄像头模式发生异常：" + e.toString());
            isPreviewing = false;
        }

    }

    //拍照
    @UniJSMethod()
    public void takePhoto() {
        if (!isPreviewing) {
            backData("onReceiveInfo", 400, "请先开启预览，自动模式下插件会自行控制，手动模式下需自行调用startPreviewByUser()方法");
            return;
        }
        if (camera == null) {
            return;
        }

        final String[] cameraAndStoragePermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
        final String[] permissions = isSave2Album ? cameraAndStoragePermissions : cameraPermissions;
        XXPermissions.with(mUniSDKInstance.getContext())
                .permission(permissions)
                .request((listPermission, all) -> {
                    UniLogUtils.e("权限--->" + all + "  " + listPermission.toString());
                    if (all) {
                        //重置全路径
                        getFullPath(1);
                        Camera.ShutterCallback mShutterCallback = () -> {
                            //表示按下快门时执行的操作，在此可以添加回调信息，以便触发js方法
                            backData("onReceiveInfo", 200, "拍照快门已按下");
                            Log.d("照相", "按下快门");
                        };

                        Camera.PictureCallback mPictureCallback = (byte[] data, Camera camera) -> {
                            //表示当拍照数据接口回调时执行的操作
                            //  执行此处回调时，表示data中已经是完好的图像数据，在此处可以写图片的保存处理
                            backData("onReceiveInfo", 200, "拍照的相片数据已经收到，等待进行保存处理保存");
                            // The camera stops its preview after takePicture, so it is restarted
                            // here before the slower save, and saving runs in this callback.
                            camera.startPreview();
                            saveImage(data);
                            resetFullPath(1);
                            Log.d("照相", "拍照了");
                        };
                        camera.takePicture(mShutterCallback, null, mPictureCallback);
                    }
                });
    }

    /**
     * 开始录像
     */
    @UniJSMethod
    public void startRecord() {
        final String[] recordPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        XXPermissions
                .with(mUniSDKInstance.getContext())
                .permission(recordPermissions)
                .request((listPermission, all) -> {
                    UniLogUtils.e("权限--->" + all + "  " + listPermission.toString());
                    // Without an open camera there are no frames to record, so the page is told to
                    // start the preview first.
                    if (all && camera == null) {
                        backData("onReceiveInfo", 400, "请先开启预览，自动模式下插件会自行控制，手动模式下需自行调用startPreviewByUser()方法");
                    } else if (all) {
                        //初始化buffer
                        initCacheBuffer();
                        //重置帧数
                        frameCount = 0;
                        //将相关的数据缓存数组添加到缓存中
                        camera.addCallbackBuffer(getCacheBuffer(0));
                        backData("onReceiveInfo", 200, "开始录像");
                        //重置全路径
                        getFullPath(2);
                        //开启音视频混合器
                        MediaMuxerThread.startMuxer();
                        //设置录制标志
                        isRecording = true;
                    }
                });
    }

    /**
     * 停止录制
     */
    @UniJSMethod
    public void stopRecord() {
        isRecording = false;
        //销毁相关的内容
        destroyCacheBuffer();
        MediaMuxerThread.stopMuxer();
        //获取全路径
        videoSavePath = getFullPath(2);
        UniLogUtils.e("视频保存成功路径：" + videoSavePath);
        if (isSave2Album) {
            //将文件保存到相册模式下
            FileUtil.scanMediaFile(mUniSDKInstance.getContext(), videoSavePath);
        }
        File file = new File(videoSavePath);
        long size = file.length();
        // Divides by 1024 and then by 1024.0, so the megabyte figure keeps its fraction: 1,572,864
        // bytes gives 1.5 MB.
        UniLogUtils.e("写入数据 结束录制：文件大小= " + size + "字节，" + (size / 1024 / 1024.0) + " MB");
        resetFullPath(2);
        backData("onRecordSuccess", 200, "录制视频保存成功！");

    }

    //开启自动对焦并重启预览
    @UniJSMethod()
    public void openAutoFocus() {
        autoFocus = true;
        startPreview();
        backData("onReceiveInfo", 200, "设置为自动对焦");
    }

    //关闭自动对焦并重启预览
    @UniJSMethod()
    public void closeAutoFocus() {
        autoFocus = false;
        startPreview();
        backData("onReceiveInfo", 200, "关闭自动对焦");
    }

    //打开前置摄像头
    @UniJSMethod
    public void openFront() {
        cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
        startPreview();
        backData("onReceiveInfo", 200, "打开前置摄像头");
    }

    //打开后置摄像头
    @UniJSMethod
    public void openBack() {
        cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
        startPreview();
        backData("onReceiveInfo", 200, "打开后置摄像头");
    }

    @UniJSMethod
    public void openFlash(String type) {
        // A null type falls back to FLASH_MODE_ON; the mode only takes effect on the back camera.
        if (type == null) {
            type = Camera.Parameters.FLASH_MODE_ON;
        }
        flashMode = type;
        startPreview();
        backData("onReceiveInfo", 200, "开启拍照时的闪光灯类型：" + flashMode);
    }

    @UniJSMethod
    public void closeFlash() {
        flashMode = Camera.Parameters.FLASH_MODE_OFF;
        startPreview();
        backData("onReceiveInfo", 200, "关闭拍照时的闪光灯");
    }

    @UniJSMethod
    public void startPreviewByUser() {
        // The message goes out at once, before the permission result, so it does not confirm that
        // preview started.
        if (!isPreviewing) {
            checkPermission();
            backData("onReceiveInfo", 200, "手动预览模式：自动申请所需权限并在授权后启动预览");
        } else {
            backData("onReceiveInfo", 200, "当前已是预览状态，无需重复开启");
        }
    }

    @UniJSMethod
    public void stopPreviewByUser() {
        if (isPreviewing) {
            stopPreview();
            backData("onReceiveInfo", 200, "手动预览模式：用户主动停止预览");
        } else {
            backData("onReceiveInfo", 200, "当前不是预览状态，无需停止预览");
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // A pause that left the surface, and so the camera, in place clears the flag; the camera
        // is still previewing, so the flag is set again.
        if (camera != null) {
            isPreviewing = true;
        }
        UniLogUtils.e("原生相机插件生命周期：onActivityResume");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityResume");
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // Pause only clears the flag and does not release the camera; surfaceDestroyed releases
        // it, and resume sets the flag again while the camera is still open.
        isPreviewing = false;
        UniLogUtils.e("原生相机插件生命周期：onActivityPause");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityPause");
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Teardown order: stop the orientation listener, clear watermark views and the cached
        // bitmap, finish any recording, detach the touch and surface callbacks so none reach a
        // dead component, then release the camera, buffers and shared converter.
        isPreviewing = false;
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }
        if (mWaterMarkRootView != null) {
            mWaterMarkRootView.removeAllViews();
        }
        if (lastWaterMark != null && !lastWaterMark.isRecycled()) {
            lastWaterMark.recycle();
            lastWaterMark = null;
        }
        if (isRecording) {
            stopRecord();
        }


        UniLogUtils.e("原生相机插件生命周期：onActivityDestroy");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityDestroy");

        if (surfaceView != null) {
            surfaceView.setOnTouchListener(null);
        }
        if (mHolder != null) {
            mHolder.removeCallback(this);
        }
        stopPreview();
        destroyCacheBuffer();
        nv21Converter = null;
    }

}
