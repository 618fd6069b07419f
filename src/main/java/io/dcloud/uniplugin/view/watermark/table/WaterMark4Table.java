/*
 * Draws a table-style watermark panel: a header row and data rows built from a parameter map,
 * styled with colors, alignment, rounded corners and a border, then placed inside its parent by
 * alignment rules and margins. newInstance hands out one shared panel per context. Each updateData
 * call first reads every setting with a default and calls initViews, which creates or reuses the
 * header cells and row layouts. It then fills in the text and styling and builds three
 * GradientDrawables: the header background, the last-row corner shape, and the outer stroked
 * background. The tableHead and tableData arrays persist between calls, so cell views are reused
 * while the counts stay the same.
 */
package io.dcloud.uniplugin.view.watermark.table;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.List;
import java.util.Map;

/**
 * 表格水印面板
 */
public class WaterMark4Table extends BaseWaterMark implements WaterMarkCallBack {

    /**
     * A single shared panel is kept for the context it was built in, so every caller of
     * newInstance with that context gets the same view and its cached rows.
     */
    protected static WaterMark4Table instance;

    /**
     * Later calls with the same context return the existing panel; another context, such as a new
     * Activity, gets a new panel, and the old one stops listening to the orientation.
     */
    public static WaterMark4Table newInstance(Context context) {
        // The context is compared by identity, not equals, so only the very same Context object
        // reuses the panel.
        if (instance == null || instance.context != context) {
            if (instance != null) {
                instance.destroyWaterMark();
            }
            instance = new WaterMark4Table(context);
        }
        return instance;
    }

    /**
     * Used to create the header and row views in initViews, and compared in newInstance to decide
     * reuse.
     */
    private Context context;
    /**
     * Outer container that receives the stroked, rounded background drawable.
     */
    private LinearLayout mWaterMarkLayout;

    /**
     * Header row whose children are exactly the TextViews in tableHead.
     */
    private LinearLayout mWaterMarkTableTitle;
    /**
     * Null until an update supplies tableHead; after that its length equals the last header list
     * size.
     */
    private TextView[] tableHead;

    private LinearLayout mWaterMarkTableList;
    /**
     * One horizontal LinearLayout per data row, each a child of mWaterMarkTableList in the same
     * order.
     */
    private LinearLayout[] tableData;

