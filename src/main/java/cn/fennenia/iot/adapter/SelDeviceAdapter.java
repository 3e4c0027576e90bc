/*
 * Lists devices and then scenes in one selection list, and marks a single row with the holder's
 * arrow view. The marked row is the index given to the constructor or later to setindex. Either
 * list may be null; the count and the position mapping both treat a null list as empty.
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
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;

import java.util.List;

public class SelDeviceAdapter extends BaseAdapter{
	
	private List<Device> devices;
	private List<Scene> scenes;
	/**
	 * Position of the marked row; a value outside 0 to getCount() - 1 marks no row.
	 */
	private int index;
	private Context context;
	
	public SelDeviceAdapter(Context context,List<Device> d,List<Scene> s,int pos){
		this.context=context;
		this.devices = d;
		this.scenes = s;
		index=pos;
	}

	/**
	 * Changes only the stored index; rows show the new mark when getView next binds them.
	 */
	public void setindex(int position){
		index=position;
	}
	@Override
	public int getCount() {
		// When both lists are null, the count stays 0 and the list has no rows.
		int count = 0;
		if(scenes == null && devices != null){//设备
			count= devices.size();
		}else if(devices == null && scenes != null){//场景
			count= scenes.size();
		}else if(scenes != null && devices != null){//既有设备又有场景
			count = devices.size()+scenes.size();
		}
		return count;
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
		RelationHolder relationHolder=null;
		if(view==null){
			view = LayoutInflater.from(context).inflate(R.layout.select_item,null);
			relationHolder=new RelationHolder(
					(ImageView)view.findViewById(R.id.icon),
					(TextView)view.findViewById(R.id.device_name),
					(ImageView)view.findViewById(R.id.check));
			view.setTag(relationHolder);
		}else{
			relationHolder=(RelationHolder)view.getTag();
		}
		
		// Devices come first, followed by scenes
		int deviceCount = devices == null ? 0 : devices.size();
		// Positions past the devices map into the scenes. With 3 devices and 2 scenes, getCount is
		// 5 and position 4 shows scenes.get(1).
		if(position<deviceCount){
			relationHolder.title.setText(devices.get(position).getName());
		}else{
			relationHolder.title.setText(scenes.get(position-deviceCount).getName());
		}
		
		// Both branches set visibility, because a recycled row may still show the mark from
		// another position.
		if(position==index) {
			relationHolder.arrow.setVisibility(View.VISIBLE);
		}else {
			relationHolder.arrow.setVisibility(View.GONE);
		}
		return view;
	}
	
}
