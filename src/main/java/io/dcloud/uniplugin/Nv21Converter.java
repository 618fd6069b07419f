/*
 * Turns one NV21 frame into a width x height RGBA allocation with RenderScript's YUV-to-RGB
 * intrinsic. The context and the script are made once per converter and reused for each frame.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

/**
 * NV21 转 RGBA，录像时给帧叠加水印前使用
 */
public class Nv21Converter {
    private final RenderScript rs;
    private final ScriptIntrinsicYuvToRGB yuvToRgb;

    public Nv21Converter(Context context) {
        rs = RenderScript.create(context);
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    }

    /**
     * 返回 width x height 的 RGBA_8888 Allocation，由调用方 copyTo 到同尺寸的 bitmap
     */
    public synchronized Allocation nv21ToBitmap(byte[] nv21, int width, int height) {
        // The input holds one U8 element per NV21 byte. For 640x480 that is 640*480*3/2 = 460800.
        Allocation in = Allocation.createTyped(rs, new Type.Builder(rs, Element.U8(rs)).setX(nv21.length).create(), Allocation.USAGE_SCRIPT);
        Allocation out = Allocation.createTyped(rs, new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).create(), Allocation.USAGE_SCRIPT);
        in.copyFrom(nv21);
        yuvToRgb.setInput(in);
        yuvToRgb.forEach(out);
        // Only the input is freed here. The returned allocation stays the caller's to destroy.
        in.destroy();
        return out;
    }
}
