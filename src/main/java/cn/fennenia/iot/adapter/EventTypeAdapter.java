/*
 * Shows event action names from a list of strings, with a header and divider above positions 0 and
 * 2 and an icon picked by matching each row's text. Sections are fixed by position, so the order
 * of the caller's list decides which rows fall under which header.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fennenia.iot.R;

import java.util.List;

public class EventTypeAdapter extends BaseAdapter {
    private Context context;
    private List<String> data;

    public EventTypeAdapter(Context context,
                            List<String> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.eventtype_item, null);
            // The first view is cast to ImageView so that the four-argument EventHolder
            // constructor filling icon, title, s_title and divider is chosen.
            holder = new EventHolder((ImageView) convertView
                    .findViewById(R.id.icon),
                    (TextView) convertView.findViewById(R.id.text),
                    (TextView) convertView.findViewById(R.id.item_title),
                    convertView.findViewById(R.id.item_divider));
            convertView.setTag(holder);
        } else {
            holder = (EventHolder) convertView.getTag();
        }
        holder.title.setText(data.get(position));
        // Position 0 gets the header "事件类型" and position 2 "快捷方式"; every other row hides header
        // and divider so reused rows do not keep them.
        if (position==0||position==2){
            holder.s_title.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            if (position==0){
                holder.s_title.setText("事件类型");
            }else if (position==2){
                holder.s_title.setText("快捷方式");
            }

        }else{
            holder.s_title.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
        // Icons are matched by comparing the row text with string resources, except the capture
        // icon, which matches a fixed literal; text matching none of them keeps the background of
        // the reused row.
        if (data.get(position).equals(context.getText(R.string.smsthing))) {
            holder.icon.setBackgroundResource(R.drawable.trigger_sms);
        } else if (data.get(position).equals(context.getText(R.string.messagething))) {
            holder.icon.setBackgroundResource(R.drawable.trigger_message);
        } else if (data.get(position).equals(context.getText(R.string.device_ctl))) {
            holder.icon.setBackgroundResource(R.drawable.trigger_switch);
        } else if (data.get(position).equals(context.getText(R.string.eventthing))) {
            holder.icon.setBackgroundResource(R.drawable.trigger_trigger);
        } else if (data.get(position).equals("视频抓图")) {
            holder.icon.setBackgroundResource(R.drawable.capture);
        }


        return convertView;
    }
}
