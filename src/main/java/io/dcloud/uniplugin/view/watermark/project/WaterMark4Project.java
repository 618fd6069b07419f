/*
 * Builds a project-style watermark panel: a title bar with an optional icon on the left or right
 * and a text title, above a list of content rows, placed inside a RelativeLayout parent.
 * newInstance keeps one static view per context. The constructor inflates the layout and connects
 * the list to a WaterMarkItemAdapter. updateData then reads one settings map and, in a single
 * pass, styles the icon, the title bar, the panel background, the list content, the width and the
 * position. updateData casts the view's layout params to RelativeLayout.LayoutParams, so it has to
 * run after the view has been added to a RelativeLayout.
 */
package io.dcloud.uniplugin.view.watermark.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;

import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.WaterMarkItemAdapter;
import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Also serves as its own WaterMarkCallBack.
 */
public class WaterMark4Project extends BaseWaterMark implements WaterMarkCallBack {

    /**
     * Static, so it holds the last built view and, through it, that view's context until
     * newInstance replaces it.
     */
    protected static WaterMark4Project instance;

    protected WaterMarkItemAdapter adapter;
    /**
     * The adapter is built with this empty list. Later content arrives through adapter.updateData
     * rather than through this field.
     */
    protected List<Map<String, Object>> contentList = new ArrayList<>();

    // 水印项目名
    private TextView mWaterMarkTitle;
    private RecyclerView mWaterMarkItemList;
    private LinearLayout mWaterMarkLayout;
    private LinearLayout mWaterMarkTitleBarLayout;
    private ImageView leftTitleIcon;
    private ImageView rightTitleIcon;

