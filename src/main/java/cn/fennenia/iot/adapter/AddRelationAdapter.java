/*
 * Lists Device objects with a name, a type label from GSUtil.translatetype, and a green or grey
 * check image chosen by isChecked. Rows are recycled through RelationHolder. Nothing here changes
 * a device's checked state; the adapter only reads the list.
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
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.util.GSUtil;

import java.util.List;

public class AddRelationAdapter extends BaseAdapter {

	private List<Device> devices;
	private Context context;

	public AddRelationAdapter(Context context, List<Device> devices) {
		this.context = context;
		this.devices = devices;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelationHolder holder = null;
		Device d = devices.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.addrelation_item, null);		 
			holder = new RelationHolder((TextView) convertView.findViewById(R.id.device_name),
					(TextView) convertView.findViewById(R.id.type), (ImageView)convertView.findViewById(R.id.check));
			convertView.setTag(holder);
		} else {
			holder = (RelationHolder) convertView.getTag();
		}
		holder.title.setText(d.getName());
        // Both branches set the background because a recycled view still carries the image of the
        // row it showed before.
        if (d.isChecked()) {
        	holder.arrow.setBackgroundResource(R.drawable.global_check_green_on);
        } else {
        	holder.arrow.setBackgroundResource(R.drawable.global_check_off);
        }
		 // Set on every bind, like the title, so a recycled row never keeps another device's type.
		 holder.type.setText(GSUtil.translatetype(d.getType(),0,context));
		
		
		return convertView;
	}	
	
}
