/*
 * Shows controllers with a check mark in logsjid_item rows. Each row map holds a "controller"
 * Controller and a "checked" flag compared with "true". The label is the first non-empty of
 * display name, source name and serial number, falling back to the JID. The rows attach no click
 * handling, so checked state changes only through whoever edits the maps.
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
import cn.fennenia.iot.model.Controller;

import java.util.HashMap;
import java.util.List;

public class LogsJidAdapter extends BaseAdapter{
	private Context context;
	private List<HashMap<String, Object>> jids;
	
	public LogsJidAdapter(Context context,List<HashMap<String, Object>> jids){
		this.context = context;
		this.jids = jids;
	}

	@Override
	public int getCount() {
		return jids.size();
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
		// This holder uses the two-argument constructor, so its edit and delete fields stay null.
		final JidHolder holder;  
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.logsjid_item, null);
			holder = new JidHolder((ImageView)convertView.findViewById(R.id.check),
					(TextView)convertView.findViewById(R.id.jid));
			convertView.setTag(holder);
		}else{
			holder = (JidHolder)convertView.getTag();
		}
		
		Controller controller = (Controller)jids.get(position).get("controller");
		if(controller.getDisplayname()!=null&&!controller.getDisplayname().equals("")){
			holder.name.setText(controller.getDisplayname());
		}else if(controller.getSrcName()!=null&&!controller.getSrcName().equals("")){
			holder.name.setText(controller.getSrcName());
		}else if(controller.getSerialNumber()!=null&&!controller.getSerialNumber().equals("")){
			holder.name.setText(controller.getSerialNumber());
		}else{
			// The JID is the last fallback and is shown without any null or empty check.
			holder.name.setText(controller.getJid());
		}
		
		// equals is called on the stored value, so a row map without a "checked" key throws
		// NullPointerException.
		if(jids.get(position).get("checked").equals("true")){
			holder.checked.setVisibility(View.VISIBLE);
		}else{
			holder.checked.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

}
