/*
 * Renders a checkable list of units and preset points. Each map carries "type" ("unit" or
 * "preset"), the object under a key of the same name, and a Boolean under "checked". getView sets
 * the name and a green or plain check image, and recycles rows through a RelationHolder kept as
 * the view tag.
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
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Unit;

import java.util.HashMap;
import java.util.List;

public class CommandControlUnitAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String, Object>> units;

    public CommandControlUnitAdapter(Context context,
                                     List<HashMap<String, Object>> units) {
        this.context = context;
        this.units = units;
    }

    @Override
    public int getCount() {
        return units.size();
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
        if (units.get(position).get("type").equals("unit")) {
            Unit unit = (Unit) units.get(position).get("unit");
            holder.title.setText(unit.getName());
        } else if (units.get(position).get("type").equals("preset")) {
            // Unlike the device adapter, each kind here has its own key, "unit" or "preset".
            PresetPoint preset = (PresetPoint) units.get(position).get("preset");
            holder.title.setText(preset.getName());
        }

        // "checked" must be a non-null Boolean since it is unboxed. Both branches set the
        // background, so recycled rows never keep a stale check.
        if ((Boolean) units.get(position).get("checked")) {
            holder.arrow
                    .setBackgroundResource(R.drawable.global_check_green_on);
        } else {
            holder.arrow.setBackgroundResource(R.drawable.global_check_off);
        }

        return convertView;
    }

}
