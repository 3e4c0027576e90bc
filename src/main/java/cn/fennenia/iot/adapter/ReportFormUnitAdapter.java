/*
 * Lists units for a report form, each row showing a unit name and a check image that is visible
 * only when the row is checked. Rows are maps with a "unit" Unit and a "checked" Boolean. The type
 * given to the constructor picks the row layout: "add" uses select_item with device_name, and any
 * other value uses logsjid_item with jid.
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

import java.util.HashMap;
import java.util.List;

public class ReportFormUnitAdapter extends BaseAdapter {
	
	private Context context;
	private List<HashMap<String, Object>> units;
	private String type;

	public ReportFormUnitAdapter(Context context,
			List<HashMap<String, Object>> units,String type) {
		super();
		this.context = context;
		this.units = units;
		this.type=type;
	}

	@Override
	public int getCount() {
		return units.size();
	}

	@Override
	public Object getItem(int position) {
		return units.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			// The layout is chosen only on inflation, so a recycled row always has the layout its
			// adapter's fixed type selected; type must not be null, because equals is called on
			// it.
			if(type.equals("add")){
				convertView = inflater.inflate(R.layout.select_item, null);
				holder.name = (TextView)convertView.findViewById(R.id.device_name); 
				holder.img_checked = (ImageView) convertView.findViewById(R.id.check);
			}
			else{
				convertView = inflater.inflate(R.layout.logsjid_item, null);
				holder.name = (TextView)convertView.findViewById(R.id.jid); 
				holder.img_checked = (ImageView) convertView.findViewById(R.id.check);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// "unit" must hold a Unit, otherwise the cast throws.
		Unit unit = (Unit) units.get(position).get("unit");
		holder.name.setText(unit.getName());		
		// Unboxing throws if "checked" is missing.
		if((Boolean)units.get(position).get("checked"))
			holder.img_checked.setVisibility(View.VISIBLE);
		else holder.img_checked.setVisibility(View.GONE);
		return convertView;
	}
	
	private static class ViewHolder {
		private TextView name;
		private ImageView img_checked;
	}
}
