/*
 * Lists a user's permissions as one flat list: the first rows are the devices in userdevice and
 * the rest the modules in usermodules, each showing a name and a coloured permission state.
 * getView tells which list a position belongs to by comparing it with userdevice.size(), and
 * subtracts that size to index a module row. Permission levels 0 to 3 map to no permission, read
 * only, write and read/write.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.system.IotViewUserDevice;
import cn.fennenia.iot.xmpp.IotUserModule;

import java.util.ArrayList;

public class DevPermissionAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<IotViewUserDevice> userdevice;
    private ArrayList<IotUserModule> usermodules;

    public DevPermissionAdapter(Context context,
                                   ArrayList<IotViewUserDevice> userdevice, ArrayList<IotUserModule> usermodules) {
        this.context = context;
        this.userdevice = userdevice;
        this.usermodules = usermodules;
    }


    @Override
    public int getCount() {
        // Rows are counted across both lists: 3 devices and 2 modules give 5 rows, and position 4
        // is module index 1.
        return userdevice.size()+usermodules.size();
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
        // A row is inflated only when none is recycled; its holder is stored in the tag and taken
        // back from it on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.permission_item, null);
            holder = new SensorHolder((TextView) convertView
                    .findViewById(R.id.name),
                    (TextView) convertView.findViewById(R.id.state));
            convertView.setTag(holder);
        } else {
            holder = (SensorHolder) convertView.getTag();
        }
        if(position<userdevice.size()){
            holder.help.setText(userdevice.get(position).getName());
            // authority() goes through Integer.valueOf, so it must hold a whole number; level 0 is
            // grey and shows custom instead of no permission for a device of type 999, and levels
            // 1 to 3 are green. Any other level leaves the state text and colour as the reused row
            // had them.
            if(Integer.valueOf(userdevice.get(position).authority())==0){
                holder.state.setTextColor(context.getResources().getColor(R.color.world_color));
                if(userdevice.get(position).type()==999){
                    holder.state.setText(R.string.custom);
                }else{
                    holder.state.setText(R.string.no_permission);
                }
            }else if(Integer.valueOf(userdevice.get(position).authority())==1){
                holder.state.setTextColor(context.getResources().getColor(R.color.Green));
                holder.state.setText(R.string.read_only);
            }else if(Integer.valueOf(userdevice.get(position).authority())==2){
                holder.state.setTextColor(context.getResources().getColor(R.color.Green));
                holder.state.setText(R.string.write);
            }else if(Integer.valueOf(userdevice.get(position).authority())==3){
                holder.state.setTextColor(context.getResources().getColor(R.color.Green));
                holder.state.setText(R.string.read_write);
            }
        }else{
            // Module rows are named by their type string; a type outside the six listed keeps the
            // name the reused row showed.
            if(usermodules.get(position-userdevice.size()).type().equals("authority")){
                holder.help.setText(R.string.authority);
            }else if(usermodules.get(position-userdevice.size()).type().equals("record")){
                holder.help.setText(R.string.playback);
            }else if(usermodules.get(position-userdevice.size()).type().equals("system")){
                holder.help.setText(R.string.system);
            }else if(usermodules.get(position-userdevice.size()).type().equals("manager")){
                holder.help.setText(R.string.menu4);
            }else if(usermodules.get(position-userdevice.size()).type().equals("event")){
                holder.help.setText(R.string.event);
            }else if(usermodules.get(position-userdevice.size()).type().equals("all")){
                holder.help.setText(R.string.all_module);
            }
            // The same levels as device rows, except that level 0 on the "all" module reads custom
            // instead of no permission.
            if(Integer.valueOf(usermodules.get(position-userdevice.size()).authority())==0){
                holder.state.setTextColor(context.getResources().getColor(R.color.world_color));
                if(usermodules.get(position-userdevice.size()).type().equals("all")){
                    holder.state.setText(R.string.custom);
                }else{
                    holder.state.setText(R.string.no_permission);
                }
            }else if(Integer.valueOf(usermodules.get(position-userdevice.size()).authority())==1){
                holder.state.setTextColor(context.getResources().getColor(R.color.Green));
                holder.state.setText(R.string.read_only);
            }else if(Integer.valueOf(usermodules.get(position-userdevice.size()).authority())==2){
                holder.state.setTextColor(context.getResources().getColor(R.color.Green));
                holder.state.setText(R.string.write);
            }else if(Integer.valueOf(usermodules.get(position-userdevice.size()).authority())==3){
                holder.state.setTextColor(context.getResources().getColor(R.color.Green));
                holder.state.setText(R.string.read_write);
            }
        }
        return convertView;
    }
}
