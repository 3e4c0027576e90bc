/*
 * Lists controllers with a check mark and an edit action. Each row is a map holding a "controller"
 * Controller and a "checked" flag. getView reuses item_control views through JidHolder and picks
 * the label from the first non-empty of display name, source name and serial number, falling back
 * to the JID. A tap on the edit text forwards the row position to the OnSlideActionListioner set
 * through setOnSlideActionListioner.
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
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;

import java.util.HashMap;
import java.util.List;

public class JidAdapter extends BaseAdapter{
	private Context context;
	private List<HashMap<String, Object>> jids;
	private OnSlideActionListioner mOnSlideActionListioner;
	
	public JidAdapter(Context context,List<HashMap<String, Object>> jids){
		this.context = context;
		this.jids = jids;
	}
	
	public void setOnSlideActionListioner(OnSlideActionListioner onSlideActionListioner){
		this.mOnSlideActionListioner = onSlideActionListioner;
	}

	@Override
	public int getCount() {
		return jids.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JidHolder holder;  
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_control, null);
			holder = new JidHolder((ImageView)convertView.findViewById(R.id.check),
					(TextView)convertView.findViewById(R.id.controller_name),
					(TextView)convertView.findViewById(R.id.slide_edit));
			convertView.setTag(holder);
		}else{
			holder = (JidHolder)convertView.getTag();
		}
		
		// A new listener is built on every bind so that it captures this call's position. A
		// listener left over from a recycled view would report the row that view showed before.
		View.OnClickListener actionlistener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.slide_edit:
					// With no listener set, clicks on edit are ignored instead of failing.
					if(mOnSlideActionListioner != null){
						mOnSlideActionListioner.onEdit(position);
					}
					break;
				default:
					break;
				}
			}
		};
		holder.edit.setOnClickListener(actionlistener);
		
		Controller controller = (Controller)jids.get(position).get("controller");
		// Example: with a display name of "" and a source name of "Hall", the row shows "Hall"
		// even if a serial number exists.
		if(controller.getDisplayname()!=null&&!controller.getDisplayname().equals("")){
			holder.name.setText(controller.getDisplayname());
		}else if(controller.getSrcName()!=null&&!controller.getSrcName().equals("")){
			holder.name.setText(controller.getSrcName());
		}else if(controller.getSerialNumber()!=null&&!controller.getSerialNumber().equals("")){
			holder.name.setText(controller.getSerialNumber());
		}else{
			// The JID is used as the last fallback without any null or empty check.
			holder.name.setText(controller.getJid());
		}
		
		// equals is called on the stored value, so a row map without a "checked" key throws
		// NullPointerException.
		if(jids.get(position).get("checked").equals("true")){
			holder.checked.setVisibility(View.VISIBLE);
		}else{
			holder.checked.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

}
