/*
 * Lists action names, one row per map, and shows a check image on the rows whose map marks them as
 * checked.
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

public class SingleCheckedAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, String>> action;

	public SingleCheckedAdapter(Context context,List<HashMap<String, String>> actionList) {
		this.context =context ;
		this.action = actionList;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelationHolder holder = null;
		if (convertView == null) {	
			convertView = LayoutInflater.from(context).inflate(R.layout.select_item, null);
			holder = new RelationHolder((ImageView) convertView.findViewById(R.id.icon),(TextView) convertView.findViewById(R.id.device_name),(ImageView) convertView.findViewById(R.id.check));
			convertView.setTag(holder);
		} else {
			holder = (RelationHolder) convertView.getTag();
		}

		// Each map must hold an action entry for the text and a checked entry; a missing checked
		// entry makes get return null and the equals call throws.
		holder.title.setText(action.get(position).get("action"));
		// Only the exact string true shows the check. Both branches set visibility, so a recycled
		// row never keeps an earlier check.
		if(action.get(position).get("checked").equals("true")){
			holder.arrow.setVisibility(View.VISIBLE);
		}else{
			holder.arrow.setVisibility(View.GONE);
		}
		return convertView;
	}
}
