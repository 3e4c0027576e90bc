/*
 * Binds help question strings to single-TextView list rows, reusing recycled row views through the
 * holder kept in each view's tag.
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
 * Help topics, one question per row (HelpActivity).
 */
public class HelpAdapter extends BaseAdapter {
	private Context context;
	private List<String> helps;

	public HelpAdapter(Context context, List<String> helps) {
		this.context = context;
		this.helps = helps;
	}

	@Override
	public int getCount() {
		return helps.size();
	}

	@Override
	public Object getItem(int position) {
		return helps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever the list's contents change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelationHolder holder;
		// Only a new row is inflated and searched; a recycled row brings its holder back from the
		// tag, so findViewById is not run again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.help_item, null);
			holder = new RelationHolder((TextView) convertView.findViewById(R.id.help_title));
			convertView.setTag(holder);
		} else {
			holder = (RelationHolder) convertView.getTag();
		}
		holder.title.setText(helps.get(position));
		return convertView;
	}
}
