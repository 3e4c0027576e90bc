/*
 * Lists either units or preset points by name and shows a check on the row at index, which
 * setselect can move.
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
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Unit;

import java.util.List;

public class UnitAdapter extends BaseAdapter {
	private List<Unit> _addressList = null;
	private List<PresetPoint>presets = null;
	
	private Context context;
	private int index = 0;
	
	public UnitAdapter(Context context,List<Unit> maddress,List<PresetPoint> presets, int index) {
		this.context =context ;
		this._addressList = maddress;
		this.presets = presets;
		this.index = index;
	}

	public void setselect(int index) {
		this.index = index;
	}

	@Override
	public int getCount() {
		// Units win when both lists are given. Presets are used only when the unit list is null,
		// and with both null the count is 0, so no rows are shown.
		int c= 0;
		if(_addressList!=null)c = _addressList.size();
		else if(presets!=null)c = presets.size();
		
		return c;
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
		// Uses the same source choice as getCount, so position always indexes the list that was
		// counted.
		if(_addressList!=null)holder.title.setText(_addressList.get(position).getName());
		else if(presets!=null)holder.title.setText(presets.get(position).getName());
		// Both branches set visibility so a recycled row drops an earlier check; an index outside
		// the rows checks none.
		if (position == index) {
			holder.arrow.setVisibility(View.VISIBLE);
		} else {
			holder.arrow.setVisibility(View.GONE);
		}
		
		return convertView;
	}
}
