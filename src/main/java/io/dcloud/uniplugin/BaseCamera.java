/*
 * Base for uni-app camera components: it picks where media files go, hands out cached preview byte
 * buffers in rotation, tracks device orientation and sends results to JavaScript as component
 * events. Construction sets fileSavePath and starts an orientation listener, whose band changes go
 * to the callback set by addOrientationListener. Component props either set instance flags or
 * write static fields, so fileSavePath, cameraType, isAutoRotate, direction and the App encoding
 * values are shared by every instance. getFullPath caches one image path and one video path until
 * resetFullPath clears them, and backData packs the current paths, direction and flags into every
 * event it fires.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class BaseCamera extends UniComponent<FrameLayout> {
    /**
     * Shared by all instances; whichever constructor or initFilePath call runs last decides it.
     */
    public static String fileSavePath;

    protected static int cameraType;

    public static String mp4SavePath;
    public static String jpgSavePath;

    /**
     * Sent as imagePath and videoPath in every backData event, even while still null.
     */
    protected String imageSavePath;
    protected String videoSavePath;
    protected List<Map<String, Object>> mTagData;
    protected List<Map<String, Object>> mImageData;
    protected Map<String, Object> mProjectData;
    protected Map<String, Object> mTableData;

    protected boolean isLandscape = false;
    /**
     * Static and written by the orientation listener, so all instances see the latest band;
     * lastDirection is per instance and only advances while a callback is set.
     */
    public static String direction = "normal";
    public String lastDirection = "normal";
    protected MyOrientationEventListener orientationEventListener;
    protected int orientation = 0;
    protected UniJSCallback orientationCallback;
    protected boolean autoFocus = true;
    protected boolean isAutoPreview = true;
    protected boolean isPreviewing = false;
    protected boolean isShowLog = true;
    protected boolean isRecording = false;
    protected String imageFileName = "";//保存照片名字
    protected String flashMode = "off";//闪光灯模式
    protected boolean isSave2Album = true;//保存到系统相册
    protected boolean isAbleLandscape = true;

    protected String imageFormat = ".jpg";
    public String quality = "medium";
    protected int previewFormat;
    protected Vector<byte[]> bufferArray;
    protected int frameCount = 0;
    /**
     * Index of the next slot getCacheBuffer() hands out; it wraps to 0 at the end of bufferArray.
     */
    protected int countCacheId = 0;

    protected int isNeedRecordModule = 1;
    public static boolean isAutoRotate = true;

    public BaseCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);
        initFilePath();
        // This runs after initFilePath and overwrites its choice, so after construction
        // fileSavePath is the app-specific mediasFiles folder even though isSave2Album starts
        // true; only the isSave2Album prop switches it back to DCIM.
        String path = mUniSDKInstance.getContext().getExternalFilesDir(null).getPath();
        File file = new File(path + File.separator + "mediasFiles" + File.separator);
        if (!file.exists()) {
            file.mkdirs();
        }
        fileSavePath = file.getPath();
        orientationEventListener = new MyOrientationEventListener(mUniSDKInstance.getContext());
        // Enabled here so direction is tracked before any callback is registered.
        orientationEventListener.enable();
    }


    protected class WaterMarkClickEvent implements View.OnClickListener {
        int type = 1;
        int id = 0;

        public WaterMarkClickEvent(int type, int id) {
            super();
            this.type = type;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // Both the camelCase and the kebab-case event are fired, with the watermark type as
            // code and its id as the message text.
            backData("onClickCallBack", type, id + "");
            backData("on-click-call-back", type, id + "");
            UniLogUtils.e("点击了水印：" + type + " " + id);
        }
    }

    protected void initCacheBuffer() {
        // With previewFormat 12 and a 1280x720 preview, size is 1280*720*12/8 = 1,382,400 bytes
        // per buffer.
        int size = App.previewWidth * App.previewHeight * previewFormat / 8;
        // Ten buffers are made only when none exist, so a later change of preview size or format
        // keeps the old sizes until destroyCacheBuffer runs.
        if (bufferArray == null || bufferArray.size() == 0) {
            bufferArray = new Vector<>();
            for (int i = 0; i < 10; i++) {
                byte[] b = new byte[size];
                bufferArray.add(b);
            }
        }
    }

    protected byte[] getCacheBuffer() { //循环取用缓冲区
        if (bufferArray == null || bufferArray.size() < 1) {
            initCacheBuffer();
        }
        // Round robin: with ten buffers, calls return slots 0 through 9 and then slot 0 again, so
        // each buffer is handed out again after ten more calls.
        byte[] data = bufferArray.get(countCacheId);
        countCacheId++;
        if (countCacheId >= bufferArray.size()) {
            countCacheId = 0;
        }
        return data;
    }

    protected byte[] getCacheBuffer(final int index) {
        if (bufferArray == null || bufferArray.size() < 1) {
            initCacheBuffer();
        }
        // index must lie in 0 to size-1, or Vector throws ArrayIndexOutOfBoundsException; this
        // call does not move countCacheId.
        return bufferArray.get(index);
    }

    protected void destroyCacheBuffer() {
        if (bufferArray != null) {
            for (int i = 0; i < bufferArray.size(); i++) {
                // Slots are nulled and the vector cleared, then the field is set to null so the
                // next getCacheBuffer call allocates a fresh set.
                bufferArray.set(i, null);
            }
            bufferArray.clear();
        }
        bufferArray = null;
    }


    protected void initFilePath() {
        // Album mode writes to the public DCIM folder; otherwise files go to a mediasFiles folder
        // under the app's external files directory, created if missing.
        if (isSave2Album) {
            fileSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        } else {
            String path = mUniSDKInstance.getContext().getExternalFilesDir(null).getPath();
            File file = new File(path + File.separator + "mediasFiles" + File.separator);
            if (!file.exists()) {
                file.mkdirs();
            }
            fileSavePath = file.getPath();
        }
        UniLogUtils.e("媒体文件路径：" + fileSavePath);
    }

    /**
     *  获取拍照或拍视频文件路径
     * @param type  1 图片  2 视频  3 固定目录图片
     */
    public  static String getFullPath(int type){
        // Type 3 returns a fixed path with a new timestamp name on each call and touches neither
        // cached path.
        if(type == 3){
            return "/storage/emulated/0/Android/data/net.example.nativeplugin/files/mediasFiles/"+System.currentTimeMillis()+".jpg";
        }
        // Any type other than 1 gets an .mp4 name; for example, type 2 at millis 123456 gives
        // fileSavePath/example-123456.mp4.
        String savePath = fileSavePath + File.separator  +"example-"+ System.currentTimeMillis() + (type != 1 ? ".mp4" : ".jpg");

        // Each path is cached on first request, so repeated calls return the same name until
        // resetFullPath clears it; a type other than 1, 2 or 3 builds a name but returns the
        // cached video path as it stands.
        if(mp4SavePath == null && type == 2){
            mp4SavePath = savePath;
        }
        if(jpgSavePath == null && type == 1){
            jpgSavePath = savePath;
        }
        UniLogUtils.e("文件保存路径："+mp4SavePath+"  ： "+jpgSavePath);
        return type == 1 ? jpgSavePath : mp4SavePath;
    }

    /**
     * Type values other than 1 and 2 leave both cached paths unchanged.
     */
    public  void resetFullPath(int type){
        if(type == 1){
            jpgSavePath = null;
        }else if(type == 2){
            mp4SavePath = null;
        }
    }


    @UniComponentProp(name = "isNeedRecordModule")
    public void isNeedRecordModule(int isNeedRecordModule) {
        this.isNeedRecordModule = isNeedRecordModule;
    }

    @UniComponentProp(name = "defaultCamera")
    public void defaultCamera(int cameraType) {
        // Static, so setting it on one component changes it for all of them.
        BaseCamera.cameraType = cameraType;
    }

    //是否保存到相册
    @UniComponentProp(name = "isSave2Album")
    public void isSave2Album(String save2Album) {
        // Only the exact strings "1" and "YES" mean true; "yes", "true" or null give false.
        // initFilePath then moves fileSavePath to match.
        isSave2Album = "1".equals(save2Album) || "YES".equals(save2Album);
        initFilePath();
        UniLogUtils.e("是否保存到相册:" + save2Album);
    }

    //质量
    @UniComponentProp(name = "quality")
    public void quality(String quality) {
        this.quality = quality;
    }

    @UniComponentProp(name = "isAutoRotate")
    public void isAutoRotate(String autoRotate) {
        isAutoRotate = "1".equals(autoRotate) || "YES".equals(autoRotate);
        UniLogUtils.e("是否自动旋转:" + autoRotate);
    }

    @UniComponentProp(name = "bitRate")
    public void bitRate(int bitRate) {
        // These props write App's static encoder settings, which every component shares.
        App.bitRate = bitRate;
    }

    @UniComponentProp(name = "frameRate")
    public void frameRate(int frameRate) {
        App.FRAME_RATE = frameRate;
    }

    @UniComponentProp(name = "iframeInterval")
    public void iframeInterval(int iframeInterval) {
        App.IFRAME_INTERVAL = iframeInterval;
    }


    @UniComponentProp(name = "isAbleLandscape")
    public void isAbleLandscape(String isAbleLandscape) {
        this.isAbleLandscape = "1".equals(isAbleLandscape) || "YES".equals(isAbleLandscape);
        UniLogUtils.e("是否可支持横屏拍照:" + isAbleLandscape);
    }

    public class MyOrientationEventListener extends OrientationEventListener {
        private Context mContext;


        public MyOrientationEventListener(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public void onOrientationChanged(int rotation) {
            // Readings run from 0 to 359 degrees; an unknown reading is skipped, leaving
            // orientation and direction as they were.
            if (rotation == ORIENTATION_UNKNOWN) return;
            orientation = rotation;
            // Bands: 45–134 is right, 135–224 reverse, 225–314 left, and 315–359 or 0–44 normal; a
            // reading of 100, for example, gives right.
            if (rotation >= 225 && rotation < 315) {
                direction = "left";
            } else if (rotation >= 45 && rotation < 135) {
                direction = "right";
            } else if (rotation >= 135 && rotation < 225) {
                direction = "reverse";
            } else {
                direction = "normal";
            }
            if (orientationCallback != null) {
                // Only a change of band is sent, so small movements inside one band produce no
                // callback.
                if (!direction.equals(lastDirection)) {
                    JSONObject data = new JSONObject();
                    data.put("orientation", direction);
                    lastDirection = direction;
                    orientationCallback.invokeAndKeepAlive(data);
                }
            }
        }
    }

    public void backData(String event, int code, String message) {
        // onReceiveInfo events are dropped entirely when isShowLog is false; every other event
        // goes out.
        if ("onReceiveInfo".equals(event) && !isShowLog) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        final Map<String, Object> detail = new HashMap<>();
        detail.put("code", code);
        detail.put("message", message);
        detail.put("direction", direction);//设备获取的方向值
        detail.put("videoPath", videoSavePath);
        detail.put("imagePath", imageSavePath);
        detail.put("isSave2Album", isSave2Album);
        detail.put("timestamp", System.currentTimeMillis());
        detail.put("describe", "示例网络科技-原生相机插件升级加强版V3.2");
        data.put("detail", detail);
        // The three named events are also fired under kebab-case names, so each fires twice; any
        // other event name fires only as given.
        if ("onReceiveInfo".equals(event)) {
            fireEvent("on-receive-info", data);
        } else if ("onTakePhotoSuccess".equals(event)) {
            fireEvent("on-take-photo-success", data);
        } else if ("onRecordSuccess".equals(event)) {
            fireEvent("on-record-success", data);
        }
        fireEvent(event, data);
    }

    @UniComponentProp(name = "autoPreview")
    public void setAutoPreview(boolean autoPreview) {
        this.isAutoPreview = autoPreview;
    }

    @UniJSMethod
    public void addOrientationListener(UniJSCallback cb) {
        // Replaces any earlier callback; it is invoked with keep-alive so every later band change
        // can reuse it.
        this.orientationCallback = cb;
    }

}
