/*
 * Shows one switch row per map, built from the state device, its on/off state and a busy flag
 * stored in that map. Each row's switch is bound to the device through the holder, so user toggles
 * reach the device event listener with the row position as the id. The tag picks between two row
 * layouts.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.system.IotStateDev;
import cn.fennenia.iot.widgets.SwitchButton;

import java.util.HashMap;
import java.util.List;

public class StateDevAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> maps;

	private Context context;
	private IDeviceEventListener mListener = null;
	private String tag;

	public StateDevAdapter(Context context,
			List<HashMap<String, Object>> maps, IDeviceEventListener listener,String tag) {
		this.context = context;
		this.maps = maps;
		this.mListener = listener;
		this.tag = tag;
	}

	@Override
	public int getCount() {
		return maps.size();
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
		SwitchHolder holder = null;
		IotStateDev stateDev = (IotStateDev) maps.get(position).get("Sdev");
		// Each map must hold Sdev, isclick and state; isclick and state are unboxed, so a missing
		// entry throws.
		boolean click =(Boolean)maps.get(position).get("isclick");
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// The layout is chosen only at inflation; since tag is fixed for the adapter, recycled
			// rows always match it.
			if(tag.equals("watchmen"))
			convertView = inflater.inflate(R.layout.watchmen_switch_item, null);
			else
			convertView = inflater.inflate(R.layout.left_switch_item, null);
			
			holder = new SwitchHolder(
					(SwitchButton) convertView.findViewById(R.id.switch_item),
					(TextView) convertView.findViewById(R.id.switch_name),
					(ProgressBar) convertView.findViewById(R.id.progressbar));

			convertView.setTag(holder);
		} else {
			holder = (SwitchHolder) convertView.getTag();
		}

		holder.switchName.setText(stateDev.getName());

		int st = (Integer) maps.get(position).get("state");

		// Only state 1 checks the switch; every other state unchecks it, so a recycled view
		// never keeps another device's checked state.
		if (st == 1) {
			holder.switchbtn.setChecked(true);
		} else {
			holder.switchbtn.setChecked(false);
		}

		// Resolves to the IotDev overload, so the position becomes the id reported with on and off
		// events. Rebinding on every call keeps a recycled row reporting the device it now shows.
		holder.setOnClickListener(stateDev, mListener, position);
		// The progress bar shows while the map's isclick is true and is hidden otherwise.
		if(click){
			holder.progress.setVisibility(View.VISIBLE);			
		}else {
			holder.progress.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