    /**
     * Private, so panels are only obtained through newInstance.
     */
    private WaterMark4Table(Context context) {
        super(context);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_water_mark_table, null);
        addView(view);
        mWaterMarkLayout = findViewById(R.id.mWaterMarkLayout);
        mWaterMarkTableTitle = findViewById(R.id.mWaterMarkTableTitle);
        mWaterMarkTableList = findViewById(R.id.mWaterMarkTableList);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateData(Map<String, Object> params) {
        // Heights and width are put straight into layout params as pixels; only corner, below, is
        // scaled by density.
        int tableCellHeight = DataUtil.getIntValue(params, "tableCellHeight", 60);
        int tableHeadHeight = DataUtil.getIntValue(params, "tableHeadHeight", 100);
        // A missing tableHead or tableData key leaves the list null, so initViews skips it and the
        // fill loops run zero times, keeping the earlier cells.
        List<String> tableHeadList = null;
        if (params.get("tableHead") != null) {
            tableHeadList = (List<String>) params.get("tableHead");
        }
        List<List<String>> tableDataList = null;
        if (params.get("tableData") != null) {
            tableDataList = (List<List<String>>) params.get("tableData");
        }
        int viewWidth = DataUtil.getIntValue(params, "width", 500);
        int borderWidth = DataUtil.getIntValue(params, "borderWidth", 4);
        // Must run before the styling loops, which index tableHead and tableData by the list
        // positions and need arrays of matching size.
        initViews(tableHeadList, tableDataList, tableCellHeight);
        String tableHeadAlign = DataUtil.getStringValue(params, "tableHeadAlign", "center");
        String tableHeadColor = DataUtil.getStringValue(params, "tableHeadColor", "#ffffff");
        int tableHeadAlpha = DataUtil.getIntValue(params, "tableHeadAlpha", 0);
        int tableHeadBold = DataUtil.getIntValue(params, "tableHeadBold", 1);
        int tableHeadFontSize = DataUtil.getIntValue(params, "tableHeadFontSize", 15);

        String borderColor = DataUtil.getStringValue(params, "borderColor", "#ffffff");
        // Scaled by the inherited density and truncated; for example, corner 8 with density 2.0
        // gives 16 pixels.
        int corner = (int) (DataUtil.getIntValue(params, "corner", 0) * density);
        // Each flag enables its corner when greater than zero; zero or less gives that corner a
        // radius of 0.
        int cornerLeftTop = DataUtil.getIntValue(params, "cornerLeftTop", 1);
        int cornerLeftBottom = DataUtil.getIntValue(params, "cornerLeftBottom", 1);
        int cornerRightTop = DataUtil.getIntValue(params, "cornerRightTop", 1);
        int cornerRightBottom = DataUtil.getIntValue(params, "cornerRightBottom", 1);
        int offsetLeft = DataUtil.getIntValue(params, "offsetLeft", 0);
        int offsetRight = DataUtil.getIntValue(params, "offsetRight", 0);
        int offsetTop = DataUtil.getIntValue(params, "offsetTop", 0);
        int offsetBottom = DataUtil.getIntValue(params, "offsetBottom", 0);
        int alpha = DataUtil.getIntValue(params, "alpha", 0);

        int tableCellFontSize = DataUtil.getIntValue(params, "tableCellFontSize", 13);
        int tableCellBold = DataUtil.getIntValue(params, "tableCellBold", 0);
        String tableCellColor = DataUtil.getStringValue(params, "tableCellColor", "#ffffff");
        String tableCellAlign = DataUtil.getStringValue(params, "tableCellAlign", "center");

        String background = DataUtil.getStringValue(params, "background", "#ffffff");
        String tableHeadBackground = DataUtil.getStringValue(params, "tableHeadBackground", "#e00300");

        // Stored in inherited fields and read again by the position switches at the end of this
        // method.
        positionHorizontal = DataUtil.getStringValue(params, "positionHorizontal", "left");
        positionVertical = DataUtil.getStringValue(params, "positionVertical", "center");
        //表头处理
        for (int i = 0, len = tableHeadList == null ? 0 : tableHeadList.size(); i < len; i++) {
            String headText = tableHeadList.get(i);
            // A null entry shows as empty text. tableHead has the list's length here because
            // initViews just matched it.
            tableHead[i].setText(headText == null ? "" : headText);
            if ("left".equals(tableHeadAlign)) {
                tableHead[i].setGravity(Gravity.LEFT);
            } else if ("right".equals(tableHeadAlign)) {
                tableHead[i].setGravity(Gravity.RIGHT);
            } else {
                tableHead[i].setGravity(Gravity.CENTER);
            }
            tableHead[i].getPaint().setFakeBoldText(tableHeadBold > 0);
            tableHead[i].setTextColor(Color.parseColor(tableHeadColor));
            // The int is taken in the TextView default unit, scaled pixels.
            tableHead[i].setTextSize(tableHeadFontSize);
        }
        //表头背景处理
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Header radii are shrunk by half the border so the header fits inside the stroke's curve;
        // with corner 16 and borderWidth 4 the radius is 16 - 2 = 14, and a corner of 2 or less
        // becomes 0.
        int cornerLeftTopR = cornerLeftTop > 0 ? corner : 0;
        int cornerRightTopR = cornerRightTop > 0 ? corner : 0;
        int borderTopLeftR = cornerLeftTopR > borderWidth / 2 ? cornerLeftTopR - borderWidth / 2 : 0;
        int borderTopRightR = cornerRightTopR > borderWidth / 2 ? cornerRightTopR - borderWidth / 2 : 0;
        gradientDrawable.setColor(Color.parseColor(tableHeadBackground));
        gradientDrawable.setAlpha(Utils.getAlphaValue255(tableHeadAlpha));
        // Radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left; only
        // the top two are rounded.
        gradientDrawable.setCornerRadii(new float[]{
                borderTopLeftR, borderTopLeftR, borderTopRightR, borderTopRightR,
                0, 0, 0, 0
        });
        mWaterMarkTableTitle.setBackground(gradientDrawable);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) mWaterMarkTableTitle.getLayoutParams();
        // Worked example: width 500 and border 4 give 492, and the 4-pixel margins keep the header
        // inside the stroke on three sides.
        titleParams.width = viewWidth - borderWidth * 2;
        titleParams.height = tableHeadHeight;
        titleParams.topMargin = borderWidth;
        titleParams.leftMargin = borderWidth;
        titleParams.rightMargin = borderWidth;
        mWaterMarkTableTitle.setLayoutParams(titleParams);

