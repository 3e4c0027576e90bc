/*
 * Lists help question titles from the help_items string array and opens HelpDetailActivity for the
 * tapped row, passing the row position as "question_id". While the screen is in the foreground it
 * also listens for the "cn.fennenia.iot.sso" local broadcast and shows a non-cancelable dialog.
 * The dialog's OK button marks the app as safe to exit, starts LoginActivity and finishes every
 * activity tracked by ActivitysManager.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.HelpAdapter;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private TextView back;
	private ListView help_list;
	private List<String> helps;
	private List<String> helpsList;
	private HelpAdapter adapter;
	private MessageReceiver receiver;
	private CustomDialog customdialog;
	/**
	 * Set in onPause and cleared in onResume; onMessage ignores sso broadcasts while it is true,
	 * so the dialog only appears on a visible screen.
	 */
	private boolean pause = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.help);
		super.onCreate(savedInstanceState);
		initView();
		// The receiver delivers matching broadcasts to onMessage; it is registered on the
		// inherited local broadcast manager and unregistered in onDestroy.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		helps = gethelps();
		adapter = new HelpAdapter(this, helps);
		help_list.setAdapter(adapter);
		// Registration lets ActivitysManager.removeAllActivity finish this screen too; onDestroy
		// removes it again.
		ActivitysManager.addActivity(this);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		back = (TextView) findViewById(R.id.back);
		help_list = (ListView) findViewById(R.id.help_list);
		back.setOnClickListener(this);
		help_list.setOnItemClickListener(this);
	}

	/**
	 * Copies the resource array into helpsList, clearing and reusing the same list object if it
	 * already exists rather than allocating a new one.
	 */
	private List<String> gethelps() {
		String[] questionList = getResources().getStringArray(R.array.help_items);
		if (helpsList == null) {
			helpsList = new ArrayList<String>();
		} else {
			helpsList.clear();
		}
		for (String ite : questionList) {
			helpsList.add(ite);
		}
		return helpsList;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(HelpActivity.this, HelpDetailActivity.class);
		// The row position is used as an index into help_items and help_answers by the detail
		// screen, so the list order must match both arrays.
		intent.putExtra("question_id", position);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		help_list.setOnItemClickListener(null);
		back.setOnClickListener(null);
		helpsList = null;
		super.onDestroy();
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// btn_ok is the dialog's button, because onMessage builds the dialog with this activity as
		// its click listener.
		case R.id.btn_ok:
			// commit writes synchronously, so the flag is stored before LoginActivity starts.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			// Login info is only moved when the dialog shows the default logged-in-elsewhere
			// message.
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			// LoginActivity is started first, then all tracked activities are cleared, and finally
			// this one finishes.
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.sso") && !pause) {
			int title_resid = intent.getIntExtra("dialog_title", 0);
			// A missing or zero extra falls back to the default title, and likewise to the default
			// message below.
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// The dialog is built only once, so later broadcasts reuse it and keep the title and
			// message ids of the first one.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}
	@Override
	protected void onResume() {
		pause = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		pause = true;
		super.onPause();
	}

}
