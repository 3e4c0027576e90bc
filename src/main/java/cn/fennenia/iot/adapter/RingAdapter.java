/*
 * Shows a list of ring entries as rows, where each entry is a map of strings read by the keys
 * name, type and checked. Rows reuse inflated views through a holder kept in the view tag. Entries
 * are expected in type order: a type header appears only where the type changes, and a check icon
 * marks entries whose checked value is the string true.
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

public class RingAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, String>> rings;

	public RingAdapter(Context context, List<HashMap<String, String>> list) {
		this.context = context;
		this.rings = list;
	}

	@Override
	public int getCount() {
		return rings.size();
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
	public View getView(int position, View view, ViewGroup parent) {
		JidHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_ring,null);
			holder = new JidHolder((ImageView)view.findViewById(R.id.check),
					(TextView)view.findViewById(R.id.name),
					(TextView)view.findViewById(R.id.type_title));
			view.setTag(holder);
		} else {
			holder = (JidHolder) view.getTag();
		}
		holder.name.setText(rings.get(position).get("name"));
		holder.edit.setText(rings.get(position).get("type"));
		// Show the type header only on the first ring of each type group
		if (position == 0) {
			holder.edit.setVisibility(View.VISIBLE);
		} else {
			// Comparing with the previous row needs position - 1, which is why position 0 has its
			// own case. With types A, A, B the header shows at positions 0 and 2 and is gone at 1.
			if (rings.get(position).get("type").equals(rings.get(position - 1).get("type"))) {
				holder.edit.setVisibility(View.GONE);
			} else {
				holder.edit.setVisibility(View.VISIBLE);
			}
		}
		// INVISIBLE rather than GONE keeps the icon's space in the layout whether or not the row
		// is checked. Both branches set visibility because a recycled row may still carry another
		// position's state.
		if (rings.get(position).get("checked").equals("true")) {
			holder.checked.setVisibility(View.VISIBLE);
		} else {
			holder.checked.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
