/*
 * Checks the watermark panels added to the view's mWaterMarkRootView: a titled text list, a table,
 * tags and images, each found by its view tag. Page data is parsed with fastjson. list casts a
 * JSON array to maps for the tag and image setters, and png builds a base64 PNG data URI. The
 * tests cover shown content, bottom-corner rounding, later updates replacing earlier ones, tables
 * that change shape, an image's natural size, fresh panels for a new page, and the type codes and
 * indexes of click events.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import io.dcloud.uniplugin.example.PageHost;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class WaterMarkTest extends CameraTestBase {
    private static String png() {
        return png(2);
    }

    /**
     * Encodes a side x side ARGB bitmap, left fully transparent, as a PNG data URI. PNG is
     * lossless, so the quality of 100 has no effect.
     */
    private static String png(int side) {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String json) {
        return (List<Map<String, Object>>) (List<?>) JSON.parseArray(json);
    }

    private RelativeLayout root() {
        return host.view.findViewById(R.id.mWaterMarkRootView);
    }

    @Test
    public void eachWaterMarkShowsItsContentAndGoesWithEmptyData() {
        startPreview();
        camera.setTextWaterMark(JSON.parseObject("{title:'日志', content:[{key:'k', value:'一'},{key:'时间', value:'二'}]}"));
        WaterMark4Project project = root().findViewWithTag(WaterMark4Project.class.getName());
        assertEquals("日志", ((TextView) project.findViewById(R.id.mWaterMarkTitle)).getText().toString());
        // The two content rows become two items in the project panel's list.
        assertEquals(2, ((RecyclerView) project.findViewById(R.id.mWaterMarkItemList)).getAdapter().getItemCount());

        camera.setTableWaterMark(JSON.parseObject("{tableHead:['名称','数量'], tableData:[['钢筋','12']]}"));
        WaterMark4Table table = root().findViewWithTag(WaterMark4Table.class.getName());
        assertTrue(table.findViewById(R.id.mWaterMarkTableTitle) instanceof LinearLayout);
        // The head cells become children of a LinearLayout; child 1 is the second head cell.
        assertEquals("数量", ((TextView) ((LinearLayout) table.findViewById(R.id.mWaterMarkTableTitle)).getChildAt(1)).getText().toString());

        camera.setTagWaterMark(list("[{text:'甲'},{text:'乙'}]"));
        // Tag views are tagged tag0, tag1 and so on in order, so tag1 holds the second text.
        WaterMark4Tag tag = root().findViewWithTag("tag1");
        assertEquals("乙", ((TextView) tag.findViewById(R.id.txtTag)).getText().toString());

        camera.setImageWaterMark(list("[{base64:'" + png() + "', width:20, height:20}]"));
        // The second image update replaces the first. The icon keeps the decoded 2-pixel bitmap
        // but takes the newer width of 30.
        camera.setImageWaterMark(list("[{base64:'" + png() + "', width:30, height:30}]"));
        WaterMark4Image image = root().findViewWithTag("img0");
        ImageView icon = image.findViewWithTag("iconView");
        assertEquals(2, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(30, icon.getLayoutParams().width);
        // The five children are the text panel, the table, two tags and one image.
        assertEquals(5, root().getChildCount());

        // Empty or null data removes each panel, leaving the root with no children.
        camera.setTextWaterMark(new JSONObject());
        camera.setTableWaterMark(null);
        camera.setTagWaterMark(new ArrayList<>());
        camera.setImageWaterMark(null);
        assertEquals(0, root().getChildCount());
    }

    @Test
    public void theTableRoundsOnlyTheBottomCornerThatIsOn() {
        startPreview();
        // With corner 40, the left-bottom flag off and the right-bottom flag on, both the outer
        // layout and the last row round only the right-bottom corner.
        camera.setTableWaterMark(JSON.parseObject("{corner:40, cornerLeftBottom:0, cornerRightBottom:1, tableHead:['名称','数量'], tableData:[['钢筋','12']]}"));
        WaterMark4Table table = root().findViewWithTag(WaterMark4Table.class.getName());
        ViewGroup rows = table.findViewById(R.id.mWaterMarkTableList);
        for (View view : new View[]{table.findViewById(R.id.mWaterMarkLayout), rows.getChildAt(rows.getChildCount() - 1)}) {
            // Clockwise from the left-top: right-bottom is 4 and 5, left-bottom 6 and 7.
            float[] radii = ((GradientDrawable) view.getBackground()).getCornerRadii();
            assertTrue(radii[4] > 0 && radii[5] > 0);
            assertEquals(0, radii[6], 0);
            assertEquals(0, radii[7], 0);
        }
    }

    @Test
    public void laterUpdatesReplaceWhatTheEarlierOnesSet() {
        startPreview();
        camera.setImageWaterMark(list("[{base64:'" + png() + "'},{base64:'" + png() + "'}]"));
        // A later update with fewer items removes the surplus views, so img1 and tag1 disappear.
        camera.setImageWaterMark(list("[{base64:'" + png() + "'}]"));
        camera.setTagWaterMark(list("[{text:'甲'},{text:'乙'}]"));
        camera.setTagWaterMark(list("[{text:'丙'}]"));
        assertNull(root().findViewWithTag("img1"));
        assertNull(root().findViewWithTag("tag1"));

        // The first updates set a left position with centred, bold content. The later ones set a
        // right position and a title with plain content, and the panels must not keep the earlier
        // alignment, boldness or position.
        camera.setTextWaterMark(JSON.parseObject("{positionHorizontal:'left', content:[{value:'一', align:'center', bold:1}]}"));
        camera.setTableWaterMark(JSON.parseObject("{positionHorizontal:'left', tableHead:['名称'], tableData:[['钢筋']]}"));
        idle(20);
        camera.setTextWaterMark(JSON.parseObject("{title:'日志', positionHorizontal:'right', content:[{value:'二'}]}"));
        camera.setTableWaterMark(JSON.parseObject("{positionHorizontal:'right', tableHead:['名称'], tableData:[['钢筋']]}"));
        idle(20);
        WaterMark4Project project = root().findViewWithTag(WaterMark4Project.class.getName());
        // The title bar shows once a title is given.
        assertEquals(View.VISIBLE, project.findViewById(R.id.mWaterMarkTitleBarLayout).getVisibility());
        TextView item = (TextView) ((RecyclerView) project.findViewById(R.id.mWaterMarkItemList)).getChildAt(0);
        assertEquals("二", item.getText().toString());
        assertEquals(Gravity.LEFT, item.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertFalse(item.getPaint().isFakeBoldText());
        for (View view : new View[]{project, root().findViewWithTag(WaterMark4Table.class.getName())}) {
            // Unset RelativeLayout rules read 0. On both panels, ALIGN_PARENT_LEFT must be cleared
            // and ALIGN_PARENT_RIGHT set.
            int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
            assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
            assertNotEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        }
    }

    @Test
    public void theTableTakesUpdatesOfAnyShape() {
        startPreview();
        // Updates with only data, or only a head, must not fail. The last one, with three head
        // cells and two rows of two cells, is shown in full.
        camera.setTableWaterMark(JSON.parseObject("{tableData:[['钢筋']]}"));
        camera.setTableWaterMark(JSON.parseObject("{tableHead:['名称']}"));
        camera.setTableWaterMark(JSON.parseObject("{tableHead:['名称','数量','单位'], tableData:[['钢筋','12'],['水泥','30']]}"));
        WaterMark4Table table = root().findViewWithTag(WaterMark4Table.class.getName());
        ViewGroup head = table.findViewById(R.id.mWaterMarkTableTitle);
        ViewGroup rows = table.findViewById(R.id.mWaterMarkTableList);
        assertEquals("单位", ((TextView) head.getChildAt(2)).getText().toString());
        assertEquals(2, rows.getChildCount());
        // Row 1, cell 1 is the second row's count.
        assertEquals("30", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString());
    }

    @Test
    public void anImageWithoutASizeShowsWhole() {
        startPreview();
        // With no width or height given, the panel is laid out at the image's own 40 pixels.
        camera.setImageWaterMark(list("[{base64:'" + png(40) + "'}]"));
        idle(20);
        assertEquals(40, root().findViewWithTag("img0").getWidth());
    }

    @Test
    public void aNewPageGetsItsOwnPanels() {
        startPreview();
        camera.setTableWaterMark(JSON.parseObject("{tableHead:['名称'], tableData:[['钢筋']]}"));
        camera.setTextWaterMark(JSON.parseObject("{content:[{value:'一'}]}"));
        // After the first page is destroyed, a new PageHost's panels must be built with that
        // page's own activity as their context.
        camera.onActivityDestroy();
        PageHost next = new PageHost();
        next.camera.setTableWaterMark(JSON.parseObject("{tableHead:['名称'], tableData:[['钢筋']]}"));
        next.camera.setTextWaterMark(JSON.parseObject("{content:[{value:'一'}]}"));
        RelativeLayout nextRoot = next.view.findViewById(R.id.mWaterMarkRootView);
        assertSame(next.activity, nextRoot.findViewWithTag(WaterMark4Table.class.getName()).getContext());
        assertSame(next.activity, nextRoot.findViewWithTag(WaterMark4Project.class.getName()).getContext());
        next.camera.onActivityDestroy();
    }

    @Test
    public void aClickOnAWaterMarkFiresItsTypeAndIndex() {
        startPreview();
        camera.setTagWaterMark(list("[{text:'甲'},{text:'乙'}]"));
        root().findViewWithTag("tag1").performClick();
        // Tag clicks report code 4 with the tag's index as a string, under both the camel-case and
        // the hyphenated event names. An image click reports 2, and the text panel reports 1 with
        // index 0.
        assertEquals(4, host.last("onClickCallBack").get("code"));
        assertEquals("1", host.last("onClickCallBack").get("message"));
        assertEquals(4, host.last("on-click-call-back").get("code"));

        camera.setImageWaterMark(list("[{base64:'" + png() + "'}]"));
        root().findViewWithTag("img0").performClick();
        assertEquals(2, host.last("onClickCallBack").get("code"));

        camera.setTextWaterMark(JSON.parseObject("{title:'日志', content:[{value:'一'}]}"));
        root().findViewWithTag(WaterMark4Project.class.getName()).performClick();
        assertEquals(1, host.last("onClickCallBack").get("code"));
        assertEquals("0", host.last("onClickCallBack").get("message"));
    }
}
