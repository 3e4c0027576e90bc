/*
 * Lists Units, one row each, showing the unit's name, a fixed "type" label and a readable type
 * name that GSUtil.translatetype builds from the type and extype. Views are inflated once and then
 * recycled through a SensorHolder stored as the view tag.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.util.GSUtil;

import java.util.List;

public class ChildAddressAdapter extends BaseAdapter {

    private List<Unit> units = null;
    private Context context;

    public ChildAddressAdapter(Context context, List<Unit> units) {
        this.units = units;
        this.context = context;
    }

    @Override
    public int getCount() {
        return units.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null and every id is 0; callers read from the list given to the
        // constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Unit unit = units.get(position);
        SensorHolder holder = null;
        // A recycled view reuses the holder from its tag. All three texts are rewritten below, so
        // no earlier row's text remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sensors_item, null);
            holder = new SensorHolder(
                    (TextView) convertView.findViewById(R.id.title),
                    (TextView) convertView.findViewById(R.id.s_title),
                    (TextView) convertView.findViewById(R.id.type),
                    (TextView) convertView.findViewById(R.id.action1),
                    (TextView) convertView.findViewById(R.id.action2));
            convertView.setTag(holder);
        } else {
            holder = (SensorHolder) convertView.getTag();
        }
        holder.title.setText(unit.getName());
        holder.s_title.setText(R.string.type);
        holder.type.setText(GSUtil.translatetype(unit.getType(), unit.getExtype(), context));
        return convertView;
    }

}
