/*
 * Shows a list of event action kinds and opens the matching editor activity for result, passing on
 * the device extra as "dev" along with the level value. The list holds a message action, a
 * device-control action and a snapshot entry, which opens the device editor with isDefaultPic set.
 * When an editor returns, any result other than 11 also closes this screen. A receiver registered
 * in onCreate shows a non-cancelable single-sign-on dialog whose confirm button leads back to
 * login.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.EventTypeAdapter;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class EventTypesActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	
	private TextView back;
	private ListView listView;
	private CustomDialog customdialog;
	private MessageReceiver receiver;

	private Device device;
	private EventTypeAdapter adapter;
	private List<String> data;
	private int lv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_eventstype);
		super.onCreate(savedInstanceState);
		initView();
		
		Intent intent =getIntent();
		device=intent.getParcelableExtra("device");
		// Defaults to 5 when the caller sends no "lv"; it is passed on unchanged to the editor.
		lv=intent.getIntExtra("lv", 5);
		receiver=new MessageReceiver(this);
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		
		adapter = new EventTypeAdapter(this, getListData());
		listView.setAdapter(adapter);	
		
		ActivitysManager.addActivity(this);
	}
	
	private List<String> getListData() {
		data = new ArrayList<String>();
		data.add(getText(R.string.messagething).toString());
		data.add(getText(R.string.device_ctl).toString());
		// This entry is a literal rather than a resource, so onItemClick compares against the
		// identical literal.
		data.add("视频抓图");
		return data;
	}
	
	private void initView() {
		back = (TextView)findViewById(R.id.back);
		listView = (ListView)findViewById(R.id.list);
		
		back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			setResult(11);
			finish();
			break;
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage() == R.string.loggedinother)
			{
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent=new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent= null ;
		// Entries are told apart by their display text, so the labels built in getListData must
		// equal these resource strings exactly.
		if(data.get(position).equals(getString(R.string.messagething)))
		{
			intent = new Intent(this, EventMSGActivity.class);
		}else if (data.get(position).equals(getString(R.string.smsthing)))
		{
			intent = new Intent(this, EventSMSActivity.class);
		}else if(data.get(position).equals(getString(R.string.device_ctl)))
		{
			intent = new Intent(this, EventDeviceActivity.class);
		}else if(data.get(position).equals(getString(R.string.eventthing)))
		{
			intent = new Intent(this, EventStateActivity.class);	
		}
        else if(data.get(position).equals("视频抓图"))
        {
        	intent = new Intent(this, EventDeviceActivity.class);
        	intent.putExtra("isDefaultPic",true);
        }
		
		if(intent != null)
		{
			intent.putExtra("dev", device);
			intent.putExtra("lv", lv);
			// Request code 2 is not checked in onActivityResult; only the result code decides what
			// happens.
			startActivityForResult(intent,2);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the editor saved (back gives 11): the event list below reloads
		if (resultCode != 11) {
			// An editor's back button or back key returns 11 and keeps this list open. Any other
			// code, including RESULT_OK (-1) or RESULT_CANCELED (0), closes it.
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Result 11 tells the caller this screen was left with back rather than through an
			// editor.
			setResult(11);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMessage(Intent intent) {
		if(intent.getAction().equals("cn.fennenia.iot.sso"))
		{
			int title_resid=intent.getIntExtra("dialog_title", 0);
			if(title_resid == 0)
			{
				title_resid=R.string.hints;
			}
			int msg_resid=intent.getIntExtra("dialog_msg", 0);
			if(msg_resid == 0)
			{
				msg_resid=R.string.loggedinother;
			}
			if(customdialog ==null)
			{
				customdialog = new CustomDialog(this,title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		if(receiver != null){
			localBroadcastManager.unregisterReceiver(receiver);
			// Clearing the field keeps a second onDestroy call from unregistering the receiver
			// again.
			receiver = null;
		}
		super.onDestroy();
	}
}
