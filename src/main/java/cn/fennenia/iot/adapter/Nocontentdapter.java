/*
 * Binds a list of placeholder strings to single-TextView rows of a dialog list, recycling row
 * views through a holder kept in the view's tag.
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
 * Placeholder rows ("no content") for a selection dialog that has nothing to offer.
 */
public class Nocontentdapter extends BaseAdapter {
	private Context context;
	/**
	 * An empty list gives no rows at all, so the caller must put at least one string in it for
	 * anything to appear.
	 */
	private List<String> items;

	public Nocontentdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelationHolder holder;
		// Only a new view is inflated; a reused one carries its holder, which saves looking the
		// TextView up again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.nocontent_item, null);
			holder = new RelationHolder((TextView) convertView.findViewById(R.id.notext));
			convertView.setTag(holder);
		} else {
			holder = (RelationHolder) convertView.getTag();
		}
		holder.title.setText(items.get(position));
		return convertView;
	}
}
