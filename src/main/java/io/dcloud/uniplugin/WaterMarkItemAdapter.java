/*
 * Shows each watermark entry as one TextView row reading "key: value", styled from optional fields
 * in its map. updateData() replaces the list contents in place and stores the corner settings.
 * onBindViewHolder reads color, background, align, fontSize, bold and alpha through DataUtil with
 * defaults, and rounds the bottom corners only on the last row.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;

import java.util.List;
import java.util.Map;

public class WaterMarkItemAdapter extends RecyclerView.Adapter<WaterMarkItemAdapter.ViewHolder> {


    /**
     * updateData() clears and refills this same list, so the list given to the constructor is
     * changed and must be mutable and non-null.
     */
    private List<Map<String,Object>> data;
    private Context context;
    /**
     * corner is the radius in pixels used by GradientDrawable. leftBottom and rightBottom act as
     * flags, and a value above 0 rounds that bottom corner.
     */
    private int corner;
    private int leftBottom;
    private int rightBottom;

    public WaterMarkItemAdapter(Context context, List<Map<String, Object>> data) {
        this.data = data;
        this.context = context;
    }

    public void updateData(List<Map<String, Object>> data,int corner,int leftBottom,int rightBottom) {
        this.corner = corner;
        this.leftBottom = leftBottom;
        this.rightBottom = rightBottom;
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_list_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, Object> map = data.get(position);
        String key = (String) map.get("key");
        String value = (String) map.get("value");

        String color = DataUtil.getStringValue(map, "color","#000000");
        // "-1" means no fill colour is set, leaving only the alpha applied.
        String background = DataUtil.getStringValue(map, "background","-1");
        String align = DataUtil.getStringValue(map, "align","left");
        int fontSize = DataUtil.getIntValue(map, "fontSize",14);
        int bold = DataUtil.getIntValue(map, "bold",0);
        int alpha = DataUtil.getIntValue(map, "alpha",50);


        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as a
        // colour name it does not know.
        holder.textView.setTextColor(Color.parseColor(color));
        // TextView.setTextSize with one argument uses sp units.
        holder.textView.setTextSize(fontSize);

        // Each bind makes a new drawable, so a recycled row never keeps the rounded corners of an
        // earlier last row.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setAlpha(Utils.getAlphaValue255(alpha));
        if(!"-1".equals(background)){
            gradientDrawable.setColor(Color.parseColor(background));
        }
        // 最后一项按设置给底部两角加圆角
        if(position == data.size()-1){
            // The radii go in x/y pairs in this order: top-left, top-right, bottom-right,
            // bottom-left. For example, corner 12 with leftBottom 1 and rightBottom 0 gives
            // {0,0,0,0,0,0,12,12}.
            if(corner > 0 && (leftBottom > 0||rightBottom>0)){
                gradientDrawable.setCornerRadii(new float[]{0,0,0,0,rightBottom>0?corner:0,rightBottom>0?corner:0,leftBottom>0?corner:0,leftBottom>0?corner:0});
            }
        }
        holder.textView.setBackground(gradientDrawable);
        // Any align other than "left" or "center" becomes right-aligned. Each case sets its
        // gravity, so a recycled view does not keep the one it had before.
        if(!"left".equals(align)){
            if("center".equals(align)){
                holder.textView.setGravity(Gravity.CENTER);
            }else{
                holder.textView.setGravity(Gravity.RIGHT);
            }
        }else{
            holder.textView.setGravity(Gravity.LEFT);
        }
        // Bold is set on or off for each item, so a recycled view does not stay bold.
        holder.textView.getPaint().setFakeBoldText(bold>0);

        // A null or empty key shows the value alone. A null value is shown as the text "null" by
        // string concatenation.
        String keyPrefix = "";
        if (null!=key && !"".equals(key)){
            keyPrefix = key+": ";
        }
        holder.textView.setText(keyPrefix+value);
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list, though updateData() would throw on one.
        if(data==null){
            return 0;
        }
        return data.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder{

        private TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Requires the inflated layout_list_item to contain a TextView with id textView.
            textView = itemView.findViewById(R.id.textView);
        }
    }
}
