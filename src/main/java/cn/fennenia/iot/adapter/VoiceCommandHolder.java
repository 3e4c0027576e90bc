/*
 * Holds the widgets of one voice-command list row together with the item bound to it, and forwards
 * row clicks and switch toggles to an ICommandVoiceListener. Each constructor fills a different
 * subset of the widget fields, and the fields it does not fill stay null. The eight-argument
 * setOnClickListener binds a row click target. For some targets it shows a send count kept in the
 * static counts map, which is keyed by the target object, so the count follows the target and not
 * the recycled holder. The four-argument overload wires the switch, and onTouch arms a flag so
 * that onCheckedChanged reports only toggles that start with a touch.
 */
package cn.fennenia.iot.adapter;

import java.util.Map;
import java.util.WeakHashMap;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.handler.ICommandVoiceListener;
import cn.fennenia.iot.model.CameraCommand;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.widgets.SwitchButton;

public class VoiceCommandHolder implements
 View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener{
	
	/**
	 * Row view that receives clicks; the eight-argument binding method calls a method on it, so
	 * the holder must come from a constructor that sets it.
	 */
	private View mBackground;
	ImageView tip_img;
	TextView tip_content;
	TextView title;
	ImageView item_icon;		
	TextView item_title;			
	TextView item_second_title;
	SwitchButton switchbutton;	
	ImageView arrow;
	LinearLayout ll_content_cur;
	TextView cur_value;
	TextView txt_cmd_windcur;
	LinearLayout ll_devmanage;
	RelativeLayout rl_commandtype;
	LinearLayout ll_cmd_menu;
	TextView txt_button_count;
	TextView txt_fill;
	/**
	 * Row index passed back unchanged in OnItemClick; location is passed back the same way.
	 */
	private int postion;
	ImageView mScreen;
	RelativeLayout rl_cmd_item;
	LinearLayout ll_scenelist;   //普通情景
	private int location;
	ListView list_childlist;
	LinearLayout ll_preset;      //预置点
	View endline;
	TextView mismate;
	LinearLayout ll_custom;      //自定义
	private ICommandVoiceListener mListener = null;
	Scene scene;
	/**
	 * Holder-local copy of the current target's count; it is reloaded from counts on each bind and
	 * written back after each increment.
	 */
	private int count = 0;
	// Sends per target (unit, camera command or preset point), kept apart from the holder.
	private static final Map<Object, Integer> counts = new WeakHashMap<Object, Integer>();
	Device device;
	Unit unit;
	CameraCommand cameraCommand;
	PresetPoint presetPoint;
	
	/**
	 * Set on touch-down and cleared after the next checked change, so setChecked calls made while
	 * binding a row go unreported.
	 */
	private boolean click = false;
	
	/**
	 * Sets the tip widgets, the row widgets and every section layout; mScreen, list_childlist,
	 * endline and mismate stay null.
	 */
	public VoiceCommandHolder(TextView tip_content, ImageView img_tip,TextView title, 
			ImageView item_icon, TextView item_title, TextView item_second_title, 
			SwitchButton switchbutton, ImageView arrow, LinearLayout ll_content_cur, 
			TextView cur_value, TextView txt_cmd_windcur, LinearLayout ll_devmange, 
			LinearLayout ll_diyscene, LinearLayout ll_scenelist, LinearLayout ll_preset, 
			RelativeLayout rl_cmd_type, RelativeLayout rl_cmd_item, LinearLayout ll_cmd_menu, 
			TextView txt_button_count, TextView txt_fill, View item_backgroud) {
		this.tip_content = tip_content;
		this.tip_img = img_tip;
		this.title = title;
		this.item_icon = item_icon;
		this.item_title = item_title;
		this.item_second_title = item_second_title;
		this.switchbutton = switchbutton;
		this.arrow = arrow;
		this.ll_content_cur = ll_content_cur;
		this.cur_value = cur_value;
		this.txt_cmd_windcur = txt_cmd_windcur;
		this.ll_devmanage = ll_devmange;
		this.ll_custom = ll_diyscene;
		this.ll_scenelist = ll_scenelist;
		this.ll_preset = ll_preset;
		this.rl_commandtype = rl_cmd_type;
		this.rl_cmd_item = rl_cmd_item;
		this.ll_cmd_menu = ll_cmd_menu;
		this.txt_button_count = txt_button_count;
		this.txt_fill = txt_fill;
		this.mBackground = item_backgroud;
		
	}
	
	/**
	 * Sets only the title, tip image, command-type layout, child list and fill text; both binding
	 * methods use widgets this constructor leaves null.
	 */
	public VoiceCommandHolder(TextView commandtype_title, ImageView img_switch_tip, 
			RelativeLayout rl_commandtype, ListView list_childlist, TextView txt_fill) {
		this.title = commandtype_title;
		this.tip_img = img_switch_tip;
		this.rl_commandtype = rl_commandtype;
		this.list_childlist = list_childlist;
		this.txt_fill = txt_fill;
	}
	
	/**
	 * Sets the same widgets as the next constructor, plus mScreen.
	 */
	public VoiceCommandHolder(TextView title, ImageView item_icon, 
			TextView item_title, TextView item_second_title, 
			SwitchButton switchbutton, ImageView arrow, LinearLayout ll_content_cur, 
			TextView cur_value, TextView txt_cmd_windcur, LinearLayout ll_devmanage, 
			LinearLayout ll_diyscene, LinearLayout ll_scenelist, LinearLayout ll_preset, 
			RelativeLayout rl_cmd_type, RelativeLayout rl_cmd_item, LinearLayout ll_cmd_menu, 
			TextView txt_count_button, ImageView mScreen, 
			TextView txt_fill, View mBackground) {
		this.title = title;
		this.item_icon = item_icon;
		this.item_title = item_title;
		this.item_second_title = item_second_title;
		this.switchbutton = switchbutton;
		this.arrow = arrow;
		this.ll_content_cur = ll_content_cur;
		this.cur_value = cur_value;
		this.txt_cmd_windcur = txt_cmd_windcur;
		this.ll_devmanage = ll_devmanage;
		this.ll_custom = ll_diyscene;
		this.ll_scenelist = ll_scenelist;
		this.ll_preset = ll_preset;
		this.rl_commandtype = rl_cmd_type;
		this.rl_cmd_item = rl_cmd_item;
		this.ll_cmd_menu = ll_cmd_menu;
		this.txt_button_count = txt_count_button;
		this.txt_fill = txt_fill;
		this.mScreen = mScreen;
		this.mBackground = mBackground;
	}
	
	public VoiceCommandHolder(TextView title, ImageView item_icon, 
			TextView item_title, TextView item_second_title, 
			SwitchButton switchbutton, ImageView arrow, LinearLayout ll_content_cur, 
			TextView cur_value, TextView txt_cmd_windcur, LinearLayout ll_devmanage, 
			LinearLayout ll_diyscene, LinearLayout ll_scenelist, LinearLayout ll_preset, 
			RelativeLayout rl_cmd_type, RelativeLayout rl_cmd_item, LinearLayout ll_cmd_menu, 
			TextView txt_count_button, TextView txt_fill, 
			View item_backgroud) {
		this.title = title;
		this.item_icon = item_icon;
		this.item_title = item_title;
		this.item_second_title = item_second_title;
		this.switchbutton = switchbutton;
		this.arrow = arrow;
		this.ll_content_cur = ll_content_cur;
		this.cur_value = cur_value;
		this.txt_cmd_windcur = txt_cmd_windcur;
		this.ll_devmanage = ll_devmanage;
		this.ll_custom = ll_diyscene;
		this.ll_scenelist = ll_scenelist;
		this.ll_preset = ll_preset;
		this.rl_commandtype = rl_cmd_type;
		this.rl_cmd_item = rl_cmd_item;
		this.ll_cmd_menu = ll_cmd_menu;
		this.txt_button_count = txt_count_button;
		this.txt_fill = txt_fill;
		this.mBackground = item_backgroud;
	}
	
	/**
	 * Sets mismate and endline in place of the section layouts; ll_devmanage, ll_custom,
	 * ll_scenelist, ll_preset and ll_cmd_menu stay null.
	 */
	public VoiceCommandHolder(TextView title, ImageView item_icon, 
			TextView item_title, TextView item_second_title, 
			SwitchButton switchbutton, ImageView arrow, LinearLayout ll_content_cur, 
			TextView cur_value, TextView txt_cmd_windcur, TextView txt_mismate, 
			View end_line, RelativeLayout rl_cmd_type, RelativeLayout rl_cmd_item, 
			TextView txt_count_button, ImageView mScreen, 
			TextView txt_fill, View mBackground) {
		this.title = title;
		this.item_icon = item_icon;
		this.item_title = item_title;
		this.item_second_title = item_second_title;
		this.switchbutton = switchbutton;
		this.arrow = arrow;
		this.ll_content_cur = ll_content_cur;
		this.cur_value = cur_value;
		this.txt_cmd_windcur = txt_cmd_windcur;
		this.mismate = txt_mismate;
		this.endline = end_line;
		this.rl_commandtype = rl_cmd_type;
		this.rl_cmd_item = rl_cmd_item;
		this.txt_button_count = txt_count_button;
		this.mScreen = mScreen;
		this.txt_fill = txt_fill;
		this.mBackground = mBackground;
	}
	
	/**
	 * Sets the same widgets as the previous constructor, but without mScreen.
	 */
	public VoiceCommandHolder(TextView title, ImageView item_icon, 
			TextView item_title, TextView item_second_title, 
			SwitchButton switchbutton, ImageView arrow, LinearLayout ll_content_cur, 
			TextView cur_value, TextView txt_cmd_windcur, TextView txt_mismate, 
			View end_line, RelativeLayout rl_cmd_type, RelativeLayout rl_cmd_item, 
			TextView txt_count_button, 
			TextView txt_fill, View mBackground) {
		this.title = title;
		this.item_icon = item_icon;
		this.item_title = item_title;
		this.item_second_title = item_second_title;
		this.switchbutton = switchbutton;
		this.arrow = arrow;
		this.ll_content_cur = ll_content_cur;
		this.cur_value = cur_value;
		this.txt_cmd_windcur = txt_cmd_windcur;
		this.mismate = txt_mismate;
		this.endline = end_line;
		this.rl_commandtype = rl_cmd_type;
		this.rl_cmd_item = rl_cmd_item;
		this.txt_button_count = txt_count_button;
		this.txt_fill = txt_fill;
		this.mBackground = mBackground;
	}
	
	/**
	 * Stores the whole binding so that onClick can report it later; a null listener also removes
	 * the row's click listener, so a recycled row stops firing for its earlier item.
	 */
	public void setOnClickListener(Scene scene, Device device, Unit unit,
			CameraCommand cameraCommand, PresetPoint presetPoint, 
			ICommandVoiceListener listener, int position, int locate){
		this.scene = scene;
		this.device = device;
		this.unit = unit;
		this.cameraCommand = cameraCommand;
		this.presetPoint = presetPoint;
		mListener = listener;
		postion = position;
		this.location = locate;
		if(mListener != null){
			// && binds tighter than ||, so this covers a unit of type 8 or 504, any camera command
			// and any preset point.
			if(unit != null && (unit.getType() == 8 || unit.getType() == 504) 
					|| cameraCommand != null || presetPoint != null){
				// The recognised command was sent once. A bind shows the target's own count, and
				// only clicks add to it: bind once and click twice, and the text reads 3次.
				Integer sent = counts.get(target());
				// A target with no entry starts at 1 and the row reads 1次; a target stored at 4
				// reads 4次, and its next click makes 5.
				count = sent != null ? sent : 1;
				counts.put(target(), count);
				cur_value.setText(count + "次");
			}
			mBackground.setOnClickListener(this);
		}else{
			mBackground.setOnClickListener(null);
		}
	}
	
	/**
	 * Binds a switch row by replacing only device, unit, location and listener; scene, camera
	 * command, preset point and row position keep any earlier values, and switchbutton must be
	 * non-null.
	 */
	public void setOnClickListener(Device device, Unit unit, 
			ICommandVoiceListener listener, int locate) {
		this.device = device;
		this.location = locate;
		this.unit = unit;
		mListener = listener;
		
		if (mListener != null) {
			// The touch listener is what arms the click flag, so the two listeners are added and
			// removed together.
			switchbutton.setOnCheckedChangeListener(this);
			switchbutton.setOnTouchListener(this);
		} else {
			switchbutton.setOnCheckedChangeListener(null);															
			switchbutton.setOnTouchListener(null);
		}
	}

	/**
	 * Picks the key for counts: a preset point first, then a camera command, then the unit. When
	 * both a preset point and a unit are set, the count is kept under the preset point.
	 */
	private Object target() {
		return presetPoint != null ? presetPoint : cameraCommand != null ? cameraCommand : unit;
	}

	@Override
	public void onClick(View v) {
		
		if (mListener != null) {
			if(unit != null && (unit.getType() == 8 || unit.getType() == 504) 
					|| cameraCommand != null || presetPoint != null){
				// Pre-increment, so the stored and shown value already include this click: a count
				// of 1 becomes 2 and the row reads 2次 before the listener runs.
				counts.put(target(), ++count);
				cur_value.setText(count + "次");
			}
			// Reports the fields stored by the last binding, including any null ones.
			mListener.OnItemClick(scene, device, unit, postion, location);
			
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// only react to changes the user started by touching the switch
		if(click)
		{	
			// Without a unit no callback is made, but click is still cleared below.
			if (unit != null) {
				if(!isChecked)
				{
					mListener.OnSwitchOff(device, unit, location);
				}
				else
				{
					mListener.OnSwitchOn(device, unit, location);
				}
			}
			// Cleared so that a later programmatic change with no touch in between is ignored.
			click = false;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		int action = event.getAction();
		if(action==MotionEvent.ACTION_DOWN)
		{
			click=true;
		}
		// Returning false leaves the touch unconsumed, so the switch still toggles, and that
		// toggle triggers onCheckedChanged.
		return false;
	}


	
}
