/*
 * Shows report-type choices as rows of icon, text and check mark. The icon is taken by row
 * position, and the text and checked state come from each map; row views are recycled through a
 * tagged holder.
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

import java.util.HashMap;
import java.util.List;

/**
 * Report types (year, month, day, hour). Each map holds the "type" text and a "checked" flag
 * ("true"/"false"); the icon follows the position, in the order ReportFormAddActivity fills them.
 */
public class ReportFormTypeAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, String>> types;
	/**
	 * This array is indexed by row position, so types must hold at most four entries in this
	 * order; a fifth row would read past the array and throw ArrayIndexOutOfBoundsException.
	 */
	private int[] icons = { R.drawable.report_form_type_year, R.drawable.report_form_type_month,
			R.drawable.report_form_type_day, R.drawable.report_form_type_hour };

	public ReportFormTypeAdapter(Context context, List<HashMap<String, String>> types) {
		this.context = context;
		this.types = types;
	}

	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelationHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_item, null);
			holder = new RelationHolder((ImageView) convertView.findViewById(R.id.icon), (TextView) convertView.findViewById(R.id.device_name), (ImageView) convertView.findViewById(R.id.check));
			convertView.setTag(holder);
		} else {
			holder = (RelationHolder) convertView.getTag();
		}
		holder.icon.setImageResource(icons[position]);
		holder.title.setText(types.get(position).get("type"));
		// Only the exact string "true" shows the mark, so a missing flag reads as unchecked. The
		// else branch is needed because a reused row keeps its last visibility.
		if ("true".equals(types.get(position).get("checked"))) {
			holder.arrow.setVisibility(View.VISIBLE);
		} else {
			holder.arrow.setVisibility(View.GONE);
		}
		return convertView;
	}
}