        //表格内容处理
        for (int i = 0, len = tableDataList == null ? 0 : tableDataList.size(); i < len; i++) {
            List<String> rowData = tableDataList.get(i);
            LinearLayout tableDataLayout = tableData[i];
            LinearLayout.LayoutParams tempParams = (LinearLayout.LayoutParams) tableDataLayout.getLayoutParams();
            tableDataLayout.setLayoutParams(tempParams);

            // Only the last row gets bottom radii. The drawable has no color set, so it defines
            // only the corner shape for that row.
            if (i == len - 1) {
                GradientDrawable bottomDrawable = new GradientDrawable();
                int bottomLeftR = cornerLeftBottom > 0 ? corner : 0;
                int bottomRightR = cornerRightBottom > 0 ? corner : 0;
                bottomDrawable.setCornerRadii(new float[]{
                        0, 0, 0, 0,
                        bottomRightR, bottomRightR, bottomLeftR, bottomLeftR
                });
                tableDataLayout.setBackground(bottomDrawable);
            }

            // Each row has as many cells as its own list holds; initViews rebuilt the rows when
            // that changed.
            for (int j = 0, len2 = rowData.size(); j < len2; j++) {
                // Safe to index by j because initViews rebuilds the rows whenever a row's cell
                // count differs from its list.
                TextView tempText = (TextView) tableDataLayout.getChildAt(j);
                tempText.setText(rowData.get(j));
                if ("left".equals(tableCellAlign)) {
                    tempText.setGravity(Gravity.LEFT);
                } else if ("right".equals(tableCellAlign)) {
                    tempText.setGravity(Gravity.RIGHT);
                } else {
                    tempText.setGravity(Gravity.CENTER);
                }
                tempText.setTextSize(tableCellFontSize);
                tempText.getPaint().setFakeBoldText(tableCellBold > 0);
                tempText.setTextColor(Color.parseColor(tableCellColor));
            }
        }
        // No height is set, so the list's height comes from its rows, whose cells carry
        // tableCellHeight.
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) mWaterMarkTableList.getLayoutParams();
        listParams.width = viewWidth - borderWidth * 2;
        listParams.bottomMargin = borderWidth;
        listParams.leftMargin = borderWidth;
        listParams.rightMargin = borderWidth;
        mWaterMarkTableList.setLayoutParams(listParams);

        // 设置背景
        gradientDrawable = new GradientDrawable();
        int cornerLeftBottomR = cornerLeftBottom > 0 ? corner : 0;
        int cornerRightBottomR = cornerRightBottom > 0 ? corner : 0;
        gradientDrawable.setColor(Color.parseColor(background));
        gradientDrawable.setAlpha(Utils.getAlphaValue255(alpha));
        gradientDrawable.setCornerRadii(new float[]{
                cornerLeftTopR, cornerLeftTopR, cornerRightTopR, cornerRightTopR,cornerRightBottomR, cornerRightBottomR, cornerLeftBottomR, cornerLeftBottomR
        });
        gradientDrawable.setStroke(borderWidth, Color.parseColor(borderColor));
        mWaterMarkLayout.setBackground(gradientDrawable);

        // 按水平和垂直位置设置 RelativeLayout 对齐规则及偏移
        RelativeLayout.LayoutParams waterMarkLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        waterMarkLayoutParams.width = viewWidth;
        // Any value other than center or right falls through to the left edge.
        int horizontal = RelativeLayout.ALIGN_PARENT_LEFT;
        switch (positionHorizontal) {
            case "center":
                horizontal = RelativeLayout.CENTER_HORIZONTAL;
            break;
            case "right":
                horizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            default:
                horizontal = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
        }
        // The default read above is center, but any unrecognized value, including left, ends up at
        // the bottom.
        int vertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
        switch (positionVertical) {
            case "center":
                vertical = RelativeLayout.CENTER_VERTICAL;
            break;
            case "top":
                vertical = RelativeLayout.ALIGN_PARENT_TOP;
                break;
            default:
                vertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
        }
        // The rules of an earlier update are removed first, so a new position replaces the old one.
        for (int rule : new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_HORIZONTAL,
                RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_VERTICAL}) {
            waterMarkLayoutParams.removeRule(rule);
        }
        waterMarkLayoutParams.addRule(horizontal);
        waterMarkLayoutParams.addRule(vertical);
        // Margins are raw pixels. Each one offsets the panel from the parent edge it is aligned
        // to; for example, offsetRight only moves it when aligned right.
        waterMarkLayoutParams.leftMargin = offsetLeft;
        waterMarkLayoutParams.bottomMargin = offsetBottom;
        waterMarkLayoutParams.rightMargin = offsetRight;
        waterMarkLayoutParams.topMargin = offsetTop;
        setLayoutParams(waterMarkLayoutParams);
    }

    /**
     * Creates or reuses the header cells and row layouts so their counts match the incoming lists.
     * It changes only structure, not text styling, which updateData applies afterwards.
     */
    private void initViews(List<String> tableHeadList, List<List<String>> tableDataList, int tableCellHeight) {
        // The header cells are built when the array is still null or the tableHead list has another
        // length; otherwise later updates reuse them.
        if (tableHeadList != null && (tableHead == null || tableHead.length != tableHeadList.size())) {
            tableHead = new TextView[tableHeadList.size()];
            mWaterMarkTableTitle.removeAllViews();
            for (int i = 0; i < tableHead.length; i++) {
                tableHead[i] = new TextView(context);
                // Placeholder shown until updateData sets the real header text.
                tableHead[i].setText("N/A");
                mWaterMarkTableTitle.addView(tableHead[i]);
                // The params are read only after addView, because addView gives the TextView
                // LinearLayout's default params; before that, getLayoutParams would be null.
                LinearLayout.LayoutParams tempParams = (LinearLayout.LayoutParams) tableHead[i].getLayoutParams();
                // Weight 1 with width 0 splits the row evenly; for example, 492 pixels across 4
                // columns gives each about 123.
                tempParams.weight = 1;
                tempParams.width = 0;
                tableHead[i].setLayoutParams(tempParams);
                tableHead[i].setSingleLine(true);
                tableHead[i].setLines(1);
                tableHead[i].setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        // The rows are built again only when the row count or a row's cell count differs from the
        // last build, and tableCellHeight is applied only at that point.
        boolean rebuildRows = tableDataList != null && (tableData == null || tableData.length != tableDataList.size());
        // The loop runs only while the counts match so far. If earlier rows had 3 and 3 cells and
        // the new lists have 3 and 4, the second row sets rebuildRows to true and the loop stops.
        for (int i = 0; !rebuildRows && tableDataList != null && i < tableData.length; i++) {
            rebuildRows = tableData[i].getChildCount() != tableDataList.get(i).size();
        }
        if (rebuildRows) {
            tableData = new LinearLayout[tableDataList.size()];
            // Old rows are removed before the new ones are added, so the list never holds stale
            // children alongside the new array.
            mWaterMarkTableList.removeAllViews();
            for (int i = 0; i < tableDataList.size(); i++) {
                LinearLayout tempLayout = new LinearLayout(context);
                tempLayout.setOrientation(LinearLayout.HORIZONTAL);
                // Centers the cells within the row when their combined size is less than the
                // row's.
                tempLayout.setGravity(Gravity.CENTER);
                List<String> rowData = tableDataList.get(i);
                for (int j = 0; j < rowData.size(); j++) {
                    TextView tempText = new TextView(context);
                    tempLayout.addView(tempText);
                    tempText.setSingleLine(true);
                    tempText.setLines(1);
                    tempText.setEllipsize(TextUtils.TruncateAt.END);
                    // As with the header, the params exist only after addView. Here the height is
                    // fixed to tableCellHeight as well.
                    LinearLayout.LayoutParams tempParams = (LinearLayout.LayoutParams) tempText.getLayoutParams();
                    tempParams.weight = 1;
                    tempParams.width = 0;
                    tempParams.height = tableCellHeight;
                    tempText.setLayoutParams(tempParams);
                }
                tableData[i] = tempLayout;
                mWaterMarkTableList.addView(tableData[i]);
            }
        }
    }


    /**
     * The panel itself is the view handed to the base class.
     */
    @Override
    protected View getWaterMarkPanelView() {
        return this;
    }


    /**
     * The fully qualified class name, so every instance reports the same name.
     */
    @Override
    public String getWaterMarkName() {
        return this.getClass().getName();
    }

    /**
     * Overrides the base-class hook with a constant true.
     */
    @Override
    protected boolean isMoveWhenRotate() {
        return true;
    }

    /**
     * Left empty: the views are inflated in the constructor and filled on each updateData call.
     */
    @Override
    public void initWaterMark() {
    }
}
