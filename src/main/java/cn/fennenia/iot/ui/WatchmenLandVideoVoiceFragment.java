/*
 * Runs a voice-control screen for one scene: a tap starts speech recognition, and the recognized
 * text is parsed into matching results that are grouped per utterance and shown in a list. Each
 * group is one entry in commandmaps plus one row list in contents, with the same index in both,
 * and that index travels as "location" inside every order name. handleMsg builds a group and hands
 * it to executeVoiceCommand, which runs each result on a one-thread pool; executeMatchingResult
 * turns a result into IotService intents whose order names start with "vv_". onMessage receives
 * the replies as local broadcasts, splits those names to find the group and unit again, updates
 * the rows, and queues sensor readings to be spoken one at a time through addSpeak and
 * speakResult. onAttach must find the guard fragment, and onCreateView must build the recognizer,
 * pool, controller and receiver before any click or reply is handled.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ResultListAdapter;
import cn.fennenia.iot.adapter.VideoVoiceCommandAdapter;
import cn.fennenia.iot.adapter.VideoVoiceCommandDeviceAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ICommandVoiceListener;
import cn.fennenia.iot.model.BitmapBase64;
import cn.fennenia.iot.model.CameraCommand;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ChineseLetter;
import cn.fennenia.iot.system.GSVoiceRecgnizer;
import cn.fennenia.iot.system.GSVoiceRecgnizer.VoiceCommand;
import cn.fennenia.iot.system.GSVoiceRecgnizer.VoicePinyinMatchingResult;
import cn.fennenia.iot.util.GSBitmapUtils;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.MessageStatusRecogListener;
import cn.fennenia.iot.util.MyRecognizer;
import cn.fennenia.iot.util.Speek;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.util.StatusRecogListener;
import cn.fennenia.iot.widgets.DialogforFragment;
import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.IotPreset;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotPresetlist;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotTrans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParserException;

public class WatchmenLandVideoVoiceFragment extends Fragment implements
		OnClickListener, OnItemClickListener, ICommandVoiceListener,
		IBroadcastHandler {
	/**
	 * Registered with LocalBroadcastManager in onCreateView and unregistered in onDestroy; replies
	 * reach onMessage through it.
	 */
	private MessageReceiver receiver;
	protected MyRecognizer myRecognizer;
	private RotateAnimation animation;
	private RotateAnimation contrary_animation;
	private RotateAnimation shot_an;
	int ret = 0;
	private View layoutview;
	private WatchmenIndexActivity mActivity;
	/**
	 * Set to the guard fragment in onAttach; onClick calls onListen(true) on it each time
	 * listening starts.
	 */
	private VideoVoiceListener myListener;

	/**
	 * A pool of exactly one thread, so the matching results of one utterance and the reply
	 * handlers in onMessage run one after another, in the order they were submitted.
	 */
	private ExecutorService fixedThreadPool;
	/**
	 * The scene passed in the fragment arguments; mscene starts equal to it, and only mscene is
	 * changed by the menus and by voice results afterwards.
	 */
	private Scene scene;
	private List<Scene> scenes;
	/**
	 * The device the user has focused on, or null for all devices; handleMsg passes it, together
	 * with mscene, to GSVoiceRecgnizer to narrow the match.
	 */
	private Device mdevice = null;
	private List<Device> devices;
	private Controller controller;
	private DialogforFragment selectDialog;
	/**
	 * Candidate rows for the selection dialog, rebuilt by LoadData; itemClick reads a row's "type"
	 * string to know which key holds the chosen object.
	 */
	private List<HashMap<String, Object>> resultmaps;
	/**
	 * One header entry per utterance; commandmaps.get(i) is also the first row of contents.get(i),
	 * so both lists must grow together.
	 */
	private List<HashMap<String, Object>> commandmaps = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows shown under each header: the header map itself, then a title map, then either one map
	 * per matching result (key "VoicePinyinMatchingResult", row type 2 or 5) or a no-match menu
	 * (type 3).
	 */
	private List<List<HashMap<String, Object>>> contents = new ArrayList<List<HashMap<String, Object>>>();
	private VideoVoiceCommandDeviceAdapter deviceadapter;
	private VideoVoiceCommandAdapter adapter;
	private ResultListAdapter resultlistadapter;
	int currentVolume;
	AudioManager audiomanage;
	// ----------标记----------
	private String UTCTime;
	private static final String SCENE_STRING = "scene";
	private static final String DEVICE_STRING = "device";
	private SharedPreferences gssetting;
	private Scene mscene = null;
	// ----------view----------
	private ImageView img_load_f;
	private ImageView img_load_s;
	private ImageView img_load_t;
	private ImageView img_spk_bg;
	private ImageView img_spk_load_bg;
	private ImageView img_spk_ic;
	private TextView txt_topmenu_scene;
	private TextView txt_topmenu_device;
	private ListView list_cmdlist;
	private LinearLayout ll_listparent;
	private ListView list_devicelist;
	private ProgressBar pro_left;
	private ProgressBar pro_right;
	private RelativeLayout rl_bottom;
	private LinearLayout ll_topmenu;
	private LinearLayout ll_progress;
	private TextView txt_nocontent;
	// ----------参数----------
	private int singleitemfalse = -1;
	/**
	 * dialog_loc is the group and singleitemfalse the row index of the ambiguous result the dialog
	 * was opened for; both are set in OnItemClick before the dialog shows, and itemClick resets
	 * dialog_loc to -1 when it is done.
	 */
	private int dialog_loc = -1;
	boolean hasupdateinfo = false;
	/**
	 * Created with the fragment, so its messages run on that thread; pool tasks post 2, 3 and 4 to
	 * it rather than touching views themselves.
	 */
	private VideoVoiceHandler handler = new VideoVoiceHandler();

	private boolean clicktostop = false;
	/**
	 * Shared by pool tasks that each assign a fresh Message here just before sending it.
	 */
	private Message message = null;
	private List<BitmapBase64> bitmaps = null;
	// ----------语音合成----------
	private Speek speek;
	/**
	 * Readings waiting for their unit's value, added when a result is executed; onMessage fills in
	 * "value" and moves a matching entry on through addSpeak. Both lists are cleared whenever a
	 * new recognition starts.
	 */
	private List<HashMap<String, String>> upcomingSpeak = new ArrayList<HashMap<String, String>>();
	/**
	 * Readings ready to speak, in order; the head is the one being spoken and is removed when
	 * handleMsg gets message 1111.
	 */
	private List<HashMap<String, String>> finishSpeak = new ArrayList<HashMap<String, String>>();
	/**
	 * True when nothing is being spoken; speakResult only starts a new utterance while it is true.
	 */
	private boolean speakEnd = true;

	// 停止识别
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This handler is given to the guard fragment in onAttach; on code 18 it stops the
			// recognizer and resets the microphone views.
			switch (msg.what) {
			case 18:
				myRecognizer.stop();
				autostop();
				break;
			}
		}
	};

	Handler recognizerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Fed by MessageStatusRecogListener with recognizer events and by Speek with speech
			// events, so all of them arrive in handleMsg on this thread.
			handleMsg(msg);
		}
	};

	// 多选结果弹框中选中某一项
	private OnItemClickListener itemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The dialog was opened for row singleitemfalse of group dialog_loc, and position
			// indexes resultmaps in the order LoadData filled it: devices, scenes, units, preset
			// points, camera commands, commands.
			List<HashMap<String, Object>> maplist = contents.get(dialog_loc);
			VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) maplist
					.get(singleitemfalse).get("VoicePinyinMatchingResult");
			String type = (String) resultmaps.get(position).get("type");
			if (type.equals("device")) {
				result.setmDevice((Device) resultmaps.get(position).get(
						"device"));
				// Choosing a device also focuses it in the top menu, then GSVoiceRecgnizer is
				// asked to find the operation unit for that device within the same result.
				SelectDevice(result.getmDevice());
				result = GSVoiceRecgnizer
						.getOperationUnitInDeviceWithResult(result);
				mdevice = result.getmDevice();
				// After filling in the choice, later rows that now point to the same device make
				// this earlier one ignored, so the target is not run twice.
				Checkduplicate(maplist, "device");
			} else if (type.equals("scene")) {
				result.setmScene((Scene) resultmaps.get(position).get("scene"));
				SelectScene(result.getmScene());
				mscene = result.getmScene();
				Checkduplicate(maplist, "scene");
			} else if (type.equals("unit")) {
				result.setmUnit((Unit) resultmaps.get(position).get("unit"));
				// as GSVoiceRecgnizer does for a single match: a switch with no operation is switched on
				if (result.getmUnit().getType() == 3 && result.getOperation() == -1) {
					// Operation -1 means none was given; for a switch (unit type 3) with no
					// operation, 1 is set so that the send in executeMatchingResult switches it
					// on.
					result.setOperation(1);
				}
				Checkduplicate(maplist, "unit");
			} else if (type.equals("presetpoint")) {
				result.setmPresetPoint((PresetPoint) resultmaps.get(position)
						.get("presetpoint"));
			} else if (type.equals("cameracommand")) {
				result.setmCameraCommand((CameraCommand) resultmaps.get(
						position).get("cameracommand"));
			} else if (type.equals("command")) {
				Command command = (Command) resultmaps.get(position).get(
						"command");
				// A command with a non-empty "arrdev" list is expanded into one single-item unit
				// result per listed entry, and that list replaces the ambiguous row in place. A
				// command without such a list becomes one single-item command row instead.
				if (command.getArrdev() != null
						&& !command.getArrdev().equals("")
						&& !command.getArrdev().equals("[]")) {
					List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
					List<HashMap<String, String>> listmap = ChineseLetter
							.toHashMap(command.getArrdev());
					// Devices are reloaded for the current controller so each entry's dev_id and
					// dev_type can be resolved to a local Device.
					devices = DataSupport.where("controller_id=?",
							String.valueOf(controller.getId())).find(
							Device.class);
					for (int i = 0; i < listmap.size(); i++) {
						VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
						int unittype = Integer.valueOf(listmap.get(i).get("type"));
						Device device = null;
						for (int j = 0; j < devices.size(); j++) {
							if (devices.get(j).getDevid() == Integer
									.parseInt(listmap.get(i).get("dev_id"))
									&& devices.get(j).getType() == Integer
											.parseInt(listmap.get(i).get(
													"dev_type"))) {
								device = devices.get(j);
								break;
							}
						}
						// An entry whose device is not found is skipped unless its type is -2;
						// here a -2 entry falls through to the address branch with a null device.
						if (device == null && unittype != -2)
							continue;
						// Types 8 and 504 are built from button_code and button_name; every other
						// type from address_data, address_name and address_CV.
						if (unittype != 8 && unittype != 504) {
							Unit cmdunit = new Unit();
							cmdunit.setMid(Integer.valueOf(
									listmap.get(i).get("address_data")));
							cmdunit.setName(listmap.get(i).get("address_name"));
							cmdunit.setType(unittype);
							cmdunit.setCur_value(listmap.get(i).get("address_CV"));
							// a switch is sent with the result's operation: the bound on (1) / off (0)
							if (unittype == 3) {
								cmdresult.setOperation(Integer.parseInt(listmap.get(i).get("address_CV")));
							}
							cmdunit.setDevice(device);
							cmdresult.setIgnored(false);
							cmdresult.setSingleItem(true);
							cmdresult.setmUnit(cmdunit);
							HashMap<String, Object> cmdmap = new HashMap<String, Object>();
							cmdmap.put("VoicePinyinMatchingResult", cmdresult);
							cmdmap.put("type", 2);
							cmdresults.add(cmdmap);
						} else {// E源类型=遥控器
							Unit cmdunit = new Unit();
							cmdunit.setMid(Integer.valueOf(
									listmap.get(i).get("button_code")));
							cmdunit.setName(listmap.get(i).get("button_name"));
							cmdunit.setType(unittype);
							cmdunit.setDevice(device);
							cmdresult.setIgnored(false);
							cmdresult.setSingleItem(true);
							cmdresult.setmUnit(cmdunit);
							HashMap<String, Object> cmdmap = new HashMap<String, Object>();
							cmdmap.put("type", 2);
							cmdmap.put("VoicePinyinMatchingResult", cmdresult);
							cmdresults.add(cmdmap);
						}
					}
					// Replacing one row with N rows shifts every later row of the group by N - 1;
					// singleitemfalse now points to the first expanded row.
					maplist.remove(singleitemfalse);
					maplist.addAll(singleitemfalse, cmdresults);
					adapter.setchilddata(contents);
					Checkduplicate(maplist, "unit");
				} else {
					List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
					VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
					cmdresult.setIgnored(false);
					cmdresult.setSingleItem(true);
					cmdresult.setmCommand(command);
					HashMap<String, Object> cmdmap = new HashMap<String, Object>();
					cmdmap.put("type", 2);
					cmdmap.put("VoicePinyinMatchingResult", cmdresult);
					cmdresults.add(cmdmap);
					maplist.remove(singleitemfalse);
					maplist.addAll(singleitemfalse, cmdresults);
					adapter.setchilddata(contents);
					Checkduplicate(maplist, "command");
				}
			}
			// Whatever was chosen, the result is no longer ambiguous, so OnItemClick will act on
			// it directly next time instead of opening the dialog.
			if (singleitemfalse != -1) {
				result.setSingleItem(true);
			}
			// Only a device choice writes the result object back, because
			// getOperationUnitInDeviceWithResult may have returned a different object than the one
			// stored in the row.
			if (type.endsWith("device")) {
				maplist.get(singleitemfalse).put("VoicePinyinMatchingResult",
						result);
			}
			// Every non-ignored result in the group is executed again, not only the one just
			// chosen; rows marked ignored by Checkduplicate are skipped.
			for (int i = 0; i < maplist.size(); i++) {
				VoicePinyinMatchingResult matchingResult = (VoicePinyinMatchingResult) maplist
						.get(i).get("VoicePinyinMatchingResult");
				if (matchingResult != null && !matchingResult.isIgnored()) {
					executeMatchingResult(matchingResult, dialog_loc);
				}
			}
			adapter.notifyDataSetChanged();
			if (dialog_loc != -1) {
				dialog_loc = -1;
			}
			selectDialog.dismiss();
		}
	};

	// ----------生命周期----------
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires the host to be a WatchmenIndexActivity with a WatchmenGuardFragment already
		// added under the tag "guardfrag"; otherwise the cast fails or the guard fragment is null.
		mActivity = (WatchmenIndexActivity) activity;
		WatchmenGuardFragment guardFragment = (WatchmenGuardFragment) mActivity
				.getSupportFragmentManager().findFragmentByTag("guardfrag");
		guardFragment.setHandler(mHandler);
		myListener = guardFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_videovoice, container,
				false);
		this.layoutview = view;
		// The arguments must hold a Scene under "iotdevice"; it is passed to SelectScene below,
		// which reads its name.
		scene = getArguments().getParcelable("iotdevice");
		mscene = scene;
		this.gssetting = getActivity().getSharedPreferences(
				"gsiot_setting", Activity.MODE_PRIVATE);
		StatusRecogListener listener = new MessageStatusRecogListener(
				recognizerHandler);
		// Recognizer events go to MessageStatusRecogListener, which forwards them to
		// recognizerHandler and so to handleMsg.
		this.myRecognizer = new MyRecognizer(getActivity(), listener);
		audiomanage = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		// Read once here; it is not written back anywhere in this class.
		currentVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
		initviews(view);
		SelectScene(scene);
		// 初始化动画
		LinearInterpolator lin = new LinearInterpolator();
		// Two rings turn in opposite directions, one full turn every 2000 ms, while listening;
		// shot_an turns twice as fast and is used by autostop.
		animation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);// 设置动画持续时间
		animation.setRepeatCount(Animation.INFINITE);// 永久旋转
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(lin);

		contrary_animation = new RotateAnimation(0, -360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		contrary_animation.setDuration(2000);// 设置动画持续时间
		contrary_animation.setRepeatCount(Animation.INFINITE);// 永久旋转
		contrary_animation.setRepeatMode(Animation.RESTART);
		contrary_animation.setInterpolator(lin);

		shot_an = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		shot_an.setDuration(1000);// 设置动画持续时间
		shot_an.setRepeatCount(Animation.INFINITE);// 永久旋转
		shot_an.setRepeatMode(Animation.RESTART);
		shot_an.setInterpolator(lin);

		// If the view is created again, the old pool is shut down and a new one-thread pool is
		// created, so there is never more than one pool for this fragment.
		if (fixedThreadPool != null) {
			fixedThreadPool.shutdown();
		}
		fixedThreadPool = Executors.newFixedThreadPool(1);
		// initdata must run after initviews, because it sets the adapter on list_cmdlist.
		initdata();
		// The controller is loaded after initdata; device and scene queries, and the jid used in
		// onMessage and speakResult, all depend on it.
		controller = SqlManager.getcontroller();
		// 注册广播接收器
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		// Only these four actions reach onMessage through this receiver.
		filter.addAction("cn.fennenia.iot.controlinfo");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.preset");
		filter.addAction("cn.fennenia.iot.trans");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, filter);
		return view;
	}

	/**
	 * 初始化界面组件，注册监听器
	 */
	private void initviews(View v) {
		img_load_f = (ImageView) v.findViewById(R.id.img_load_f);
		img_load_s = (ImageView) v.findViewById(R.id.img_load_s);
		img_load_t = (ImageView) v.findViewById(R.id.img_load_t);
		img_spk_bg = (ImageView) v.findViewById(R.id.img_spk_bg);
		img_spk_load_bg = (ImageView) v.findViewById(R.id.img_spk_load_bg);
		img_spk_ic = (ImageView) v.findViewById(R.id.img_spk_ic);
		txt_topmenu_scene = (TextView) v.findViewById(R.id.txt_topmenu_scene);
		txt_topmenu_device = (TextView) v.findViewById(R.id.txt_topmenu_device);
		ll_listparent = (LinearLayout) v.findViewById(R.id.ll_listparent);
		list_cmdlist = (ListView) v.findViewById(R.id.list_cmdlist);
		list_devicelist = (ListView) v.findViewById(R.id.devicelist);
		rl_bottom = (RelativeLayout) v.findViewById(R.id.rl_bottom);
		ll_topmenu = (LinearLayout) v.findViewById(R.id.ll_top_menu);
		ll_progress = (LinearLayout) v.findViewById(R.id.ll_progress);
		pro_left = (ProgressBar) v.findViewById(R.id.pro_left);
		pro_right = (ProgressBar) v.findViewById(R.id.pro_right);
		txt_nocontent = (TextView) v.findViewById(R.id.nocontent);
		img_load_t.setOnClickListener(this);
		img_spk_bg.setOnClickListener(this);
		img_spk_ic.setOnClickListener(this);
		txt_topmenu_scene.setOnClickListener(this);
		txt_topmenu_device.setOnClickListener(this);
		ll_listparent.setOnClickListener(this);
		list_devicelist.setOnItemClickListener(this);
		// The tag tells onItemClick which list is showing; it starts as "none", which matches
		// neither SCENE_STRING nor DEVICE_STRING, so clicks do nothing until a menu fills the
		// list.
		list_devicelist.setTag("none");
		// The rings and progress bars stay hidden until the microphone is tapped; img_load_f is
		// INVISIBLE rather than GONE, so it still takes up space in the layout.
		img_load_f.setVisibility(View.INVISIBLE);
		img_load_s.setVisibility(View.GONE);
		img_load_t.setVisibility(View.GONE);
		img_spk_load_bg.setVisibility(View.GONE);
		pro_left.setVisibility(View.GONE);
		pro_right.setVisibility(View.GONE);
	}

	/**
	 * 数据初始化
	 */
	private void initdata() {
		// Resets both lists so that group 0 is always the starting group and later groups start at
		// index 1.
		if (commandmaps.size() != 0) {
			commandmaps.clear();
		}
		if (contents.size() != 0) {
			contents.clear();
		}
		// 第一步：说话------------------------------------------------
		HashMap<String, Object> initmap = new HashMap<String, Object>();
		initmap.put("command", "初始化");
		initmap.put("show", "false");
		initmap.put("type", 1);
		initmap.put("icontype", "speak");
		commandmaps.add(initmap);
		for (int i = 0; i < commandmaps.size(); i++) {
			List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
			templist.add(commandmaps.get(i));
			contents.add(templist);
		}
		// 说话之后的动态的界面listview的内容添加在contents
		// 第二步：解析之前------------------------------------------------
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", 1);
		map.put("title", getString(R.string.clicktocontrol));
		contents.get(0).add(map);
		// 第三步：解析的内容------------------------------------------------
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("type", 2);
		map2.put("help", "true");
		// This help row has no "VoicePinyinMatchingResult", so tapping it in OnItemClick opens the
		// help screen.
		contents.get(0).add(map2);
		adapter = new VideoVoiceCommandAdapter(getActivity(), commandmaps, this);
		adapter.setchilddata(contents);
		list_cmdlist.setAdapter(adapter);
	}

	protected void handleMsg(Message msg) {
		// Code 6 carries the recognized text in msg.obj; it is parsed with the current scene and
		// device focus before the views are reset.
		if (msg.what == 6) {
			// 识别结果--------s-----------
			VoiceCommand vCommand = GSVoiceRecgnizer.parsingTheVoiceString(
					msg.obj.toString(), mscene, mdevice);
			autostop();
			// 处理结果----s------------
			HashMap<String, Object> tipmap = new HashMap<String, Object>();
			tipmap.put("show", "true");
			tipmap.put("icontype", "speak");
			tipmap.put("command", vCommand.getCommandString());
			// The header is added to commandmaps and also placed as the first row of a new
			// contents group, keeping the two lists the same length.
			commandmaps.add(tipmap);
			List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
			templist.add(commandmaps.get(commandmaps.size() - 1));
			contents.add(templist);
			if (vCommand != null) {
				// When there are matches, the header becomes row type 2 and each result is a row;
				// type 5 marks a system command that is not ignored, so onMessage later puts a
				// bitmap on it. With no matches, the header and an extra menu row are both type 3.
				if (vCommand.getMarr_items().size() > 0) {
					tipmap.put("type", 2);
					HashMap<String, Object> titlemap = new HashMap<String, Object>();
					titlemap.put("type", 1);
					titlemap.put("title", getText(R.string.recognition_result));
					contents.get(contents.size() - 1).add(titlemap);
					HashMap<String, Object> map;
					for (int i = 0; i < vCommand.getMarr_items().size(); i++) {
						map = new HashMap<String, Object>();
						if (vCommand
								.getMarr_items().get(i).getmSystemCommand() != null
								&& !vCommand
										.getMarr_items().get(i).isIgnored()) {
							map.put("type", 5);
						} else {
							map.put("type", 2);
						}
						map.put("VoicePinyinMatchingResult",
								vCommand.getMarr_items().get(i));
						contents.get(contents.size() - 1).add(map);
					}
				} else {
					tipmap.put("type", 3);
					HashMap<String, Object> titlemap = new HashMap<String, Object>();
					titlemap.put("type", 1);
					titlemap.put("show", "false");
					titlemap.put("title",
							this.getString(R.string.nomatchingitems));
					contents.get(contents.size() - 1).add(titlemap);
					HashMap<String, Object> menumap = new HashMap<String, Object>();
					menumap.put("type", 3);
					contents.get(contents.size() - 1).add(menumap);
				}
			}
			// commandmaps and contents grow together, so size - 1 is also the index of the group
			// built above.
			executeVoiceCommand(vCommand, commandmaps.size() - 1);
			adapter.setchilddata(contents);
			adapter.notifyDataSetChanged();
			// Selecting the last position scrolls the list so the new group is visible.
			list_cmdlist.setSelection(list_cmdlist.getCount());
			// 结束处理
		} else if (msg.what == 1001) {
			int progress = msg.arg1;
			pro_right.setProgress(progress);
			pro_left.setProgress(progress);
		} else if (msg.what == 1111) {
			speakEnd = true;
			if (finishSpeak.size() > 0) {
				finishSpeak.remove(0);
				speakResult();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Speech output is stopped and released when the fragment pauses; executeVoiceCommand
		// creates a new Speek the next time it needs one.
		if (this.speek != null) {
			speek.Stop();
			speek.Destory();
			speek = null;
		}
		super.onPause();
	}

	class VideoVoiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Code 2 refreshes the rows after a pool task has changed contents; codes 3 and 4
			// redraw the top menu after a pool task has set mscene or mdevice.
			if (msg.what == 2) {
				adapter.setchilddata(contents);
				adapter.notifyDataSetChanged();
			} else if (msg.what == 3) {
				SelectScene(mscene);
			} else if (msg.what == 4) {
				SelectDevice(mdevice);
			}
			super.handleMessage(msg);
		}
	}

	// ----------功能性方法（Operation method）----------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_load_t:
			// The stop ring unmutes the music stream that was muted when listening started, then
			// resets the views.
			audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
			autostop();
			break;
		case R.id.img_spk_ic:
			// Starting to listen: the listener is told, the rings are shown and animated, and any
			// speech still queued from the previous utterance is dropped.
			myListener.onListen(true);
			img_load_f.setVisibility(View.VISIBLE);
			img_load_s.setVisibility(View.VISIBLE);
			img_load_t.setVisibility(View.VISIBLE);
			pro_left.setVisibility(View.VISIBLE);
			pro_right.setVisibility(View.VISIBLE);
			img_spk_ic.setVisibility(View.GONE);
			img_spk_bg.setVisibility(View.GONE);
			img_load_f.setAnimation(animation);
			img_load_s.setAnimation(animation);
			img_load_t.setAnimation(contrary_animation);
			animation.start();
			contrary_animation.start();
			// Each recognition gets a new millisecond stamp; refresh order names carry it, and
			// onMessage speaks a reading only if its reply carries the stamp of the current
			// session.
			UTCTime = String.valueOf(System.currentTimeMillis());
			if (speek != null) {
				speek.Stop();
			}
			if (upcomingSpeak != null) {
				upcomingSpeak.clear();
			}
			if (finishSpeak != null) {
				finishSpeak.clear();
			}
			// Any recognition still running is cancelled before the new one starts with these
			// parameters.
			myRecognizer.cancel();
			// 设置识别参数
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("pid", 1536);
			params.put("decoder", 0);
			// 录音时以手动控制为VAD
			params.put("vad", "touch");
			params.put("vad.endpoint-timeout", 0);
			params.put("accept-audio-data", false);
			params.put("accept-audio-volume", true);
			// 提示音
			params.put("sound_start", R.raw.bdspeech_recognition_start);
			params.put("sound_end", R.raw.bdspeech_speech_end);
			params.put("sound_error", R.raw.bdspeech_recognition_error);
			this.myRecognizer.start(params);
			// The music stream is muted only after start, so the start sound given in the
			// parameters is not passed through this stream.
			audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, true);
			break;
		case R.id.txt_topmenu_scene:
			// The scene button works as a toggle: an open list is closed and both buttons get
			// their normal look back, with the text dim when nothing is focused.
			if (ll_listparent.getVisibility() == View.VISIBLE) {
				ll_listparent.setVisibility(View.GONE);
				txt_nocontent.setVisibility(View.GONE);
				txt_topmenu_device
						.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
				if (mdevice == null) {
					txt_topmenu_device.setTextColor(getResources().getColor(
							R.color.per_thirty_white));
				} else {
					txt_topmenu_device.setTextColor(getResources().getColor(
							R.color.COLOR_CCFFFFFF));
				}
				txt_topmenu_scene
						.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
				if (mscene == null) {
					txt_topmenu_scene.setTextColor(getResources().getColor(
							R.color.per_thirty_white));
				} else {
					txt_topmenu_scene.setTextColor(getResources().getColor(
							R.color.COLOR_CCFFFFFF));
				}
			} else {
				// With no scene focused the list shows the controller's scenes; with a scene
				// focused the tap leaves it and clears mscene, and the device label falls back to
				// "all devices" if no device is focused either.
				if (mscene == null) {
					ll_listparent.setVisibility(View.VISIBLE);
					scenes = getScenes();
					if (scenes.size() <= 0) {
						txt_nocontent.setVisibility(View.VISIBLE);
					}
					deviceadapter = new VideoVoiceCommandDeviceAdapter(
							getActivity(), scenes, null);
					list_devicelist.setTag(SCENE_STRING);
					list_devicelist.setAdapter(deviceadapter);
					txt_topmenu_device
							.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu_hover);
					txt_topmenu_device.setTextColor(getResources().getColor(
							R.color.COLOR_10FFFFFF));
				} else {
					txt_topmenu_scene.setTextColor(getResources().getColor(
							R.color.per_thirty_white));
					txt_topmenu_device
							.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
					txt_topmenu_scene.setText(R.string.all_scene);
					GSUtil.showToast(getActivity(), null,
							R.string.exit_scene, 1, 0);
					mscene = null;
					if (mdevice == null) {
						txt_topmenu_device.setText(R.string.all_device);
						txt_topmenu_device.setTextColor(getResources().getColor(
								R.color.per_thirty_white));
					}
				}
			}
			break;
		case R.id.txt_topmenu_device:
			if (ll_listparent.getVisibility() == View.VISIBLE) {
				ll_listparent.setVisibility(View.GONE);
				txt_nocontent.setVisibility(View.GONE);
				txt_topmenu_device
						.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
				if (mdevice == null) {
					txt_topmenu_device.setTextColor(getResources().getColor(
							R.color.per_thirty_white));
				} else {
					txt_topmenu_device.setTextColor(getResources().getColor(
							R.color.COLOR_CCFFFFFF));
				}
				txt_topmenu_scene
						.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
				if (mscene == null) {
					txt_topmenu_scene.setTextColor(getResources().getColor(
							R.color.per_thirty_white));

				} else {
					txt_topmenu_scene.setTextColor(getResources().getColor(
							R.color.COLOR_CCFFFFFF));
				}
			} else {
				// With no device focused the list offers devices, limited to the focused scene's
				// related devices when mscene is set; with a device focused the tap clears
				// mdevice.
				if (mdevice == null) {
					if (mscene == null) {
						ll_listparent.setVisibility(View.VISIBLE);
						devices = DataSupport.where("controller_id=?",
								String.valueOf(controller.getId())).find(
								Device.class);
						if (devices.size() <= 0) {
							txt_nocontent.setVisibility(View.VISIBLE);
						}
						deviceadapter = new VideoVoiceCommandDeviceAdapter(
								getActivity(), null, devices);
						list_devicelist.setTag(DEVICE_STRING);
						list_devicelist.setAdapter(deviceadapter);
						txt_topmenu_scene
								.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu_hover);
						txt_topmenu_scene.setTextColor(getResources()
								.getColor(R.color.COLOR_10FFFFFF));
					} else {
						devices = DataSupport.where("controller_id=?",
								String.valueOf(controller.getId())).find(
								Device.class);
						List<Integer> deviceids = SqlManager
								.getRelationDeviceIDs(mscene);
						List<Device> redevices = new ArrayList<Device>();
						// Devices are kept when their id appears in the scene's relation ids. The
						// outer loop runs backwards, so the kept devices end up in reverse query
						// order, and a device whose id appears twice in the relation ids is kept
						// twice.
						for (int i = devices.size() - 1; i >= 0; i--) {
							for (int j = 0; j < deviceids.size(); j++) {
								if (devices.get(i).getId() == deviceids.get(j)) {
									redevices.add(devices.get(i));
								}
							}
						}

						// devices is emptied and refilled in place, so onItemClick indexes the
						// same filtered list that the adapter shows.
						devices.removeAll(devices);
						devices.addAll(redevices);

						if (devices.size() <= 0) {
							txt_nocontent.setVisibility(View.VISIBLE);
						}
						deviceadapter = new VideoVoiceCommandDeviceAdapter(
								getActivity(), null, devices);
						list_devicelist.setTag(DEVICE_STRING);
						ll_listparent.setVisibility(View.VISIBLE);
						list_devicelist.setAdapter(deviceadapter);
						txt_topmenu_scene
								.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu_hover);
						txt_topmenu_scene.setTextColor(getResources()
								.getColor(R.color.COLOR_10FFFFFF));
					}
				} else {
					if (mscene != null) {
						txt_topmenu_device.setText(R.string.all_relation_device);
					} else {
						txt_topmenu_device.setText(R.string.all_device);
					}
					txt_topmenu_device.setTextColor(getResources().getColor(
							R.color.per_thirty_white));
					GSUtil.showToast(getActivity(), null,
							R.string.exit_device, 1, 0);
					mdevice = null;
				}
			}
			break;
		case R.id.ll_listparent:
			// Tapping outside the list closes it and restores both buttons' look; nothing happens
			// if it is already hidden.
			if (ll_listparent.getVisibility() == View.VISIBLE) {
				ll_listparent.setVisibility(View.GONE);
				txt_topmenu_scene
						.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
				txt_topmenu_device
						.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
				if (mscene == null) {
					txt_topmenu_scene.setTextColor(getResources().getColor(
							R.color.per_thirty_white));
				} else {
					txt_topmenu_scene.setTextColor(getResources().getColor(
							R.color.COLOR_CCFFFFFF));
				}
				if (mdevice == null) {
					txt_topmenu_device.setTextColor(getResources().getColor(
							R.color.per_thirty_white));
				} else {
					txt_topmenu_device.setTextColor(getResources().getColor(
							R.color.COLOR_CCFFFFFF));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list's tag, set when the list was filled, decides whether position indexes scenes or
		// devices; both lists were loaded when the menu was opened.
		if (list_devicelist.getTag().equals(SCENE_STRING)) {
			mscene = scenes.get(position);
			SelectScene(mscene);
			GSUtil.showToast(getActivity(), null, R.string.join_scene,
					1, 0);
		} else if (list_devicelist.getTag().equals(DEVICE_STRING)) {

			mdevice = devices.get(position);
			SelectDevice(mdevice);
			GSUtil.showToast(getActivity(), null, R.string.join_device,
					1, 0);
		}
	}

	@Override
	public void OnItemClick(Scene scene, Device device, Unit unit, int postion,
			int location) {
		// postion comes from the adapter and the result is read at postion + 1 in the group;
		// onMessage uses the same offset for "voicecommand_" replies.
		List<HashMap<String, Object>> list = contents.get(location);
		VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) list
				.get(postion + 1).get("VoicePinyinMatchingResult");
		if (result != null) {
			if (!result.isIgnored()) {
				// An ambiguous result opens the selection dialog, and the answer is handled by
				// itemClick with the indexes stored here.
				if (!result.isSingleItem()) {
					singleitemfalse = postion + 1;
					dialog_loc = location;
					LoadData(result);
					selectDialog = new DialogforFragment(this, itemClick,
							resultlistadapter, getString(R.string.select_device));
					selectDialog.showAtLocation(layoutview, Gravity.BOTTOM
							| Gravity.RIGHT, 0, 0);
				} else {
					// A scene result is a toggle: with no scene focused it is entered only if
					// getScenes still lists it; otherwise the tap leaves the current scene,
					// whatever the result's scene is.
					if (result.getmScene() != null) {
						if (mscene == null) {
							scenes = getScenes();
							for (int i = 0; i < scenes.size(); i++) {
								if (result.getmScene().getId() == scenes.get(i)
										.getId()) {
									mscene = result.getmScene();
									SelectScene(mscene);
									break;
								}
							}
						} else {
							txt_topmenu_scene.setTextColor(getResources()
									.getColor(R.color.per_thirty_white));
							txt_topmenu_device
									.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
							txt_topmenu_scene.setText(R.string.all_scene);
							GSUtil.showToast(getActivity(), null,
									R.string.exit_scene, 1, 0);
							mscene = null;
							if (mdevice == null) {
								txt_topmenu_device.setText(R.string.all_device);
								txt_topmenu_device.setTextColor(getResources().getColor(
										R.color.per_thirty_white));
							}
						}
					} else if (result.getmDevice() != null) {
						if (mdevice == null) {
							devices = DataSupport.where("controller_id=?",
									String.valueOf(controller.getId())).find(
									Device.class);
							for (int i = 0; i < devices.size(); i++) {
								if (result.getmDevice().getId() == devices.get(
										i).getId()) {
									mdevice = result.getmDevice();
									SelectDevice(mdevice);
									break;
								}
							}
						} else {
							if (mscene != null) {
								txt_topmenu_device.setText(R.string.all_relation_device);
							} else {
								txt_topmenu_device.setText(R.string.all_device);
							}
							txt_topmenu_device.setTextColor(getResources().getColor(
									R.color.per_thirty_white));
							GSUtil.showToast(getActivity(), null,
									R.string.exit_device, 1, 0);
							mdevice = null;
						}
					} else if (result.getmUnit() != null) {
						// Remote buttons (types 8 and 504) are sent with an empty value. Other
						// units are read through refresh, and the reply's name carries location,
						// postion, mid, type and device id for onMessage.
						if (result.getmUnit().getType() == 8
								|| result.getmUnit().getType() == 504) {
							// 遥控器
							sendControlUnit(result.getmUnit(), "",
									"voiceremoteControl_"
											+ result.getmUnit().getMid() + "_"
											+ result.getmUnit().getType());
						} else {
							refresh(result.getmUnit(),
									"voicecommand_" + location + "_"
											+ postion + "_"
											+ result.getmUnit().getMid() + "_"
											+ result.getmUnit().getType() + "_"
											+ result.getmUnit().getDevice().getId()
											+ "_single");
						}
					} else if(result.getmCommand() != null){
							// A multi-step command opens VoiceCommandControlsActivity with the
							// command's order name.
							Intent intent = new Intent(getActivity(),
									VoiceCommandControlsActivity.class);
							intent.putExtra("order", result.getmCommand().getOrdername());
							startActivity(intent);
					} else if (result.getmCameraCommand() != null) {
						// Camera command type 1 is sent as a "ptz" move and type 2 as a "focal"
						// zoom; other types send nothing.
						if (result.getmCameraCommand().getType() == 1) {
							sendCommand(result.getmCameraCommand().getScene(),
									result.getmCameraCommand().getOperation());
						} else if (result.getmCameraCommand().getType() == 2) {
							sendZoom(result.getmCameraCommand().getScene(),
									result.getmCameraCommand().getOperation());
						}
					} else if (result.getmPresetPoint() != null) {
						IotPreset preset = new IotPreset();
						preset.setId(result.getmPresetPoint().getMid());
						preset.setName(result.getmPresetPoint().getName());
						GotoPreset(result.getmPresetPoint().getScene(), preset);
					} else if (result.getmSystemCommand() != null) {
						// A system command opens the image pager on the temp XML file that
						// onMessage writes when a real image arrives for this group.
						Intent intent = new Intent(getActivity(),
								ImagePagerActivity.class);
						intent.putExtra("location", location);
						intent.putExtra("filename", "gsVoiceBitmapsTemp.xml");
						getActivity().startActivity(intent);
					}
				}
			}
		} else {
			Intent intent = new Intent(getActivity(), HelpDetailActivity.class);
			intent.putExtra("question_id", 7);
			startActivity(intent);
		}
	}

	@Override
	public void OnSwitchOn(Device device, Unit unit, int location) {
		// The order name after "vv_" splits on "_" into: voicers485Control, switch, mid, type, id,
		// value, device id, location; the result branch of onMessage reads indexes 2, 3, 6 and 7.
		sendControlUnit(unit,
				"1",
				"voicers485Control_switch_" + unit.getMid() + "_"
						+ unit.getType() + "_" + unit.getId() + "_1_"
						+ unit.getDevice().getId() + "_" + location);

	}

	@Override
	public void OnSwitchOff(Device device, Unit unit, int location) {
		sendControlUnit(unit,
				"0",
				"voicers485Control_switch_" + unit.getMid() + "_"
						+ unit.getType() + "_" + unit.getId() + "_0_"
						+ unit.getDevice().getId() + "_" + location);
	}

	@Override
	public void OnRemoteClick(Device device, Unit unit) {

	}

	private void autostop() {
		// The first block stops listening: bars reset, rings stopped and hidden, recognizer
		// stopped and the microphone icon shown again.
		if (!clicktostop) {
			pro_right.setProgress(0);
			pro_left.setProgress(0);
			animation.cancel();
			contrary_animation.cancel();
			img_load_f.clearAnimation();
			img_load_s.clearAnimation();
			img_load_t.clearAnimation();
			myRecognizer.stop();
			img_spk_load_bg.setVisibility(View.VISIBLE);
			img_spk_bg.setVisibility(View.GONE);
			img_spk_load_bg.setAnimation(shot_an);
			shot_an.start();
			img_load_f.setVisibility(View.INVISIBLE);
			img_load_s.setVisibility(View.GONE);
			img_load_t.setVisibility(View.GONE);
			pro_left.setVisibility(View.GONE);
			pro_right.setVisibility(View.GONE);
			img_spk_ic.setVisibility(View.VISIBLE);
		}
		// These steps run in every case and cancel the spinner started just above, so the call
		// always ends with the spinner hidden and the speak background shown.
		shot_an.cancel();
		img_spk_load_bg.clearAnimation();
		img_spk_load_bg.setVisibility(View.GONE);
		img_spk_bg.setVisibility(View.VISIBLE);
	}

	private List<Scene> getScenes() {
		// Scenes of type 7 for this controller, followed by scenes of type 8001 whose enable
		// column is 1; both the menu and the voice results check scene membership against this
		// list.
		List<Scene> sceneList = DataSupport.where(
				"controller_id=? and type=?",
				String.valueOf(controller.getId()),
				"7").find(Scene.class);
		List<Scene> vobjlist = DataSupport.where(
				"controller_id=? and type=? and enable=?",
				String.valueOf(controller.getId()),
				"8001",
				"1").find(Scene.class);
		sceneList.addAll(vobjlist);
		return sceneList;
	}

	private void SelectScene(Scene scene) {
		txt_topmenu_scene.setTextColor(getResources().getColor(
				R.color.COLOR_CCFFFFFF));
		txt_topmenu_device
				.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
		txt_topmenu_scene.setText(scene.getName());
		ll_listparent.setVisibility(View.GONE);
		// A focused device is kept only if it is related to the new scene; otherwise it is cleared
		// and the device button falls back to "all related devices".
		if (mdevice != null) {
			boolean isRelation = false;
			List<Integer> deviceids = SqlManager.getRelationDeviceIDs(scene);
			for (int i = 0; i < deviceids.size(); i++) {
				if (deviceids.get(i) == mdevice.getId()) {
					isRelation = true;
					break;
				}
			}

			if (!isRelation) {
				mdevice = null;
				txt_topmenu_device.setText(R.string.all_relation_device);
				txt_topmenu_device.setTextColor(getResources().getColor(
						R.color.per_thirty_white));
			} else {
				txt_topmenu_device.setTextColor(getResources().getColor(
						R.color.COLOR_CCFFFFFF));
			}
		} else {
			txt_topmenu_device.setText(R.string.all_relation_device);
			txt_topmenu_device.setTextColor(getResources().getColor(
					R.color.per_thirty_white));
		}
	}

	private void SelectDevice(Device device) {
		// Only the labels are updated; mdevice is set by the caller, and the scene's colour
		// depends on whether mscene is still set.
		this.txt_topmenu_device.setTextColor(getResources().getColor(
				R.color.COLOR_CCFFFFFF));
		this.txt_topmenu_device.setText(device.getName());
		ll_listparent.setVisibility(View.GONE);
		this.txt_topmenu_scene
				.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
		if (mscene == null) {
			this.txt_topmenu_scene.setTextColor(getResources().getColor(
					R.color.per_thirty_white));
		} else {
			this.txt_topmenu_scene.setTextColor(getResources().getColor(
					R.color.COLOR_CCFFFFFF));
		}
	}

	/**
	 * 线程池多线程执行指令
	 */
	private void executeVoiceCommand(final VoiceCommand mVoiceCommand,
			final int location) {
		// singleAll ends up true only when no item is single; for example, items [ambiguous,
		// single] give false and speak "好的" ("OK"), while only ambiguous items speak "请选择"
		// ("please choose") and no items speak "无匹配内容" ("no matching content").
		boolean singleAll = true;
		for (int i = 0; i < mVoiceCommand.getMarr_items().size(); i++) {
			if (mVoiceCommand.getMarr_items()
					.get(i).isSingleItem()) {
				singleAll = false;
				break;
			}
		}
		// Speek reports to recognizerHandler, which is how handleMsg learns with code 1111 that an
		// utterance ended.
		if (speek == null) {
			speek = new Speek(getActivity(), recognizerHandler);
		}
		if (mVoiceCommand.getMarr_items().size() > 0) {
			if (!singleAll) {
				speek.Speeking("好的");
			} else {
				speek.Speeking("请选择");
			}
		} else {
			speek.Speeking("无匹配内容");
		}

		// Each item is its own pool task, run in list order on the single thread; the reading to
		// speak is queued before the item is sent, so a reply can find it in upcomingSpeak.
		for (int i = 0; i < mVoiceCommand.getMarr_items().size(); i++) {
			final int index = i;
			fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					VoicePinyinMatchingResult mMatchingResult = mVoiceCommand
							.getMarr_items().get(index);
					if (!mMatchingResult.isIgnored()) {
						HashMap<String, String> speakMap = GSUtil
								.checkUnitToSpeak(mMatchingResult.getmUnit());
						if (speakMap != null) {
							upcomingSpeak.add(speakMap);
						}
					}
					executeMatchingResult(mMatchingResult, location);
				}
			});
		}
	}

	private void executeMatchingResult(VoicePinyinMatchingResult mMatchingResult,
			int location) {
		// Only non-ignored, non-ambiguous results act, and several targets in one result can all
		// fire, in this order: scene, device, unit, camera command, command, preset point, system
		// command.
		if (!mMatchingResult.isIgnored()) {
			if (mMatchingResult.isSingleItem()) {
				if (mMatchingResult.getmScene() != null) {
					List<Scene> scenes = getScenes();
					for (int j = 0; j < scenes.size(); j++) {
						// Focus changes are made only for scenes and devices still present
						// locally; views are updated through handler messages because this may run
						// on the pool thread.
						if (mMatchingResult.getmScene().getId() == scenes.get(j)
								.getId()) {
							mscene = mMatchingResult.getmScene();
							Message msg = new Message();
							msg.what = 3;
							handler.sendMessage(msg);
							break;
						}
					}
				}
				if (mMatchingResult.getmDevice() != null) {
					List<Device> devices = DataSupport.where("controller_id=?",
							String.valueOf(controller.getId())).find(
							Device.class);
					for (int j = 0; j < devices.size(); j++) {
						if (mMatchingResult.getmDevice().getId() == devices.get(
								j).getId()) {
							mdevice = mMatchingResult.getmDevice();
							Message msg = new Message();
							msg.what = 4;
							handler.sendMessage(msg);
							break;
						}
					}
				}
				if (mMatchingResult.getmUnit() != null) {
					Unit mUnit = mMatchingResult.getmUnit();
					if (mUnit.getType() == 8
							|| mUnit.getType() == 504) {
						// 遥控器
						sendControlUnit(mMatchingResult.getmUnit(), "",
								"voiceremoteControl_"
										+ mMatchingResult.getmUnit().getMid()
										+ "_"
										+ mMatchingResult.getmUnit().getType());
					} else {
						// A switch is sent with the result's operation as its value; any other
						// unit is read with a "voicecommandspeak_" name that ends in UTCTime, and
						// onMessage uses that name to speak the returned value.
						if (mUnit.getType() == 3) {
							sendControlUnit(
									mUnit,
									mMatchingResult.getOperation() + "",
									"voicers485Control_switch_"
											+ mUnit.getMid() + "_"
											+ mUnit.getType() + "_"
											+ mUnit.getId() + "_"
											+ mMatchingResult.getOperation()
											+ "_" + mUnit.getDevice().getId()
											+ "_" + location);
						} else {
								refresh(mUnit, "voicecommandspeak_"
											+ location + "_" + mUnit.getMid()
											+ "_"
											+mUnit.getType() + "_"
											+ mUnit.getDevice().getId() +"_single" + "_" 
											+ UTCTime);
						}
					}
				}
				if (mMatchingResult.getmCameraCommand() != null) {
					if (mMatchingResult.getmCameraCommand().getType() == 1) {
						sendCommand(mMatchingResult.getmCameraCommand()
								.getScene(), mMatchingResult.getmCameraCommand()
								.getOperation());
					} else if (mMatchingResult.getmCameraCommand().getType() == 2) {
						sendZoom(mMatchingResult.getmCameraCommand().getScene(),
								mMatchingResult.getmCameraCommand().getOperation());
					}
				}
				if(mMatchingResult.getmCommand() != null){
					Command command = mMatchingResult.getmCommand();
					if (command.getArrdev() != null
							&& !command.getArrdev().equals("")
							&& !command.getArrdev().equals("[]")) {
						List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
						List<HashMap<String, String>> listmap = ChineseLetter
								.toHashMap(command.getArrdev());
						List<Device> devices = DataSupport.where("controller_id=?",
								String.valueOf(controller.getId())).find(
								Device.class);
						for (int i = 0; i < listmap.size(); i++) {
							VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
							int unittype = Integer.valueOf(listmap.get(i).get("type"));
							Device device = null;
							// The device is matched by devid and type. When none matches, the unit
							// is left out.
							for (int j = 0; j < devices.size(); j++) {
								if (devices.get(j).getDevid() == Integer
										.parseInt(listmap.get(i).get("dev_id"))
										&& devices.get(j).getType() == Integer
												.parseInt(listmap.get(i).get(
														"dev_type"))) {
									device = devices.get(j);
									break;
								}
							}
							// An entry is skipped when its device is unknown, except type -2,
							// which refers to a preset point on a scene instead of a device.
							if (device == null && unittype != -2)
								continue;
							if (unittype == 8
									|| unittype == 504) {// E源类型=遥控器
								Unit cmdunit = new Unit();
								cmdunit.setMid(Integer.valueOf(
										listmap.get(i).get("button_code")));
								cmdunit.setName(listmap.get(i).get("button_name"));
								cmdunit.setType(unittype);
								cmdunit.setDevice(device);
								cmdresult.setIgnored(false);
								cmdresult.setSingleItem(true);
								cmdresult.setmUnit(cmdunit);
								HashMap<String, Object> cmdmap = new HashMap<String, Object>();
								cmdmap.put("type", 2);
								cmdmap.put("VoicePinyinMatchingResult",
										cmdresult);
								cmdresults.add(cmdmap);
							} else if (unittype == -2) {// E源类型=预置点
								// For a preset entry dev_id and dev_type are matched against scene
								// mid and type; if no scene matches, the preset is still built,
								// with a null scene.
								List<Scene> scenes = DataSupport.where("controller_id=?",
										String.valueOf(controller.getId())).find(
										Scene.class);
								Scene scene = null;
								for (int j = 0; j < scenes.size(); j++) {
									if (scenes.get(j).getMid() == Integer
											.parseInt(listmap.get(i).get("dev_id"))
											&& scenes.get(j).getType() == Integer
													.parseInt(listmap.get(i).get(
															"dev_type"))) {
										scene = scenes.get(j);
										break;
									}
								}
								PresetPoint cmdpreset = new PresetPoint();
								cmdpreset.setMid(Integer.valueOf(listmap.get(i)
										.get("button_code")));
								cmdpreset.setName(listmap.get(i).get("button_name"));
								cmdpreset.setScene(scene);
								cmdresult.setIgnored(false);
								cmdresult.setSingleItem(true);
								cmdresult.setmPresetPoint(cmdpreset);
								HashMap<String, Object> cmdmap = new HashMap<String, Object>();
								cmdmap.put("type", 2);
								cmdmap.put("VoicePinyinMatchingResult",
										cmdresult);
								cmdresults.add(cmdmap);
							} else {
								Unit cmdunit = new Unit();
								cmdunit.setMid(Integer.valueOf(
										listmap.get(i).get("address_data")));
								cmdunit.setName(listmap.get(i).get("address_name"));
								cmdunit.setType(unittype);
								cmdunit.setCur_value(listmap.get(i).get("address_CV"));
								// a switch is sent with the result's operation: the bound on (1) / off (0)
								if (unittype == 3) {
									cmdresult.setOperation(Integer.parseInt(listmap.get(i).get("address_CV")));
								}
								cmdunit.setDevice(device);
								cmdresult.setIgnored(false);
								cmdresult.setSingleItem(true);
								cmdresult.setmUnit(cmdunit);
								HashMap<String, Object> cmdmap = new HashMap<String, Object>();
								cmdmap.put("VoicePinyinMatchingResult",
										cmdresult);
								cmdmap.put("type", 2);
								cmdresults.add(cmdmap);
								// Only address units queue a reading to speak; remote buttons and
								// preset points do not.
								HashMap<String, String> speakMap = GSUtil
										.checkUnitToSpeak(cmdunit);
								if (speakMap != null) {
									upcomingSpeak.add(speakMap);
								}
							}
						}
						List<HashMap<String, Object>> temp = contents
								.get(location);
						// pos is the entry in the group that holds this command result, and that
						// entry is replaced by the expanded list. If no entry holds it, the group
						// is left as it is.
						int pos =-1;
						for (int i = 0; i < temp.size(); i++) {
							// Identity comparison finds the row that holds this exact result
							// object; when several rows hold it, the last one wins.
							if(temp.get(i).get("VoicePinyinMatchingResult") == mMatchingResult){
								pos = i;
							}
						}
						if(pos != -1){
							temp.remove(pos);
							temp.addAll(pos, cmdresults);
						}
						message = new Message();
						message.what = 2;
						handler.sendMessage(message);
						// The expanded results are executed right away, depth-first on the same
						// thread, so a nested command is expanded in turn.
						for (int i = 0; i < cmdresults.size(); i++) {
							VoicePinyinMatchingResult matchingResult = (VoicePinyinMatchingResult) cmdresults
									.get(i).get("VoicePinyinMatchingResult");
							if (matchingResult != null
									&& !matchingResult.isIgnored()) {
								executeMatchingResult(matchingResult, location);
							}
						}
					}
				}
				if (mMatchingResult.getmPresetPoint() != null) {
					IotPreset preset = new IotPreset();
					preset.setId(mMatchingResult.getmPresetPoint().getMid());
					preset.setName(mMatchingResult.getmPresetPoint().getName());
					GotoPreset(mMatchingResult.getmPresetPoint().getScene(),
							preset);
				}

				if (mMatchingResult.getmSystemCommand() != null) {
					// A real image of the result's current scene is requested; the order name ends
					// with the group location, which onMessage reads back as msgids[3].
					Scene currentScene = mMatchingResult.getcurrentScene();
					Intent intent = new Intent(getActivity(),
							IotService.class);
					intent.setAction("cn.fennenia.iot.trans");
					intent.putExtra("size", "nm");
					intent.putExtra("scene", currentScene);
					intent.putExtra(
							"ordername",
							"vv_voicegetrealimg_"
									+ currentScene.getId() + "_"
									+ currentScene.getType() + "_" + location);
					getActivity().startService(intent);
				}
			}
		}
	}

	private void sendCommand(Scene scene, int command) {
		// Like sendZoom, the reply comes under the fixed name "vv_cameraControl", which carries no
		// group location.
		String type = "ptz";
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", true);
		iotService.putExtra("command", command);
		iotService.putExtra("ordername", "vv_cameraControl");// 本地标记，区分广播
		getActivity().startService(iotService);
	}

	private void sendZoom(Scene scene, int zoom) {
		String type = "focal";
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", true);
		iotService.putExtra("command", zoom);
		iotService.putExtra("ordername", "vv_cameraControl");// 本地标记，区分广播
		getActivity().startService(iotService);
	}

	/**
	 * 启动预置点
	 * 
	 * @param scene
	 * @param preset
	 */
	private void GotoPreset(Scene scene, IotPreset preset) {
		// A "goto" request holding this one preset; its reply name "vv_voicegoto_preset" reaches
		// the preset branch of onMessage, which only shows a toast when retcode is -2.
		IotPresetMain gotopreset = new IotPresetMain();
		gotopreset.setMethod("goto");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset(preset);
		gotopreset.setPresetlist(presetlist);
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.preset");
		iotService.putExtra("type", "set");
		iotService.putExtra("iotpreset", gotopreset);
		iotService.putExtra("commandid", "vv_voicegoto_preset");
		iotService.putExtra("scene", scene);
		getActivity().startService(iotService);
	}

	private void refresh(Unit unit, String ordername) {
		// A read request with no cur_value extra; "vv_" is prepended so onMessage can tell replies
		// meant for this screen.
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("ordername", "vv_" + ordername);// 本地标记，区分广播
		getActivity().startService(iotService);
	}

	private void sendControlUnit(Unit unit, String value, String Ordername) {
		// A write request carrying value as cur_value; Ordername gets the same "vv_" prefix as in
		// refresh.
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("cur_value", value);
		iotService.putExtra("ordername", "vv_" + Ordername);// 本地标记，区分广播
		getActivity().startService(iotService);
	}

	private void LoadData(VoicePinyinMatchingResult result) {
		// The list is reused and cleared rather than replaced, and a new adapter is built on it
		// each time for the dialog.
		if (resultmaps != null) {
			resultmaps.clear();
		} else {
			resultmaps = new ArrayList<HashMap<String, Object>>();
		}
		List<Device> result_devices = result.getMarr_devices();
		List<Scene> result_scenes = result.getMarr_scenes();
		List<Unit> result_units = result.getMarr_units();
		List<PresetPoint> result_presetpoints = result.getMarr_presetPoints();
		List<CameraCommand> result_cameracommands = result
				.getMarr_cameraCommands();
		List<Command> result_commands = result
				.getMarr_commands();
		// The order of these blocks fixes the dialog positions: for example, 2 devices and 1 unit
		// give positions 0 and 1 to the devices and 2 to the unit.
		if (result_devices != null) {
			for (int i = 0; i < result_devices.size(); i++) {
				HashMap<String, Object> device_map = new HashMap<String, Object>();
				device_map.put("device", result_devices.get(i));
				device_map.put("type", "device");
				resultmaps.add(device_map);
			}
		}
		if (result_scenes != null) {
			for (int i = 0; i < result_scenes.size(); i++) {
				HashMap<String, Object> scene_map = new HashMap<String, Object>();
				scene_map.put("scene", result_scenes.get(i));
				scene_map.put("type", "scene");
				resultmaps.add(scene_map);
			}
		}
		if (result_units != null) {
			for (int i = 0; i < result_units.size(); i++) {
				HashMap<String, Object> unit_map = new HashMap<String, Object>();
				unit_map.put("unit", result_units.get(i));
				unit_map.put("type", "unit");
				resultmaps.add(unit_map);
			}
		}
		if (result_presetpoints != null) {
			for (int i = 0; i < result_presetpoints.size(); i++) {
				HashMap<String, Object> preset_map = new HashMap<String, Object>();
				preset_map.put("presetpoint", result_presetpoints.get(i));
				preset_map.put("type", "presetpoint");
				resultmaps.add(preset_map);
			}
		}
		if (result_cameracommands != null) {
			for (int i = 0; i < result_cameracommands.size(); i++) {
				HashMap<String, Object> cameracommand_map = new HashMap<String, Object>();
				cameracommand_map.put("cameracommand",
						result_cameracommands.get(i));
				cameracommand_map.put("type", "cameracommand");
				resultmaps.add(cameracommand_map);
			}
		}
		if (result_commands != null) {
			for (int i = 0; i < result_commands.size(); i++) {
				HashMap<String, Object> command_map = new HashMap<String, Object>();
				command_map.put("command", result_commands.get(i));
				command_map.put("type", "command");
				resultmaps.add(command_map);
			}
		}
		resultlistadapter = new ResultListAdapter(getActivity(), resultmaps,
				"videovoice");
	}

	private void Checkduplicate(List<HashMap<String, Object>> maplist,
			String type) {
		// list starts as a copy, and each outer step drops its head, so it always holds the rows
		// after row i. A row is marked ignored when any later row has the same target, which means
		// only the last duplicate stays active. For example, with rows A, B, A': at i=0 A is
		// ignored, and at i=2 A' is compared with nothing and stays.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.addAll(maplist);
		if (type.equals("unit")) {
			for (int i = 0; i < maplist.size(); i++) {
				list.remove(0);
				VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist
						.get(i).get("VoicePinyinMatchingResult");
				if (comp_result != null) {
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("VoicePinyinMatchingResult") != null) {
							VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list
									.get(j).get("VoicePinyinMatchingResult");
							if (comp_result.getmUnit() != null
									&& nextresult.getmUnit() != null) {
								// Units count as equal when unit type, mid, device type and device
								// devid all match; this assumes every unit involved has a device.
								if (comp_result.getmUnit().getType() == nextresult
										.getmUnit().getType()
										&& comp_result.getmUnit().getMid() == nextresult
												.getmUnit().getMid()
										&& comp_result.getmUnit().getDevice()
												.getType() == nextresult
												.getmUnit().getDevice()
												.getType()
										&& comp_result.getmUnit().getDevice()
												.getDevid() == nextresult
												.getmUnit().getDevice()
												.getDevid()) {
									comp_result.setIgnored(true);
								}
							}
						}
					}
				}
			}
		} else if (type.equals("scene")) {
			for (int i = 0; i < maplist.size(); i++) {
				list.remove(0);
				VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist
						.get(i).get("VoicePinyinMatchingResult");
				if (comp_result != null) {
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("VoicePinyinMatchingResult") != null) {
							VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list
									.get(j).get("VoicePinyinMatchingResult");
							if (comp_result.getmScene() != null
									&& nextresult.getmScene() != null) {
								if (comp_result.getmScene().getType() == nextresult
										.getmScene().getType()
										&& comp_result.getmScene().getMid() == nextresult
												.getmScene().getMid()) {
									comp_result.setIgnored(true);
								}
							}
						}
					}
				}
			}
		} else if (type.equals("device")) {
			for (int i = 0; i < maplist.size(); i++) {
				list.remove(0);
				VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist
						.get(i).get("VoicePinyinMatchingResult");
				if (comp_result != null) {
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("VoicePinyinMatchingResult") != null) {
							VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list
									.get(j).get("VoicePinyinMatchingResult");
							if (comp_result.getmDevice() != null
									&& nextresult.getmDevice() != null) {
								if (comp_result.getmDevice().getType() == nextresult
										.getmDevice().getType()
										&& comp_result.getmDevice().getDevid() == nextresult
												.getmDevice().getDevid()) {
									comp_result.setIgnored(true);
								}
							}
						}
					}
				}
			}
		} else if (type.equals("command")) {
			for (int i = 0; i < maplist.size(); i++) {
				list.remove(0);
				VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist
						.get(i).get("VoicePinyinMatchingResult");
				if (comp_result != null) {
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("VoicePinyinMatchingResult") != null) {
							VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list
									.get(j).get("VoicePinyinMatchingResult");
							if (comp_result.getmCommand() != null
									&& nextresult.getmCommand() != null) {
								// Commands count as equal when their order names are equal.
								if (comp_result.getmCommand().getOrdername().equals(nextresult.getmCommand().getOrdername())) {
									comp_result.setIgnored(true);
								}
							}
						}
					}
				}
			}
		}
	}

	// ----------广播回调----------
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			String msgid = intent.getStringExtra("msgid");
			// Only order names this class built carry "vv_"; after the prefix is removed the rest
			// is split on "_", and the index layout depends on which builder made the name.
			if (msgid.startsWith("vv_")) {
				msgid = msgid.substring(3);
				final String[] msgids = msgid.split("_");
				if (action.equals("cn.fennenia.iot.controlinfo")) {
					final int location = Integer.parseInt(msgids[1]);
					// For "voicecommandspeak_L_M_T_D_single_S" the parts are [1]=L location, [2]=M
					// mid, [3]=T type, [4]=D device id, and the last one is S, the UTCTime stamp.
					// For example, "voicecommandspeak_2_5_7_12_single_123" reads unit mid 5, type
					// 7 on device 12 into group 2.
					if (msgid.startsWith("voicecommandspeak_")) {
						// Reading the database and scanning the group happen on the pool, so they
						// queue behind any pending matching results; view updates go back through
						// handler code 2.
						fixedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								List<Unit> unitlist = DataSupport.where(
										"device_id=? and mid=? and type=?",
										msgids[4], msgids[2], msgids[3]).find(
										Unit.class);
								Unit unit_fromsql = null;
								if (unitlist.size() > 0) {
									unit_fromsql = unitlist.get(0);
								}
								if (unit_fromsql != null) {
									List<HashMap<String, Object>> locationmaps = contents
											.get(location);
									for (int i = 0; i < locationmaps.size(); i++) {
										VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) locationmaps
												.get(i).get(
														"VoicePinyinMatchingResult");
										if (result != null) {
											if (result.getmUnit() != null) {
												if (unit_fromsql.getMid() == result
														.getmUnit().getMid()
														&& unit_fromsql
																.getType() == result
																.getmUnit()
																.getType()
														&& unit_fromsql
																.getDevice()
																.getDevid() == result
																.getmUnit()
																.getDevice()
																.getDevid()
														&& unit_fromsql
																.getDevice()
																.getType() == result
																.getmUnit()
																.getDevice()
																.getType()) {
													// The row's unit is replaced by the fresh database
													// copy, so its current value shows when the rows
													// refresh.
													result.setmUnit(unit_fromsql);
													break;
												}
											}
										}
									}

									for (int i = 0; i < upcomingSpeak.size(); i++) {
										HashMap<String, String> speakMap = upcomingSpeak
												.get(i);
										// A queued reading matches this unit by device devid and
										// type, unit mid and type; it is moved on to finishSpeak
										// only when the reply belongs to the current session.
										if (Integer.valueOf(speakMap
												.get("device_id")) == unit_fromsql
												.getDevice().getDevid()
												&& Integer.valueOf(speakMap
														.get("device_type")) == unit_fromsql
														.getDevice().getType()
												&& Integer.valueOf(speakMap
														.get("id")) == unit_fromsql
														.getMid()
												&& Integer.valueOf(speakMap
														.get("type")) == unit_fromsql
														.getType()) {
											if (UTCTime.equals(msgids[msgids.length - 1])) {// 比较是不是同一次发出去的消息
												upcomingSpeak.get(i).put(
														"value",
														unit_fromsql
																.getCur_value());
												addSpeak(upcomingSpeak.get(i));
											}
										}
									}
									message = new Message();
									message.what = 2;
									handler.sendMessage(message);
									try {
										// The 800 ms sleep holds the single pool thread, so every
										// later pool task starts at least that much later.
										Thread.sleep(800);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						});
					} else if (msgid
							.startsWith("voicecommand_")) {
						// For "voicecommand_L_P_M_T_D_single" the parts are [1]=L, [2]=P (adapter
						// position), [3]=M, [4]=T, [5]=D; the row read is P + 1, the same offset
						// OnItemClick uses.
						int postion = Integer.parseInt(msgids[2]);
						List<Unit> unitlist = DataSupport.where(
								"device_id=? and mid=? and type=?",
								msgids[5], msgids[3], msgids[4]).find(Unit.class);
						Unit unit_fromsql = null;
						if (unitlist.size() > 0) {
							unit_fromsql = unitlist.get(0);
						}
						if (unit_fromsql != null) {
							VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) contents
									.get(location).get(postion + 1)
									.get("VoicePinyinMatchingResult");
							if (unit_fromsql.getMid() == result.getmUnit()
									.getMid()
									&& unit_fromsql.getType() == result
											.getmUnit().getType()
									&& unit_fromsql.getDevice().getDevid() == result
											.getmUnit().getDevice().getDevid()
									&& unit_fromsql.getDevice().getType() == result
											.getmUnit().getDevice().getType()) {
								result.setmUnit(unit_fromsql);
							}
							adapter.setchilddata(contents);
							adapter.notifyDataSetChanged();
						}
					}
				} else if (action.equals("cn.fennenia.iot.result")) {
					if (msgid.startsWith("voiceremote")
							|| msgid.startsWith("voicers485")
							|| msgid.equals("voicevobj-8001")) {
						IotResult message = (IotResult) intent
								.getParcelableExtra("result");
						if (msgid.startsWith("voiceremote")
								|| msgid.equals("voicevobj-8001")) {
						} else {
							// For switch names the parts are [2]=mid, [3]=type, [6]=device id and
							// [7]=location, as built in OnSwitchOn, OnSwitchOff and
							// executeMatchingResult.
							List<Unit> op_units = DataSupport.where(
									"device_id=? and type=? and mid=?",
									msgids[6], msgids[3], msgids[2]).find(
									Unit.class);
							Unit acquire_unit = null;
							if (op_units.size() > 0) {
								acquire_unit = op_units.get(0);
							}
							List<HashMap<String, Object>> maps = contents
									.get(Integer.parseInt(msgids[7]));
							for (int i = 0; i < maps.size(); i++) {
								if (maps.get(i).get("VoicePinyinMatchingResult") != null) {
									VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) maps
											.get(i).get(
													"VoicePinyinMatchingResult");
									// Each row visited, up to and including the matching one, has
									// its operation cleared to -1, then the matching unit takes
									// the stored value and name.
									result.setOperation(-1);
									if (result.getmUnit() != null && acquire_unit != null) {
										if (result.getmUnit().getType() == acquire_unit
												.getType()
												&& result.getmUnit().getMid() == acquire_unit
														.getMid()) {
											result.getmUnit().setCur_value(
													acquire_unit.getCur_value());
											result.getmUnit().setName(
													acquire_unit.getName());
											break;
										}
									}
								}
							}
							adapter.notifyDataSetChanged();
						}

						if (message.message().equals("fail")) {
							// A failure with code -5 shows the no-permission toast, and for
							// "voicevobj-8001" the list and menus are shown again and the progress
							// view hidden.
							if (message.code() == -5) {
								GSUtil.showToast(getActivity(), null,
										R.string.tip_nopermission, 2, 0);
								if (msgid
										.equals("voicevobj-8001")) {
									ll_progress.setVisibility(View.GONE);
									rl_bottom.setVisibility(View.VISIBLE);
									ll_topmenu.setVisibility(View.VISIBLE);
									list_cmdlist.setVisibility(View.VISIBLE);
								}
							}
						}
						if (!msgid.equals("voicevobj-8001")) {
							adapter.setchilddata(contents);
							adapter.notifyDataSetChanged();
						}
					}
				} else if (action.equals("cn.fennenia.iot.preset")) {
					if (msgid.startsWith("voicegoto")) {
						IotPresetMain preset = (IotPresetMain) intent
								.getParcelableExtra("preset");
						if (preset.getRetcode() == -2) {
							GSUtil.showToast(getActivity(), null,
									R.string.unable_preset, 1, 0);
						}
					} else if (msgid.startsWith("voiceget_preset")) {
						IotPresetMain preset = (IotPresetMain) intent
								.getParcelableExtra("preset");
						SqlManager.UpdatePresetPoint(msgid, preset);
					}
				} else if (action.equals("cn.fennenia.iot.change")) {
					IotChange change = (IotChange) intent
							.getParcelableExtra("change");
					gssetting.edit().putString("change_cfg",
							change.getCfg()).commit();
				} else if (action.equals("cn.fennenia.iot.trans")) {
					// For "voicegetrealimg_I_T_L" the parts are [1]=scene id, [2]=scene type,
					// [3]=L location of the group that asked for the image.
					int location = Integer.parseInt(msgids[3]);
					IotTrans trans = intent.getParcelableExtra("trans");
					String base64Str = trans.getBase64();
					// The received image is appended to the list in the temp XML file and written
					// back, so the image pager opened from OnItemClick can page through every
					// image of this session; a failed read starts a new list.
					try {
						bitmaps = GSBitmapUtils
								.parser(Environment
										.getExternalStorageDirectory()
										+ "/gsiot/gsVoiceBitmapsTemp.xml");
					} catch (XmlPullParserException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					if (bitmaps == null) {
						bitmaps = new ArrayList<BitmapBase64>();
					}
					BitmapBase64 base64 = new BitmapBase64();
					base64.setBase64(base64Str);
					base64.setController(controller.getJid());
					base64.setUsername("");
					base64.setSceneID(String.valueOf(location));
					bitmaps.add(base64);
					GSBitmapUtils.XmlFileCreator(bitmaps,
							"gsVoiceBitmapsTemp");
					bitmaps = null;
					Bitmap bmp = GSUtil.base64ToBitmap(base64Str);
					// Every type-5 row of the group, which handleMsg uses for system commands that
					// are not ignored, gets the decoded bitmap to display.
					for (int i = 0; i < contents.get(location).size(); i++) {
						if (contents.get(location).get(i).get("type")
								.equals(5)) {
							contents.get(location).get(i).put("bitmap", bmp);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Undoes the mute from onClick in case the fragment is destroyed while still listening.
		audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
			receiver = null;
		}
		// A recognizer result still queued would run on the stopped pool.
		recognizerHandler.removeCallbacksAndMessages(null);
		if (fixedThreadPool != null) {
			// shutdownNow interrupts a running task and drops the queued ones, so no reply or
			// command work runs after teardown.
			fixedThreadPool.shutdownNow();
		}
		if (myRecognizer != null) {
			myRecognizer.release();
		}

		// An empty list is written to the temp image file, so images from this session do not stay
		// in it after the fragment is gone.
		if (bitmaps != null) {
			bitmaps.clear();
		} else {
			bitmaps = new ArrayList<BitmapBase64>();
		}
		GSBitmapUtils.XmlFileCreator(bitmaps, "gsVoiceBitmapsTemp");
		bitmaps = null;
		super.onDestroy();
	}

	private void addSpeak(final HashMap<String, String> speak) {
		// Posted to handler so finishSpeak and speakEnd are only changed on the fragment's thread,
		// even though onMessage calls this from the pool.
		handler.post(new Runnable() {
			@Override
			public void run() {
				finishSpeak.add(speak);
				speakResult();
			}
		});
	}

	private void speakResult() {
		// One reading at a time: nothing starts while speakEnd is false or after onPause has
		// released speek. For example, name "温度", value "25" and unit "℃" give "实时,温度,25℃"; for a
		// robot jid, the second "_" field from getEnvironmentLevel is appended after a comma.
		if (finishSpeak.size() > 0 && speakEnd && speek != null) {
			speakEnd = false;
			HashMap<String, String> infoHashMap = finishSpeak.get(0);
			String speakString = "实时";
			if (GSUtil.isRobotJid(controller.getJid())) {
				speakString += "," + infoHashMap.get("name") + ","
						+ infoHashMap.get("value") + infoHashMap.get("unit");
				String[] results = GSUtil.getEnvironmentLevel(Integer.valueOf(infoHashMap.get("type")), Float.valueOf(infoHashMap.get("value")), getActivity()).split("_");
				speakString +=  "," + results[1];
			}else {
				speakString += "," + infoHashMap.get("name") + ","
						+ infoHashMap.get("value") + infoHashMap.get("unit");
			}
			speek.Speeking(speakString);
		}
	}

	/**
	 * Implemented by the guard fragment that onAttach stores in myListener.
	 */
	public interface VideoVoiceListener {
		public void onUpdated(boolean updated);

		public void onListen(boolean listen);
	}
}
