/*
 * Shows a single help question and its answer, picked by the "question_id" extra as an index into
 * the help_items and help_answers string arrays. Index 6 also fills a table list from the
 * help_table array, index 7 shows a fixed image, and every other index hides the table section.
 * Like the list screen, it shows the sso dialog when that broadcast arrives, but without checking
 * whether it is paused.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.HelpTableAdapter;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class HelpDetailActivity extends BaseActivity implements View.OnClickListener {
	private TextView back;
	private String[] questionList;
	private String[] answerList;
	private TextView question;
	private TextView answer;
	private MessageReceiver receiver;
	private CustomDialog customdialog;
	private List<String> helptable;
	/**
	 * view, view1 and table_title make up the table section, which stays visible only for index 6.
	 */
	private View view, view1;
	private ListView list;
	private ImageView img;
	private LinearLayout table_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.help_detail);
		super.onCreate(savedInstanceState);
		initView();
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		getdata();
		// Defaults to 0 when the extra is missing, which shows the first question.
		int position = getIntent().getIntExtra("question_id", 0);
		if (position == 6) {
			// gettable fills the helptable field, which the adapter then reads directly; the
			// returned list is not needed.
			gettable();
			HelpTableAdapter adapter = new HelpTableAdapter(HelpDetailActivity.this, helptable);
			list.setAdapter(adapter);
			// The list height is computed from its rows, so this call has to come after
			// setAdapter.
			GSUtil.setListViewHeightBasedOnChildren(list, HelpDetailActivity.this);
		}else if(position==7){
			// Index 7 keeps the list but hides the table separators and header, showing the image
			// instead.
			img.setImageResource(R.drawable.speak_help_detail);
			view.setVisibility(View.GONE);
			view1.setVisibility(View.GONE);
			table_title.setVisibility(View.GONE);
		}
		else {
			view.setVisibility(View.GONE);
			view1.setVisibility(View.GONE);
			table_title.setVisibility(View.GONE);
		}
		// position must be a valid index into both arrays, so help_items and help_answers need the
		// same length and order.
		question.setText(questionList[position]);
		answer.setText(answerList[position]);

	}

	private void initView() {
		back = (TextView) findViewById(R.id.back);
		question = (TextView) findViewById(R.id.question);
		answer = (TextView) findViewById(R.id.answer);
		list = (ListView) findViewById(R.id.list);
		view = findViewById(R.id.view);
		view1 = findViewById(R.id.view1);
		table_title = (LinearLayout) findViewById(R.id.table_title);
		img=(ImageView) findViewById(R.id.img_detail_list);
		back.setOnClickListener(this);
	}

	private void getdata() {
		Resources res = getResources();
		questionList = res.getStringArray(R.array.help_items);
		answerList = res.getStringArray(R.array.help_answers);
	}

	/**
	 * Clears and reuses helptable if it already exists; the local questionList shadows the field
	 * and holds the help_table rows.
	 */
	private List<String> gettable() {
		String[] questionList = getResources().getStringArray(R.array.help_table);
		if (helptable == null) {
			helptable = new ArrayList<String>();
		} else {
			helptable.clear();
		}
		for (String ite : questionList) {
			helptable.add(ite);
		}
		return helptable;

	}

	@Override
	protected void onDestroy() {
		back.setOnClickListener(null);
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_ok:
			// Same exit path as in HelpActivity: store the flag, move login info only for the
			// default message, start LoginActivity and clear all tracked activities.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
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
	public void onMessage(Intent intent) {
		// There is no pause check here, so the dialog is shown even while this screen is in the
		// background.
		if (intent.getAction().equals("cn.fennenia.iot.sso")) {
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// Built once and then reused, so the first broadcast's title and message stick.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();

		}
	}

}
