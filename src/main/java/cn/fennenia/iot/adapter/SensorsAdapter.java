/*
 * Shows one row per Device from the list given at construction, with the device name and a colored
 * status label derived from its enable value. Each row has two tappable action texts. A click
 * passes the row position to the slide action listener, as an edit for the first text and a delete
 * for the second. The list is kept, not copied, so getCount and getView read its current contents
 * on every call.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Device;

import java.util.List;

public class SensorsAdapter extends BaseAdapter {
	private List<Device> sensors = null;
	private Context context;
	private OnSlideActionListioner mOnSlideActionListioner;
	
	private boolean delete=false;

	public SensorsAdapter(Context context, List<Device> sensors) {
		this.sensors = sensors;
		this.context =context;
	}
	
	/**
	 * May be set at any time, even after rows exist, because the click handlers read the field
	 * when clicked, not when built.
	 */
	public void setOnSlideActionListioner(OnSlideActionListioner listioner){
		mOnSlideActionListioner=listioner;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}
	
	public boolean isDelete() {
		return delete;
	}

	@Override
	public int getCount() {
		return sensors.size();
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
	public View getView(final int position, View convertView, ViewGroup arg2) {
		SensorHolder holder = null;

		Device sensor = sensors.get(position);
		// Inflation and view lookup happen only for a new row; a recycled row gets its cached
		// holder back from the view tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(
					context).inflate(R.layout.sensors_item, null);

			holder = new SensorHolder(
					(TextView) convertView.findViewById(R.id.title),
					(TextView) convertView.findViewById(R.id.s_title),
					(TextView) convertView.findViewById(R.id.type),
					(TextView) convertView.findViewById(R.id.action1),
					(TextView) convertView.findViewById(R.id.action2));
			convertView.setTag(holder);
		} else {
			holder = (SensorHolder) convertView.getTag();
		}

		holder.action2.setText(R.string.manager_unit);

		// Built anew on every call so it captures this call's position; a recycled row therefore
		// reports the position it now shows, not the one it was first built for.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.action1:
					if(mOnSlideActionListioner!=null){
						mOnSlideActionListioner.onEdit(position);
					}
					break;
				case R.id.action2:
					if(mOnSlideActionListioner!=null){
						mOnSlideActionListioner.onDelete(position);
					}
					break;
				default:
					break;
				}
				
			}
		};
		
		// Enable of 1 or more reads as normal in green, exactly -4 as misconfiguration in red, and
		// every other value, such as 0 or -2, as abnormal in red.
		int state = sensor.getEnable();
		if (state >= 1) {
			holder.type.setText(R.string.normal);
			holder.type.setTextColor(context.getResources().getColor(
					R.color.sensor_green));
		} else if (state == -4) {
			holder.type.setText(R.string.misconfiguration);
			holder.type.setTextColor(context.getResources().getColor(
					R.color.sensor_red));
		} else {
			holder.type.setText(R.string.abnormal);
			holder.type
					.setTextColor(context.getResources().getColor(R.color.sensor_red));
		}
		holder.title.setText(sensor.getName());
		holder.action1.setOnClickListener(listener);
		holder.action2.setOnClickListener(listener);
				
		return convertView;

	}
  
}
