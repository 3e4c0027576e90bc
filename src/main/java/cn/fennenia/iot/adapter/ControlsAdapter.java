/*
 * Lists saved control actions from string maps, showing the device name, the operation and either
 * a button name or an address name. The delete view on each row reports that row's position to an
 * optional OnSlideActionListioner. setList swaps in a new list, which rows show once the adapter
 * is notified.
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
import cn.fennenia.iot.handler.OnSlideActionListioner;

import java.util.HashMap;
import java.util.List;

public class ControlsAdapter extends BaseAdapter {

    private Context context;

    /**
     * Rows keyed by "dev_name", "operationN", "type", "button_name" and "address_name".
     */
    List<HashMap<String, String>> listmap;

    public ControlsAdapter(Context context,
                           List<HashMap<String, String>> listmap) {
        this.context = context;
        this.listmap = listmap;
    }

    private OnSlideActionListioner mOnSlideActionListioner;

    public void setOnSlideActionListioner(OnSlideActionListioner listioner) {
        this.mOnSlideActionListioner = listioner;
    }

    /**
     * Replaces only the reference. The ListView picks up the new size and rows after
     * notifyDataSetChanged.
     */
    public void setList(List<HashMap<String, String>> listset) {
        this.listmap = listset;
    }

    @Override
    public int getCount() {
        return listmap.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ControlsHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.controls_item, null);
            holder = new ControlsHolder(
                    (TextView) convertView.findViewById(R.id.device_name),
                    (TextView) convertView.findViewById(R.id.operating),
                    (TextView) convertView.findViewById(R.id.unit),
                    (ImageView) convertView.findViewById(R.id.arrow),
                    (TextView) convertView.findViewById(R.id.action1));
            convertView.setTag(holder);
        } else {
            holder = (ControlsHolder) convertView.getTag();
        }
        // A new listener per bind captures this call's final position, so a recycled delete view
        // reports the row it now shows. When no listener has been set, a tap does nothing.
        View.OnClickListener actionlistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.action1:
                        if (mOnSlideActionListioner != null) {
                            mOnSlideActionListioner.onDelete(position);
                        }
                        break;
                }

            }
        };

        holder.title.setText(listmap.get(position).get("dev_name"));
        holder.operation.setText(listmap.get(position).get("operationN"));
        HashMap<String, String> hashMap = listmap.get(position);
        // Types "8", "504" and "-2" label the row with the button name; any other type uses the
        // address name. "type" must be present, because equals is called on it.
        if (hashMap.get("type").equals("8")
                || hashMap.get("type").equals("504")
                || hashMap.get("type").equals("-2")) {
            holder.unit.setText(listmap.get(position).get("button_name"));
        } else {
            holder.unit.setText(listmap.get(position).get("address_name"));
        }
        // Only the delete view gets a click listener; the arrow is stored in the holder but not
        // touched here.
        holder.delete.setOnClickListener(actionlistener);

        return convertView;
    }

}
