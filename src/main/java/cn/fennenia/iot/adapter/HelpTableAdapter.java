/*
 * Shows a help table keyed by position: row 0 shows only the time layout, while later rows show an
 * icon and the other layout. Row text always comes from the list at the same index, so the list
 * order must follow the icon order that getView fixes. Icons are assigned only for positions 1 to
 * 6.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;

import java.util.List;

public class HelpTableAdapter extends BaseAdapter {

	private Context context;
	/**
	 * One text for each row, with index 0 belonging to the time row; the list is held by
	 * reference.
	 */
	private List<String> list;

	public HelpTableAdapter(Context context, List<String> list) {

		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SensorHolder holder;
		// A new row is inflated and its four views are looked up once; a recycled row reuses the
		// SensorHolder in its tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.helptable_item, null);
			holder = new SensorHolder(
					(RelativeLayout) convertView.findViewById(R.id.rl_op),
					(RelativeLayout) convertView.findViewById(R.id.time),
					(ImageView) convertView.findViewById(R.id.op),
					(TextView) convertView.findViewById(R.id.op_txt));
			convertView.setTag(holder);
		} else {
			holder = (SensorHolder) convertView.getTag();
		}
		// Both visibilities are set on every bind, because a recycled view may come from row 0 or
		// from a later row.
		if (position == 0) {
			holder.function.setVisibility(View.GONE);
			holder.rl_time.setVisibility(View.VISIBLE);
		} else {
			holder.function.setVisibility(View.VISIBLE);
			holder.rl_time.setVisibility(View.GONE);
			// Each position from 1 to 6 maps to its own chart drawable; positions beyond 6 get no
			// icon assigned.
			if (position == 1) {
				holder.icon.setBackgroundResource(R.drawable.sensor_chart_amplify);
			} else if (position == 2) {
				holder.icon.setBackgroundResource(R.drawable.sensor_chart_shrink);
			} else if (position == 3) {
				holder.icon.setBackgroundResource(R.drawable.sensor_chart_column);
			} else if (position == 4) {
				holder.icon.setBackgroundResource(R.drawable.sensor_chart_discount);
			} else if (position == 5) {
				holder.icon.setBackgroundResource(R.drawable.sensor_chart_fullscreen);
			} else if (position == 6) {
				holder.icon.setBackgroundResource(R.drawable.sensor_chart_reset);
			}
		}
		// Set for every row, including row 0, so the list needs an entry at each index up to
		// getCount.
		holder.type.setText(list.get(position));
		return convertView;
	}
}
