/*
 * Lists permission maps, showing each "name" with a check icon when "ischeck" is "true". The first
 * and last rows get rounded-corner backgrounds. Separate view types keep those backgrounds from
 * being recycled into other positions.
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

import java.util.HashMap;
import java.util.List;

public class PermissionAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, String>> permission;
    public PermissionAdapter(Context context, List<HashMap<String, String>> permission){
        this.context = context;
        this.permission = permission;
    }
    @Override
    public int getCount() {
        return permission.size();
    }

    @Override
    public Object getItem(int position) {
        return permission.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * With four rows, position 0 is type 0, position 3 is type 1, and positions 1 and 2 are type
     * 2. A single row is type 0 because the first test wins.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == permission.size() - 1) {
            return 1;
        }
        return 2;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        SensorHolder holder;
        // The corner background is set only at inflation. This works because recycled views come
        // back with the same view type, so the position test here agrees with getItemViewType.
        if(view==null){
            view= LayoutInflater.from(context).inflate(R.layout.permission_edit_item, null);
            if (position == 0) {
                view.setBackgroundResource(R.drawable.selector_top_coeners);
            } else if (position == permission.size() - 1) {
                view.setBackgroundResource(R.drawable.selector_bottom_coeners);
            }
            holder=new SensorHolder(
                    (ImageView) view.findViewById(R.id.check),
                    (TextView) view.findViewById(R.id.permission_name));
            view.setTag(holder);
        }else{
            holder=(SensorHolder)view.getTag();
        }
        holder.cameraName.setText(permission.get(position).get("name"));
        // ischeck must be present in every map, since equals is called on it.
        if(permission.get(position).get("ischeck").equals("true")){
            holder.icon.setVisibility(View.VISIBLE);
        }else{
            holder.icon.setVisibility(View.GONE);
        }
        return view;
    }
}
