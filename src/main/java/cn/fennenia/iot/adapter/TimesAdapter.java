/*
 * Lists time entries from maps, each row showing the time text and an enabled or disabled label
 * colored by the map's f flag.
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

public class TimesAdapter extends BaseAdapter {

	private List<HashMap<String, String>> mtimes;
	private Context mcontext;

	public TimesAdapter(Context context, List<HashMap<String, String>> times) {
		this.mcontext = context;
		this.mtimes = times;
	}

	@Override
	public int getCount() {
		return mtimes.size();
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mcontext).inflate(
					R.layout.times_item, null);
			holder.mtimes = (TextView) convertView
					.findViewById(R.id.txt_times);
			holder.menable = (TextView) convertView
					.findViewById(R.id.txt_enable);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mtimes.setText(mtimes.get(position).get("time"));
		// Only f equal to 1 reads as enabled in green; any other value reads as disabled. Each map
		// must hold f, or get returns null and equals throws. Both branches set color and text, so
		// recycled rows never keep an earlier state.
		if (mtimes.get(position).get("f").equals("1")) {
			
			holder.menable.setTextColor(mcontext.getResources().getColor(
					R.color.enable_green));
			holder.menable.setText(R.string.hasenable);
		}else{
			
			holder.menable.setTextColor(mcontext.getResources().getColor(
					R.color.world_color));
			holder.menable.setText(R.string.unable);
			
		}
		return convertView;
	}

	/**
	 * Caches the two text views in the row's tag so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {

		private TextView menable;
		private TextView mtimes;
	}
}
