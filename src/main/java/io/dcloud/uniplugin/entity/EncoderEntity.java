/*
 * Carries a watermark bitmap, a byte payload, and a flag saying whether the payload is usable.
 */
package io.dcloud.uniplugin.entity;

import android.graphics.Bitmap;

public class EncoderEntity {

    public Bitmap waterMark;
    //标记字段，说明data是否可用
    public boolean  valid;
    public byte[] data;
}
