/*
 * Binds a device's units to list rows in three layouts: a switch row, a remote button row, and a
 * sensor row that shows a name and a value and reports clicks. Rows reuse inflated views through a
 * holder kept in the view tag. getItemViewType picks the layout by unit type, so a recycled view
 * always carries the holder its type expects. Switch and sensor holders bound here are collected,
 * so that calling onDestroy stops their timers.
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
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.handler.IRecycleHandler;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class SensorViewAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<Unit> units;
	private Device mDevice;
	private List<IRecycleHandler> mRecycle;
	private IDeviceEventListener mListener;
	private Context context;
	public SensorViewAdapter(Context context,List<Unit> units, Device d, LayoutInflater inflater, IDeviceEventListener l) {
		mInflater = inflater;
		this.units = units;
		mDevice = d;
		mListener = l;
		this.context=context;
		// Holders are added when their row is bound, each holder at most once. Remote holders
		// are never added.
		mRecycle = new ArrayList<IRecycleHandler>();
	}
	
	/**
	 * Tells every holder that the page is gone, so their timers stop.
	 */
	public void onDestroy() {
		for (IRecycleHandler handler : mRecycle) {
			handler.onDestroy();
		}
	}

	@Override
	public int getCount() {
		return units.size();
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
	public int getViewTypeCount() {
		// Must equal the number of distinct values that getItemViewType returns, which are 0 to 2.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		Unit unit = units.get(position);
		// A null unit shares the sensor view type; getView binds nothing for it.
		if (unit == null) return 2;
		// Matches the layouts inflated in getView: 3 is the switch layout, 8 and 504 the remote
		// layout, and everything else, including 4, 5 and 13, the sensor layout. Without this
		// match, a recycled view's tag would be cast to the wrong holder.
		switch (unit.getType()) {
		case 3: return 0;
		case 8:
		case 504: return 1;
		default: return 2;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SensorHolder sh = null;
		SwitchHolder sh2=null;
		RemoteHolder rh=null;
		Object holder = null;
		Unit unit=units.get(position);
		if(unit!=null) {
			// A new view is inflated only when none is recycled. A recycled view has the same view
			// type, so its tag holder fits the casts below.
			if(convertView == null) {
				switch(unit.getType()){
				case 3: // switch
					convertView=mInflater.inflate(R.layout.switch_item,null);
					sh2=new SwitchHolder((SwitchButton)convertView.findViewById(R.id.switch_item), (TextView)convertView.findViewById(R.id.switch_name));
					holder=sh2;
					convertView.setTag(holder);
					break;
				case 4: // temperature
				case 5: // humidity
				case 13: // wind
					convertView = mInflater.inflate(R.layout.video_sensor_item, null);
					convertView.setBackgroundResource(R.drawable.selector);
					// The six-argument holder maps the view with id type to title, content to
					// type, and wind to currentValue. So the unit name goes in the type view and
					// the reading in the content view.
					sh = new SensorHolder((ImageView)convertView.findViewById(R.id.icon), 
							(TextView)convertView.findViewById(R.id.type),
							(TextView)convertView.findViewById(R.id.content),
							(TextView)convertView.findViewById(R.id.wind),
							(ImageView)convertView.findViewById(R.id.arrow),
							convertView.findViewById(R.id.sensor_info_bg_bg));
					holder = sh;
					sh.type.setPadding(0, 0, GSUtil.dip2px(context, 10), 0);
					sh.setTimerSecondUnitString(context.getResources().getText(R.string.string_second).toString());
					sh.setTimerMinuteUnitString(context.getResources().getText(R.string.string_minute).toString());
					convertView.setTag(holder);
					break;
				case 8: // remote
				case 504: // user remote
					convertView=mInflater.inflate(R.layout.remote_item, null);
					rh=new RemoteHolder((TextView)convertView.findViewById(R.id.remote_title), 
							(TextView)convertView.findViewById(R.id.remote_count),
							convertView.findViewById(R.id.remote_backgrund),context.getResources().getString(R.string.pressed));
					holder = rh;
					convertView.setTag(holder);
					break;
				default:
					convertView = mInflater.inflate(R.layout.video_sensor_item, null);
					convertView.setBackgroundResource(R.drawable.selector);
					sh = new SensorHolder((ImageView)convertView.findViewById(R.id.icon), 
							(TextView)convertView.findViewById(R.id.type),
							(TextView)convertView.findViewById(R.id.content),
							(TextView)convertView.findViewById(R.id.wind),
							(ImageView)convertView.findViewById(R.id.arrow),
							convertView.findViewById(R.id.sensor_info_bg_bg));
					holder = sh;
					sh.type.setPadding(0, 0, GSUtil.dip2px(context, 10), 0);
					sh.setTimerSecondUnitString(context.getResources().getText(R.string.string_second).toString());
					sh.setTimerMinuteUnitString(context.getResources().getText(R.string.string_minute).toString());
					convertView.setTag(holder);
					break;
				}
			} else {
				holder = convertView.getTag();
			}

			// Binding runs on every call, new or recycled, and sets every shown field, since a
			// recycled view still shows its previous unit.
			switch(unit.getType()){
			case 4: // temperature
					sh = (SensorHolder) holder;
					sh.icon.setImageResource(R.drawable.sensor_temperature);
					sh.title.setText(units.get(position).getName());
					sh.title.setTextColor(context.getResources().getColor(R.color.black));
					sh.type.setTextColor(context.getResources().getColor(R.color.sensor_green));
					// Reading and unit are joined as strings; a current value 23 with unit value C
					// shows 23C.
					sh.type.setText(unit.getCur_value()+unit.getUnitvalue());
					sh.currentValue.setVisibility(View.GONE
					);
					// Registers the background click for this unit. The contains check keeps a
					// reused holder from being added to mRecycle twice.
					sh.setOnTimeListener(mDevice, unit, mListener);
					if(!mRecycle.contains(sh)) mRecycle.add(sh);
				break;
				
			case 5: // humidity
				sh = (SensorHolder) holder;
				sh.icon.setImageResource(R.drawable.sensor_humidity);
				sh.title.setText(units.get(position).getName());
				sh.title.setTextColor(context.getResources().getColor(R.color.black));
				sh.type.setTextColor(context.getResources().getColor(R.color.sensor_green));
				sh.type.setText(unit.getCur_value()+unit.getUnitvalue());
				sh.currentValue.setVisibility(View.GONE
				);
				sh.setOnTimeListener(mDevice, unit, mListener);
				if(!mRecycle.contains(sh)) mRecycle.add(sh);
				
				
			break;
			case 13: // wind
				sh = (SensorHolder) holder;
				sh.icon.setImageResource(R.drawable.sensor_wind);
				sh.title.setText(units.get(position).getName());
				sh.title.setTextColor(context.getResources().getColor(R.color.black));
				sh.type.setTextColor(context.getResources().getColor(R.color.Green));
				
					// getWindLevel returns a string resource id, so setText shows that resource's
					// text.
					sh.type.setText(getWindLevel(unit.getCur_value()));
				
				
				// The raw reading follows in brackets with the windtext suffix. Wind is the only
				// sensor case that shows currentValue.
				sh.currentValue.setText("("+unit.getCur_value()+context.getResources().getText(R.string.windtext)+")");
				sh.currentValue.setVisibility(View.VISIBLE);
				sh.setOnTimeListener(mDevice, unit, mListener);
				if(!mRecycle.contains(sh)) mRecycle.add(sh);
			break;
			case 3: // switch
				sh2=(SwitchHolder)holder;
				sh2.switchName.setText(units.get(position).getName());
				sh2.setOnClickListener(mDevice, unit, mListener);
				// Two minutes: 2*60*1000 = 120000 ms.
				sh2.setTimerInterval(2*60*1000);
				if(!mRecycle.contains(sh2)) mRecycle.add(sh2);
			
				// 0 unchecks and 1 checks the switch; any other value leaves the recycled button
				// as it was. A non-integer value throws NumberFormatException.
				int icur=Integer.valueOf(unit.getCur_value());
				switch (icur){
				case 0:sh2.switchbtn.setChecked(false);
					break;
				case 1:sh2.switchbtn.setChecked(true);
					break;
				default:
					break;
				}
				
				break;
			case 8: // remote
			case 504: // user remote
				rh=(RemoteHolder)holder;
				// The unit that was last controlled on the device, matched by mid, gets the
				// highlighted background.
				if(mDevice.getLastctl()==unit.getMid()) {
					rh.mBackground.setBackgroundResource(R.drawable.selector_sensor_info_lastctl_bg);
				} else {
					rh.mBackground.setBackgroundResource(R.drawable.selector_sensor_info_bg);
				}
				rh._buttonView.setText(unit.getName());
				rh.setOnClickListener(mDevice, unit, mListener);
				break;
			default:
				sh = (SensorHolder) holder;
				sh.icon.setImageResource(R.drawable.sensor_sensor);
				sh.title.setText(units.get(position).getName());
				sh.title.setTextColor(context.getResources().getColor(R.color.black));
				sh.type.setTextColor(context.getResources().getColor(R.color.sensor_green));
				sh.type.setText(unit.getCur_value()+unit.getUnitvalue());
				sh.currentValue.setVisibility(View.GONE
						);
				sh.setOnTimeListener(mDevice, unit, mListener);
				if(!mRecycle.contains(sh)) mRecycle.add(sh);
				break;
		}
	}
		return convertView;
	}
	
	/**
	 * Maps a wind reading to a string resource by strict thresholds. For example, 15 gives
	 * wind_big, exactly 13 gives wind_strong, and 0 or below gives wind_none. A non-numeric string
	 * throws NumberFormatException.
	 */
	private int getWindLevel(String strValue) {
		double value = Double.valueOf(strValue);
		int id;
		if (value > 32) {
			id = R.string.wind_hurricane;
		} else if(value > 20) {
			id = R.string.wind_typhoon;
		} else if(value > 13) {
			id = R.string.wind_big;
		} else if(value > 5) {
			id = R.string.wind_strong;
		} else if(value > 0) {
			id = R.string.wind_slow;
		} else {
			id = R.string.wind_none;
		}
		return id;
	}
}
