/*
 * Shows report values from a list of string maps, one row per map with its "dateTime", "maxValue"
 * and "minValue" entries. It uses the three-view ReportFormHolder. Rows are display-only, with no
 * click handling, and getItem returns null.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;

import java.util.HashMap;
import java.util.List;

public class ReportFormPreviewAdapter extends BaseAdapter {
	
	private Context context;
	List<HashMap<String, String>> list;

	public ReportFormPreviewAdapter(Context context,
			List<HashMap<String, String>> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ReportFormHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_report_form, null);
			holder = new ReportFormHolder((TextView)convertView.findViewById(R.id.txt_time),
					(TextView)convertView.findViewById(R.id.txt_max_value), 
					(TextView)convertView.findViewById(R.id.txt_min_value));						
			convertView.setTag(holder);
		} else {
			holder = (ReportFormHolder) convertView.getTag();
		}
		// Values are read exactly as stored under these keys; a map without one of them passes
		// null to that view.
		holder.maxValue.setText(list.get(position).get("maxValue"));
		holder.minValue.setText(list.get(position).get("minValue"));
		holder.time.setText(list.get(position).get("dateTime"));		
		return convertView;
	}
}
