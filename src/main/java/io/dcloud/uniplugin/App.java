package io.dcloud.uniplugin;

/**
 * 插件共享的尺寸与录像参数
 */
public class App {
    //预览视图（保存图片）的宽高
    public static int saveWidth;
    public static int saveHeight;
    //页面窗口的宽高
    public static int windowWidth;
    public static int windowHeight;
    //相机预览分辨率
    public static int previewWidth;
    /**
     * Recording frames are NV21 of this size: previewWidth * previewHeight * 3 / 2 bytes.
     */
    public static int previewHeight;
    //码率等级，码率 = 宽 * 高 * 等级
    public static int bitRate = 1;
    //帧率
    public static int FRAME_RATE = 25;
    //关键帧间隔（秒）
    public static int IFRAME_INTERVAL = 1;
}
