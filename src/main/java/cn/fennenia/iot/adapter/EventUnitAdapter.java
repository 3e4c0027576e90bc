/*
 * Shows a single-choice list backed by either units or preset points, marking the row at index
 * with a check. Units take precedence: presets are read only when units is null, and with both
 * null the list is empty.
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

import java.util.List;

public class EventUnitAdapter extends BaseAdapter {
    private Context context;
    private List<Unit> units;
    private List<PresetPoint> presets;
    private int index;

    public EventUnitAdapter(Context context,
                            List<Unit> units,List<PresetPoint> presets,int index) {
        this.context = context;
        this.units = units;
        this.presets = presets;
        this.index = index;
    }

    /**
     * Stores the new selected position only; rows show it the next time getView runs, so the
     * caller has to refresh the list.
     */
    public void setselect(int index){
        this.index=index;
    }

    public int getSelect(){
        return index;
    }

    @Override
    public int getCount() {
        int count=0;
        if (units!=null){
            count = units.size();
        }else if (presets!=null){
            count = presets.size();
        }
        return count;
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
        RelationHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.select_item, null);
            holder = new RelationHolder((ImageView) convertView
                    .findViewById(R.id.icon),
                    (TextView) convertView.findViewById(R.id.device_name),
                    (ImageView) convertView.findViewById(R.id.check));
            convertView.setTag(holder);
        } else {
            holder = (RelationHolder) convertView.getTag();
        }
        // Names come from the same list that getCount chose, keeping row count and content in
        // step.
        if (units!=null){
            holder.title.setText(units.get(position).getName());
        }else if (presets!=null){
            holder.title.setText(presets.get(position).getName());
        }

        // The mark is toggled on each bind so only the selected position shows it, even on reused
        // rows.
        if (position==index){
            holder.arrow.setVisibility(View.VISIBLE);
        }else{
            holder.arrow.setVisibility(View.GONE);

        }
        return convertView;
    }
}
