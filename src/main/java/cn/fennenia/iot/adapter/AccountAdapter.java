/*
 * Lists account names and lets one row at a time reveal a delete-confirm button. Each map needs a
 * "name" entry and a non-null "delete" entry. Tapping a row's delete icon marks that row "true"
 * and every other row "false", then redraws. Tapping the revealed button calls the handler's
 * ondelete with the row position.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fennenia.iot.R;

import java.util.HashMap;
import java.util.List;

public class AccountAdapter extends BaseAdapter {

	private List<HashMap<String, String>> names;
	private Context context;
	AccountHolder holder = null;
	public interface adapterdelhandler {
		public void ondelete(int position);
	};
	
	/**
	 * Belongs to each adapter, so setHandler sets the handler for that adapter only.
	 */
	private adapterdelhandler madapterdelete = null;
	public AccountAdapter(Context context, List<HashMap<String, String>> names) {
		this.context = context;
		this.names = names;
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
		// Read before binding; a map without a delete entry makes the equals call below throw
		// NullPointerException.
		final String isdelete = names.get(position).get("delete");
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.name_item, null);		 
			holder = new AccountHolder((ImageView) convertView.findViewById(R.id.delete),
					(TextView) convertView.findViewById(R.id.textview),(Button)convertView.findViewById(R.id.delete_con));
			convertView.setTag(holder);
		} else {
			holder = (AccountHolder) convertView.getTag();
		}
		
		holder.name.setText(names.get(position).get("name"));
		if (isdelete.equals("true")) {	
			holder.del_con.setVisibility(View.VISIBLE);
			holder.del_con.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (madapterdelete != null) {
						madapterdelete.ondelete(position);
					}
					
				}
			});
		} else {
			holder.del_con.setVisibility(View.GONE);
			// convertView is recycled, so without clearing it a hidden button could keep a
			// listener holding an earlier row's position.
			holder.del_con.setOnClickListener(null);
		}
		
		holder.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// E.g. with three rows and a tap on row 1, rows 0 and 2 become false and row 1
				// becomes true, so after notifyDataSetChanged only row 1 shows the confirm button.
				for (int i = 0; i < names.size(); i++) {
					if (i == position) {
						names.get(position).put("delete", "true");
					} else {
						names.get(i).put("delete", "false");
					}
				}
				notifyDataSetChanged();
			}
		});
		
		
		return convertView;
	}	
	
	public void setHandler(adapterdelhandler delhandler) {
		madapterdelete = delhandler;
	}
	
}
