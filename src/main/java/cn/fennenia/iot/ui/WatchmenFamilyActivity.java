/*
 * Shows the members tied to the current controller in two modes chosen by a switch. When the
 * controller's wm_family flag is 1 (family mode), the list shows the jids of enabled users from
 * the authority list that IotService reports. That list is cached in the "watchmen_config"
 * preferences under "users" as the controller jid followed by the user jids, joined with "<=>".
 * Otherwise the list shows the locally stored Menber rows, which can be added, edited and deleted.
 * onCreate registers for local broadcasts, fills the list from the cache or the database, and in
 * family mode asks IotService for a fresh list; onMessage feeds the reply into loadData. onPause
 * writes the switch state back as wm_family, and the back button returns it as "auto".
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.MenbersAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Menber;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotUser;
import cn.fennenia.iot.xmpp.IotUserAuthority;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class WatchmenFamilyActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener,
		IBroadcastHandler, OnSlideActionListioner,
		ListViewonSingleTapUpListenner, AdapterView.OnItemClickListener {
	private TextView back;
	private TextView add;
	private MenbersAdapter adapter;
	private MessageReceiver receiver;
	private SingleDelSlideListView listview;
	private SwitchButton switchbtn;
	private Controller controller;

	private List<String> datas;
	private List<String> loc_datas;
	/**
	 * show_datas is the adapter's backing list. It is only cleared and refilled, never reassigned,
	 * so the adapter keeps seeing each change after notifyDataSetChanged.
	 */
	private List<String> show_datas = new ArrayList<String>();
	/**
	 * removeid holds the row position in show_datas chosen by onEdit, used when the delete popup
	 * is confirmed.
	 */
	private int removeid;

	private DeleteDialog dialog;

	private CustomDialog customdialog;

	private SharedPreferences sp_watchmen;
	private TextView noContent;
	/**
	 * onTouch sets istouch on ACTION_DOWN, so only user-driven toggles rebuild the list in
	 * onCheckedChanged. The setChecked calls in onCreate run while it is false and are ignored
	 * there.
	 */
	private boolean istouch = false;

	/**
	 * pause keeps the single-sign-on dialog from being shown while the activity is not in the
	 * foreground.
	 */
	private boolean pause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.wm_family_activity);

		super.onCreate(savedInstanceState);
		sp_watchmen = getSharedPreferences("watchmen_config", MODE_PRIVATE);
		controller = SqlManager.getcontroller();
		initViews();
		// 注册广播接受者
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.authority");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);

		adapter = new MenbersAdapter(WatchmenFamilyActivity.this, show_datas);
		adapter.setOnSlideActionListioner(this);
		listview.setAdapter(adapter);
		// datas must exist before either branch fills it from the cached "users" string.
		datas = new ArrayList<String>();
		// 判断是不是家人模式
		if (controller.getWm_family() != 1) {
			switchbtn.setChecked(false);
			loc_datas = new ArrayList<String>();

			add.setVisibility(View.VISIBLE);
			List<Menber> menbers = DataSupport.where("controller_id=?",
					controller.getId() + "").find(Menber.class);
			for (Menber menber : menbers) {
				loc_datas.add(menber.getJid());
			}
			show_datas.clear();
			show_datas.addAll(loc_datas);
			adapter.setRefreshState(false);
			adapter.notifyDataSetChanged();
			// The cached string is used only when its first element equals this controller's jid,
			// so a cache written for another controller is ignored. For example, "c<=>a<=>b" read
			// for controller c gives datas [a, b].
			String userstr = sp_watchmen.getString("users",
					"");
			if (!userstr.equals("")) {
				String[] users = userstr.split("<=>");
				if (users[0].equals(controller.getJid())) {
					for (int i = 1; i < users.length; i++) {
						datas.add(users[i]);
					}
				}
			}
		} else {
			switchbtn.setChecked(true);
			add.setVisibility(View.GONE);
			String userStr = sp_watchmen.getString("users", "");
			if (!userStr.equals("")) {
				String[] users = userStr.split("<=>");
				if (users[0].equals(controller.getJid())) {
					for (int i = 1; i < users.length; i++) {
						datas.add(users[i]);
					}
					// In family mode the cached list is shown at once; getUserList then asks for a
					// fresh list, which replaces it in loadData.
					show_datas.addAll(datas);
					adapter.notifyDataSetChanged();
				}
			}
			getUserList();
		}
	}

	private void initViews() {
		listview = (SingleDelSlideListView) findViewById(R.id.menbers);
		add = (TextView) findViewById(R.id.txt_menber_add);
		noContent = (TextView) findViewById(R.id.no_content);
		back = (TextView) findViewById(R.id.back);

		switchbtn = (SwitchButton) findViewById(R.id.family_switch);

		add.setOnClickListener(this);
		back.setOnClickListener(this);
		switchbtn.setOnCheckedChangeListener(this);
		switchbtn.setOnTouchListener(this);

		listview.setDeleteListioner(this);
		listview.setSingleTapUpListenner(this);

		listview.setOnItemClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			Intent data = new Intent();
			// The caller receives result code 22 with "auto" set to 1 when family mode is on and 0
			// otherwise.
			if (switchbtn.isChecked()) {
				data.putExtra("auto", 1);
			} else {
				data.putExtra("auto", 0);
			}
			setResult(22, data);
			this.finish();
			break;

		case R.id.txt_menber_add:
			listview.deleteItem();
			Intent intent = new Intent(WatchmenFamilyActivity.this,
					WatchmemMenberEditActivity.class);
			// Request code 115 is not checked on return; onActivityResult reacts only to result
			// code 15.
			startActivityForResult(intent, 115);
			break;
		case R.id.btn_ok:
			// 此人被别人挤下线
			gssetting.edit().putBoolean("safetoexit", true)
					.commit();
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

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Changes not preceded by a touch on the switch are ignored. istouch is reset at the end,
		// so each touch allows one rebuild.
		if (istouch) {
			show_datas.clear();
			if (!isChecked) {
				if (loc_datas == null) {
					loc_datas = new ArrayList<String>();
				} else {
					loc_datas.clear();
				}
				loc_datas = new ArrayList<String>();
				// Switching to local mode rereads the members from the database, so edits made
				// while in family mode are picked up.
				List<Menber> menbers = DataSupport.where(
						"controller_id=?", controller.getId() + "").find(
						Menber.class);
				for (Menber menber : menbers) {
					loc_datas.add(menber.getJid());
				}
				add.setVisibility(View.VISIBLE);
				adapter.setRefreshState(false);
				show_datas.addAll(loc_datas);
			} else {
				listview.deleteItem();
				add.setVisibility(View.GONE);
				adapter.setRefreshState(true);
				// Switching to family mode shows datas as last filled from the cache or the
				// service; no new request is sent here.
				show_datas.addAll(datas);

			}
			if (show_datas.size() > 0) {
				noContent.setVisibility(View.GONE);
			} else {
				noContent.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			istouch = false;
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.family_switch:
				istouch = true;
				break;
			default:
				break;
			}
		}
		// Returning false lets the switch still receive the touch and toggle itself.
		return false;
	}

	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if ("cn.fennenia.iot.sso".equals(action)) {
			ActivitysManager.addActivity(this);
			if (!pause) {
				// A missing or zero resource id falls back to R.string.hints for the title and
				// R.string.loggedinother for the message.
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if (title_resid == 0) {
					title_resid = R.string.hints;
				}
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if (msg_resid == 0) {
					msg_resid = R.string.loggedinother;
				}
				// The dialog is built once and reused, so a later broadcast carrying different
				// resource ids still shows the first title and message.
				if (customdialog == null) {
					customdialog = new CustomDialog(WatchmenFamilyActivity.this,
							title_resid, msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}

		}
		String msgid = intent.getStringExtra("msgid");
		// Only replies tagged "list_userInfo", the commandid sent by getUserList, are handled.
		if (msgid != null && msgid.equals("list_userInfo")) {
			if ("cn.fennenia.iot.authority".equals(action)) {
				// 被授权的用户，将显示出来，供用户使用手机监控设备
				IotUserAuthority ua = intent
						.getParcelableExtra("authority");
				List<IotUser> users = ua.users();
				loadData(users);

			} else if ("cn.fennenia.iot.error".equals(action)) {
				int code = intent.getIntExtra("code", 0);
				if (code == 503) {
					GSUtil.showToast(WatchmenFamilyActivity.this,
							"\u63a7\u5236\u5668\u4e0d\u5728\u7ebf", 0, 2, 1);
				}
			}
		}
	}

	private void loadData(List<IotUser> users) {
		// The cache string starts with the controller jid, and each enabled user's jid is
		// appended. Users a (enable 1) and b (enable 0) under controller c give "c<=>a" and datas
		// [a].
		String userString = controller.getJid();
		if (datas == null) {
			datas = new ArrayList<String>();
		} else {
			datas.clear();
		}
		if (loc_datas == null) {
			loc_datas = new ArrayList<String>();
		} else {
			loc_datas.clear();
		}
		for (int i = 0; i < users.size(); i++) {
			IotUser user = users.get(i);
			if (user.enable() == 1) {
				datas.add(user.jid());
				userString += "<=>" + users.get(i).jid();
			}
		}
		sp_watchmen.edit().putString("users", userString)
				.commit();

		// 更新本地最后保存一次的数据
		List<Menber> menbers = DataSupport.where("controller_id=?",
				controller.getId() + "").find(Menber.class);

		// Local members are seeded from the service list only when the controller has none stored;
		// otherwise the existing rows are kept as they are.
		if (menbers.size() == 0) {
			if (datas.size() > 0) {
				for (int i = 0; i < datas.size(); i++) {
					Menber menber = new Menber();
					menber.setJid(datas.get(i));
					menber.setController(controller);
					menber.save();
					menbers.add(menber);
				}
				loc_datas.addAll(datas);
			}
		}
		show_datas.clear();
		// The rows shown follow the switch's current state, not the mode that was active when the
		// request was sent.
		if (switchbtn.isChecked()) {
			show_datas.addAll(datas);
		} else {
			loc_datas.clear();
			for (Menber menber : menbers) {
				loc_datas.add(menber.getJid());
			}
			show_datas.addAll(loc_datas);
		}

		if (show_datas.size() > 0) {
			noContent.setVisibility(View.GONE);
		} else {
			noContent.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	public boolean isCandelete(int position) {
		// Slide deletion is allowed only in local mode; the position is not consulted.
		return !switchbtn.isChecked();
	}

	public void onDelete(int ID) {

	}

	public void onEdit(int ID) {
		dialog = new DeleteDialog(WatchmenFamilyActivity.this,
				OnClick, R.string.delete_dialog_msg);

		dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// The position is remembered for the popup's OnClick, which performs the actual delete.
		removeid = ID;
	}

	public void onBack() {
	};

	public void onSingleTapUp() {

	};

	private android.view.View.OnClickListener OnClick = new android.view.View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pop_delete:
				// All rows with this jid for the controller are deleted, then the same position is
				// removed from both lists. This relies on show_datas and loc_datas having the same
				// order, as they do in local mode where show_datas is filled from loc_datas.
				DataSupport.deleteAll(Menber.class, "jid=? and controller_id=?",
						show_datas.get(removeid), controller.getId() + "");
				show_datas.remove(removeid);
				loc_datas.remove(removeid);
				adapter.notifyDataSetChanged();
				listview.deleteItem();
				dialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	protected void onResume() {
		super.onResume();
		pause = false;
	}

	protected void onPause() {
		super.onPause();
		pause = true;
		// The switch state is saved on every pause, so the mode chosen here is what onCreate reads
		// next time.
		boolean switch_value = switchbtn.isChecked();
		ContentValues values = new ContentValues();
		if (switch_value) {
			values.put("wm_family", 1);

		} else {
			values.put("wm_family", 0);
		}
		DataSupport.update(Controller.class, values, controller.getId());
	};

	/**
	 * 获取授权列表
	 */
	private void getUserList() {
		Intent iotService = new Intent(WatchmenFamilyActivity.this,
				IotService.class);
		iotService.setAction("cn.fennenia.iot.authority");
		iotService.putExtra("type", "get");
		iotService.putExtra("jid", controller.getJid());
		// The commandid comes back as the "msgid" extra that onMessage matches.
		iotService.putExtra("commandid", "list_userInfo");
		startService(iotService);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 监控端
		if (!switchbtn.isChecked()) {
			Intent intent = new Intent(WatchmenFamilyActivity.this,
					WatchmemMenberEditActivity.class);

			intent.putExtra("menber", show_datas.get(position));
			startActivityForResult(intent, 115);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 从WatchmemMenberEditActivity回来时
		if (resultCode == 15) {
			if (loc_datas != null) {
				loc_datas.clear();
			} else {
				loc_datas = new ArrayList<String>();
			}
			List<Menber> menbers = DataSupport.where("controller_id=?",
					controller.getId() + "").find(Menber.class);
			for (Menber menber : menbers) {
				loc_datas.add(menber.getJid());
			}
			show_datas.clear();
			show_datas.addAll(loc_datas);
			adapter.setRefreshState(false);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		// The activity is removed from ActivitysManager, which onMessage adds it to when a
		// single-sign-on broadcast arrives.
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}

}
