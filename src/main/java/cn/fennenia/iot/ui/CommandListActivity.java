/*
 * Shows the voice commands stored for the current controller as a list grouped by the first letter
 * of their pinyin, with a letter side bar for jumping between groups. Each time the screen
 * resumes, the commands are reloaded from the local LitePal database, tagged with a letter by
 * filledData, sorted and given to a new adapter. The click, long-click and delete handlers use the
 * shared commands list by list position. A local broadcast with the sso action shows a dialog that
 * cannot be cancelled, and its confirm button sends the user back to the login screen.
 */
package cn.fennenia.iot.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.SortAdapter;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.CharacterParser;
import cn.fennenia.iot.system.PinyinComparator;
import cn.fennenia.iot.system.SideBar;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;

import java.util.Collections;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 语音指令列表界面
 * */
public class CommandListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private TextView back, add;
	private ListView listView;

	private SortAdapter adapter;

	private CharacterParser characterParser;
	private SideBar sideBar;
	private TextView dialog, title,nocontent;
	private PinyinComparator pinyinComparator;
	private List<Command> commands;
	private Controller controller;
	private MessageReceiver receiver;
	private CustomDialog customdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.command);
		super.onCreate(savedInstanceState);
		initViews();
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		// onResume uses this controller's id in its query, so it must be set before the first
		// resume.
		controller = SqlManager.getcontroller();
		title.setText(R.string.commandlist);
		receiver = new MessageReceiver(this);
		// 注册广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		// The receiver stays registered until onDestroy, so the login dialog can still be
		// triggered while another screen is on top.
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.list);
		back = (TextView) findViewById(R.id.back);
		add = (TextView) findViewById(R.id.add_cmd);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		title = (TextView) findViewById(R.id.title);
		nocontent = (TextView)findViewById(R.id.nocontent);

		back.setOnClickListener(this);
		add.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// adapter is only assigned in onResume. A result of -1 means no command starts
				// with that letter, so the list is not moved.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add_cmd:
			Intent intent = new Intent(CommandListActivity.this,
					AddCommandActivity.class);
			startActivity(intent);
			break;
		// btn_ok belongs to the CustomDialog, which was built with this activity as its click
		// listener in onMessage.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			// Stored login info is moved only when the dialog shows the "logged in elsewhere"
			// message, either from the broadcast or as its default.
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

	/**
	 * 现指令的点击效果
	 * */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 控制命令页面
		Intent intent = new Intent(CommandListActivity.this,
				VoiceCommandControlsActivity.class);

		// The position matches the commands index because the adapter is built from this same
		// sorted list.
		intent.putExtra("SortModel", commands.get(position));
		startActivity(intent);

	}
	/**
	 * 从本地数据库读取指令，并且重新填充listview
	 * */
	@Override
	protected void onResume() {
		
		// The query reloads on every resume, so commands added or edited in AddCommandActivity
		// appear on return. The id is passed as a string because the where arguments are strings.
		commands = DataSupport.where("controller_id=?",controller.getId() + "").find(Command.class);
		if (commands.size() != 0) {
			// filledData changes the entries in place and returns the same list.
			commands = filledData(commands);
			nocontent.setVisibility(View.GONE);
			sideBar.setVisibility(View.VISIBLE);
			// 根据a-z进行排序源数据
			Collections.sort(commands, pinyinComparator);
			adapter = new SortAdapter(CommandListActivity.this, commands);
			listView.setAdapter(adapter);
		}else {
			// An adapter is still set for an empty result, so a list shown earlier is replaced
			// after the last command is gone.
			adapter = new SortAdapter(CommandListActivity.this, commands);
			listView.setAdapter(adapter); 
			nocontent.setVisibility(View.VISIBLE);
			sideBar.setVisibility(View.GONE);
		}
		super.onResume();
	}

	/**
	 * 为ListView填充数据
	 * 
	 */
	@SuppressLint("DefaultLocale")
	private List<Command> filledData(List<Command> date) {
		for (int i = 0; i < date.size(); i++) {
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(date.get(i)
					.getOrdername());
			// For example, a name whose pinyin starts with "kai" gives "K". A name starting with a
			// digit gives a character outside A-Z and is grouped under "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				date.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				date.get(i).setSortLetters("#");
			}
		}
		return date;

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		showMenuAlert(commands.get(position), position);
		return true;
	}

	private void showMenuAlert(final Command command, final int postion) {
		// The dialog is shown first, and then its window content is replaced with the menu layout.
		// The title and the two menu items are found in that window.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog);
		TextView title = (TextView) window.findViewById(R.id.title);
		TextView edit = (TextView) window.findViewById(R.id.menu1);
		TextView delete = (TextView) window.findViewById(R.id.menu2);

		title.setText(command.getOrdername());
		edit.setText(R.string.edit_command);
		delete.setText(R.string.delete_command);

		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent order_edit = new Intent(CommandListActivity.this,
						AddCommandActivity.class);
				order_edit.putExtra("cmd", command);
				// With isadd set to false, the add screen edits the passed command instead of
				// creating one. The change appears after the reload in onResume.
				order_edit.putExtra("isadd", false);
				startActivity(order_edit);
				dlg.cancel();
				dlg.dismiss();
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The database row is deleted by id and the same position is removed from the
				// shared list, so the adapter refreshes without a new query.
				DataSupport.delete(Command.class, command.getId());
				commands.remove(postion);
				adapter.notifyDataSetChanged();
				// Removing the last command switches the screen to its empty state.
				if (commands.size() == 0) {
					nocontent.setVisibility(View.VISIBLE);
					sideBar.setVisibility(View.GONE);
				}
				dlg.cancel();
				dlg.dismiss();
			}
		});
	}

	
	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.sso")) {
			int title = intent.getIntExtra("dialog_title", 0);
			// A missing extra reads as 0 and falls back to the default title, and the same applies
			// to the message below.
			if (title == 0) {
				title = R.string.hints;
			}
			int msg = intent.getIntExtra("dialog_msg", 0);
			if (msg == 0) {
				msg = R.string.loggedinother;
			}
			// The dialog is only built once. Later broadcasts show it again with the first title
			// and message.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title, msg, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
}
