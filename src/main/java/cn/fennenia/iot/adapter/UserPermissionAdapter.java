/*
 * Lists permission rows for user devices followed by user modules, each with a name, a text for
 * the authority level, and a check image that is on for any nonzero authority. Positions below the
 * device count index the device list; the rest index the module list after subtracting that count.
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
import cn.fennenia.iot.system.IotViewUserDevice;
import cn.fennenia.iot.xmpp.IotUserModule;

import java.util.ArrayList;

public class UserPermissionAdapter extends BaseAdapter {
	private ArrayList<IotViewUserDevice> device;
	private ArrayList<IotUserModule> modules;
	private Context context;

	public UserPermissionAdapter(Context context,ArrayList<IotViewUserDevice> device,ArrayList<IotUserModule> modules) {
		this.context =context ;
		this.device=device;
		this.modules=modules;
	}

	@Override
	public int getCount() {
		// Example: three devices and two modules give five rows, and row 4 is module 4 - 3 = 1.
		return device.size()+modules.size() ;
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
		SensorHolder holder = null;
		if (convertView == null) {	
			convertView = LayoutInflater.from(context).inflate(R.layout.permission_item, null);
			holder = new SensorHolder((TextView) convertView.findViewById(R.id.name),(TextView) convertView.findViewById(R.id.state),(ImageView) convertView.findViewById(R.id.arrow));
			convertView.setTag(holder);
		} else {
			holder = (SensorHolder) convertView.getTag();
		}
		if(position<device.size()){
			holder.title.setText(device.get(position).getName());
			// Authority 0 shows the off image and any other value, including levels above 3, the
			// green on image.
			if(device.get(position).authority()==0){
				holder.arrow.setBackgroundResource(R.drawable.global_check_off);
			}else{
				holder.arrow.setBackgroundResource(R.drawable.global_check_green_on);
			}
			// Levels 0 to 3 map to no permission, read only, write and read-write. Only 0 and 3
			// set a text color, and a level outside 0 to 3 sets no text.
			if(Integer.valueOf(device.get(position).authority())==0){
				holder.type.setText(R.string.no_permission);
				holder.type.setTextColor(context.getResources().getColor(R.color.world_color));
			}else if(Integer.valueOf(device.get(position).authority())==1){
				holder.type.setText(R.string.read_only);
			}else if(Integer.valueOf(device.get(position).authority())==2){
				holder.type.setText(R.string.write);
			}else if(Integer.valueOf(device.get(position).authority())==3){
				holder.type.setTextColor(context.getResources().getColor(R.color.Green));
				holder.type.setText(R.string.read_write);
			}
			
		}else{
			// Same check-image rule as for devices, applied to the module at position minus the
			// device count.
			if(modules.get(position-device.size()).authority()==0){
				holder.arrow.setBackgroundResource(R.drawable.global_check_off);
			}else{
				holder.arrow.setBackgroundResource(R.drawable.global_check_green_on);
			}
			
			// Six module type strings each map to a title resource, and a type outside them sets
			// no title. type() must not return null, since equals is called on it.
			if(modules.get(position-device.size()).type().equals("authority")){
				holder.title.setText(R.string.authority);
			}else if(modules.get(position-device.size()).type().equals("record")){
				holder.title.setText(R.string.playback);
			}else if(modules.get(position-device.size()).type().equals("system")){
				holder.title.setText(R.string.system);
			}else if(modules.get(position-device.size()).type().equals("manager")){
				holder.title.setText(R.string.menu4);
			}else if(modules.get(position-device.size()).type().equals("event")){
				holder.title.setText(R.string.event);
			}else if(modules.get(position-device.size()).type().equals("all")){
				holder.title.setText(R.string.all_module);
			}
			
			// Same level-to-text mapping and colors as for devices, read from the module's
			// authority.
			if(Integer.valueOf(modules.get(position-device.size()).authority())==0){
				holder.type.setText(R.string.no_permission);
				holder.type.setTextColor(context.getResources().getColor(R.color.world_color));
			}else if(Integer.valueOf(modules.get(position-device.size()).authority())==1){
				holder.type.setText(R.string.read_only);
			}else if(Integer.valueOf(modules.get(position-device.size()).authority())==2){
				holder.type.setText(R.string.write);
			}else if(Integer.valueOf(modules.get(position-device.size()).authority())==3){
				holder.type.setTextColor(context.getResources().getColor(R.color.Green));
				holder.type.setText(R.string.read_write);
			}
		}
		return convertView;
	}
}
