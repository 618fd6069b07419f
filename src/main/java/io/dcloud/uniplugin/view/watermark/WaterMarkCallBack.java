package io.dcloud.uniplugin.view.watermark;

import java.util.Map;

/**
 * Watermark views implement this so they can be identified, filled with data and released.
 */
public interface WaterMarkCallBack {

    /**
     * 获取水印 名称
     *
     * @return
     */
    String getWaterMarkName();

    /**
     * 初始化水印
     */
    void initWaterMark();

    /**
     * 更新数据
     *
     * @param data
     */
    void updateData(Map<String, Object> data);

    /**
     * 销毁水印，释放资源，清理内存
     */
    void destroyWaterMark();

}
