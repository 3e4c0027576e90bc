/*
 * Lists strings with one highlighted row chosen by index, plus two special index values. With -3
 * the rows are centered and the first and last get rounded backgrounds. With -2 an arrow shows on
 * every row.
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

import java.util.List;

public class StringListAdapter extends BaseAdapter {
	private Context context;
	private List<String> action;
	private int index = 0;

	public StringListAdapter(Context context, List<String> actionList, int index) {
		this.context = context;
		this.action = actionList;
		this.index = index;
	}

	public void setselect(int index) {
		this.index = index;
	}

	@Override
	public int getCount() {
		return action.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Three view types exist so that recycling never hands the first or last centered row a view
	 * whose background was set for another position.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// With index -3, a list of four returns 1, 0, 0, 2; a one-row list returns 1, since the
		// first-row check comes first. Any other index gives type 0 everywhere.
		if (index != -3) {
			return 0;
		}
		if (position == 0) {
			return 1;
		}
		return position == action.size() - 1 ? 2 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelationHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (index == -3) {
				convertView = inflater.inflate(R.layout.item_text_center, null);
				// The corner background is set only here at inflation, relying on the view types
				// above to keep it matched to the position.
				if (position == 0) {
					convertView.setBackgroundResource(R.drawable.selector_top_coeners);
				} else if (position == action.size() - 1) {
					convertView.setBackgroundResource(R.drawable.selector_bottom_coeners);
				}
				holder = new RelationHolder((TextView) convertView.findViewById(R.id.title));
			} else {
				convertView = inflater.inflate(R.layout.select_item, null);
				holder = new RelationHolder((ImageView) convertView.findViewById(R.id.icon), (TextView) convertView.findViewById(R.id.device_name), (ImageView) convertView.findViewById(R.id.check));
			}
			convertView.setTag(holder);
		} else {
			holder = (RelationHolder) convertView.getTag();
		}

		holder.title.setText(action.get(position));
		// Negative indexes never equal a position, so with -2 or -3 no row takes this branch.
		if (position == index) {
			holder.arrow.setVisibility(View.VISIBLE);
		} else {
			if (holder.arrow != null) {
				holder.arrow.setVisibility(View.GONE);
			}
			if (index == -2) {
				holder.arrow.setBackgroundResource(R.drawable.global_arrow);
				holder.arrow.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
}
