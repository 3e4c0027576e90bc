/*
 * Shows province or city names, one per row, reusing row views through a holder kept in each
 * view's tag.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;

import java.util.List;

/**
 * Province or city names, one per row (WatchmenSelectCityActivity swaps the list contents).
 */
public class WatchmenSelectCityAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The adapter keeps this exact list object. To swap the contents, the caller must clear and
	 * refill it and then call notifyDataSetChanged, because a new list object would never be seen
	 * here.
	 */
	private List<String> cities;

	public WatchmenSelectCityAdapter(Context context, List<String> cities) {
		this.context = context;
		this.cities = cities;
	}

	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public Object getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelationHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_city_item, null);
			holder = new RelationHolder((TextView) convertView.findViewById(R.id.tv_select));
			convertView.setTag(holder);
		} else {
			holder = (RelationHolder) convertView.getTag();
		}
		holder.title.setText(cities.get(position));
		return convertView;
	}
}