    private WaterMark4Project(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_water_mark_project, null);
        addView(view);
        mWaterMarkTitle = findViewById(R.id.mWaterMarkTitle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        adapter = new WaterMarkItemAdapter(context, contentList);
        mWaterMarkItemList = findViewById(R.id.mWaterMarkItemList);
        // Turns a finished tap on the list into a click on the whole watermark view, so a click
        // listener set on the watermark fires even though the RecyclerView takes the touch. Every
        // other event returns false, which leaves scrolling and the rest to the RecyclerView.
        mWaterMarkItemList.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                return callOnClick();
            }
            return false;
        });
        mWaterMarkItemList.setLayoutManager(layoutManager);
        mWaterMarkItemList.setAdapter(adapter);
        mWaterMarkLayout = findViewById(R.id.mWaterMarkLayout);
        mWaterMarkTitleBarLayout = findViewById(R.id.mWaterMarkTitleBarLayout);
        leftTitleIcon = findViewById(R.id.leftTitleIcon);
        rightTitleIcon = findViewById(R.id.rightTitleIcon);
    }

    /**
     * One shared instance per context: later calls with the same context return the view built
     * then; another context, such as a new Activity, gets a new view, and the old one stops
     * listening to the orientation.
     */
    public static WaterMark4Project newInstance(Context context) {
        if (instance == null || instance.getContext() != context) {
            if (instance != null) {
                instance.destroyWaterMark();
            }
            instance = new WaterMark4Project(context);
        }
        return instance;
    }

    /**
     * 初始化水印
     */
    @Override
    public void initWaterMark() {

    }

    @Override
    public void updateData(Map<String, Object> csData) {
        // An empty map changes nothing, so the view keeps whatever an earlier update set.
        if (csData.isEmpty()) {
            return;
        }
        // Only the shared radius is multiplied by density. The four per-corner values are not
        // scaled, because they act only as switches: a value above 0 gives that corner the radius.
        // For example, corner 8 at density 2 rounds each switched-on corner by 16 pixels.
        int corner = (int) (DataUtil.getIntValue(csData, "corner", 0) * density);
        int cornerLeftTop = DataUtil.getIntValue(csData, "cornerLeftTop", 0);
        int cornerLeftBottom = DataUtil.getIntValue(csData, "cornerLeftBottom", 0);
        int cornerRightTop = DataUtil.getIntValue(csData, "cornerRightTop", 0);
        int cornerRightBottom = DataUtil.getIntValue(csData, "cornerRightBottom", 0);
        // 水印标题图标
        Object icon = csData.get("icon");
        if (icon != null) {
            Map iconData = (Map) icon;
            if (iconData != null) {
                String base64 = DataUtil.getStringValue(iconData, "base64");
                if (base64 != null && !"".equals(base64)) {
                    // Only the PNG and JPEG data-URI prefixes are stripped; any other prefix stays
                    // in the string that goes to Base64.decode.
                    base64 = base64.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
                    byte[] decode = Base64.decode(base64, Base64.DEFAULT);
                    int iconWidth = DataUtil.getIntValue(iconData, "width", 108);
                    // Without a "height" key the icon view is square, 108 by 108 pixels when neither
                    // key is given.
                    int height = DataUtil.getIntValue(iconData, "height", iconWidth);
                    int iconCorner = (int) (DataUtil.getIntValue(iconData, "iconCorner", 0) * density);
                    int iconCornerLeftTop = DataUtil.getIntValue(iconData, "iconCornerLeftTop", 0);
                    int iconCornerLeftBottom = DataUtil.getIntValue(iconData, "iconCornerLeftBottom", 0);
                    int iconCornerRightTop = DataUtil.getIntValue(iconData, "iconCornerRightTop", 0);
                    int iconCornerRightBottom = DataUtil.getIntValue(iconData, "iconCornerRightBottom", 0);
                    int iconAlpha = DataUtil.getIntValue(iconData, "iconAlpha", 0);
                    String position = DataUtil.getStringValue(iconData, "position", "left");
                    // The icon's own corner radius is scaled by density, but its width and height
                    // below are used as raw pixels.
                    Bitmap bitmap = BitmapUtil.fillet(BitmapFactory.decodeByteArray(decode, 0, decode.length), iconCorner, iconCornerLeftTop, iconCornerRightTop, iconCornerRightBottom, iconCornerLeftBottom, iconAlpha);
                    // Both icons are hidden first so only one can show. Any position other than
                    // "left" puts the icon on the right.
                    leftTitleIcon.setVisibility(View.GONE);
                    rightTitleIcon.setVisibility(View.GONE);
                    ImageView targetView = "left".equals(position) ? leftTitleIcon : rightTitleIcon;
                    targetView.setImageBitmap(bitmap);
                    targetView.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, height));
                    targetView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            leftTitleIcon.setVisibility(View.GONE);
            rightTitleIcon.setVisibility(View.GONE);
        }

        String title = DataUtil.getStringValue(csData, "title", null);
        if (title != null && !"".equals(title)) {
            String titleColor = DataUtil.getStringValue(csData, "titleColor", "#ffffff");
            // "-1" works as a "no colour" marker: the title bar drawable then gets no fill colour,
            // and only its corners and alpha are set.
            String titleBackground = DataUtil.getStringValue(csData, "titleBackground", "-1");
            int titleFontSize = DataUtil.getIntValue(csData, "titleFontSize", 16);
            int titleBold = DataUtil.getIntValue(csData, "titleBold", 0);
            int titleAlpha = DataUtil.getIntValue(csData, "titleAlpha", 25);
            String titleAlign = DataUtil.getStringValue(csData, "titleAlign", "center");

            mWaterMarkTitleBarLayout.setVisibility(View.VISIBLE);
            mWaterMarkTitle.setVisibility(View.VISIBLE);
            mWaterMarkTitle.setText(title);
            mWaterMarkTitle.setTextSize(titleFontSize);
            mWaterMarkTitle.getPaint().setFakeBoldText(titleBold > 0);
            mWaterMarkTitle.setTextColor(Color.parseColor(titleColor));
            // An unknown alignment string matches no case and leaves the gravity from the previous
            // update.
            switch (titleAlign) {
                case "left":
                    mWaterMarkTitle.setGravity(Gravity.LEFT);
                    break;
                case "center":
                    mWaterMarkTitle.setGravity(Gravity.CENTER);
                    break;
                case "right":
                    mWaterMarkTitle.setGravity(Gravity.RIGHT);
                    break;
            }
            GradientDrawable drawable = new GradientDrawable();
            // The title bar rounds only its top corners, and only when a radius exists and at
            // least one top switch is on. Its bottom edge stays square so it meets the list below.
            if (corner > 0 && (cornerLeftTop > 0 || cornerRightTop > 0)) {
                int leftTopRadius = cornerLeftTop > 0 ? corner : 0;
                int rightTopRadius = cornerRightTop > 0 ? corner : 0;
                drawable.setCornerRadii(new float[]{leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius, 0, 0, 0, 0});
            }
            drawable.setAlpha(Utils.getAlphaValue255(titleAlpha));
            if (!"-1".equals(titleBackground)) {
                drawable.setColor(Color.parseColor(titleBackground));
            }
            mWaterMarkTitleBarLayout.setBackground(drawable);

        } else {
            // The title bar is hidden only when there is neither a title nor an icon; with an icon
            // alone it shows to hold the icon.
            if (icon == null) {
                mWaterMarkTitleBarLayout.setVisibility(View.GONE);
            } else {
                mWaterMarkTitleBarLayout.setVisibility(View.VISIBLE);
            }
            mWaterMarkTitle.setVisibility(View.GONE);
        }
        // Width is a raw pixel value with a default of 500, written straight into the layout
        // params further down.
        int width = DataUtil.getIntValue(csData, "width", 500);
        int alpha = DataUtil.getIntValue(csData, "alpha", 60);
        int borderWidth = DataUtil.getIntValue(csData, "borderWidth", 0);
        int borderAlpha = DataUtil.getIntValue(csData, "borderAlpha", 0);
        String borderColor = DataUtil.getStringValue(csData, "borderColor", "-1");
        String background = DataUtil.getStringValue(csData, "background", "-1");
        GradientDrawable drawable = new GradientDrawable();
        int leftTopRadius = cornerLeftTop > 0 ? corner : 0;
        int leftBottomRadius = cornerLeftBottom > 0 ? corner : 0;
        int rightTopRadius = cornerRightTop > 0 ? corner : 0;
        int rightBottomRadius = cornerRightBottom > 0 ? corner : 0;
        drawable.setAlpha(Utils.getAlphaValue255(borderAlpha));
        // GradientDrawable takes radii clockwise from top-left as x/y pairs, so the order is
        // left-top, right-top, right-bottom, left-bottom.
        drawable.setCornerRadii(new float[]{leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius, rightBottomRadius, rightBottomRadius, leftBottomRadius, leftBottomRadius});
        if (borderWidth > 0 && !"-1".equals(borderColor)) {
            // borderAlpha goes into the stroke colour, so it still holds after the panel alpha
            // below.
            int color = Color.parseColor(borderColor);
            // For example, a fully opaque border colour with a getAlphaValue255 result of 128
            // gives a stroke alpha of 255*128/255 = 128.
            drawable.setStroke(borderWidth, Color.argb(Color.alpha(color) * Utils.getAlphaValue255(borderAlpha) / 255, Color.red(color), Color.green(color), Color.blue(color)));
        }
        if (!"-1".equals(background)) {
            drawable.setColor(Color.parseColor(background));
        }
        // This replaces the alpha set from borderAlpha above, so "alpha" (default 60) applies to the
        // whole panel, and borderAlpha only through the stroke colour.
        drawable.setAlpha(Utils.getAlphaValue255(alpha));
        mWaterMarkLayout.setBackground(drawable);

        // "content" has to be present and non-empty, since its first element is read without a
        // check. The first row's map, owned by the caller, gets its "key" set to the empty string.
        List contentData = (List) csData.get("content");

        ((Map) contentData.get(0)).put("key", "");
        // Along with the rows, the adapter receives the scaled radius and the two bottom-corner
        // switches that the title bar leaves square.
        adapter.updateData(contentData, corner, cornerLeftBottom, cornerRightBottom);

        // The cast and the field writes below change the view's current params object; they take
        // effect only once setLayoutParams is called at the end.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = width;
        // Stored in the base class fields. Note the defaults: a missing key gives "left" and
        // "center", while an unrecognised value falls through to the initial rules below.
        positionHorizontal = DataUtil.getStringValue(csData, "positionHorizontal", "left");
        positionVertical = DataUtil.getStringValue(csData, "positionVertical", "center");
        // 设置初始位置- positionHorizontal
        int targetPositionHorizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
        switch (positionHorizontal) {
            case "left":
                targetPositionHorizontal = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case "center":
                targetPositionHorizontal = RelativeLayout.CENTER_HORIZONTAL;
                break;
            case "right":
                targetPositionHorizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
        }
        int targetPositionVertical = RelativeLayout.ALIGN_PARENT_TOP;
        switch (positionVertical) {
            case "top":
                targetPositionVertical = RelativeLayout.ALIGN_PARENT_TOP;
                break;
            case "center":
                targetPositionVertical = RelativeLayout.CENTER_VERTICAL;
                break;
            case "bottom":
                targetPositionVertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
        }
        // The rules of an earlier update are removed first, so a new position replaces the old one.
        for (int rule : new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_BOTTOM}) {
            layoutParams.removeRule(rule);
        }
        layoutParams.addRule(targetPositionHorizontal);
        layoutParams.addRule(targetPositionVertical);
        // All four margins are raw pixels with a default of 25. They are set whatever the
        // alignment is.
        int offsetLeft = DataUtil.getIntValue(csData, "offsetLeft", 25);
        int offsetBottom = DataUtil.getIntValue(csData, "offsetBottom", 25);
        int offsetRight = DataUtil.getIntValue(csData, "offsetRight", 25);
        int offsetTop = DataUtil.getIntValue(csData, "offsetTop", 25);
        layoutParams.leftMargin = offsetLeft;
        layoutParams.bottomMargin = offsetBottom;
        layoutParams.rightMargin = offsetRight;
        layoutParams.topMargin = offsetTop;
        LogUtils.e("水印宽度：" + width);
        // Hands the changed params back so the parent lays the view out again with the new width,
        // rules and margins.
        setLayoutParams(layoutParams);
    }

    @Override
    public String getWaterMarkName() {
        // The fully qualified class name serves as this watermark's name.
        return getClass().getName();
    }

    @Override
    protected boolean isMoveWhenRotate() {
        return true;
    }

    @Override
    protected View getWaterMarkPanelView() {
        // The panel is the inner layout that updateData gives its background drawable, not this
        // outer view.
        return mWaterMarkLayout;
    }

    @Override
    public void destroyWaterMark() {
        super.destroyWaterMark();
    }
}
