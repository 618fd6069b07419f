/*
 * Shows a watermark made of one styled text tag. The constructor inflates the tag layout and finds
 * the text view and its frame container. updateData then reads each setting from a map, using a
 * default when a key is absent. It builds a rounded background for the text, places the text by
 * margins inside the frame, and makes this view wrap its content. The text view is the panel view
 * handed to the base class.
 */
package io.dcloud.uniplugin.view.watermark.tag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

public class WaterMark4Tag extends BaseWaterMark implements WaterMarkCallBack {

	private TextView textTag;
	private FrameLayout mWaterMarkLayout;

	public WaterMark4Tag(Context context) {
		super(context);
		addView(LayoutInflater.from(context).inflate(R.layout.layout_water_mark_tag, null));
		textTag = findViewById(R.id.txtTag);
		mWaterMarkLayout = findViewById(R.id.mWaterMarkLayout);
	}

	@Override
	public void initWaterMark() {

	}

	@Override
	protected boolean isMoveWhenRotate() {
		return false;
	}

	@Override
	protected View getWaterMarkPanelView() {
		return textTag;
	}

	@Override
	public void updateData(Map<String, Object> dataSetting) {
		// Nothing is styled when the inflated layout has no frame container.
		if (mWaterMarkLayout == null) {
			return;
		}
		String text = DataUtil.getStringValue(dataSetting, "text", "");
		String textColor = DataUtil.getStringValue(dataSetting, "textColor", "");
		String textAlign = DataUtil.getStringValue(dataSetting, "textAlign", "center");
		String bgColor = DataUtil.getStringValue(dataSetting, "bgColor", "");
		String borderColor = DataUtil.getStringValue(dataSetting, "borderColor", "");
		int borderWidth = DataUtil.getIntValue(dataSetting, "borderWidth", 0);
		int fontWeight = DataUtil.getIntValue(dataSetting, "bold", 0);
		int fontSize = DataUtil.getIntValue(dataSetting, "fontSize", 30);
		int x = DataUtil.getIntValue(dataSetting, "x", 0);
		int y = DataUtil.getIntValue(dataSetting, "y", 0);
		int opacity = DataUtil.getIntValue(dataSetting, "alpha", 255);
		int borderRadius = DataUtil.getIntValue(dataSetting, "radius", 0);
		// The radius is scaled by the inherited density, so radius 4 at density 2.0 gives 8 pixels
		// on every corner.
		borderRadius = (int) (borderRadius * density);

		textTag.getPaint().setFakeBoldText(fontWeight > 0);

		// The size is in scaled pixels, the TextView default unit, so the default 30 means 30sp.
		textTag.setTextSize(fontSize);
		// The text is parsed as HTML, so simple tags in it can style parts of the tag.
		textTag.setText(Html.fromHtml(text));

		GradientDrawable drawable = new GradientDrawable();
		// An empty colour string keeps the drawable's default fill; any other value must be a
		// colour Color.parseColor accepts, or it throws.
		if (!"".equals(bgColor)) {
			drawable.setColor(Color.parseColor(bgColor));
		}
		drawable.setAlpha(Utils.getAlphaValue255(opacity));
		drawable.setCornerRadii(new float[]{borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius});
		if (!"".equals(borderColor)) {
			// Unlike the radius, the border width is passed as raw pixels with no density scaling.
			drawable.setStroke(borderWidth, Color.parseColor(borderColor));
		}

		// Any textAlign other than "center" or "right" falls back to left.
		int gravity = Gravity.LEFT;
		if ("center".equals(textAlign)) {
			gravity = Gravity.CENTER;
		} else if ("right".equals(textAlign)) {
			gravity = Gravity.RIGHT;
		}
		textTag.setGravity(gravity);
		textTag.setBackground(drawable);
		if (!"".equals(textColor)) {
			textTag.setTextColor(Color.parseColor(textColor));
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The x and y settings offset the tag in pixels from the frame's top-left corner.
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		textTag.setLayoutParams(layoutParams);

		// The cast needs this view's layout params to already be RelativeLayout params.
		RelativeLayout.LayoutParams orgLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		orgLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		orgLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		this.setLayoutParams(orgLayoutParams);
	}

	@Override
	public String getWaterMarkName() {
		return this.getClass().getName();
	}
}
