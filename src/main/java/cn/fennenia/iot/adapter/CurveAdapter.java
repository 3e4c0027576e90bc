/*
 * Builds one row per entry of a list of string-keyed maps for a sensor value curve, placing max
 * and min markers, value labels and bars horizontally through left margins taken from each map's
 * pixel positions. getView reuses rows through a holder kept in the view tag, so a visual property
 * set in one branch must be reset in the other, or the next reused row keeps it. Each map is read
 * by key: "showtype" ("diagram" or "histogram"), "useable", "ismax" and "ismin" as strings, and
 * "max_pos", "min_pos", "max_val" and "min_val" as Double.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.DashedLineView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * 传感器变化曲线adapter
 */
public class CurveAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, Object>> helps;
    /**
     * Pixel sizes computed once in the constructor with GSUtil.dip2px: bottomh and margin from
     * 30dp, radius from 3dp; every marker margin below adds bottomh as a common left offset.
     */
    private int bottomh;
    private int radius;
    private int margin;


    public CurveAdapter(Context context, List<HashMap<String, Object>> helps) {
        this.context = context;
        this.helps = helps;
        bottomh = GSUtil.dip2px(context, 30);
        radius = GSUtil.dip2px(context, 3);
        margin = GSUtil.dip2px(context, 30);
    }

    @Override
    public int getCount() {
        return helps.size();
    }

    @Override
    public Object getItem(int position) {
        return helps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SensorHolder holder;
        // A null convertView means a new row, which is inflated with its holder stored in the tag;
        // otherwise the holder comes back from the tag, so id lookups happen once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.curve_item, null);
            holder = new SensorHolder((ImageView) convertView
                    .findViewById(R.id.maxpos),
                    (TextView) convertView.findViewById(R.id.maxvalue),
                    (ImageView) convertView.findViewById(R.id.minpos),
                    (TextView) convertView.findViewById(R.id.minvalue),
                    (TextView) convertView.findViewById(R.id.scale),
                    (ImageView) convertView.findViewById(R.id.maxpost),
                    (ImageView) convertView.findViewById(R.id.minpost),
                    (DashedLineView) convertView.findViewById(R.id.center_dashed),
                    (DashedLineView) convertView.findViewById(R.id.divider_dashed));
            convertView.setTag(holder);
        } else {
            holder = (SensorHolder) convertView.getTag();
        }
        // The bottom label is 1-based when the list has exactly 12, 30 or 31 entries and 0-based
        // for any other size: 12 entries show 1..12, 24 entries show 0..23.
        if (helps.size() == 12
                || helps.size() == 30 || helps.size() == 31) {
            holder.action2.setText(position + 1 + "");
        } else {
            holder.action2.setText(position + "");
        }
        // Map values are compared by calling equals on them, so a missing "showtype" or "useable"
        // key throws NullPointerException; a showtype other than the two names leaves both dashed
        // lines as the reused row had them.
        if (helps.get(position).get("showtype").equals("diagram")) {
            holder.dashed.setVisibility(View.VISIBLE);
            holder.dividerdashed.setVisibility(View.GONE);
        } else if (helps.get(position).get("showtype").equals("histogram")) {
            holder.dashed.setVisibility(View.GONE);
            holder.dividerdashed.setVisibility(View.VISIBLE);
        }
        if (helps.get(position).get("useable").equals("true")) {
            // A missing position key fails when unboxing to double, and a value that is not a
            // Double fails on the cast.
            double max_margin = (Double) (helps.get(position).get("max_pos"));
            double min_margin = (Double) (helps.get(position).get("min_pos"));
            holder.s_title.setVisibility(View.VISIBLE);
            holder.action1.setVisibility(View.VISIBLE);
            if (helps.get(position).get("showtype").equals("diagram")){
                holder.icon.setVisibility(View.VISIBLE);
                holder.arrow.setVisibility(View.VISIBLE);
                holder.maxpost.setVisibility(View.GONE);
                holder.minpost.setVisibility(View.GONE);
                holder.action1.setTextColor(context.getResources().getColor(R.color.minpoint));
                // Diagram mode puts the max label's left margin back to 0, undoing the offset a
                // histogram row may have left on a reused view.
                RelativeLayout.LayoutParams max_val = (RelativeLayout.LayoutParams) holder.s_title.getLayoutParams();
                max_val.setMargins(0, 0, 0, 0);
                holder.s_title.setLayoutParams(max_val);
            }else if (helps.get(position).get("showtype").equals("histogram")){
                holder.icon.setVisibility(View.GONE);
                holder.arrow.setVisibility(View.GONE);
                holder.maxpost.setVisibility(View.VISIBLE);
                holder.minpost.setVisibility(View.VISIBLE);
                holder.action1.setTextColor(context.getResources().getColor(R.color.White));
                double max = (Double) (helps.get(position).get("max_pos"));
                RelativeLayout.LayoutParams max_val = (RelativeLayout.LayoutParams) holder.s_title.getLayoutParams();
                // The max label starts at the bar end: max_pos is rounded by DecimalFormat("0")
                // and parsed back to int, so with max_pos 120.4 and bottomh 60px the margin is
                // 180px.
                max_val.setMargins(Integer.parseInt(new DecimalFormat("0").format(max))+bottomh, 0, 0, 0);
                holder.s_title.setLayoutParams(max_val);
            }
            holder.s_title.setText("" + (Double) (helps.get(position).get("max_val")));
            holder.action1.setText("" + (Double) (helps.get(position).get("min_val")));
            // A maximum gets green text and a shape background; otherwise the background is
            // cleared so a reused row loses an earlier highlight.
            if (helps.get(position).get("ismax").equals("true")) {
                holder.s_title.setTextColor(context.getResources().getColor(R.color.sensor_green));
                holder.s_title.setBackgroundResource(R.drawable.shape_max);

            } else {
                holder.s_title.setTextColor(context.getResources().getColor(R.color.maxpoint));
                holder.s_title.setBackground(null);
            }
            // When ismin is "true" this overrides the colour chosen above; the margin is rounded
            // min_pos minus margin plus bottomh, e.g. 80 - 60 + 60 = 80px, and a non-minimum label
            // gets 10px more, 90px.
            if (helps.get(position).get("ismin").equals("true")) {
                holder.action1.setTextColor(context.getResources().getColor(R.color.sensor_green));
                holder.action1.setBackgroundResource(R.drawable.shape_max);
                RelativeLayout.LayoutParams min_val = (RelativeLayout.LayoutParams) holder.action1.getLayoutParams();
                min_val.setMargins(Integer.parseInt(new DecimalFormat("0").format(min_margin)) - margin+bottomh, 0, 0, 0);
                holder.action1.setLayoutParams(min_val);
            } else {
                RelativeLayout.LayoutParams min_val = (RelativeLayout.LayoutParams) holder.action1.getLayoutParams();
                min_val.setMargins(Integer.parseInt(new DecimalFormat("0").format(min_margin)) - margin + 10+bottomh, 0, 0, 0);
                holder.action1.setLayoutParams(min_val);
                // The per-showtype colour is set again because a reused row may still carry the
                // green minimum colour.
                if (helps.get(position).get("showtype").equals("diagram")){
                    holder.action1.setTextColor(context.getResources().getColor(R.color.minpoint));
                    holder.action1.setBackground(null);
                }else{
                    holder.action1.setTextColor(context.getResources().getColor(R.color.White));
                    holder.action1.setBackground(null);
                }
            }
            // Markers sit at their rounded positions plus bottomh, moved left by radius; with
            // min_pos 80, bottomh 60px and radius 6px the min marker's margin is 134px.
            RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) holder.icon
                    .getLayoutParams();
            imgParams.setMargins(Integer.parseInt(new DecimalFormat("0").format(max_margin))+bottomh-radius, 0, 0, 0);
            holder.icon.setLayoutParams(imgParams);
            RelativeLayout.LayoutParams minParams = (RelativeLayout.LayoutParams) holder.arrow
                    .getLayoutParams();
            minParams.setMargins(Integer.parseInt(new DecimalFormat("0").format(min_margin))+bottomh-radius, 0, 0, 0);
            holder.arrow.setLayoutParams(minParams);

            // Bar widths are the rounded positions and are set in both modes, though the bars are
            // visible only in histogram mode.
            RelativeLayout.LayoutParams postParams = (RelativeLayout.LayoutParams) holder.maxpost.getLayoutParams();
            postParams.width = Integer.parseInt(new DecimalFormat("0").format(max_margin));
            holder.maxpost.setLayoutParams(postParams);

            RelativeLayout.LayoutParams minpost = (RelativeLayout.LayoutParams) holder.minpost.getLayoutParams();
            minpost.width = Integer.parseInt(new DecimalFormat("0").format(min_margin));
            holder.minpost.setLayoutParams(minpost);
        } else {
            // An entry whose "useable" is not "true" hides markers, labels and bars but keeps its
            // scale label and dashed lines.
            holder.icon.setVisibility(View.GONE);
            holder.s_title.setVisibility(View.GONE);
            holder.action1.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.GONE);
            holder.maxpost.setVisibility(View.GONE);
            holder.minpost.setVisibility(View.GONE);
        }
        return convertView;
    }
}
