/*
 * Renders a checkable list of devices and scenes. Each map carries "type" ("device" or "scene"),
 * the object itself under "device", and a Boolean under "checked". getView sets the name and a
 * green or plain check image. Rows are recycled through a RelationHolder kept as the view tag.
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
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;

import java.util.HashMap;
import java.util.List;

public class CommandControlDeviceAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, Object>> hashMaps;

    public CommandControlDeviceAdapter(Context context,
                                       List<HashMap<String, Object>> units) {
        this.context = context;
        this.hashMaps = units;
    }

    @Override
    public int getCount() {
        return hashMaps.size();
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
        RelationHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.check_item, null);
            holder = new RelationHolder(
                    (ImageView) convertView.findViewById(R.id.icon),
                    (TextView) convertView.findViewById(R.id.device_name),
                    (ImageView) convertView.findViewById(R.id.check));
            convertView.setTag(holder);
        } else {
            holder = (RelationHolder) convertView.getTag();
        }
        // "type" must be present, because equals is called on it. Other values leave the title as
        // the recycled view had it.
        if (hashMaps.get(position).get("type").equals("device")) {
            Device device = (Device) hashMaps.get(position).get("device");
            holder.title.setText(device.getName());
        } else if (hashMaps.get(position).get("type").equals("scene")) {
            // Scenes are stored under the same "device" key as devices and are told apart only by
            // "type".
            Scene scene = (Scene) hashMaps.get(position).get("device");
            holder.title.setText(scene.getName());
        }

        // "checked" must hold a non-null Boolean because the cast is unboxed. The image is set as
        // the background of the view found under R.id.check.
        if ((Boolean) hashMaps.get(position).get("checked")) {
            holder.arrow
                    .setBackgroundResource(R.drawable.global_check_green_on);
        } else {
            holder.arrow.setBackgroundResource(R.drawable.global_check_off);
        }

        return convertView;
    }
}
