/*
 * Lists camera devices as rows that switch between a collapsed title bar and an expanded panel
 * holding a nested ListView of ChildAdapter controls. Row maps carry a Device under "device" and
 * string flags "show" and "refresh", while setdate supplies the child groups by position. The help
 * and progress views forward clicks to an adapterdelhandler as onRefresh and onHide, and the state
 * view collapses the row locally. updateControlView pushes a control update into the child
 * adapters of the rows currently attached to the parent.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class VideoSensorAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, Object>> cameras; 
	/**
	 * Parallel to cameras by position; refilled in place by setdate.
	 */
	private List<List<HashMap<String,Object>>> childlist=new ArrayList<List<HashMap<String,Object>>>();
	private Context context;
	
	/**
	 * Belongs to each instance. setHandler must run before any help or progress click,
	 * because those clicks call it without a check.
	 */
	private adapterdelhandler madapterdelete=null;
	private View view;
	/**
	 * The parent passed to getView; stays null until the first row binds.
	 */
	private ViewGroup parentView;
	
	/**
	 * The listener argument is not stored, so nested ChildAdapters get null instead.
	 */
	public VideoSensorAdapter(Context context,ArrayList<HashMap<String, Object>> cameras, IDeviceEventListener listener) {
		this.context = context;
		this.cameras = cameras;
		
	}

	/**
	 * Copies each group minus its first element, e.g. [a, b, c] gives [b, c].
	 */
	public void setdate(List<List<HashMap<String,Object>>> test){
		if(childlist!=null){
			childlist.clear();
		}
		for(int i=0;i<test.size();i++){
			List<HashMap<String,Object>> temp=new ArrayList<HashMap<String,Object>>();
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
		return cameras.size();
	}

	@Override
	public Object getItem(int position) {
		return cameras.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0.
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		SensorHolder holder;			
		// There is one layout here, so a recycled view always carries a SensorHolder in its tag.
		if(convertView==null){
			convertView = inflater.inflate(R.layout.menu_item, null);
			holder = new SensorHolder((TextView)convertView.findViewById(R.id.title), (TextView)convertView.findViewById(R.id.title1),
					(ListView)convertView.findViewById(R.id.child_list), (TextView)convertView.findViewById(R.id.hide), 
					(TextView)convertView.findViewById(R.id.refresh),(RelativeLayout)convertView.findViewById(R.id.function),
					(LinearLayout)convertView.findViewById(R.id.ll_title),
					(ProgressBar)convertView.findViewById(R.id.progressbar), convertView.findViewById(R.id.line));
			convertView.setTag(holder);
		}else{
			holder = (SensorHolder) convertView.getTag();
		}
	
		Device device=(Device)cameras.get(position).get("device");
		
		final SensorHolder parentholder=holder;
		parentholder.title.setText(device.getName());
		parentholder.type.setText(device.getName());
		
		//是否显示摄像头下面的列表
		if(cameras.get(position).get("show").equals("false"))
		{
			parentholder.list.setVisibility(View.GONE);
			parentholder.line.setVisibility(View.GONE);
			parentholder.list.setAdapter(null);
			// Collapsed rows show ll_title and hide function; expanded rows swap the two and also
			// show the line.
			parentholder.function.setVisibility(View.GONE);
			parentholder.ll_title.setVisibility(View.VISIBLE);
		}else
		{
			parentholder.function.setVisibility(View.VISIBLE);
			parentholder.ll_title.setVisibility(View.GONE);
			parentholder.list.setVisibility(View.VISIBLE);
			parentholder.line.setVisibility(View.VISIBLE);
			// An expanded row needs a non-empty child group at its position; only a non-null
			// "address" on the first child gets a ChildAdapter.
			Unit add=(Unit)(childlist.get(position).get(0).get("address"));
			if(add!=null){
				ChildAdapter adapter=new ChildAdapter(context,childlist.get(position),null,device);
				parentholder.list.setAdapter(adapter);
			}
			parentholder.list.setTag(position);
			GSUtil.setListViewHeightBasedOnChildren(parentholder.list,context);
		} 
		
		// refresh "false" shows help; any other value shows the progress bar instead, with help
		// kept INVISIBLE so the layout does not shift.
		parentholder.progress.setVisibility(View.GONE);
		if (cameras.get(position).get("refresh").equals("false")) 
		{
			parentholder.help.setVisibility(View.VISIBLE);
			parentholder.progress.setVisibility(View.GONE);
		}else
		{
			parentholder.help.setVisibility(View.INVISIBLE);
			parentholder.progress.setVisibility(View.VISIBLE);
		}
		parentholder.help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				madapterdelete.onRefresh(position);
			}
		});
		parentholder.state.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collapses by writing "show"="false" into the row map; the handler is not
				// involved.
				hide(position);	
			}
		});
		
		parentholder.progress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				madapterdelete.onHide(position);
			}
		});
		
		// Set after binding; updateControlView works on every row shown in the parent.
		this.view=convertView;
		this.parentView=parent;
		return convertView;
	}
	
	public void setHandler(adapterdelhandler handler)
	{
		madapterdelete = handler;
	}
	
	public interface adapterdelhandler{
    	void onHide(int pos);
    	void onRefresh(int pos);
    }

	/**
	 * Works only on rows attached to the last parent, so rows scrolled off screen are not updated
	 * here.
	 */
	public void updateControlView(IIotDeviceControl ctl) {
		if(parentView==null){
			return;
		}
		for(int i=0;i<parentView.getChildCount();i++){
			ListView childlist = (ListView) parentView.getChildAt(i).findViewById(R.id.child_list);
			// Children without a child_list view are skipped, as are collapsed rows whose adapter
			// was set to null.
			ChildAdapter adapter = childlist==null?null:(ChildAdapter) childlist.getAdapter();
			if(adapter!=null){
				adapter.updateControl(childlist,ctl);
			}
		}
		
	}
	private void hide(int pos) {
		cameras.get(pos).put("show", "false");
	    notifyDataSetChanged();
	}

}
