/*
 * Fills the rows of a list with either triggers or devices, chosen by the type string given to the
 * constructor: "trigger" reads the triggers list, "manager" reads the devices list, and any other
 * string gives zero rows. Each row is inflated once from management_item, and its views are kept
 * in a SensorHolder tag so recycled rows can be rebound. Binding sets the item's name and maps its
 * integer type to a label string. For some types it also sets an icon background. The row's
 * action1 view is wired to the slide-action listener's onEdit with the row position.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;

import java.util.List;

@SuppressWarnings("deprecation")
public class ManagementAdapter extends BaseAdapter {
    private Context context;
    private List<Device> triggers;
    private List<Device> devices;
    private List<Scene> scenes;
    private boolean delete = false;
    private OnSlideActionListioner mOnSlideActionListioner;
    /**
     * Defaults to "manager", but the constructor always overwrites it. getCount and getView call
     * equals on it, so the type passed in must not be null.
     */
    private String showtype="manager";
    public ManagementAdapter(Context context, List<Device> triggers,
                             List<Scene> scenes, List<Device> devices,String type) {
        this.triggers = triggers;
        this.devices = devices;
        this.scenes = scenes;
        this.context = context;
        showtype=type;
    }
    /**
     * Optional; while it is null, taps on action1 do nothing.
     */
    public void setOnSlideActionListioner(OnSlideActionListioner mOnSlideActionListioner) {
        this.mOnSlideActionListioner = mOnSlideActionListioner;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDelete() {
        return delete;
    }

    @Override
    public int getCount() {
        // A showtype other than "trigger" or "manager" leaves len at 0, so the list shows no rows.
        int len=0;
        if(showtype.equals("trigger")){
            len=triggers.size();
        }else if(showtype.equals("manager")){
            len=devices.size();
        }
        return len;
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
        String name=null;
        int type=0;
        SensorHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.management_item, null);
            holder = new SensorHolder(
                    (TextView) convertView.findViewById(R.id.title),
                    (ImageView) convertView.findViewById(R.id.type_icon),
                    (TextView) convertView.findViewById(R.id.type),
                    (TextView) convertView.findViewById(R.id.action1),
                    (ImageView) convertView.findViewById(R.id.arrow));
            // Saves the layout's original icon background in the icon's tag, so each later bind
            // can restore it before a type-specific background is applied.
            holder.icon.setTag(holder.icon.getBackground());
            convertView.setTag(holder);
        } else {
            holder = (SensorHolder) convertView.getTag();
        }
        // A new listener is made on each bind and captures this call's position, so a recycled row
        // reports its current position rather than the one it was built for.
        View.OnClickListener actionlistener= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.action1:
                        if (mOnSlideActionListioner != null) {
                            mOnSlideActionListioner.onEdit(position);
                        }
                        break;
                }
            }
        };
        // Colour and icon are reset on every bind because the row may be recycled from an item
        // whose type changed them. Without restoring the saved drawable, a type 2 row could keep
        // the camera icon left by an earlier type 7 row.
        holder.type.setTextColor(context.getResources().getColor(R.color.world_color));
        holder.icon.setBackgroundDrawable((Drawable) holder.icon.getTag());
        // If showtype matches neither branch, type stays 0 and name stays null; getCount returns 0
        // in that case, so no rows are bound.
        if(showtype.equals("manager")){
            type=devices.get(position).getType();
            name=devices.get(position).getName();
        }else if(showtype.equals("trigger")){
            type=triggers.get(position).getType();
            name=triggers.get(position).getName();
        }
        // Each listed type sets a label, and only some also replace the icon; the others keep the
        // restored default. Types 8 and 504 share the remote label and the sensor icon. A type
        // that is not listed sets no label, so a recycled row keeps the text it had before.
        if (type == 2) {
            holder.type.setText(R.string.voice);
        } else if (type == 7) {
            holder.type.setText(R.string.camera);
            holder.icon.setBackgroundResource(R.drawable.manager_shot);
        } else if (type == 10) {
            holder.type.setText(R.string.can_device);
        } else if (type == 14) {
            holder.type.setText(R.string.customdev);
        } else if (type == 11) {
            holder.type.setText(R.string.event);
        } else if (type == 5) {
            holder.type.setText(R.string.humidity);
            holder.icon.setBackgroundResource(R.drawable.sensor);
        } else if (type == 8||type == 504) {
            holder.type.setText(R.string.remote);
            holder.icon.setBackgroundResource(R.drawable.sensor);
        } else if (type == 9) {
            holder.type.setText(R.string.wireless_device);
        } else if (type == 12) {
            holder.type.setText("RS485");
            holder.icon.setBackgroundResource(R.drawable.sensor);
        } else if (type == 3) {
            holder.type.setText(R.string.switch_device);
            holder.icon.setBackgroundResource(R.drawable.sensor);
        } else if (type == 4) {
            holder.type.setText(R.string.temperature);
            holder.icon.setBackgroundResource(R.drawable.sensor);
        } else if (type == 6) {
            holder.type.setText(R.string.menu3);
            holder.icon.setBackgroundResource(R.drawable.trigger);
        } else if (type == 0) {
            holder.type.setText(R.string.unknow_device);
        } else if (type == 1) {
            holder.type.setText(R.string.video);
            holder.icon.setBackgroundResource(R.drawable.manager_shot);
        }else if (type == 13) {
            holder.type.setText(R.string.wind);
            holder.icon.setBackgroundResource(R.drawable.sensor);
        }
        holder.title.setText(name);
        holder.action1.setOnClickListener(actionlistener);
        return convertView;
    }
}
