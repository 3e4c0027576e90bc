/*
 * Lists Device entries as linkage rows in management_item. Each row has a fixed type label and
 * colour, the linkage icon, the device name and two action texts. Rows are reused through
 * SensorHolder, and both actions share one listener that dispatches by view id. action1 reports an
 * edit and action2 reports a delete for the bound position, when an OnSlideActionListioner is set.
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
import cn.fennenia.iot.model.Device;

import java.util.List;

public class LinkageAdapter extends BaseAdapter{
	private Context context;
	private List<Device> devices;
	private OnSlideActionListioner mOnSlideActionListioner;
	
	public LinkageAdapter(Context context,List<Device> devices){
		this.context = context;
		this.devices = devices;
	}
	
	public void setOnSlideActionListioner(OnSlideActionListioner onSlideActionListioner){
		this.mOnSlideActionListioner = onSlideActionListioner;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the owning view cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SensorHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.management_item, null);
			holder = new SensorHolder(
					(TextView)convertView.findViewById(R.id.title),
					(ImageView)convertView.findViewById(R.id.type_icon),
					(TextView)convertView.findViewById(R.id.type),
					(TextView)convertView.findViewById(R.id.action1),
					(TextView)convertView.findViewById(R.id.action2));
			convertView.setTag(holder);
		}else{
			holder = (SensorHolder)convertView.getTag();
		}
		
		// The listener is created on each bind so it captures the current position rather than the
		// position a recycled row held before.
		View.OnClickListener actionClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.action1:
					if(mOnSlideActionListioner != null){
						mOnSlideActionListioner.onEdit(position);
					}
					break;
				case R.id.action2:
					if(mOnSlideActionListioner != null){
						mOnSlideActionListioner.onDelete(position);
					}
					break;
				default:
					break;
				}
			}
		};
		
		// The type colour, text and icon are set again on every bind, so a recycled row cannot
		// keep values from elsewhere.
		holder.type.setTextColor(context.getResources().getColor(R.color.world_color));
		holder.type.setText("联动");
		holder.title.setText(devices.get(position).getName());
		holder.icon.setBackgroundResource(R.drawable.linkage);
		holder.action1.setOnClickListener(actionClickListener);
		holder.action2.setOnClickListener(actionClickListener);
		return convertView;
	}

}
