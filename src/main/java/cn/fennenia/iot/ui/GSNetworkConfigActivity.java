/*
 * Lets the user view and change one gateway network setting, chosen by the showType extra: either
 * the network priority mode, or the backup network together with its notify flag. On creation it
 * builds the option list for that mode and asks IotService for the current value with a getspec
 * request. The reply arrives as a local broadcast on the systemsetting action, and onMessage maps
 * its "type=…,notify=…" value to labels. Tapping a row opens a PermissionDialog over the shared
 * adapter. The finish button turns the chosen label back into a value string and sends a setfun
 * request through setFun, and a successful set reply closes the screen.
 */
package cn.fennenia.iot.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.StringListAdapter;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.PermissionDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotFun;
import cn.fennenia.iot.xmpp.IotFunList;
import cn.fennenia.iot.xmpp.IotSystemSetting;

import java.util.ArrayList;
import java.util.List;

public class GSNetworkConfigActivity extends BaseActivity implements OnItemClickListener,OnCheckedChangeListener{
	private TextView title;
	private TextView back;
	private TextView finish;
	private List<String> dataList;
	private StringListAdapter adapter;
	private TextView alternateType;
	private PermissionDialog dialog;
	private TextView priority;
	private LinearLayout ll_alternateNetwork;
	private RelativeLayout rl_alternate;
	private RelativeLayout rl_priority;
	private RelativeLayout rl_notify;
	private SwitchButton notifySwitch;
	/**
	 * This default is overwritten in onCreate from the showType extra, and every later branch
	 * compares it with "priority" or "alternate".
	 */
	private String type = "alternate";
	private View notifyLine;
	private View priorityLine;
	/**
	 * This receiver is registered in onCreate for the systemsetting action and unregistered in
	 * onDestroy, which nulls it after unregistering.
	 */
	private MessageReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gs_network_ocnfig);
		// The caller must supply showType; GSNetworkSettingsActivity passes "alternate" for list
		// row 2 and "priority" for row 3.
		type = getIntent().getStringExtra("showType");
		// Views are bound first because both branches below change their text and visibility.
		initViews();
		if (type.equals("priority")) 
		{
			title.setText("网络优先级设置");
			ll_alternateNetwork.setVisibility(View.GONE);
			rl_priority.setVisibility(View.VISIBLE);
			priorityLine.setVisibility(View.VISIBLE);
		}
		else if (type.equals("alternate")) {
			title.setText("备用网络设置");
			// initViews has just set this label to "无" (none), so the notify row starts hidden and
			// only appears once a reply or a picker choice names a backup type.
			if (alternateType.getText().equals("无")) {
				rl_notify.setVisibility(View.GONE);
				notifyLine.setVisibility(View.GONE);
			}
			else {
				rl_notify.setVisibility(View.VISIBLE);
				notifyLine.setVisibility(View.VISIBLE);
			}
		}
		initData();
		// The list must be filled before the adapter is built from it; this one adapter backs the
		// picker for both rows.
		adapter = new StringListAdapter(this, dataList,-3);
		getFuns();
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
	    filter.addAction("cn.fennenia.iot.systemsetting");
		localBroadcastManager.registerReceiver(receiver,filter);
	}
	@Override
	protected void onDestroy()
	{
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
	/**
	 * Builds a getspec request holding one function entry, whose name and order name depend on
	 * type, and passes both to IotService as intent extras in the same shape setFun uses for
	 * writes. The order name starts with "get", and onMessage branches on whether the msgid begins
	 * with "get" or "set".
	 */
	private void getFuns()
	{
		IotSystemSetting setting = new IotSystemSetting();
		setting.setMethod("getspec");
		IotFun fun = new IotFun();
		String orderName = "";
		if (type.equals("priority")) 
		{
			fun.setNm("netprority");
			orderName = "getNetworkProrityConfig";
		} 
		else 
			if (type.equals("alternate")) 
			{
			fun.setNm("baknet");
			orderName = "getBackupNetworkConfig";
		}
		IotFunList funlist = new IotFunList();
		funlist.addfun(fun);
		setting.setFunlist(funlist);
		Intent iotservice = new Intent(this,IotService.class);
		
		iotservice.setAction("cn.fennenia.iot.systemsetting");
		iotservice.putExtra("setting", setting);
		iotservice.putExtra("ordername", orderName);
		startService(iotservice);
	}
	private void initViews()
	{
		title = (TextView)findViewById(R.id.title);
		back = (TextView)findViewById(R.id.back);
		finish = (TextView)findViewById(R.id.finish);
		alternateType = (TextView)findViewById(R.id.txt_alternateType);
		priority = (TextView)findViewById(R.id.txt_priority);
		priority.setText("自动");
		alternateType.setText("无");
		ll_alternateNetwork = (LinearLayout)findViewById(R.id.ll_alternateNetwork);
		rl_alternate = (RelativeLayout)findViewById(R.id.rl_alternate);
		rl_priority = (RelativeLayout)findViewById(R.id.rl_priority);
		rl_notify = (RelativeLayout)findViewById(R.id.rl_notify);
		notifySwitch = (SwitchButton)findViewById(R.id.notify_switch);
		
		notifyLine = findViewById(R.id.notifyLine);
		priorityLine = findViewById(R.id.priorityLine);
		notifySwitch.setOnCheckedChangeListener(this);
		rl_alternate.setOnClickListener(this);
		rl_priority.setOnClickListener(this);
		back.setOnClickListener(this);
		finish.setOnClickListener(this);
	}
	/**
	 * Fills the picker options in the order their values are numbered on send. For priority:
	 * disable, auto, wired first, wireless first (type 0, 1, 10, 20). For backup: none, Ethernet,
	 * WiFi (type 0, 1, 2). Only the label text is kept afterwards, so these strings must match the
	 * comparisons in onClick, onMessage and showCustomizeDialog exactly.
	 */
	private void initData()
	{
		if (dataList == null) {
					dataList = new ArrayList<String>();
		}
		if (type.equals("priority")) 
		{
			for (int i = 0; i < 4; i++) 
			{
				if (i==0) 
				{
					dataList.add("禁用");
				}
				else if(i==1)
				{
					dataList.add("自动");
				}
				else if (i==2) 
				{
					dataList.add("有线网络优先");
				}
				else if (i==3) 
				{
					dataList.add("无线网络优先");
				}
				
			}
		}
		else if (type.equals("alternate")) 
		{
			for (int i = 0; i < 3; i++) 
			{
				if (i==0) 
				{
					dataList.add("无");
				}
				else if(i==1)
				{
					dataList.add("网口备用");
				}
				else if (i==2) 
				{
					dataList.add("WIFI备用");
				}
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
	}
	/**
	 * This picker callback is passed to every PermissionDialog and copies the chosen label into
	 * the row for the current type. For backup, any choice other than "无" reveals the notify row
	 * and switches notify on, so a fresh backup choice is sent with notify=1 unless the user turns
	 * it off. The dialog is dismissed and the field cleared, so the next row tap builds a new
	 * dialog.
	 */
	private OnItemClickListener itemClick = new OnItemClickListener() 
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(type.equals("priority"))
			{
				priority.setText(dataList.get(position));
			}
			else if (type.equals("alternate")) 
			{
				alternateType.setText(dataList.get(position));
				if (!dataList.get(position).equals("无"))
				{
					rl_notify.setVisibility(View.VISIBLE);
					notifyLine.setVisibility(View.VISIBLE);
					notifySwitch.setChecked(true);
				}
				else
				{
					rl_notify.setVisibility(View.GONE);
					notifyLine.setVisibility(View.GONE);
				}
			}
			dialog.dismiss();
			dialog = null;	
		}
	}; 
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
			case R.id.rl_alternate:
				dialog = new PermissionDialog(this, null,  itemClick, adapter);
				dialog.showAtLocation(findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
				break;
			case R.id.rl_priority:
				dialog = new PermissionDialog(this, null,  itemClick, adapter);
				dialog.showAtLocation(findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
				break;
			case R.id.back:
				finish();
				break;
			case R.id.finish:
				// Priority is written directly; for example, the label "有线网络优先" becomes "type=10".
				// Backup changes go through a warning dialog first.
				if(type.equals("priority"))
				{
					String vString = "";
					if (priority.getText().equals("禁用")) {
						vString = "type=0";
					}
					else if (priority.getText().equals("自动"))
					{
						vString = "type=1";
					}
					else if (priority.getText().equals("有线网络优先"))
					{
						vString = "type=10";
					}
					else if (priority.getText().equals("无线网络优先"))
					{
						vString = "type=20";
					}
					IotSystemSetting setting = new IotSystemSetting();
					setting.setMethod("setfun");
					IotFun fun = new IotFun();
					fun.setNm("netprority");
					String orderName = "setNetworkProrityConfig";
					fun.setV(vString);
					IotFunList funlist = new IotFunList();
					funlist.addfun(fun);
					setting.setFunlist(funlist);
					setFun(orderName,setting);
				}
				else if (type.equals("alternate")) 
				{
					showCustomizeDialog();
				}
				
				break;
			default:
				break;
		}
	}
	/**
	 * Sends a write request to IotService with the same action and extras as getFuns, and the
	 * outcome is handled in onMessage's set branch.
	 */
	private void setFun(String orderName,IotSystemSetting setting)
	{
		Intent iotservice = new Intent(this,IotService.class);
		
		iotservice.setAction("cn.fennenia.iot.systemsetting");
		iotservice.putExtra("setting", setting);
		iotservice.putExtra("ordername", orderName);
		startService(iotservice);
	}
	/**
	 * Handles replies on the systemsetting action. For a get reply, the first function's value is
	 * split on commas. The first part must start with "type", and its number picks a label; a
	 * second part starting with "notify" sets the switch. For example, "type=1,notify=0" on a
	 * function not named "NetPrority" shows the Ethernet backup label and reveals the notify row.
	 * If the function is also named "BakNet", it turns the switch off.
	 */
	@Override
	public void onMessage(Intent data) 
	{
		String action = data.getAction();
		String orderName = data.getStringExtra("msgid");
		if("cn.fennenia.iot.systemsetting".equals(action))
		{
			IotSystemSetting setting = data.getParcelableExtra("systemsetting");
			if (setting != null) 
			{
				if (orderName.startsWith("get")) 
				{
					// Only the first function in the reply is read.
					List<IotFun> funlist = setting.getFunlist().getFuns();
					IotFun func = funlist.get(0);
					String[] vInfo = func.getV().split(",");
					if (vInfo[0].startsWith("type"))
					{
						String types[] = vInfo[0].split("=");
						if (types.length > 1)
						{
							if (func.getNm().equals("NetPrority"))
							{
								if (types[1].equals("0")) 
								{
									priority.setText("禁用");
								}
								else if (types[1].equals("1"))
								{
									priority.setText("自动");
								}
								else if (types[1].equals("10"))
								{
									priority.setText("有线网络优先");
								}
								else if (types[1].equals("20"))
								{
									priority.setText("无线网络优先");
								}
							}
							else
							{
								if (types[1].equals("0")) 
								{
									alternateType.setText("无");
								}
								else if (types[1].equals("1"))
								{
									alternateType.setText("网口备用");
								}
								else if (types[1].equals("2"))
								{
									alternateType.setText("WIFI备用");
								}
								else
								{
									// Unknown backup numbers fall back to "无".
									alternateType.setText("无");
								}
								// The row is only revealed here and never hidden, so for type none
								// it keeps whatever visibility onCreate or the picker gave it.
								if (!alternateType.getText().equals("无")) 
								{
									rl_notify.setVisibility(View.VISIBLE);
									notifyLine.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					if (vInfo.length > 1)
					{
						if (vInfo[1].startsWith("notify")) 
						{
							String notifys[] = vInfo[1].split("=");
							if (notifys.length > 1)
							{
								if (func.getNm().equals("BakNet"))
								{
									if (notifys[1].equals("0")) 
									{
										notifySwitch.setChecked(false);
									}
									else if (notifys[1].equals("1"))
									{
										notifySwitch.setChecked(true);
									}
									else
									{
										notifySwitch.setChecked(false);
									}
								}
								else
								{
									//不是备用网络设置
								}
							}
							else
							{
								//解析错误
							}
						}
					}
				}
				else if (orderName.startsWith("set")) 
				{
					// A result of 1 counts as success and closes the screen. Any other result is
					// shown in the toast as the error code, and the screen stays open.
					if (setting.getResult() == 1)
					{
						GSUtil.showToast(this, "配置成功", 0, 2, 1);
						finish();
					} 
					else
					{
						GSUtil.showToast(this, "配置失败，错误码："+setting.getResult(), 0, 2, 1);
					}
				}
			}
		}
	}
	/**
	 * Shows a warning before a backup change, and only the confirm button builds and sends the
	 * request. The value comes from the labels as they stand when confirm is pressed. "无" sends
	 * just "type=0", while Ethernet or WiFi append the notify flag; for example, WiFi with the
	 * switch on gives "type=2,notify=1".
	 */
	private void showCustomizeDialog() {  
		View view = LayoutInflater.from(this)  
				.inflate(R.layout.layout_dialog, null);  
		
		Button cancel = (Button)view.findViewById(R.id.cancel);
		Button confirm = (Button)view.findViewById(R.id.btn_ok);
		TextView tv_title = (TextView)view.findViewById(R.id.dialogtitle);
		TextView content  = (TextView)view.findViewById(R.id.dialogmessage);
		tv_title.setText("系统提示");
		content.setText("非专业人员，请勿随意改动此项配置");
		final Dialog dialog = new Dialog(this, R.style.AlertDailog);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		dialog.show();
		cancel.setOnClickListener(new OnClickListener() 
		{   
			@Override  
			public void onClick(View v)
			{  
				dialog.dismiss();  
			} 
		});
		confirm.setOnClickListener(new OnClickListener() 
		{   
			@Override  
			public void onClick(View v) {  
				String vString = "";
				if (alternateType.getText().equals("无")) 
				{
					vString = "type=0";
				}
				else if (alternateType.getText().equals("网口备用"))
				{
					vString = "type=1";
					if (notifySwitch.isChecked()) 
					{
						vString += ",notify=1";
					}
					else
					{
						vString += ",notify=0";
					}
				}
				else if (alternateType.getText().equals("WIFI备用"))
				{
					vString = "type=2";
					if (notifySwitch.isChecked()) 
					{
						vString += ",notify=1";
					}
					else
					{
						vString += ",notify=0";
					}
				}
				IotSystemSetting setting = new IotSystemSetting();
				setting.setMethod("setfun");
				IotFun fun = new IotFun();
				fun.setNm("baknet");
				String orderName = "setBackupNetworkConfig";
				fun.setV(vString);
				IotFunList funlist = new IotFunList();
				funlist.addfun(fun);
				setting.setFunlist(funlist);
				setFun(orderName,setting);
				// This dialog closes right after sending; the screen itself closes only when the
				// set reply reports success.
				dialog.dismiss();
				
			}  
		}); 
	}
}
