/*
 * Edits one linkage trigger condition: the user picks a unit from a bottom popup, then adds up to
 * two comparison rows, each with a comparator and a typed value. Pressing back packs the result
 * into an IotConv and returns it under "conv" with result code 101. An IotConv passed in under
 * "condition" is read in onCreate to restore the unit, comparators and values. All popups share
 * one item listener and one button listener, and dialogTag, set before each popup opens, tells
 * both which list they act on. The obj, cmp and conv fields carry the edited state between these
 * handlers.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.LinkageStringAdapter;
import cn.fennenia.iot.adapter.LinkageUnitsAdapter;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.LinkagePopupDialog;
import cn.fennenia.iot.xmpp.IotCmp;
import cn.fennenia.iot.xmpp.IotConv;
import cn.fennenia.iot.xmpp.IotLinkObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class LinkageConditionActivity extends BaseActivity implements OnClickListener{
	private LinkageUnitsAdapter adapter;
	
	//标题栏返回
	private TextView back;
	//下拉菜单menu
	private LinkageStringAdapter stringAdapter;
	/**
	 * Holds the popup shown most recently; it is replaced on every open, so OK and cancel always
	 * dismiss the one on screen.
	 */
	private LinkagePopupDialog popupDialog;
	//标题下拉窗口界面
	private TextView unitName;
	private ImageView unitNameHander;
	//条件项：机组t1 比较3 t2
	private LinearLayout ll_condition1;
	private TextView condition1;
	private ImageView condition1_hander;
	private EditText value1;
	
	private LinearLayout ll_condition2;
	private TextView condition2;
	private ImageView condition2_hander;
	private EditText value2;
	//添加条件的布局
	private LinearLayout ll_condition_add;
	//弹出菜单数据
	private List<HashMap<String, Object>> maps;
	/**
	 * Each entry has a "condition" label such as "> 大于" and a "checked" flag stored as the string
	 * "true" or "false". Index 0 is the delete entry, and indexes 1 to 5 map to GTR, GEQ, EQU, LSS
	 * and LEQ in that order; stringMaps2 follows the same layout for row 2.
	 */
	private List<HashMap<String, String>> stringMaps;
	private List<HashMap<String, String>> stringMaps2;
	private List<Unit> units;

	/**
	 * Must be set before a popup is opened, because both shared listeners branch on it to pick
	 * maps, stringMaps or stringMaps2.
	 */
	private String dialogTag = "unit";//弹框是查询哪个：unit,condition1,condition2
	//buttons
	private OnClickListener OnClick=new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ok:
				// Applies the entry of maps whose Boolean "checked" flag is true; itemClick leaves
				// one such entry marked.
				if(dialogTag.equals("unit")){
					for(int i=0;i<maps.size();i++){
						if((Boolean) maps.get(i).get("checked")==true){
							Unit mUnit = (Unit) maps.get(i).get("unit");
							unitName.setText(mUnit.getName());
							// The first, device-less entry hides both comparison rows and the add
							// row, so no comparison can be attached to it. conv is not null here
							// because the selectUnit_hander case creates it right after opening
							// this popup.
							if(mUnit.getName().equals("执行时间内生效")){
								conv.setF(0);
								if(ll_condition2.getVisibility()==View.VISIBLE){
									ll_condition2.setVisibility(View.GONE);
								}
								if(ll_condition1.getVisibility()==View.VISIBLE){
									ll_condition1.setVisibility(View.GONE);
								}
								ll_condition_add.setVisibility(View.GONE);
							}else {
								// For a real unit, obj takes the id and type of the unit's device
								// plus the unit's mid and type, and is then attached to conv.
								if(obj==null){
									obj = new IotLinkObj();
								}
								ll_condition_add.setVisibility(View.VISIBLE);
									Device device=mUnit.getDevice();
									obj.setDid(device.getDevid());
									obj.setDtp(device.getType());
									obj.setAid(mUnit.getMid());
									obj.setAtp(mUnit.getType());
								conv.setObj(obj);
							}
							break;
						}
					}
				}else if(dialogTag.equals("condition1")){
					for(int i=0;i<stringMaps.size();i++){
						if(stringMaps.get(i).get("checked").equals("true")){
							// The delete entry hides row 1 and resets the menu so that ">" is
							// checked next time, and cmp is discarded. If row 2 still shows, a new
							// cmp is built whose two comparators both come from row 2's label.
							if(i==0){
								//删除条件
								ll_condition1.setVisibility(View.GONE);
								ll_condition_add.setVisibility(View.VISIBLE);
								stringMaps.get(i).put("checked", "false");
								stringMaps.get(1).put("checked", "true");
								cmp=null;
								if(ll_condition2.getVisibility()==View.VISIBLE){//还有条件2，需要修正condition2
									cmp = new IotCmp();
									cmp.setC1(getCondition(condition2.getText().toString()));
									cmp.setC2(getCondition(condition2.getText().toString()));
								}
								break;
							}else{
								// Splitting a label on its space keeps the word, so "= 等于" shows
								// 等于 in the row. Its index i=3 then stores EQU in C1.
								condition1.setText(stringMaps.get(i).get("condition").split(" ")[1]);
								String condition="";
								if(i==1){
									condition = "GTR";//大于
								}else if(i==2){
									condition = "GEQ";//大于等于
								}else if(i==3){
									condition = "EQU";//等于
								}else if(i==4){
									condition = "LSS";//小于
								}else if(i==5){
									condition = "LEQ";//小于等于
								}
								cmp.setC1(condition);
							}
						}
					}
				}else if(dialogTag.equals("condition2")){
					for(int i=0;i<stringMaps2.size();i++){
						if(stringMaps2.get(i).get("checked").equals("true")){
							// Deleting row 2 keeps only row 1's comparator in a fresh cmp. A label
							// that matches none of the five words leaves C1 as "".
							if(i==0){
								//删除条件
								ll_condition2.setVisibility(View.GONE);
								ll_condition_add.setVisibility(View.VISIBLE);
								stringMaps2.get(i).put("checked", "false");
								stringMaps2.get(1).put("checked", "true");
								cmp=null;
								if(ll_condition1.getVisibility()==View.VISIBLE){//还有条件1，需要修正condition1
									cmp = new IotCmp();
									String condition="";
									if(condition1.getText().equals("大于")){
										condition = "GTR";//大于
									}else if(condition1.getText().equals("大于等于")){
										condition = "GEQ";//大于等于
									}else if(condition1.getText().equals("等于")){
										condition = "EQU";//等于
									}else if(condition1.getText().equals("小于")){
										condition = "LSS";//小于
									}else if(condition1.getText().equals("小于等于")){
										condition = "LEQ";//小于等于
									}
									cmp.setC1(condition);
								}
								break;
							}else{
								// Uses the same index-to-code mapping as row 1, but the code goes
								// into C2.
								condition2.setText(stringMaps2.get(i).get("condition").split(" ")[1]);
								String condition="";
								if(i==1){
									condition = "GTR";//大于
								}else if(i==2){
									condition = "GEQ";//大于等于
								}else if(i==3){
									condition = "EQU";//等于
								}else if(i==4){
									condition = "LSS";//小于
								}else if(i==5){
									condition = "LEQ";//小于等于
								}
								cmp.setC2(condition);
							}
						}
					}
				}
				popupDialog.dismiss();
				break;
			case R.id.cancel:
				popupDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	private IotCmp cmp;

	private IotLinkObj obj;

	private Controller controller;

	private IotConv conv;
	//list item的点击监听事件
	private AdapterView.OnItemClickListener itemClick=new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Single choice: every flag in the active list is cleared, then the tapped position is
			// marked and the list redrawn. The unit list uses Boolean flags, the condition lists
			// use the strings "true" and "false".
			if(dialogTag.equals("unit")){
				for (int i=0;i<maps.size();i++) {
					maps.get(i).put("checked", false);
				}
				maps.get(position).put("checked", true);
				adapter.notifyDataSetChanged();
			}else if(dialogTag.equals("condition1")){
				for (int i=0;i<stringMaps.size();i++) {
					stringMaps.get(i).put("checked", "false");
				}
				stringMaps.get(position).put("checked", "true");
				stringAdapter.notifyDataSetChanged();
			}else if(dialogTag.equals("condition2")){
				for (int i=0;i<stringMaps2.size();i++) {
					stringMaps2.get(i).put("checked", "false");
				}
				stringMaps2.get(position).put("checked", "true");
				stringAdapter.notifyDataSetChanged();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: views are bound first, getUnitData needs controller, and maps and
		// stringMaps must be filled before updateChecked and the restore below touch them.
		setContentView(R.layout.activity_linkage_condition);
		super.onCreate(savedInstanceState);
		initViews();//view初始化
		controller = SqlManager.getcontroller();
		getUnitData();//弹出菜单中的数据
		conv = getIntent().getParcelableExtra("condition");
		if(conv!=null){
			// When F is 0, obj's aid and atp select the saved unit. Each stored code is mapped
			// back to a menu index and label, so "LSS" checks index 4 and shows 小于.
			if(conv.getF()==0){
				//恢复界面数据
				obj = conv.getObj();
				int id=obj.getAid();
				int type=obj.getAtp();
				updateChecked(id,type);
				cmp = conv.getCmp();
				if(cmp!=null){
					ll_condition1.setVisibility(View.VISIBLE);
					for(int i=0;i<stringMaps.size();i++){
						stringMaps.get(i).put("checked", "false");
					}
					if(cmp.getC1().equals("EQU")){
						stringMaps.get(3).put("checked", "true");
						condition1.setText("等于");
					}else if(cmp.getC1().equals("LSS")){
						stringMaps.get(4).put("checked", "true");
						condition1.setText("小于");
					}else if(cmp.getC1().equals("LEQ")){
						stringMaps.get(5).put("checked", "true");
						condition1.setText("小于等于");
					}else if(cmp.getC1().equals("GTR")){
						stringMaps.get(1).put("checked", "true");
						condition1.setText("大于");
					}else if(cmp.getC1().equals("GEQ")){
						stringMaps.get(2).put("checked", "true");
						condition1.setText("大于等于");
					}
					value1.setText(cmp.getV1());
				}
				// An lcmp that is null, "pass" or "" means only one comparison was saved, so row 2
				// stays hidden and the add row is offered.
				if(cmp.getLcmp()==null||cmp.getLcmp().equals("pass")||cmp.getLcmp().equals("")){
					ll_condition2.setVisibility(View.GONE);
					ll_condition_add.setVisibility(View.VISIBLE);
				}else {
					ll_condition2.setVisibility(View.VISIBLE);
					for(int i=0;i<stringMaps2.size();i++){
						stringMaps2.get(i).put("checked", "false");
					}
					if(cmp.getC2().equals("EQU")){
						stringMaps2.get(3).put("checked", "true");
						condition2.setText("等于");
					}else if(cmp.getC2().equals("LSS")){
						stringMaps2.get(4).put("checked", "true");
						condition2.setText("小于");
					}else if(cmp.getC2().equals("LEQ")){
						stringMaps2.get(5).put("checked", "true");
						condition2.setText("小于等于");
					}else if(cmp.getC2().equals("GTR")){
						stringMaps2.get(1).put("checked", "true");
						condition2.setText("大于");
					}else if(cmp.getC2().equals("GEQ")){
						stringMaps2.get(2).put("checked", "true");
						condition2.setText("大于等于");
					}
					value2.setText(cmp.getV2());
				}
			}
		}
	}
	/**
	 * view初始化
	 */
	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		unitName = (TextView) findViewById(R.id.unit_name);
		unitNameHander = (ImageView) findViewById(R.id.selectUnit_hander);
		ll_condition1 = (LinearLayout) findViewById(R.id.ll_condition1);
		condition1 = (TextView) findViewById(R.id.condition1);
		condition1_hander = (ImageView) findViewById(R.id.condition1_hander);
		value1 = (EditText) findViewById(R.id.value1);
		ll_condition2 = (LinearLayout) findViewById(R.id.ll_condition2);
		condition2 = (TextView) findViewById(R.id.condition2);
		condition2_hander = (ImageView) findViewById(R.id.condition2_hander);
		value2 = (EditText) findViewById(R.id.value2);
		ll_condition_add = (LinearLayout) findViewById(R.id.rl_add_condition);
		//Listeners
		back.setOnClickListener(this);
		unitNameHander.setOnClickListener(this);
		condition1_hander.setOnClickListener(this);
		condition2_hander.setOnClickListener(this);
		ll_condition_add.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		//关闭输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null){
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		switch (v.getId()) {
		case R.id.back://点击标题栏图标，返回上级目录
			if(conv==null){
				conv = new IotConv();
			}
			// What goes into conv depends on which comparison rows are visible when back is
			// pressed.
			conv.setObj(obj);
			if(ll_condition1.getVisibility()==View.VISIBLE&&ll_condition2.getVisibility()==View.GONE){
				cmp.setV1(value1.getText().toString());
				cmp.setC1(getCondition(condition1.getText().toString()));
				conv.setF(0);
				conv.setCmp(cmp);
			}else if(ll_condition1.getVisibility()==View.GONE&&ll_condition2.getVisibility()==View.VISIBLE){
				// When only row 2 is visible, its comparator and value are written to cmp's first
				// slot, C1 and V1.
				cmp.setV1(value2.getText().toString());
				cmp.setC1(getCondition(condition2.getText().toString()));
				conv.setF(0);
				conv.setCmp(cmp);
			}else if(ll_condition1.getVisibility()==View.VISIBLE&&ll_condition2.getVisibility()==View.VISIBLE){
				// Both fields must hold numbers here. On empty or non-numeric text the screen
				// stays open.
				float cv1;
				float cv2;
				try{
					cv1 = Float.valueOf(value1.getText().toString());
					cv2 = Float.valueOf(value2.getText().toString());
				}catch(NumberFormatException e){
					return;
				}
				cmp.setV1(value1.getText().toString());
				cmp.setV2(value2.getText().toString());
				// lcmp joins the two comparisons. Identical comparators, or the same direction
				// such as 大于 with 大于等于, give "and"; mixed pairs compare the two numbers instead.
				// For example, 大于 10 with 小于 20 reaches the cross-direction branch, where 20 >= 10
				// gives "and", while 大于 20 with 小于 10 gives "or". The value stays "pass" only when
				// a label is none of the five words.
				String lcmp="pass";
				if(condition1.getText().equals(condition2.getText())||
						(condition1.getText().equals("大于")&&condition2.getText().equals("大于等于"))||
						(condition1.getText().equals("大于等于")&&condition2.getText().equals("大于"))||
						(condition1.getText().equals("小于")&&condition2.getText().equals("小于等于"))||
						(condition1.getText().equals("小于等于")&&condition2.getText().equals("小于"))){
					lcmp = "and";
				}else if(condition1.getText().equals("小于")&&condition2.getText().equals("等于")){
					// Example: 小于 10 with 等于 5 gives "and" because 10 > 5, while 等于 15 gives "or".
					if(cv1>cv2){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}else if(condition1.getText().equals("小于等于")&&condition2.getText().equals("等于")){
					if(cv1>=cv2){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}else if(condition1.getText().equals("等于")&&condition2.getText().equals("小于")){
					if(cv2>cv1){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}else if(condition1.getText().equals("等于")&&condition2.getText().equals("小于等于")){
					if(cv2>=cv1){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}else if(condition1.getText().equals("大于")&&condition2.getText().equals("等于")){
					if(cv1<cv2){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}else if(condition1.getText().equals("大于等于")&&condition2.getText().equals("等于")){
					if(cv1<=cv2){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}else if(condition1.getText().equals("等于")&&condition2.getText().equals("大于")){
					if(cv2<cv1){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}else if(condition1.getText().equals("等于")&&condition2.getText().equals("大于等于")){
					if(cv2<=cv1){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}else if((condition1.getText().equals("大于")&&condition2.getText().equals("小于"))||
						(condition1.getText().equals("大于")&&condition2.getText().equals("小于等于"))||
						(condition1.getText().equals("大于等于")&&condition2.getText().equals("小于"))||
						(condition1.getText().equals("大于等于")&&condition2.getText().equals("小于等于"))){
					// Here row 1 is the lower bound and row 2 the upper one, so "and" needs cv2 >=
					// cv1. For example, ≥ 3 with < 8 gives "and".
					if(cv2>=cv1){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}else if((condition1.getText().equals("小于")&&condition2.getText().equals("大于"))||
						(condition1.getText().equals("小于")&&condition2.getText().equals("大于等于"))||
						(condition1.getText().equals("小于等于")&&condition2.getText().equals("大于"))||
						(condition1.getText().equals("小于等于")&&condition2.getText().equals("大于等于"))){
					// The mirror of the case above: row 1 is now the upper bound, so "and" needs
					// cv1 >= cv2.
					if(cv1>=cv2){
						lcmp = "and";
					}else{
						lcmp = "or";
					}
				}
				cmp.setLcmp(lcmp);
				conv.setCmp(cmp);
				conv.setF(0);
			}else {
				//执行时间内生效
				conv.setF(1);
				conv.setCmp(null);
				conv.setObj(null);
			}
			Intent data=new Intent();
			data.putExtra("conv",conv);
			// The caller reads the result through the "conv" extra with result code 101.
			setResult(101, data);
			finish();
			break;
		case R.id.selectUnit_hander://选择条件单位
			dialogTag = "unit";
			loadpopupview();
			// Creating conv here, after the popup opens but before its OK can be tapped, lets the
			// unit OK handler write obj into it.
			if(conv==null){
				conv = new IotConv();
			}
			break;
		case R.id.condition1_hander://选择条件条件1
			dialogTag = "condition1";
			loadpopupViewString(1);
			break;
		case R.id.condition2_hander:
			dialogTag = "condition2";
			loadpopupViewString(2);
			break;
		case R.id.rl_add_condition:
			if(conv==null){
				conv = new IotConv();
			}
			// Makes sure conv and cmp exist, so the comparator handlers that run later have a cmp
			// to set.
			if(cmp==null){
				cmp = new IotCmp();
			}
			// If row 1 already shows, row 2 opens with a default of "> 0" and the add row is
			// hidden, which caps the screen at two rows. Otherwise row 1 opens and the add row
			// stays visible.
			if(ll_condition1.getVisibility()==View.VISIBLE){
				//显示条件2布局
				ll_condition2.setVisibility(View.VISIBLE);
				ll_condition_add.setVisibility(View.GONE);
				condition2.setText("大于");
				value2.setText("0");
				cmp.setC2("GTR");
				for(int i=0;i<stringMaps2.size();i++){
					if(i==1){
						stringMaps2.get(i).put("checked", "true");
					}else{
						stringMaps2.get(i).put("checked", "false");
					}
				}
			}else{
				//显示条件1布局
				ll_condition1.setVisibility(View.VISIBLE);
				condition1.setText("大于");
				value1.setText("0");
				cmp.setC1("GTR");
				for(int i=0;i<stringMaps.size();i++){
					if(i==1){
						stringMaps.get(i).put("checked", "true");
					}else{
						stringMaps.get(i).put("checked", "false");
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 根据单位的id和类型设置选中项
	 */
	private void updateChecked(int id, int type) {
		// Only an entry whose mid and type both match is checked, and the title takes its name. If
		// no entry matches, no entry stays checked.
		if(maps.size()!=0){
			for(int i=0;i<maps.size();i++){
				Unit unit = (Unit) maps.get(i).get("unit");
				if(unit.getMid()==id&&unit.getType()==type){
					maps.get(i).put("checked", true);
					unitName.setText(unit.getName());
				}else {
					maps.get(i).put("checked", false);
				}
			}
		}
	}

	/**
	 * 获取菜单的数据
	 */
	private void getUnitData() {
		// Reuses the existing lists or creates them, so calling this again rebuilds the contents
		// instead of appending to them.
		if(maps!=null){
			maps.clear();
		}else {
			maps = new ArrayList<HashMap<String,Object>>();
		}
		if(units!=null){
			units.clear();
		}else {
			units = new ArrayList<Unit>();
		}
		// The device-less first entry is checked by default and labelled 默认, because it has no
		// device whose name could be read.
		Unit unit = new Unit();
		unit.setName("执行时间内生效");
		units.add(unit);
		List<Device> devices = DataSupport.where("controller_id = ?",controller.getId()+"").find(Device.class);
		int i;
		for(i = 0; i < devices.size(); i++) {
			// Uses LitePal to load the units with readtype 1 for each device of the current
			// controller, appended in device order.
			List<Unit> templsit = DataSupport.where("readtype=? and device_id=?", "1", devices.get(i).getId()+"").find(Unit.class);
			units.addAll(templsit);
		}
		for(i = 0; i < units.size(); i++) {
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("unit", units.get(i));
    		if (i==0) {
    			map.put("checked", true);
    			map.put("device","默认");
			}else {
				map.put("checked", false);
				map.put("device", units.get(i).getDevice().getName());
			}
    		maps.add(map);
    	}
		//条件1
		if(stringMaps==null){
			stringMaps = new ArrayList<HashMap<String,String>>();
		}else {
			stringMaps.clear();
		}
		// Six fixed entries with ">" pre-checked. Their order must match the index-to-code mapping
		// in the OK handler and in the restore code.
		for(i=0;i<6;i++){
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("checked", "false");
			if(i==0){
				map.put("condition", "删除条件");
			}else if(i==1){
				map.put("condition", "> 大于");
				map.put("checked", "true");
			}else if(i==2){
				map.put("condition", "≥ 大于等于");
			}else if(i==3){
				map.put("condition", "= 等于");
			}else if(i==4){
				map.put("condition", "< 小于");
			}else if(i==5){
				map.put("condition", "≤ 小于等于");
			}
			stringMaps.add(map);
		}
		//条件2
		if(stringMaps2==null){
			stringMaps2 = new ArrayList<HashMap<String,String>>();
		}else {
			stringMaps2.clear();
		}
		for(i=0;i<6;i++){
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("checked", "false");
			if(i==0){
				map.put("condition", "删除条件");
			}else if(i==1){
				map.put("condition", "> 大于");
				map.put("checked", "true");
			}else if(i==2){
				map.put("condition", "≥ 大于等于");
			}else if(i==3){
				map.put("condition", "= 等于");
			}else if(i==4){
				map.put("condition", "< 小于");
			}else if(i==5){
				map.put("condition", "≤ 小于等于");
			}
			stringMaps2.add(map);
		}
	}
	/**
	 * 加载菜单界面
	 */
	private void loadpopupview(){
		// A new adapter and dialog are built on each open over the shared maps list, so checked
		// flags persist between opens.
		adapter = new LinkageUnitsAdapter(this, maps);
		popupDialog = new LinkagePopupDialog(this, OnClick, itemClick,
							adapter,getString(R.string.relation_add));
		popupDialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	/**
	 * 加载菜单界面
	 */
	private void loadpopupViewString(int type){
		// Type 1 binds the row 1 list and any other value binds row 2. dialogTag must already name
		// the same list so that the listeners act on it.
		if(type==1){
			stringAdapter = new LinkageStringAdapter(this, stringMaps);
		}else{
			stringAdapter = new LinkageStringAdapter(this, stringMaps2);
		}
		
		popupDialog = new LinkagePopupDialog(this, OnClick, itemClick,
							stringAdapter,getString(R.string.relation_add));
		popupDialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	//把条件名称转换为比较符代码，默认GTR
	private String getCondition(String name){
		// Any label that matches none of the five words falls back to GTR; for example, empty text
		// returns GTR.
		String condition="GTR";
		if(name.equals("大于")){
			condition = "GTR";//大于
		}else if(name.equals("大于等于")){
			condition = "GEQ";//大于等于
		}else if(name.equals("等于")){
			condition = "EQU";//等于
		}else if(name.equals("小于")){
			condition = "LSS";//小于
		}else if(name.equals("小于等于")){
			condition = "LEQ";//小于等于
		}
		return condition;
	}
}
