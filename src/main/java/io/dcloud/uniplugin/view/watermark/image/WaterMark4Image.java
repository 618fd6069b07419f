/*
 * Shows a base64-encoded picture as a watermark with a rounded, coloured border, placed at an edge
 * or at the centre of its RelativeLayout parent. Each updateData call decodes the image, rounds
 * its corners through BitmapUtil and draws the border as this view's background. It then sizes the
 * inner ImageView and this container and rewrites the parent's layout rules and margins. The
 * position strings it stores are what the base class reads when the device turns.
 */
package io.dcloud.uniplugin.view.watermark.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

/**
 * 图片水印
 */
public class WaterMark4Image extends BaseWaterMark implements WaterMarkCallBack {

    //图片 view
    private ImageView iconView;

    public WaterMark4Image(Context context) {
        super(context);
        iconView = new ImageView(context);
    }

    @Override
    protected boolean isMoveWhenRotate() {
        // Returning true makes each landscape turn shift this view so it stays against its chosen
        // edges, measured by its own size since it is its own panel.
        return true;
    }

    @Override
    protected View getWaterMarkPanelView() {
        return this;
    }

    @Override
    public void updateData(Map<String, Object> data) {
        String base64 = DataUtil.getStringValue(data, "base64");
        // Missing or empty data returns at once, leaving any image, border and position from an
        // earlier call in place.
        if (base64 == null || "".equals(base64)) {
            return;
        }
        // Only the PNG and JPEG data-URL prefixes are removed; the rest is decoded as plain
        // base64.
        base64 = base64.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

        //提取属性，根据密度值适配
        int corner = (int) (DataUtil.getIntValue(data, "corner", 0) * density);//图片圆角
        // The width and height are used as raw pixels and are not scaled by density, unlike
        // corner. Without them the image and its container wrap the image's own size.
        int watermarkWidth = DataUtil.getIntValue(data, "width", ViewGroup.LayoutParams.WRAP_CONTENT);//图片宽度
        int watermarkHeight = DataUtil.getIntValue(data, "height", ViewGroup.LayoutParams.WRAP_CONTENT);//图片高度
        // Border width defaults to 4 and, like width and height, is in raw pixels. The corner
        // radius is the only size multiplied by density, so corner 8 at density 3 gives 24.
        int borderW = DataUtil.getIntValue(data, "borderWidth", 4);//边框宽度
        // Each corner flag rounds its corner when above 0, both in the bitmap given to fillet and
        // in the border radii.
        int cornerLeftTop = DataUtil.getIntValue(data, "cornerLeftTop", 0);//左上角是否圆角；0 不圆角，1 圆角
        int cornerLeftBottom = DataUtil.getIntValue(data, "cornerLeftBottom", 0);//左下角是否圆角；0 不圆角，1 圆角
        int cornerRightTop = DataUtil.getIntValue(data, "cornerRightTop", 0);//右上角是否圆角；0 不圆角，1 圆角
        int cornerRightBottom = DataUtil.getIntValue(data, "cornerRightBottom", 0);//右下角是否圆角；0 不圆角，1 圆角
        int watermarkAlpha = DataUtil.getIntValue(data, "alpha", 0);//水印透明度
        int borderAlpha = DataUtil.getIntValue(data, "borderAlpha", 0);//边框透明度
        String borderColor = DataUtil.getStringValue(data, "borderColor", "#E00300");//边框颜色
        positionHorizontal = DataUtil.getStringValue(data, "positionHorizontal", "right");//水平位置
        positionVertical = DataUtil.getStringValue(data, "positionVertical", "top");//垂直位置

        //处理 bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        bitmap = BitmapUtil.fillet(bitmap, corner, cornerLeftTop, cornerRightTop, cornerRightBottom, cornerLeftBottom, watermarkAlpha);

        //容器
        setGravity(Gravity.CENTER);

        //边框
        GradientDrawable roundRectShape = new GradientDrawable();
        // GradientDrawable reads the radii as x, y pairs for top-left, top-right, bottom-right and
        // bottom-left, so each flag sets two entries to the scaled corner or to 0.
        float[] radiusArray = new float[8];
        if (cornerLeftTop > 0) {
            radiusArray[0] = radiusArray[1] = corner;//图片圆角
        } else {
            radiusArray[0] = radiusArray[1] = 0;//图片圆角
        }
        if (cornerRightTop > 0) {
            radiusArray[2] = radiusArray[3] = corner;//图片圆角
        } else {
            radiusArray[2] = radiusArray[3] = 0;//图片圆角
        }
        if (cornerRightBottom > 0) {
            radiusArray[4] = radiusArray[5] = corner;//图片圆角
        } else {
            radiusArray[4] = radiusArray[5] = 0;//图片圆角
        }
        if (cornerLeftBottom > 0) {
            radiusArray[6] = radiusArray[7] = corner;//图片圆角
        } else {
            radiusArray[6] = radiusArray[7] = 0;//图片圆角
        }
        roundRectShape.setAlpha(Utils.getAlphaValue255(borderAlpha));//边框透明度
        roundRectShape.setCornerRadii(radiusArray);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot read,
        // which ends updateData before the image is set.
        roundRectShape.setStroke(borderW, Color.parseColor(borderColor));//边框宽度、边框颜色
        setBackground(roundRectShape);//赋值

        //图片view
        iconView.setTag("iconView");
        iconView.setImageBitmap(bitmap);//赋图
        // iconView is added on the first call only; a later updateData on the same instance reuses it.
        if (iconView.getParent() == null) {
            addView(iconView);
        }
        // After addView the ImageView carries default layout params from this RelativeLayout, so p
        // is not null here.
        ViewGroup.LayoutParams p = iconView.getLayoutParams();
        p.width = watermarkWidth;
        p.height = watermarkHeight;
        iconView.setLayoutParams(p);

        // This view must already sit in a RelativeLayout, as addViewToSurfaceView arranges, before
        // updateData runs. With no parent these params are null, and with another parent type the
        // cast fails.
        LayoutParams params = (LayoutParams) this.getLayoutParams();
        // Negative values are the WRAP_CONTENT or MATCH_PARENT markers and pass through unchanged.
        // A real size adds the border once, so width 200 with border 4 makes the container 204
        // wide.
        params.width = watermarkWidth < 0 ? watermarkWidth : watermarkWidth + borderW;
        params.height = watermarkHeight < 0 ? watermarkHeight : watermarkHeight + borderW;

        //处理位置信息
        int horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
        // An unknown horizontal value keeps ALIGN_PARENT_RIGHT, and an unknown vertical value
        // keeps ALIGN_PARENT_TOP.
        switch (positionHorizontal) {
            case "right":
                horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            case "center":
                horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
                break;
            case "left":
                horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
        }

        int verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
        switch (positionVertical) {
            case "top":
                verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
                break;
            case "bottom":
                verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            case "center":
                verticalRule = RelativeLayout.CENTER_VERTICAL;
                break;
        }
        // The rules of an earlier update are removed first, so a new position replaces the old one.
        for (int rule : new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_VERTICAL}) {
            params.removeRule(rule);
        }
        params.addRule(horizontalRule);
        params.addRule(verticalRule);

        //偏移量
        int offsetLeft = DataUtil.getIntValue(data, "offsetLeft", 0);
        int offsetBottom = DataUtil.getIntValue(data, "offsetBottom", 0);
        int offsetRight = DataUtil.getIntValue(data, "offsetRight", 0);
        int offsetTop = DataUtil.getIntValue(data, "offsetTop", 0);
        // Offsets become margins in raw pixels and are not scaled by density.
        params.leftMargin = offsetLeft;
        params.bottomMargin = offsetBottom;
        params.rightMargin = offsetRight;
        params.topMargin = offsetTop;
        // Setting the params again makes the parent lay the view out with the new size, rules and
        // margins.
        setLayoutParams(params);

    }

    @Override
    public String getWaterMarkName() {
        return this.getClass().getName();
    }

    @Override
    public void initWaterMark() {

    }

}
