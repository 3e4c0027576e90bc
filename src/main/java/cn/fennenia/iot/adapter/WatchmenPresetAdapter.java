/*
 * Shows a list of camera presets as rows, each with a name and a menu that expands. Each row's map
 * holds the preset and a "showmenu" flag. Tapping a row's arrow closes every other open menu,
 * toggles this one and redraws the list. While drawing, getView records the open row in pos. The
 * four menu buttons share one listener and report pos to the AdapterMenuHandler given through
 * setHandler.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.xmpp.IotPreset;

import java.util.HashMap;
import java.util.List;

/**
 * 监控界面的预置点列表
 */
public class WatchmenPresetAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	/**
	 * One map per row: "preset" must hold an IotPreset and "showmenu" the string "true" or
	 * "false". getView casts the first and calls equals on the second, so both keys must be
	 * present.
	 */
	private List<HashMap<String,Object>> presets_map;
	/**
	 * Row of the last open menu drawn by getView; every menu button reports this index rather than
	 * its own row.
	 */
	int pos;
	
	public WatchmenPresetAdapter(Context context, List<HashMap<String,Object>> presets_map){
		this.context = context;
		this.presets_map = presets_map;
	}
	
	@Override
	public int getCount() {
		return presets_map.size();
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
		PresetHolder holder;
		if(convertView == null ){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_preset, null);
			holder = new PresetHolder((TextView)convertView.findViewById(R.id.title),
					(ImageView)convertView.findViewById(R.id.more),
					(TextView)convertView.findViewById(R.id.sticky),
					(TextView)convertView.findViewById(R.id.relocate),
					(TextView)convertView.findViewById(R.id.rename),
					(TextView)convertView.findViewById(R.id.delete),
					(LinearLayout) convertView.findViewById(R.id.menu_layout));
			convertView.setTag(holder);
		} else{
			holder = (PresetHolder) convertView.getTag();
		}
		
    	IotPreset preset = (IotPreset) presets_map.get(position).get("preset");
		holder.title.setText(preset.getName());
		
		//菜单
		holder.more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 
				//1.设置一个标识符，标识menu是否显示  
				//每次点击时，将其他菜单全部关闭。
				for(int i = 0;i < presets_map.size();i++){
					// Closes every other open menu first, so after any arrow tap at most one row
					// has showmenu set to "true".
					if(presets_map.get(i).get("showmenu").equals("true") && i != position)
						presets_map.get(i).put("showmenu", "false");
				}
				// Toggles this row: an open menu closes and a closed one opens.
				if(!presets_map.get(position).get("showmenu").equals("true")){
					presets_map.get(position).put("showmenu", "true");
				}else {
					presets_map.get(position).put("showmenu", "false");
				}
				
				// Redraws the visible rows so that menu visibility, the arrow image and pos follow
				// the new flags.
				notifyDataSetChanged();
			}
		});
		
		//2.显示或隐藏menu  
        if (presets_map.get(position).get("showmenu").equals("true")) {  
        	holder.menu.setVisibility(View.VISIBLE);  
        	holder.more.setImageResource(R.drawable.wm_preset_arrow_up);
        	// Because at most one menu is open after a tap, this is the row whose buttons the user
        	// can see.
        	pos = position;
        } else {  
        	holder.menu.setVisibility(View.GONE);
        	holder.more.setImageResource(R.drawable.wm_preset_arrow_dowm);
        }  
        //3.给menu中的4个按钮添加监听
        //重新定位
		holder.reset.setOnClickListener(this);
        //删除
		holder.delete.setOnClickListener(this);
        //重命名
		holder.rename.setOnClickListener(this);
        //置顶
		holder.top.setOnClickListener(this);
		
		return convertView;
	}

	public void setHandler(AdapterMenuHandler handler) {
		madapterdelete = handler;
	}

	/**
	 * Each adapter instance holds its own handler, set through setHandler.
	 * onClick calls it without a null check, so it must be set before a menu button can be
	 * clicked.
	 */
	private AdapterMenuHandler madapterdelete = null;
	
	/**
	 * 设置一个接口，让外部的代码可以调用到这里，进行最后的数据的删除与重命名
	 * @description:接口，让外部的代码可以调用到这里进行操作
	 */
	public interface AdapterMenuHandler {
		void onDelete(int position);
		void onshow(int position);
		//置顶
		void onTop(int position);
		//重置
		void onReset(int position);
		//重命名
		void onRename(int position);
	}

	@Override
	public void onClick(View v) {
		// The view id picks the callback and pos supplies the row; any other id falls through and
		// nothing is called.
		switch(v.getId()){
		case R.id.delete:
			madapterdelete.onDelete(pos);
			break;
		case R.id.sticky:
			madapterdelete.onTop(pos);
			break;
		case R.id.relocate:
			madapterdelete.onReset(pos);
			break;
		case R.id.rename:
			madapterdelete.onRename(pos);
			break;
		}
	}
}
