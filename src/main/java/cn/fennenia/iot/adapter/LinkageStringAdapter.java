/*
 * Binds condition-choice maps to rows of text plus a check mark. Each row shows the map's text and
 * shows or hides the mark from the map's flag, and recycled row views are reused through a tagged
 * holder.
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
import cn.fennenia.iot.util.GSUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Condition choices of a linkage. Each map holds the "condition" text and a "checked" flag
 * ("true"/"false").
 */
public class LinkageStringAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, String>> items;

	public LinkageStringAdapter(Context context, List<HashMap<String, String>> items) {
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
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the layout_* attributes on the item's root are
			// ignored, and the list supplies default layout params instead.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.checked = (ImageView) convertView.findViewById(R.id.checked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(items.get(position).get("condition"));
		// same green mark as the unit rows of the same popup
		GSUtil.setImageViewColor(holder.checked, context.getResources().getColor(R.color.checked_green));
		// Any value other than exactly "true", including a missing key, hides the mark. Both
		// branches are needed because a recycled row keeps the visibility it had for the row it
		// last showed.
		if ("true".equals(items.get(position).get("checked"))) {
			holder.checked.setVisibility(View.VISIBLE);
		} else {
			holder.checked.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		private TextView text;
		private ImageView checked;
	}
}
