/*
 * Lists units with a check mark. Each row is a map with "unit" (a Unit), "device" (a String) and
 * "checked" (a Boolean). Rows reuse item_linkage_unit through SensorHolder: the unit name goes
 * into title, the device text into type, and a green-tinted check image is shown only on checked
 * rows.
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
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.util.GSUtil;

import java.util.HashMap;
import java.util.List;

public class LinkageUnitsAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> maps;
	private Context context;
	/**
	 * Kept as a field but reassigned on every getView call, so it only refers to the row currently
	 * being bound.
	 */
	SensorHolder holder = null;

	public LinkageUnitsAdapter(Context context,
			List<HashMap<String, Object>> maps) {
		this.context = context;
		this.maps = maps;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_linkage_unit, null);
			holder = new SensorHolder(
					(TextView) convertView.findViewById(R.id.unitName),
					(TextView) convertView.findViewById(R.id.deviceName),
					(ImageView) convertView.findViewById(R.id.checked));
			convertView.setTag(holder);
		} else {
			holder = (SensorHolder) convertView.getTag();
		}
		Unit unit = (Unit) maps.get(position).get("unit");
		holder.title.setText(unit.getName());
		holder.type.setText((String) maps.get(position).get("device"));
		// The tint is applied again on every bind, whether or not the check image is visible.
		GSUtil.setImageViewColor(holder.arrow,context.getResources().getColor(R.color.checked_green));
		// This unboxing cast needs a real Boolean: a missing key throws NullPointerException, and
		// the string "true" used by other adapters throws ClassCastException.
		if ((Boolean) maps.get(position).get("checked")) {
			holder.arrow.setVisibility(View.VISIBLE);
		} else {
			// GONE takes the image out of the layout, unlike the INVISIBLE used elsewhere, which
			// keeps its space.
			holder.arrow.setVisibility(View.GONE);
		}
		return convertView;
	}

}
