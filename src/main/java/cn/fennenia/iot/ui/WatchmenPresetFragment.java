/*
 * Lists the observation points of the current controller's first scene and sends preset commands
 * to IotService. The commands are get, add, edit, delete, sort, goto and setnew, and each goes out
 * as an intent whose commandid starts with "watchmen". Replies return as local broadcasts to
 * onMessage, which branches on retcode and the msgid prefix, updates the LitePal rows and rebuilds
 * the list through initData. The add, rename and reset flows swap child pages in preset_container
 * and drive a two-button action bar whose view tags record the current step. The guard fragment
 * receives childHandler to open the add flow, and is told through wmPresetListener to hide or
 * restore its title.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.WatchmenPresetAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IotPreset;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotPresetlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 观察点页
 *
 */
public class WatchmenPresetFragment extends Fragment implements
		IBroadcastHandler, WatchmenPresetAdapter.AdapterMenuHandler,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private WatchmenIndexActivity mActivity;
	private ListView presets_list;
	private WatchmenPresetAdapter adapter;
	/**
	 * presets holds the scene's PresetPoint rows. presets_Map holds one map per listed row, keyed
	 * "preset" (an IotPreset with mid and name) and "showmenu" (the string "true" or "false"). Its
	 * indexes are the adapter positions.
	 */
	private List<PresetPoint> presets;
	private List<HashMap<String, Object>> presets_Map;
	private MessageReceiver receiver;
	private TextView txt_right_action, txt_preset_title, txt_left_action,
			txt_nocontent;
	private LinearLayout ll_preset_action;
	private WatchmenPresetAddFragment presetAddFragment;
	private WatchmenPresetNameFragment presetNameFragment;
	/**
	 * Row index saved by onRename and onReset, and read later by the rename_finish and
	 * reset_finish branches of onClick.
	 */
	private int postion;// 记录菜单弹出位置

	private Controller controller;
	private Scene scene;

	/**
	 * Implemented by the guard fragment: hideTitle is called when an edit flow opens, and
	 * presetend when it closes.
	 */
	public interface wmPresetListener {
		void hideTitle();

		void presetend();
	}

	private wmPresetListener wmPresetListener;

	@Override
	public void onAttach(Activity activity) {
		// The host must be a WatchmenIndexActivity holding a fragment tagged "guardfrag", or the
		// cast or the setHandler call fails; the guard fragment gets childHandler so it can post
		// message 3.
		this.mActivity = (WatchmenIndexActivity) activity;
		WatchmenGuardFragment guardfragment = (WatchmenGuardFragment) mActivity
				.getSupportFragmentManager().findFragmentByTag("guardfrag");
		guardfragment.setHandler(childHandler);
		this.wmPresetListener = guardfragment;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_preset, container, false);
		// Only "preset" and "error" broadcasts reach onMessage, and the receiver stays registered
		// until onDestroy or until the view is created again.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					receiver);
		}
		this.receiver = new MessageReceiver(this);
		IntentFilter intent = new IntentFilter();
		intent.addAction("cn.fennenia.iot.preset");
		intent.addAction("cn.fennenia.iot.error");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, intent);

		initViews(view);
		FragmentManager fm = getChildFragmentManager();
		// After a restore the child manager still holds the add and name pages, so they are
		// fetched by tag; otherwise showFragment would add second copies.
		if (savedInstanceState != null) {
			presetAddFragment = (WatchmenPresetAddFragment) fm
					.findFragmentByTag("add");

			presetNameFragment = (WatchmenPresetNameFragment) fm
					.findFragmentByTag("name");

		}
		return view;
	}

	private void initViews(View v) {
		this.presets_list = (ListView) v.findViewById(R.id.list_presets);
		this.presets_list.setOnItemClickListener(this);

		this.txt_right_action = (TextView) v.findViewById(R.id.right_action);
		this.txt_left_action = (TextView) v.findViewById(R.id.left_action);
		this.txt_preset_title = (TextView) v
				.findViewById(R.id.txt_preset_edit_title);
		// The tags, not the texts, record which step of a flow is showing, and onClick branches on
		// them.
		this.txt_left_action.setTag("cancel");
		this.txt_right_action.setTag("next");

		this.txt_nocontent = (TextView) v.findViewById(R.id.txt_nocontent);
		this.ll_preset_action = (LinearLayout) v
				.findViewById(R.id.ll_preset_action);
		this.txt_left_action.setOnClickListener(this);
		this.txt_right_action.setOnClickListener(this);

	}

	private void getPresetd() {
		Intent service = new Intent(getActivity(), IotService.class);
		service.setAction("cn.fennenia.iot.preset");
		service.putExtra("type", "get");
		service.putExtra("scene", scene);
		service.putExtra("commandid", "watchmen_get_preset");
		getActivity().startService(service);
	}

	/**
	 * 加载数据
	 */
	private void initData() {
		if (presets != null) {
			presets.clear();
		}
		// With no scene only the empty label is shown, and presets_Map keeps its previous rows.
		if (scene == null) {
			txt_nocontent.setVisibility(View.VISIBLE);
			return;
		}

		// 获取数据
		presets = scene.getPresets();

		if (presets_Map != null) {
			presets_Map.clear();
		} else {
			presets_Map = new ArrayList<HashMap<String, Object>>();
		}
		// Only presets with a nonzero effective flag are listed, so indexes can differ from
		// presets: A(1), B(0), C(1) gives A at 0 and C at 1.
		if (presets != null && presets.size() > 0) {
			IotPreset preset;

			for (int i = 0; i < presets.size(); i++) {
				preset = new IotPreset();
				preset.setId(presets.get(i).getMid());
				preset.setName(presets.get(i).getName());
				if (presets.get(i).getEffective() != 0) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("preset", preset);
					map.put("showmenu", "false");
					presets_Map.add(map);
				}
			}
		}
		loadview();
	}

	/**
	 * A new adapter is built on every refresh instead of notifying the old one.
	 */
	private void loadview() {
		if (presets_Map == null) {
			return;
		}
		if (presets_Map.size() > 0) {
			txt_nocontent.setVisibility(View.GONE);
			// 加载适配器
			adapter = new WatchmenPresetAdapter(getActivity(), presets_Map);
			adapter.setHandler(this);
			presets_list.setAdapter(adapter);
		} else {
			txt_nocontent.setText(R.string.nocontent);
			txt_nocontent.setVisibility(View.VISIBLE);
		}
	}

	// 广播操作
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgid = intent.getStringExtra("msgid");
		// Replies to commandids that do not begin with "watchmen" are ignored.
		if (!msgid.startsWith("watchmen")) {
			return;
		}
		if ("cn.fennenia.iot.preset".equals(action)) {
			// 拿命令
			PresetPoint temppreset = null;
			IotPresetMain iotmain = intent.getParcelableExtra("preset");
			// A missing retcode reads as -99, which matches no branch, so nothing happens.
			int retcode = intent.getIntExtra("retcode", -99);
			if (retcode == -7) {
				this.txt_nocontent.setText(R.string.nonsupport_preset);
				this.txt_nocontent.setVisibility(View.VISIBLE);
			} else if (retcode == -5) {
				GSUtil.showToast(getActivity(), null,
						R.string.tip_nopermission, 2, 0);
			} else if (retcode == 1) {
				// 成功
				if (!msgid.startsWith("watchmen_goto_preset")) {
					if (msgid.startsWith("watchmen_delete_preset")) {
						// Removes the local row whose mid equals the id in the reply, limited to
						// the current scene.
						int del_id = iotmain.child().presets().get(0).getId();
						DataSupport
								.deleteAll(PresetPoint.class,
										"mid=? and scene_id=?", del_id + "",
										scene.getId() + "");

					} else if (msgid.startsWith("watchmen_add_preset")) {// 添加观察点
						// The msgid carries the scene type and id after dashes, e.g.
						// "watchmen_add_preset-2-5" gives type "2" and id "5", looked up under
						// this controller.
						String[] sceneinfos = msgid.split("-");
						String type = sceneinfos[1];
						String id = sceneinfos[2];
						List<Scene> scenes = DataSupport.where(
								"type = ? and mid = ? and controller_id = ?", type,
								id, controller.getId() + "").find(Scene.class);
						Scene mscene = null;
						if (scenes.size() > 0) {
							mscene = scenes.get(0);
						}
						// 添加到数据库
						PresetPoint preset = new PresetPoint();
						preset.setMid(iotmain.child().presets().get(0).getId());
						preset.setName(iotmain.child().presets().get(0).getName());
						preset.setEffective(1);
						// One past the current listed count, so the new point sorts last: with 3
						// rows it gets 4.
						preset.setSortNum(presets_Map.size() + 1);
						// If no scene matched, mscene stays null and the row is saved without a
						// scene.
						preset.setScene(mscene);
						preset.saveThrows();

						SqlManager.DOvoicePY(SqlManager.getonwer(), null, null,
								null, null, preset, null);
					} else if (msgid.startsWith("watchmen_edit_preset")) {// 编辑观察点
						// 获取到名字更新数据库
						ContentValues values = new ContentValues();
						// Writes the new name to the matching row, then finds that point in
						// scene.getPresets() by mid; temppreset stays null if none matches.
						values.put("name", iotmain.child().presets().get(0)
								.getName());
						DataSupport.updateAll(
								PresetPoint.class,
								values,
								"mid=? and scene_id=?",
								iotmain.child().presets().get(0).getId() + "",
								scene.getId() + "");
						temppreset = null;
						List<PresetPoint> presetPoints = scene.getPresets();
						for (int i = 0; i < presetPoints.size(); i++) {
							if (presetPoints.get(i).getMid() == iotmain.child()
									.presets().get(0).getId()) {
								temppreset = presetPoints.get(i);
								break;
							}
						}
						SqlManager.DOvoicePY(SqlManager.getonwer(), null, null,
								null, null, temppreset, null);
					} else if (msgid.startsWith("watchmen_setnew_preset")) {
						// A successful reposition only closes the edit pane; no position data is
						// stored locally.
						presetEditFinish();

					}
					// 刷新数据
					initData();
				}
			} else if (retcode == 0) {

				// A retcode of 0 only matters for get. An empty child shows the empty label;
				// otherwise the list is rebuilt from the database, not from the reply.
				if (msgid.startsWith("watchmen_get_preset")) {
					if (iotmain.child() == null) {
						txt_nocontent.setText(R.string.nocontent);
						txt_nocontent.setVisibility(View.VISIBLE);
					} else {
						initData();
					}
				}
			} else if (retcode == -23) {
				if (msgid.startsWith("watchmen_add_preset")
						|| msgid.startsWith("watchmen_edit_preset")) {
					GSUtil.showToast(getActivity(), null,
							R.string.fial_namerepeat, 2, 0);
				}
			} else if (retcode == -1) {
				GSUtil.showToast(getActivity(), null, R.string.tip_check_camera,
						2, 0);
			} else if (retcode == -2) {
				GSUtil.showToast(getActivity(), "观察点不存在", 0, 2, 0);
			}
		} else if (action.equals("cn.fennenia.iot.error")) // 错误消息
		{
			// Only code 503 produces a toast; other error codes are ignored.
			int code = intent.getIntExtra("code", -1);
			if (code == 503) {
				GSUtil.showToast(getActivity(), "控制器不在线", 0, 2, 1);
			}
		}

	}

	@Override
	public void onshow(int pos) {
	}

	@Override
	public void onDelete(int pos) {
		// 删除
		IotPresetMain iotmain = new IotPresetMain();
		iotmain.setMethod("del");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset((IotPreset) presets_Map.get(pos).get("preset"));
		iotmain.setPresetlist(presetlist);
		String commandid = "watchmen_delete_preset";
		sendpreset(iotmain, commandid);
	}

	@Override
	public void onRename(int pos) {
		// Opens the name page prefilled through the "rename_" prefix, which showFragment strips
		// off.
		this.postion = pos;
		this.wmPresetListener.hideTitle();
		txt_preset_title.setText("重命名");
		txt_left_action.setText("取消");
		txt_left_action.setTag("cancel");
		txt_right_action.setText("完成");
		txt_right_action.setTag("rename_finish");
		ll_preset_action.setVisibility(View.VISIBLE);
		IotPreset preset = (IotPreset) presets_Map.get(pos).get("preset");
		showFragment(1, "rename_" + preset.getName());

	}

	@Override
	public void onTop(int pos) {
		// Sends the whole order with the chosen point first: rows A, B, C with pos 2 send C, A, B.
		// presets_Map is left as it is, and the list is rebuilt when the sort reply succeeds.
		IotPresetMain iotmain = new IotPresetMain();
		iotmain.setMethod("sort");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset((IotPreset) presets_Map.get(pos).get("preset"));
		for (int i = 0; i < presets_Map.size(); i++) {
			if (i != pos)
				presetlist.addPreset((IotPreset) presets_Map.get(i).get("preset"));
		}
		iotmain.setPresetlist(presetlist);
		String commandid = "watchmen_sort_preset";
		sendpreset(iotmain, commandid);
	}

	@Override
	public void onReset(int pos) {
		this.postion = pos;
		this.wmPresetListener.hideTitle();
		txt_preset_title.setText("重新定位");
		txt_left_action.setText("取消");
		txt_left_action.setTag("cancel");
		txt_right_action.setText("完成");
		txt_right_action.setTag("reset_finish");
		ll_preset_action.setVisibility(View.VISIBLE);
		// Opens the add page with a "reset<=>" tag carrying the row index.
		showFragment(0, "reset<=>" + pos);

	}

	/**
	 * Every command carries type "set", the current scene and its commandid; the reply arrives
	 * later as a broadcast whose msgid onMessage matches by prefix.
	 */
	private void sendpreset(IotPresetMain iotmain, String commandid) {
		Intent service = new Intent(getActivity(), IotService.class);
		service.setAction("cn.fennenia.iot.preset");
		service.putExtra("type", "set");
		service.putExtra("iotpreset", iotmain);
		service.putExtra("commandid", commandid);
		service.putExtra("scene", scene);
		getActivity().startService(service);
	}

	/**
	 * Scratch flag for onItemClick, reset to false after each use.
	 */
	private boolean isshow = false;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap first closes the first open row menu and does nothing else; only a tap with no
		// menu open sends goto. With row 2's menu open, tapping row 0 just closes that menu.
		for (int i = 0; i < presets_Map.size(); i++) {
			if (presets_Map.get(i).get("showmenu").equals("true")) {
				presets_Map.get(i).put("showmenu", "false");
				isshow = true;
				break;
			}
			isshow = false;
		}
		if (isshow) {
			adapter.notifyDataSetChanged();
			this.isshow = false;
		} else {
			GotoPreset(position);
		}

	}

	private void GotoPreset(int position) {
		IotPresetMain iotmain = new IotPresetMain();
		iotmain.setMethod("goto");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset((IotPreset) presets_Map.get(position).get("preset"));
		iotmain.setPresetlist(presetlist);
		String commandid = "watchmen_goto_preset";
		sendpreset(iotmain, commandid);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_action:
			// "previous" steps back from the name page to the add page and restores the next step;
			// "cancel" ends the flow.
			if ("previous".equals(txt_left_action.getTag())) {
				showFragment(0, "add");
				txt_left_action.setText("取消");
				txt_left_action.setTag("cancel");
				txt_right_action.setText("下一步");
				txt_right_action.setTag("next");
			} else if ("cancel".equals(txt_left_action.getTag())) {
				presetEditFinish();
			}
			break;
		case R.id.right_action:
			// 隐藏软键盘
			InputMethodManager inputmethodManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before any step so it does not stay over the swapped page.
			if (inputmethodManager != null && inputmethodManager.isActive()) {
				inputmethodManager.hideSoftInputFromWindow(
						getActivity().getWindow().getDecorView()
								.getWindowToken(), 0);
			}
			// Moves to the name page; the "add" tag does not start with "rename", so the name
			// field starts empty.
			if ("next".equals(txt_right_action.getTag())) {
				txt_left_action.setText("上一步");
				txt_right_action.setText("完成");
				txt_left_action.setTag("previous");
				txt_right_action.setTag("add_finish");
				showFragment(1, "add");
			} else if ("add_finish".equals(txt_right_action.getTag())) {
				// getName reads and clears the field. The pane closes at once rather than on the
				// reply.
				IotPresetMain iotmain = new IotPresetMain();
				iotmain.setMethod("add");
				IotPreset preset = new IotPreset();
				preset.setName(presetNameFragment.getName());
				IotPresetlist presetlist = new IotPresetlist();
				presetlist.addPreset(preset);
				iotmain.setPresetlist(presetlist);
				String commandid = "watchmen_add_preset";
				sendpreset(iotmain, commandid);
				presetEditFinish();
				presets = DataSupport.findAll(PresetPoint.class);

			} else if ("reset_finish".equals(txt_right_action.getTag())) {
				IotPresetMain iotmain = new IotPresetMain();
				iotmain.setMethod("setnew");
				IotPresetlist presetlist = new IotPresetlist();
				presetlist.addPreset((IotPreset) presets_Map.get(postion).get(
						"preset"));
				iotmain.setPresetlist(presetlist);
				String commandid = "watchmen_setnew_preset";
				sendpreset(iotmain, commandid);

			} else if ("rename_finish".equals(txt_right_action.getTag())) {
				IotPresetMain iotmain = new IotPresetMain();
				iotmain.setMethod("edit");
				// The new name is set on the IotPreset held in presets_Map itself before the edit
				// is sent.
				IotPreset preset = (IotPreset) presets_Map.get(postion).get(
						"preset");
				preset.setName(presetNameFragment.getName());
				IotPresetlist presetlist = new IotPresetlist();
				presetlist.addPreset(preset);
				iotmain.setPresetlist(presetlist);
				String commandid = "watchmen_edit_preset";
				sendpreset(iotmain, commandid);
				presetEditFinish();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 修改完成隐藏标题
	 */
	private void presetEditFinish() {
		// Restores the guard title, hides both child pages (99 matches no case in showFragment)
		// and hides the action bar.
		this.wmPresetListener.presetend();
		showFragment(99, "close");
		ll_preset_action.setVisibility(View.GONE);
	}

	/**
	 * 切换页
	 *
	 * @param i
	 *            0添加程式
	 */
	private void showFragment(int i, String tag) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Every call hides both pages first; 0 then shows the add page and 1 the name page, and
		// any other value leaves both hidden.
		hideFragment(transaction);
		switch (i) {
		case 0:
			if (presetAddFragment == null) {
				presetAddFragment = new WatchmenPresetAddFragment();
				Bundle bundle = new Bundle();
				bundle.putString("tag", tag);
				bundle.putParcelable("scene", scene);
				presetAddFragment.setArguments(bundle);
				transaction.add(R.id.preset_container, presetAddFragment, "add");
			} else {
				// A reused page gets its new tag through its existing arguments bundle instead of
				// being recreated.
				presetAddFragment.getArguments().putString("tag", tag);
				transaction.show(presetAddFragment);

			}
			break;
		case 1:
			if (presetNameFragment == null) {
				presetNameFragment = new WatchmenPresetNameFragment();
				String name = "";
				Bundle mbundle = new Bundle();
				if (tag.startsWith("rename")) {
					// substring(7) drops the seven-character "rename_" prefix: "rename_Door" gives
					// "Door"; any other tag gives "".
					name = tag.substring(7, tag.length());
				}
				mbundle.putString("name", name);
				presetNameFragment.setArguments(mbundle);
				transaction
						.add(R.id.preset_container, presetNameFragment, "name");
			} else {
				String name = "";
				if (tag.startsWith("rename")) {
					name = tag.substring(7, tag.length());
				}
				presetNameFragment.getArguments().putString("name", name);
				transaction.show(presetNameFragment);
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}

	private void hideFragment(FragmentTransaction transaction) {
		if (presetAddFragment != null) {
			transaction.hide(presetAddFragment);
		}
		if (presetNameFragment != null) {
			transaction.hide(presetNameFragment);
		}
	}

	// 每次刷新调用获取数据
	@Override
	public void onResume() {
		// Each resume reloads the controller and takes its first scene, or null when it has none,
		// then rebuilds the list from the local database.
		this.controller = SqlManager.getcontroller();
		List<Scene> scenes = controller.getScenes();
		if (scenes.size() > 0) {
			this.scene = scenes.get(0);
		} else {
			this.scene = null;
		}
		initData();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// 去掉广播
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	/**
	 * 由 WatchmenGuardFragment 发送消息，打开添加页
	 */
	public Handler childHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Message 3 opens the add flow: it resets the title and buttons to cancel and next,
			// then shows the add page; other codes are ignored.
			switch (message.what) {
			case 3:
				txt_preset_title.setText("添加");
				txt_left_action.setText("取消");
				txt_left_action.setTag("cancel");
				txt_right_action.setText("下一步");
				txt_right_action.setTag("next");
				ll_preset_action.setVisibility(View.VISIBLE);
				showFragment(0, "add");
				break;

			default:
				break;
			}
		}
	};

}
