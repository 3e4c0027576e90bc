/*
 * Lists search results of mixed kinds, each row being a map whose "type" string names the kind and
 * the key under which the object is stored. getView picks an icon for each kind and puts the
 * object's name in the state text. The help text says where the result comes from: a controller, a
 * device, a scene or a fixed label. The tag given to the constructor only chooses between two row
 * layouts, and "videovoice" selects the video voice one. Rows are display-only, and getItem
 * returns null.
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
import cn.fennenia.iot.model.CameraCommand;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.SystemCommand;
import cn.fennenia.iot.model.Unit;

import java.util.HashMap;
import java.util.List;

public class ResultListAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> resultlist;
	private Context mcontext;
	private String tag=null;
	public ResultListAdapter(Context context,
			List<HashMap<String, Object>> resultlist,String Tag){
		
		mcontext=context;
		this.resultlist=resultlist;	
		tag=Tag;
	}

	@Override
	public int getCount() {

		return resultlist.size();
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
		if(convertView==null){
			LayoutInflater inflater = LayoutInflater.from(mcontext);
			// The layout is chosen only on inflation; since tag stays the same for the adapter,
			// recycled rows always have the matching layout.
			if(tag!=null&&tag.equals("videovoice"))
			convertView = inflater.inflate(R.layout.item_videovoicecommand_result, null);
			else
			convertView = inflater.inflate(R.layout.item_voicecommand_result, null);
			holder = new SensorHolder(
					
					(ImageView)convertView.findViewById(R.id.img_result_item_icon), 
					(TextView)convertView.findViewById(R.id.txt_result_item_title), 
					(TextView)convertView.findViewById(R.id.txt_result_item_from));
			convertView.setTag(holder);
		}else{
			holder = (SensorHolder) convertView.getTag();
		}
		// Starts empty, so a row whose type matches no branch shows an empty state text; its icon
		// and help text are not set and keep whatever a reused row held.
		String name="";
		// "type" must be present, because equals is called on it.
		String type=(String) resultlist.get(position).get("type");
		if(type.equals("device")){
			holder.icon.setBackgroundResource(R.drawable.speak_t_device);
			Device device=(Device) resultlist.get(position).get("device");
			name=device.getName();
			// Help text for devices is empty without a controller; otherwise it shows the
			// controller's display name, falling back to its jid when the display name is null or
			// empty. A display name of "" therefore shows the jid.
			Controller ctler=device.getController();
			if(ctler==null)
				holder.help.setText("");
			else
			{
				String displayname = ctler.getDisplayname();
				if(displayname!=null&&!displayname.equals(""))
				holder.help.setText(displayname);
				else holder.help.setText(device.getController().getJid());
			}
		}else if(type.equals("scene")){		
			holder.icon.setBackgroundResource(R.drawable.speak_t_environment);
			Scene scene=(Scene) resultlist.get(position).get("scene");
			name=scene.getName();
			// Scenes follow the same help text rule as devices.
			Controller ctler=scene.getController();
			if(ctler==null)
				holder.help.setText("");
			else
			{
				String displayname = ctler.getDisplayname();
				if(displayname!=null&&!displayname.equals(""))
				holder.help.setText(displayname);
				else holder.help.setText(scene.getController().getJid());
			}
		}else if(type.equals("unit")){			
			Unit unit=(Unit) resultlist.get(position).get("unit");
			// Unit type codes pick the icon: 8 and 504 get the remote icon, and 4, 5, 3 and 13
			// each get their own icon; any other code gets the generic sensor icon.
			if(unit.getType()==8||unit.getType()==504)
				holder.icon.setBackgroundResource(R.drawable.speak_t_remote);
			else if(unit.getType()==4)
				holder.icon.setBackgroundResource(R.drawable.speak_t_temperature);
			else if(unit.getType()==5)
				holder.icon.setBackgroundResource(R.drawable.speak_t_humidity);
			else if(unit.getType()==3)
				holder.icon.setBackgroundResource(R.drawable.trigger_switch);
			else if(unit.getType()==13)
				holder.icon.setBackgroundResource(R.drawable.speak_t_wind);
			else holder.icon.setBackgroundResource(R.drawable.speak_t_sensor);
			name=unit.getName();
			// The unit must have a device, whose name is appended to the from_device text.
			holder.help.setText(mcontext.getText(R.string.from_device)+unit.getDevice().getName());
		}else if(type.equals("presetpoint")){	
			holder.icon.setBackgroundResource(R.drawable.speak_t_preset);
			PresetPoint presetpoint=(PresetPoint) resultlist.get(position).get("presetpoint");
			name=presetpoint.getName();
			// The preset point must have a scene, whose name follows the from_environment text;
			// camera commands below use the same rule.
			holder.help.setText(mcontext.getText(R.string.from_environment)+presetpoint.getScene().getName());
		}else if(type.equals("cameracommand")){		
			holder.icon.setBackgroundResource(R.drawable.speak_t_control);
			CameraCommand cameracommand=(CameraCommand) resultlist.get(position).get("cameracommand");
			name=cameracommand.getName();
			holder.help.setText(mcontext.getText(R.string.from_environment)+cameracommand.getScene().getName());
		}else if(type.equals("command")){	
			holder.icon.setBackgroundResource(R.drawable.speak_t_command);
			Command command=(Command) resultlist.get(position).get("command");
			name=command.getOrdername();
			holder.help.setText(mcontext.getText(R.string.customcommand));
		}
		else if(type.equals("systemCommand")){	
			holder.icon.setBackgroundResource(R.drawable.speak_t_sys);
			// The type value is "systemCommand", but the object is read under the lowercase key
			// "systemcommand", so rows must store it under that key.
			SystemCommand systemCommand=(SystemCommand) resultlist.get(position).get("systemcommand");
			name=systemCommand.getName();
			// A literal string, unlike the resource strings used by the other branches.
			holder.help.setText("系统指令");
		}
		
		holder.state.setText(name);
		return convertView;
	}
		
}
