/*
 * Lists study types from maps holding a name, a detail and a numeric type, drawing a type-specific
 * icon left of each name. When there are more than three entries, fixed section headers appear
 * above the first and the fourth row.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;

import java.util.HashMap;
import java.util.List;

public class StudyTypesAdapter extends BaseAdapter {
	private List<HashMap<String, String>> data = null;
	private Context context;

	public StudyTypesAdapter(Context context,
			List<HashMap<String, String>> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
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
	public View getView(int p, View convertView, ViewGroup parent) {
		EventHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(
					context).inflate(R.layout.item_study_type, null);

			holder = new EventHolder(
					(TextView) convertView.findViewById(R.id.title),
					(TextView) convertView.findViewById(R.id.detail),
					(TextView) convertView.findViewById(R.id.item_title),convertView.findViewById(R.id.item_divider));
			convertView.setTag(holder);
		} else {
			holder = (EventHolder) convertView.getTag();
		}
		
		holder.mTitleView.setText(data.get(p).get("name"));
		holder.mSubTileView.setText(data.get(p).get("detail"));
		// The type entry must be a decimal string; Integer.valueOf throws NumberFormatException
		// otherwise.
		int type = Integer.valueOf(data.get(p).get("type"));
		
		// section headers before the first and the fourth entry
		if(data.size()>3&&p==0){
			holder.s_title.setText("\u4fe1\u53f7\u7c7b\u578b");
			holder.s_title.setVisibility(View.VISIBLE);
		}else if(data.size()>3&&p==3){
			holder.s_title.setText("\u5feb\u6377\u65b9\u5f0f");
			holder.s_title.setVisibility(View.VISIBLE);
		}else {
			holder.s_title.setVisibility(View.GONE);
		}
		
		Drawable drawable =null;
		// Type 8 and type 6 get their own icons; 12 and every other value share the switch icon.
		if(type == 8){
			drawable =context.getResources().getDrawable(R.drawable.speak_t_remote);
		}else if(type == 6){
			drawable = context.getResources().getDrawable(R.drawable.trigger_trigger);
		}else if(type==12){
			drawable = context.getResources().getDrawable(R.drawable.trigger_switch);
		}else {
			drawable = context.getResources().getDrawable(R.drawable.trigger_switch);
		}
		
		// setCompoundDrawables draws with the drawable's bounds, so they are set to its minimum
		// size first; without them the icon would have zero size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		holder.mTitleView.setCompoundDrawables(drawable,null,null,null);
		
		return convertView;
	}

}
