/*
 * Lists accounts by their "username" entry and shows a check mark where "checked" is "true". A
 * delete icon appears on every row while edit is true. Tapping a delete icon passes the row
 * position to the OnSelectListioner given to setHandler.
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
import cn.fennenia.iot.handler.OnSelectListioner;

import java.util.HashMap;
import java.util.List;

public class AccountManagerAdapter extends BaseAdapter {

	private List<HashMap<String, String>> names;
	private Context context;
	AccountHolder holder = null;
	/**
	 * Read only in getView, so a change shows once rows are bound again, for example after
	 * notifyDataSetChanged.
	 */
	public boolean edit;
	/**
	 * Belongs to each adapter, so setHandler sets the handler for that adapter only.
	 */
	private OnSelectListioner monSelectListioner = null;
	
	
	public AccountManagerAdapter(Context context, List<HashMap<String, String>> names, boolean edit) {
		this.context = context;
		this.names = names;
		this.edit = edit;
	}
	
	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JidHolder holder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.account_manager_item, null);		 
			holder = new JidHolder((ImageView) convertView.findViewById(R.id.delete),
					(TextView) convertView.findViewById(R.id.name),(ImageView)convertView.findViewById(R.id.check));
			convertView.setTag(holder);
		} else {
			holder = (JidHolder) convertView.getTag();
		}
		
		holder.name.setText(names.get(position).get("username"));
		// Every map needs a non-null checked entry. INVISIBLE keeps the mark's space in the row,
		// while GONE for the delete icon removes it.
		if (names.get(position).get("checked").equals("true")) {
			holder.checked.setVisibility(View.VISIBLE);
		} else {
			holder.checked.setVisibility(View.INVISIBLE);
		}
		if (edit) {
			holder.delete.setVisibility(View.VISIBLE);
		} else {
			holder.delete.setVisibility(View.GONE);
		}
		// A new listener is set on each bind, so a recycled view reports the position it now
		// shows.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (monSelectListioner != null) {
					monSelectListioner.onSelect(position);
				}
			}
		});
		
		
		return convertView;
	}	
	
	public void setHandler(OnSelectListioner selectListioner) {
		monSelectListioner = selectListioner;
	}
}
