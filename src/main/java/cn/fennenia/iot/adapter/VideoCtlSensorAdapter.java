/*
 * Shows devices as expandable rows, each with a title, a refresh indicator and a nested ListView
 * of child controls. Row data comes from maps holding a Device under "device" and string flags
 * under "show" and "refresh". setdate supplies the child groups and must run before any expanded
 * row binds. For an expanded row, getView picks ChildAdapter or ChildremoteAdapter by the first
 * child's "address" and sizes the nested list. The hide action writes "show"="false" into the row
 * map and redraws, while the type chosen at construction selects the layout, with "watchmen"
 * adding a rotating arrow and a title background that follows the expanded state.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.xmpp.IIotDeviceControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoCtlSensorAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> datas;
	/**
	 * Indexed by row position, parallel to datas; setdate refills it in place.
	 */
	private List<List<HashMap<String,Object>>> childlist =new ArrayList<List<HashMap<String,Object>>>();
	private Context context;
	/**
	 * Belongs to each instance, so setHandler replaces it for that adapter only.
	 */
	private menuadapterdelhandler madapterhandler =null;
	
	private IDeviceEventListener mListener;
	private String type;
	/**
	 * The row view from the most recent getView, read by updateControlView.
	 */
	private View view;
	/**
	 * Divider and height are taken from the first inflated nested list, so a type 12 row can
	 * restore them on a recycled view whose divider another row set to null.
	 */
	private Drawable listDivider;
	private int listDividerHeight;

	public VideoCtlSensorAdapter(Context context,ArrayList<HashMap<String, Object>> datas, IDeviceEventListener listener, String type) {
		this.context = context;
		this.datas = datas;
		this.mListener = listener;
		this.type = type;
		
	}

	/**
	 * Copies each group without its first element, e.g. a group [a, b, c] becomes [b, c]; the
	 * input lists themselves are not modified.
	 */
	public void setdate(List<List<HashMap<String,Object>>> test){
		if(childlist!=null){
			childlist.clear();
		}
		for(int i=0;i<test.size();i++){
			List<HashMap<String,Object>> temp = new ArrayList<HashMap<String,Object>>();
			for(int j=0;j<test.get(i).size();j++){
				if(j!=0){
					temp.add(test.get(i).get(j));
				}
			}
			childlist.add(temp);
		}
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		SensorHolder holder;			
		if(convertView==null)
		{
			// type must be non-null; "watchmen" selects the layout with an arrow and rl_title, any
			// other value uses menu_item.
			if (type.equals("watchmen")) {
				convertView = inflater.inflate(R.layout.wm_device_control_item, null);
				holder = new SensorHolder((TextView)convertView.findViewById(R.id.title), 
						(TextView)convertView.findViewById(R.id.title1),
						(ListView)convertView.findViewById(R.id.child_list), 
						(TextView)convertView.findViewById(R.id.hide), 
						(TextView)convertView.findViewById(R.id.refresh),
						(RelativeLayout)convertView.findViewById(R.id.function),
						(RelativeLayout)convertView.findViewById(R.id.rl_title),
						(ProgressBar)convertView.findViewById(R.id.progressbar), 
						convertView.findViewById(R.id.line),
						(ImageView)convertView.findViewById(R.id.arrow)
						);
			}else {
				convertView = inflater.inflate(R.layout.menu_item, null);
				holder = new SensorHolder((TextView)convertView.findViewById(R.id.title), 
						(TextView)convertView.findViewById(R.id.title1),
						(ListView)convertView.findViewById(R.id.child_list), 
						(TextView)convertView.findViewById(R.id.hide), 
						(TextView)convertView.findViewById(R.id.refresh),
						(RelativeLayout)convertView.findViewById(R.id.function),
						(LinearLayout)convertView.findViewById(R.id.ll_title),
						(ProgressBar)convertView.findViewById(R.id.progressbar), 
						convertView.findViewById(R.id.line));
			}
			if (listDivider==null) {
				listDivider=holder.list.getDivider();
				listDividerHeight=holder.list.getDividerHeight();
			}
			convertView.setTag(holder);
		}else{
			holder = (SensorHolder) convertView.getTag();
		}
		this.view=convertView;
	
		// The map must hold a Device under "device", and both "show" and "refresh" must be present
		// because they are compared with equals.
		Device device=(Device)datas.get(position).get("device");
		
		final SensorHolder parentHolder=holder;
		
		// Only tinted when the holder has an arrow view.
		if (parentHolder.arrow!=null) {
			GSUtil.setImageViewColor(parentHolder.arrow, context.getResources().getColor(R.color.arrowcolor));
		}
		
		parentHolder.title.setText(device.getName());
		parentHolder.type.setText(device.getName());
		//类型12以外的设备不显示列表分割线
		if (device.getType()!=12)
		{
			parentHolder.list.setDivider(null);
		}else
		{
			parentHolder.list.setDivider(listDivider);
			parentHolder.list.setDividerHeight(listDividerHeight);
		}
		
		//是否显示摄像头下面的列表
		if(datas.get(position).get("show").equals("false"))
		{
			parentHolder.list.setVisibility(View.GONE);
			parentHolder.line.setVisibility(View.GONE);
			// Dropping the adapter leaves a collapsed row without a child adapter, which also
			// makes updateControlView skip it.
			parentHolder.list.setAdapter(null);
			
			if (type.equals("watchmen")) {
				parentHolder.rl_time.setBackgroundResource(R.drawable.selector_wm_remote_title);
				parentHolder.arrow.setRotation(90);
			}
			
		}else
		{
			if (type.equals("watchmen")) {
				parentHolder.arrow.setRotation(-90);
				parentHolder.rl_time.setBackgroundResource(R.drawable.selector_wm_remote_start);
			}
			
			parentHolder.list.setVisibility(View.VISIBLE);
			parentHolder.line.setVisibility(View.GONE);
			// Needs a non-empty child group at this position; a non-null "address" on its first
			// child selects ChildAdapter, otherwise ChildremoteAdapter, which also receives the
			// type.
			Unit add=(Unit)(childlist.get(position).get(0).get("address"));
			if(add!=null){
				ChildAdapter adapter=new ChildAdapter(context,childlist.get(position),mListener,device);
				parentHolder.list.setAdapter(adapter);
			} else{
				
				ChildremoteAdapter adapter=new ChildremoteAdapter(context, childlist.get(position),mListener,device,type);
				parentHolder.list.setAdapter(adapter);
			}
			
			parentHolder.list.setTag(position);
			
			// Runs after setAdapter so it works on the new children.
			GSUtil.setListViewHeightBasedOnChildren(parentHolder.list,context);
		} 
		
		// refresh "false" shows help and hides progress; any other value shows progress and makes
		// help INVISIBLE, which keeps its space in the layout.
		parentHolder.progress.setVisibility(View.GONE);
		if (datas.get(position).get("refresh").equals("false")) 
		{
			parentHolder.help.setVisibility(View.VISIBLE);
			parentHolder.progress.setVisibility(View.GONE);
		}else
		{
			parentHolder.help.setVisibility(View.INVISIBLE);
			parentHolder.progress.setVisibility(View.VISIBLE);
		}
		
		parentHolder.help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		//点击收起这一项
		parentHolder.state.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// hide changes the row data rather than the view, so the collapse survives
				// recycling.
				hide(position);
			}
		});
		return convertView;
	}
	public void setHandler(menuadapterdelhandler handler)
	{
		madapterhandler = handler;
	}
	private void hide(int pos) 
	{
		datas.get(pos).put("show", "false");
	    notifyDataSetChanged();
	}
	/**
	 * Acts on the child list inside view, the row view last bound by getView.
	 */
	public void updateControlView(IIotDeviceControl ctl) {
		ListView childlist = (ListView) view.findViewById(R.id.child_list);
		ChildAdapter adapter = (ChildAdapter) childlist.getAdapter();
		// A collapsed row has a null adapter, so the update is skipped.
		if(adapter!=null){
			adapter.updateControl(childlist,ctl);
		}
	}
	/**
	 * Callbacks keyed by row position, stored through setHandler.
	 */
	public interface menuadapterdelhandler{
    	void onHide(int pos);
    	void onRefresh(int pos);
    }
}
