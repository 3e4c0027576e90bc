/*
 * Shows a scene's preset points from the local database in a list and turns list actions into
 * preset commands for IotService, sent as "cn.fennenia.iot.preset" intents. Each command carries a
 * commandid such as get_preset, delete_preset, add_preset, edit_preset, sort_preset, setnew_preset
 * or goto_preset. The reply comes back as a local broadcast to onMessage, which on success updates
 * PresetPoint rows and rebuilds the list through getsqldata. The host must be a PlayVideoActivity
 * that implements presetOperationListener. It receives mHandler, and messages 1 to 4 posted there
 * send edit, goto, setnew and add commands for the positions saved in postion and resetpos.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.PresetAdapter;
import cn.fennenia.iot.adapter.PresetAdapter.adapterdelhandler;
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

public class PresetFragment extends Fragment implements IBroadcastHandler,
		adapterdelhandler, OnItemClickListener {
	private PresetAdapter adapter;
	private PlayVideoActivity mActivity;
	private MessageReceiver receiver;
	private ListView listview;
	/**
	 * Rows built by getsqldata, each a map with "preset" holding an IotPreset and "showmenu"
	 * holding the string "true" or "false". Adapter and click positions index straight into this
	 * list.
	 */
	private List<HashMap<String, Object>> showdate;
	private Scene scene;
	private SharedPreferences gssetting;
	/**
	 * When either of these two saved flags is true, opening the view skips the get_preset request.
	 */
	private boolean voice_update = false;
	private boolean preset_update = false;
	private TextView nonsupport;
	/**
	 * Row index saved by onRename and read later by mHandler message 1.
	 */
	private int postion;
	/**
	 * Row index saved by onReset and read later by mHandler messages 2 and 3.
	 */
	private int resetpos;
	private Controller controller;
	private presetOperationListener myListener;
	boolean isshow = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a PlayVideoActivity implementing presetOperationListener, otherwise
		// these casts throw ClassCastException.
		mActivity = (PlayVideoActivity) activity;
		mActivity.setHandler(mHandler);
		this.myListener = (presetOperationListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_preset, container, false);
		gssetting = getActivity()
				.getSharedPreferences("gsiot_setting", Context.MODE_PRIVATE);
		voice_update = gssetting.getBoolean("videovoice_updated", false);
		preset_update = gssetting.getBoolean("preset_update", false);
		scene = getArguments().getParcelable("iotdevice");
		listview = (ListView) view.findViewById(R.id.list);
		nonsupport = (TextView) view.findViewById(R.id.nonsupport);
		listview.setOnItemClickListener(this);
		// onCreateView can run again while the fragment lives, so any earlier receiver is
		// unregistered first to keep a single one delivering replies.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.preset");
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(receiver, filter);
		// The add_preset reply uses this controller's id to look up the matching Scene.
		controller = SqlManager.getcontroller();
		// The list is filled from local data at once, before any server reply arrives.
		getsqldata();
		// A successful get_preset reply sets preset_update, so later openings skip this request.
		if (!voice_update && !preset_update) {
			Intent iotService = new Intent(getActivity(), IotService.class);
			iotService.setAction("cn.fennenia.iot.preset");
			iotService.putExtra("type", "get");
			iotService.putExtra("scene", scene);
			iotService.putExtra("commandid", "get_preset");
			getActivity().startService(iotService);
		}
		return view;
	}

	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.preset")) {
			String msgid = intent.getStringExtra("msgid");
			IotPresetMain presetMain = intent.getParcelableExtra("preset");
			// -99 is used when the extra is absent; no branch matches it, so such a broadcast is
			// ignored.
			int retcode = intent.getIntExtra("retcode", -99);
			if (retcode == -7) {
				nonsupport.setText(R.string.nonsupport_preset);
				nonsupport.setVisibility(View.VISIBLE);
				myListener.nosup();
			} else if (retcode == -5) {
				GSUtil.showToast(getActivity(), null, R.string.tip_nopermission,
						2, 0);
			} else if (retcode == 1) {
				// A goto reply changes no stored data, so a successful goto does nothing here.
				if (!msgid.startsWith("goto_preset")) {
					if (msgid.startsWith("delete_preset")) {
						// The first preset in the reply gives the mid of the row to delete,
						// limited to this scene.
						int del_id = presetMain.child().presets()
								.get(0).getId();
						DataSupport.deleteAll(PresetPoint.class,
								"mid=? and scene_id=?", del_id + "",
								scene.getId() + "");
					} else if (msgid.startsWith("add_preset")) {
						// 增加语音
						String[] sceneinfos = msgid.split("-");
						// The msgid needs at least three '-'-separated parts. With
						// "add_preset-3-12" the lookup uses type "3" and mid "12"; fewer parts
						// throw ArrayIndexOutOfBoundsException.
						String type = sceneinfos[1];
						String id = sceneinfos[2];
						List<Scene> scenes = DataSupport
								.where("type = ? and mid = ? and controller_id = ?",
										type, id, controller.getId() + "").find(
										Scene.class);
						// If no scene matches, mscene stays null and the point is saved without a
						// scene.
						Scene mscene = null;
						if (scenes.size() > 0) {
							mscene = scenes.get(0);
						}

						PresetPoint presetPoint = new PresetPoint();
						presetPoint.setMid(presetMain.child()
								.presets().get(0).getId());
						presetPoint.setName(presetMain.child()
								.presets().get(0).getName());
						presetPoint.setEffective(1);
						// The new point sorts after the visible rows; with 3 rows it gets sortNum
						// 4.
						presetPoint.setSortNum(showdate.size() + 1);
						presetPoint.setScene(mscene);
						// LitePal's saveThrows throws on a failed save instead of returning false.
						presetPoint.saveThrows();
						SqlManager.DOvoicePY(SqlManager.getonwer(), null, null,
								null, null, presetPoint, null);

					} else if (msgid.startsWith("edit_preset")) {
						// 重新设置语音名称
						ContentValues values = new ContentValues();
						values.put("name", presetMain.child()
								.presets().get(0).getName());
						DataSupport.updateAll(PresetPoint.class, values,
								"mid=? and scene_id=?", presetMain
										.child().presets().get(0).getId()
										+ "", scene.getId() + "");

						// Finds the point whose mid matches the renamed preset to pass to
						// DOvoicePY. pt stays null if none matches.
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
						// 如果需要重新设定语音编码顺序就在这里

					} else if (msgid.startsWith("setnew_preset")) {
						myListener.resetresult();
					}

					// Every successful reply except goto rebuilds the list from scene presets,
					// including sort, which changes no row.
					getsqldata();
				}
			} else if (retcode == 0) {
				if (msgid.startsWith("get_preset")) {
					// commit writes the flag synchronously before the list is rebuilt.
					gssetting.edit().putBoolean("preset_update", true)
							.commit();
					// A reply with no child means the device returned no presets.
					if (presetMain.child() != null) {
						getsqldata();
					} else {
						nonsupport.setText(R.string.nocontent);
						nonsupport.setVisibility(View.VISIBLE);
					}

				}
			} else if (retcode == -23) {
				// -23 gives a toast only for add and edit; other commands with this code are
				// ignored.
				if (msgid.startsWith("add_preset")
						|| msgid.startsWith("edit_preset")) {
					GSUtil.showToast(getActivity(), null,
							R.string.fial_namerepeat, 2, 0);
				}
			} else if (retcode == -1) {
				GSUtil.showToast(getActivity(), null, R.string.tip_check_camera,
						2, 0);
			} else if (retcode == -2) {
				GSUtil.showToast(getActivity(), "预置点不存在", 0, 2, 0);
			}

		}
	}

	/**
	 * Builds a new adapter on each call. A null list does nothing. An empty list shows the
	 * no-content text but keeps whatever adapter the ListView already had.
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

	@Override
	public void onshow(int pos) {

	}

	@Override
	public void onDelete(int pos) {
		// The local row stays until the delete_preset success reply removes it in onMessage.
		IotPresetMain delpreset = new IotPresetMain();
		delpreset.setMethod("del");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset((IotPreset) showdate.get(pos).get("preset"));
		delpreset.setPresetlist(presetlist);
		String cmdid = "delete_preset";
		sendpreset(delpreset, cmdid);
	}

	@Override
	public void onRename(int pos) {
		// The new name comes back later through mHandler message 1, so the row index is kept until
		// then.
		postion = pos;
		IotPreset preset = (IotPreset) showdate.get(pos).get("preset");
		myListener.rename(preset.getName());
	}

	/**
	 * The chosen preset goes first and the rest keep their order. For [A,B,C], pressing top on C
	 * sends [C,A,B]. showdate is left as it is, and the list is rebuilt only when a success reply
	 * arrives.
	 */
	@Override
	public void onTop(int pos) {
		IotPresetMain sortpreset = new IotPresetMain();
		sortpreset.setMethod("sort");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset((IotPreset) showdate.get(pos).get("preset"));
		for (int i = 0; i < showdate.size(); i++) {
			if (i != pos)
				presetlist.addPreset((IotPreset) showdate.get(i).get("preset"));
		}
		sortpreset.setPresetlist(presetlist);
		String cmdid = "sort_preset";
		sendpreset(sortpreset, cmdid);
	}

	@Override
	public void onReset(int pos) {
		resetpos = pos;
		myListener.reset();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The loop stops at the first row whose menu is open. That row is closed and the tap is
		// used up, so goto is sent only when no menu was open.
		for (int i = 0; i < showdate.size(); i++) {
			if (showdate.get(i).get("showmenu").equals("true")) {
				showdate.get(i).put("showmenu", "false");
				isshow = true;
				break;
			} else {
				isshow = false;
			}
		}
		if (isshow) {
			adapter.notifyDataSetChanged();
			// Cleared so the next tap is checked afresh.
			isshow = false;
		} else {
			GotoPreset(arg2);
		}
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
	 * Message codes: 1 renames the row at postion to msg.obj, 2 sends goto for resetpos, 3 sends
	 * setnew for resetpos, and 4 adds a new preset named msg.obj. Other codes are ignored.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 重新设定预置点名称
				IotPresetMain editpreset = new IotPresetMain();
				editpreset.setMethod("edit");
				// The IotPreset in showdate is renamed in place before the request is sent. The
				// database name changes only on the edit_preset success reply.
				IotPreset preset = (IotPreset) showdate.get(postion).get(
						"preset");
				preset.setName((String) msg.obj);
				IotPresetlist presetlist = new IotPresetlist();
				presetlist.addPreset(preset);
				editpreset.setPresetlist(presetlist);
				String cmdid = "edit_preset";
				sendpreset(editpreset, cmdid);
				break;
			case 2:
				GotoPreset(resetpos);
				break;
			case 3:
				IotPresetMain setnewpreset = new IotPresetMain();
				setnewpreset.setMethod("setnew");
				IotPresetlist resetpresetlist = new IotPresetlist();
				resetpresetlist.addPreset((IotPreset) showdate.get(resetpos)
						.get("preset"));
				setnewpreset.setPresetlist(resetpresetlist);
				String resetcmdid = "setnew_preset";
				sendpreset(setnewpreset, resetcmdid);
				break;

			case 4:
				// 增加预置点
				IotPresetMain addpreset = new IotPresetMain();
				addpreset.setMethod("add");
				// The new preset has no id yet (sent as id="0"). Its mid is read later from the add_preset reply.
				IotPreset newpreset = new IotPreset();
				newpreset.setName((String) msg.obj);
				IotPresetlist addpresetlist = new IotPresetlist();
				addpresetlist.addPreset(newpreset);
				addpreset.setPresetlist(addpresetlist);
				String addpresetcmdid = "add_preset";
				sendpreset(addpreset, addpresetcmdid);
				break;
			}
		}
	};

	/**
	 * Every command is sent with type "set" and the current scene, while the first load uses type
	 * "get". The commandid is the prefix that onMessage matches against msgid.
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

	/**
	 * Callbacks the host activity must provide. rename gets the old name, nosup is called on
	 * retcode -7, and resetresult is called after a successful setnew_preset.
	 */
	public interface presetOperationListener {
		void rename(String oldname);

		void reset();

		void resetresult();

		void nosup();
	}

	@Override
	public void onDestroy() {
		// Drops the receiver registered in onCreateView so no later reply reaches this fragment.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Reuses the same list object and clears it, then copies each stored point's mid and name into
	 * an IotPreset. Points with effective 0 are skipped, so stored points with effective 1, 0, 1
	 * give two rows.
	 */
	private void getsqldata() {
		if (showdate != null) {
			showdate.clear();
		} else {
			showdate = new ArrayList<HashMap<String, Object>>();
		}
		List<PresetPoint> presets = scene.getPresets();
		if (presets != null && presets.size() > 0) {
			for (int i = 0; i < presets.size(); i++) {
				IotPreset preset = new IotPreset();
				preset.setId(presets.get(i).getMid());
				preset.setName(presets.get(i).getName());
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
}
