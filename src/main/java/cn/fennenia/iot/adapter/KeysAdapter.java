/*
 * Shows one cell for each IotDeviceThing plus one trailing "add" cell. The last position shows
 * only the add icon; the other cells show the address name and, when it is non-zero, the interval
 * in seconds. onDataModelMove reorders the shared list in place and then notifies the DataMove
 * listener, so a drag-sorting view can stay in step with the data.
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
import cn.fennenia.iot.xmpp.IotDeviceThing;

import java.util.List;

public class KeysAdapter extends BaseAdapter{
	private DataMove moveListener;
	private Context context;
	private List<IotDeviceThing> deviceThings;
	
	public KeysAdapter(Context context,List<IotDeviceThing> deviceThings){
		this.context = context;
		this.deviceThings = deviceThings;
	}
	
	@Override
	public int getCount() {
		// The extra slot is the add cell, so an empty list still gives a count of 1.
		return deviceThings.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.key_item, null);
			// Padding is set only when the view is inflated; recycled views keep it from then on.
			convertView.setPadding(10, 10, 10, 0);
			viewHolder.add = (ImageView)convertView.findViewById(R.id.img_add_key);
			viewHolder.name = (TextView)convertView.findViewById(R.id.name);
			viewHolder.time = (TextView)convertView.findViewById(R.id.time);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// The position equal to the list size is the trailing add cell, which has no
		// IotDeviceThing behind it.
		if(position == deviceThings.size()){
			viewHolder.name.setText("");
			viewHolder.add.setVisibility(View.VISIBLE);
			viewHolder.time.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.add.setVisibility(View.GONE);
			viewHolder.name.setText(deviceThings.get(position).getCtl_addrname());
			
			// The absolute value is divided by 1000, so intervals of -1500 and 1500 produce the
			// same text. The check that follows compares against the text forms a zero result can
			// take, so a zero interval hides the label instead of showing it.
			String intervalString=GSUtil.division(Math.abs(deviceThings.get(position).getInterval()),1000);
			if(intervalString.equals("-0.0") || intervalString.equals("0.0") || intervalString.equals("0")){
				viewHolder.time.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.time.setVisibility(View.VISIBLE);
				viewHolder.time.setText(intervalString+"秒");
			}
		}
		return convertView;
	}
	
	class ViewHolder{
		ImageView add;
		TextView name;
		TextView time;
	}
	
	public void setMoveListener(DataMove dataMove){
		this.moveListener = dataMove;
	}
	
	/**
	 * The item is removed first and then inserted, so toPosition counts against the shortened
	 * list. Example: for [A,B,C] with fromPosition 0 and toPosition 2, removing gives [B,C] and
	 * inserting gives [B,C,A]. Passing the add cell's position as fromPosition throws, because no
	 * item sits there.
	 */
	public void onDataModelMove(int fromPosition, int toPosition){
		IotDeviceThing deviceThing = deviceThings.get(fromPosition);
		deviceThings.remove(fromPosition);
		deviceThings.add(toPosition,deviceThing);
		if(moveListener != null){
			// The listener runs only after the list is reordered, so it already sees the new
			// order.
			moveListener.onMove(fromPosition, toPosition);
		}
	}
	
	public interface DataMove{
		void onMove(int fromPosition, int toPosition);
	}
}
