/*
 * Shows sensor units as grid cells with an icon, name, value and level. The tag picks both the
 * item layout and the styling. Each unit's current value goes through GSUtil.getEnvironmentLevel,
 * and the result is split on "_": the first part is a level digit and the second is a label. With
 * tag "ENV" the level colors the state text and the label is shown. Any other tag shows the level
 * as a circle behind the icon. The unit type picks the icon.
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
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.util.GSUtil;

import java.util.ArrayList;

/**
 * 设备的单元列表
 */
public class WatchmenUnitAdapter extends BaseAdapter {
	private ArrayList<Unit> units;
	private Context context;
	/**
	 * "index" selects the three-view index layout. "ENV" selects state-text styling. Any other
	 * value, "ENV" included, uses the four-view layout.
	 */
	private String tag;
	
	
	public WatchmenUnitAdapter(Context context, ArrayList<Unit> units, String tag){
		this.units = units;
		this.context = context;
		this.tag = tag;
	}

	@Override
	public int getCount() {
		return units.size();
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
		WatchmenUnitHolder holder = null;
		if(convertView == null){
			LayoutInflater li = LayoutInflater.from(context);
			// The index holder has no state view. That is safe because state is used only in the
			// "ENV" branch, which tag "index" never reaches.
			if(tag.equals("index")){
				convertView = li.inflate(R.layout.item_index_gridview, null);
				holder = new WatchmenUnitHolder((ImageView)convertView.findViewById(R.id.img_icon), 
						(TextView)convertView.findViewById(R.id.txt_name),
						(TextView)convertView.findViewById(R.id.txt_content));
			} else{
				convertView = li.inflate(R.layout.item_gridview, null);
				holder = new WatchmenUnitHolder((ImageView)convertView.findViewById(R.id.item_icon), 
						(TextView)convertView.findViewById(R.id.item_title),
						(TextView)convertView.findViewById(R.id.item_date),
						(TextView)convertView.findViewById(R.id.item_state));
			}
			convertView.setTag(holder);
		}else{
			holder = (WatchmenUnitHolder) convertView.getTag();  
		}
		
		Unit unit = units.get(position);
		// cur_value must parse as a float, or this line throws before the row is filled.
		float value = Float.parseFloat(unit.getCur_value());
		// For a result such as "3_X", level is "3" and the label is "X".
		String[] results = GSUtil.getEnvironmentLevel(unit.getType(), value, context).split("_");
		
		// Levels "0" to "5" each map to one text color (ENV) or one circle background; any other
		// level leaves a recycled view's previous color or background in place.
		String level = results[0];
		//判断标签
		if(tag.equals("ENV")){
			//温度
			if(unit.getType() == 0x4){
				// Only types 0x4, 0x5, 0x13, 0x10 and 0xf get an icon; any other type keeps the
				// image the recycled view already had.
				holder.img.setImageResource(R.drawable.wm_env_temperature);
//			湿度
			} else if (unit.getType() == 0x5){
				holder.img.setImageResource(R.drawable.wm_env_humidity);
//			甲醛
			} else if(unit.getType() == 0x13){
				holder.img.setImageResource(R.drawable.wm_env_formaldehyde);
//			PM25
			} else if(unit.getType() == 0x10){
				holder.img.setImageResource(R.drawable.wm_env_pm25);
//			CO2
			} else if(unit.getType() == 0xf){
				holder.img.setImageResource(R.drawable.wm_env_co2);
			}

			//判断文字颜色
			if(level.equals("0")){
				holder.state.setTextColor(context.getResources().getColor(R.color.colorWm_env_level_one));
			} else if(level.equals("1")){
				holder.state.setTextColor(context.getResources().getColor(R.color.colorWm_env_level_two));
			} else if(level.equals("2")){
				holder.state.setTextColor(context.getResources().getColor(R.color.colorWm_env_level_three));
			} else if(level.equals("3")){
				holder.state.setTextColor(context.getResources().getColor(R.color.colorWm_env_level_four));
			} else if(level.equals("4")){
				holder.state.setTextColor(context.getResources().getColor(R.color.colorWm_env_level_five));
			} else if(level.equals("5")){
				holder.state.setTextColor(context.getResources().getColor(R.color.colorWm_env_level_six));
			}
			// results[1] exists only if the level string contains "_".
			holder.state.setText(results[1]);
		} else{
			//温度
			if(unit.getType() == 0x4){
				holder.img.setImageResource(R.drawable.wm_index_temperature);
//			湿度
			} else if (unit.getType() == 0x5){
				holder.img.setImageResource(R.drawable.wm_index_humidity);
//			甲醛
			} else if(unit.getType() == 0x13){
				holder.img.setImageResource(R.drawable.wm_index_formaldehyde);
//			PM25
			} else if(unit.getType() == 0x10){
				holder.img.setImageResource(R.drawable.wm_index_pm25);
//			CO2
			} else if(unit.getType() == 0xf){
				holder.img.setImageResource(R.drawable.wm_index_co2);
			} else {
				unit.getType();
			}

			//判断图标颜色
			if(level.equals("0")){
				holder.img.setBackgroundResource(R.drawable.gridview_item_circle_humidity);
			} else if(level.equals("1")){
				holder.img.setBackgroundResource(R.drawable.gridview_item_circle_level_2);
			} else if(level.equals("2")){
				holder.img.setBackgroundResource(R.drawable.gridview_item_circle_temp);
			} else if(level.equals("3")){
				holder.img.setBackgroundResource(R.drawable.gridview_item_circle_co2);
			} else if(level.equals("4")){
				holder.img.setBackgroundResource(R.drawable.gridview_item_circle_ch2o);
			} else if(level.equals("5")){
				holder.img.setBackgroundResource(R.drawable.gridview_item_circle_pm25);
			}
		}
		
		// The raw value text followed by the unit suffix, e.g. "23.5" and "%" give "23.5%".
		holder.date.setText(unit.getCur_value()+unit.getUnitvalue());
		holder.title.setText(unit.getName());
		
		return convertView;
	}

}
