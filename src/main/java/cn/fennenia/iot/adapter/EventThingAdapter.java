/*
 * Lists devices for a single choice, marking the row at the index given to the constructor with a
 * check icon.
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
import cn.fennenia.iot.xmpp.IotDevice;

import java.util.ArrayList;

public class EventThingAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<IotDevice> eventthings;
    int index;

    public EventThingAdapter(Context context,
                             ArrayList<IotDevice> eventthings,int index) {
        this.context = context;
        this.eventthings = eventthings;
        this.index = index;
    }

    @Override
    public int getCount() {
        return eventthings.size();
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
        SensorHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.permission_edit_item, null);
            holder = new SensorHolder((ImageView) convertView
                    .findViewById(R.id.check),
                    (TextView) convertView.findViewById(R.id.permission_name));
            convertView.setTag(holder);
        } else {
            holder = (SensorHolder) convertView.getTag();
        }
        // A device of type 999 shows the shared all-device text instead of its own name.
        if (eventthings.get(position).getType()!=999) {
            holder.cameraName.setText(eventthings.get(position).getName());
        }else{
            holder.cameraName.setText(R.string.all_device);
        }
        // The check is set visible or gone on every bind, so a reused row never keeps the mark of
        // another position.
        if (position==index){
            holder.icon.setVisibility(View.VISIBLE);
        }else{
            holder.icon.setVisibility(View.GONE);
        }

        return convertView;
    }
}
