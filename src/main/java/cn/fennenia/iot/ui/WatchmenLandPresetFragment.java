/*
 * Lists one scene's preset points from the local LitePal database, sends preset commands (get,
 * goto, add, edit, delete, sort, setnew) to IotService, and applies the replies that come back as
 * "cn.fennenia.iot.preset" local broadcasts. After a successful reply it changes the database and
 * rebuilds the list, except for goto replies. onAttach must run before any dialog result arrives:
 * it hands mHandler to the fragment tagged "guardfrag", which posts messages 13 to 16 once the
 * user confirms. That same fragment receives the presetOperationListener callbacks. Row positions
 * are stored in postion and resetpos before a dialog opens, so the handler can find the row later.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.PresetAdapter;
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
 * Implements adapterdelhandler so each list row's menu (delete, rename, top, reset) calls back
 * into this fragment with the row position.
 */
public class WatchmenLandPresetFragment extends Fragment implements
		IBroadcastHandler, PresetAdapter.adapterdelhandler,
		AdapterView.OnItemClickListener {
	private MessageReceiver receiver;
	private PresetAdapter adapter;
	private Scene scene;
	private Controller controller;
	private TextView nonsupport;
	private ListView listview;
	/**
	 * Row index stored by onRename and read by handler case 13 after the new name comes back.
	 */
	private int postion;
	private WatchmenIndexActivity mActivity;
	/**
	 * Row index stored by onReset and read by handler cases 14 and 15.
	 */
	private int resetpos;
	/**
	 * Only used inside onItemClick, which sets it back to false after it has been read.
	 */
	boolean isshow = false;
	private presetOperationListener myListener;
	/**
	 * Adapter rows, one map per effective preset, with "preset" holding an IotPreset and
	 * "showmenu" holding the string "true" or "false". getsqldata clears and refills the same
	 * list.
	 */
	private List<HashMap<String, Object>> showdate;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a WatchmenIndexActivity, and the guard fragment must already be added
		// under the tag "guardfrag". Otherwise the cast or the setHandler call fails.
		mActivity = (WatchmenIndexActivity) activity;
		WatchmenGuardFragment guardFragment = (WatchmenGuardFragment) mActivity
				.getSupportFragmentManager().findFragmentByTag("guardfrag");
		guardFragment.setHandler(mHandler);
		myListener = guardFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_preset, container, false);

		scene = getArguments().getParcelable("iotdevice");
		listview = (ListView) view.findViewById(R.id.list);
		nonsupport = (TextView) view.findViewById(R.id.nonsupport);
		listview.setOnItemClickListener(this);
		// Drops a receiver left from an earlier view creation, so a reply is not handled twice.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.preset");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, filter);
		controller = SqlManager.getcontroller();
		// Shows the rows already cached for the scene at once. The "get_preset" reply later
		// triggers a reload, or shows the no-content text if the reply has no child.
		getsqldata();
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.preset");
		iotService.putExtra("type", "get");
		iotService.putExtra("scene", scene);
		iotService.putExtra("commandid", "get_preset");
		getActivity().startService(iotService);
		return view;
	}

	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.preset")) {
			String msgid = intent.getStringExtra("msgid");
			IotPresetMain presetMain = (IotPresetMain) intent
					.getParcelableExtra("preset");
			// Defaults to -99 when the extra is missing, and -99 matches no branch, so such a
			// broadcast changes nothing.
			int retcode = intent.getIntExtra("retcode", -99);
			/************** 收到错误通知 *****************/
			if (retcode == -7) {
				nonsupport.setText(R.string.nonsupport_preset);
				nonsupport.setVisibility(View.VISIBLE);
				myListener.nosup();
			} else if (retcode == -5) {
				GSUtil.showToast(getActivity(), null,
						R.string.tip_nopermission, 2, 0);
			} else if (retcode == 1) {
				// 操作成功
				// goto results need no local update
				if (!msgid.startsWith("goto_preset")) {
					if (msgid.startsWith("delete_preset")) {
						Class<PresetPoint> c = PresetPoint.class;
						// Only the first preset in the reply is used. Rows matching its id as mid,
						// within the current scene, are deleted.
						int del_id = presetMain.child().presets()
								.get(0).getId();
						DataSupport.deleteAll(c, "mid=? and scene_id=?", del_id
								+ "", scene.getId() + "");
					} else if (msgid.startsWith("add_preset")) {
						// The parts of msgid between "-" signs hold the scene type and id. For
						// example "add_preset-3-12" gives type "3" and id "12", which are used to
						// look up the owning scene under this controller. mscene stays null if no
						// scene matches.
						String[] sceneinfos = msgid.split("-");
						String type = sceneinfos[1];
						String id = sceneinfos[2];
						List<Scene> scenes = DataSupport
								.where("type = ? and mid = ? and controller_id = ?",
										type, id, controller.getId() + "").find(
										Scene.class);
						Scene mscene = null;
						if (scenes.size() > 0)
							mscene = scenes.get(0);
						PresetPoint presetPoint = new PresetPoint();
						presetPoint.setMid(presetMain.child()
								.presets().get(0).getId());
						presetPoint.setName(presetMain.child()
								.presets().get(0).getName());
						presetPoint.setEffective(1);// 有效
						// One past the number of rows shown now. With 4 rows, the new point gets
						// sortNum 5.
						presetPoint.setSortNum(showdate.size() + 1);// 排序 最后
						presetPoint.setScene(mscene);// scene
						presetPoint.saveThrows();
						SqlManager.DOvoicePY(SqlManager.getonwer(), null, null,
								null, null, presetPoint, null);
					} else if (msgid.startsWith("edit_preset")) {
						ContentValues values = new ContentValues();
						values.put("name", presetMain.child()
								.presets().get(0).getName());
						DataSupport.updateAll(PresetPoint.class, values,
								"mid=? and scene_id=?", presetMain
										.child().presets().get(0).getId() + "",
								scene.getId() + "");
						// 更新语音片段
						List<PresetPoint> presetPoints = scene.getPresets();
						PresetPoint pt = null;
						for (int i = 0; i < presetPoints.size(); i++) {
							if (presetPoints.get(i).getMid() == presetMain
									.child().presets().get(0).getId()) {
								pt = presetPoints.get(i);
								break;
							}
						}
						SqlManager.DOvoicePY(SqlManager.getonwer(), null, null,
								null, null, pt, null);
					} else if (msgid.startsWith("sort_preset")) {
						// sorting only needs the reload below
					} else if (msgid.startsWith("setnew_preset")) {
						myListener.resetresult();// 重置回调
					}
					// Every successful reply except goto ends by rebuilding showdate from the
					// scene's presets.
					getsqldata();
				}
			} else if (retcode == 0) {
				// "获取成功";
				if (msgid.startsWith("get_preset")) {
					if (presetMain.child() != null) {
						getsqldata();
					} else {
						nonsupport.setText(R.string.nocontent);
						nonsupport.setVisibility(View.VISIBLE);
					}
				}
			} else if (retcode == -23) { // 重名
				// The duplicate-name toast is shown only for add and edit requests.
				if (msgid.startsWith("add_preset")
						|| msgid.startsWith("edit_preset"))
					GSUtil.showToast(getActivity(), null,
							R.string.fial_namerepeat, 2, 0);
			} else if (retcode == -1) {
				GSUtil.showToast(getActivity(), null, R.string.tip_check_camera,
						2, 0);
			}
		}
	}

	/**
	 * Receives what the guard fragment posts. obj carries the entered name for 13 and 16.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 13: {
				// 重命名
				IotPresetMain editpreset = new IotPresetMain();
				editpreset.setMethod("edit");
				// Edits the IotPreset object held in showdate in place, so the row shows the new
				// name even before the reply arrives.
				IotPreset preset = (IotPreset) showdate.get(postion).get(
						"preset");
				preset.setName((String) msg.obj);
				IotPresetlist presetlist = new IotPresetlist();
				presetlist.addPreset(preset);
				editpreset.setPresetlist(presetlist);
				String cmdid = "edit_preset";
				sendpreset(editpreset, cmdid);
				break;
			}
			case 14:
				// 跳转
				GotoPreset(resetpos);
				break;
			case 15: {
				// 重置位置
				IotPresetMain setnewpreset = new IotPresetMain();
				setnewpreset.setMethod("setnew");
				IotPresetlist resetpresetlist = new IotPresetlist();
				resetpresetlist.addPreset((IotPreset) showdate.get(resetpos)
						.get("preset"));
				setnewpreset.setPresetlist(resetpresetlist);
				String cmdid = "setnew_preset";
				sendpreset(setnewpreset, cmdid);
				break;
			}
			case 16: {
				// 添加预置点
				IotPresetMain addpreset = new IotPresetMain();
				addpreset.setMethod("add");
				IotPreset newpreset = new IotPreset();
				newpreset.setName((String) msg.obj);
				IotPresetlist addpresetlist = new IotPresetlist();
				addpresetlist.addPreset(newpreset);
				addpreset.setPresetlist(addpresetlist);
				String cmdid = "add_preset";
				sendpreset(addpreset, cmdid);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Builds a new adapter on each call. When the list is empty it only shows the no-content text.
	 * Nothing happens while showdate is null.
	 */
	private void loadview() {
		if (showdate != null) {
			if (showdate.size() > 0) {
				nonsupport.setVisibility(View.GONE);
				adapter = new PresetAdapter(getActivity(), showdate);
				adapter.setHandler(this);
				listview.setAdapter(adapter);
			} else {
				nonsupport.setText(R.string.nocontent);
				nonsupport.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Only sends the request. The row is removed when the retcode 1 "delete_preset" reply deletes
	 * it from the database and the list is reloaded.
	 */
	@Override
	public void onDelete(int pos) {
		IotPresetMain delpreset = new IotPresetMain();
		delpreset.setMethod("del");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset((IotPreset) showdate.get(pos).get("preset"));
		delpreset.setPresetlist(presetlist);
		String cmdid = "delete_preset";
		sendpreset(delpreset, cmdid);
	}

	/**
	 * The name comes back later as handler message 13.
	 */
	@Override
	public void onRename(int pos) {// 重命名
		postion = pos;
		IotPreset preset = (IotPreset) showdate.get(pos).get("preset");
		myListener.rename(preset.getName());
	}

	@Override
	public void onshow(int pos) {
	}

	@Override
	public void onTop(int pos) {
		// 置顶
		IotPresetMain sortpreset = new IotPresetMain();
		sortpreset.setMethod("sort");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset((IotPreset) showdate.get(pos).get("preset"));
		// showdate is left as it is. The list is rebuilt from the database when the sort reply
		// arrives. The order sent is the tapped preset first, then the rest in their current order.
		for (int i = 0; i < showdate.size(); i++) {// 前端排序
			// For example, tapping row 2 of 3 sends the presets in the order 2, 0, 1.
			if (i != pos)
				presetlist.addPreset((IotPreset) showdate.get(i).get("preset"));
		}
		sortpreset.setPresetlist(presetlist);
		String cmdid = "sort_preset";
		sendpreset(sortpreset, cmdid);
	}

	/**
	 * Handler case 14 (jump) or 15 (setnew) later uses resetpos.
	 */
	@Override
	public void onReset(int pos) {// 重置位置
		resetpos = pos;
		myListener.reset();
	}

	/**
	 * If any row has its menu open, the first such row is closed and the tap goes no further.
	 * Otherwise the tapped row's preset is sent as a goto.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		for (int i = 0; i < showdate.size(); i++) {
			if (showdate.get(i).get("showmenu").equals("true")) {
				showdate.get(i).put("showmenu", "false");
				isshow = true;
				break;
			} else
				isshow = false;
		}
		if (isshow) {
			adapter.notifyDataSetChanged();
			isshow = false;
		} else
			GotoPreset(position);

	}

	private void GotoPreset(int pos) {
		IotPresetMain gotopreset = new IotPresetMain();
		gotopreset.setMethod("goto");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset((IotPreset) showdate.get(pos).get("preset"));
		gotopreset.setPresetlist(presetlist);
		String cmdid = "goto_preset";
		sendpreset(gotopreset, cmdid);
	}

	/**
	 * Every preset change goes through this same intent shape. onMessage tells the replies apart
	 * by msgid prefixes equal to these command ids.
	 */
	private void sendpreset(IotPresetMain preset, String cmdid) {
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.preset");
		iotService.putExtra("type", "set");
		iotService.putExtra("iotpreset", preset);
		iotService.putExtra("commandid", cmdid);
		iotService.putExtra("scene", scene);
		getActivity().startService(iotService);
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the rows from scene.getPresets(), keeping the existing list object, then redraws
	 * through loadview.
	 */
	private void getsqldata() {
		if (showdate != null)
			showdate.clear();
		else
			showdate = new ArrayList<HashMap<String, Object>>();
		List<PresetPoint> presets = scene.getPresets();
		if (presets != null && presets.size() > 0) {
			for (int i = 0; i < presets.size(); i++) {
				IotPreset preset = new IotPreset();
				preset.setId(presets.get(i).getMid());
				preset.setName(presets.get(i).getName());
				// Points with effective 0 are left out, so row positions can differ from positions
				// in the scene's preset list.
				if (presets.get(i).getEffective() != 0) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("preset", preset);
					map.put("showmenu", "false");
					showdate.add(map);
				}
			}
		}
		loadview();
	}

	/**
	 * Implemented by the guard fragment. nosup is called after a -7 reply, reset and rename open
	 * user prompts, and resetresult follows a successful setnew reply.
	 */
	public interface presetOperationListener {
		void nosup();

		void reset();

		void rename(String presetName);

		void resetresult();
	}
}
