/*
 * Runs a voice-control screen: a recognised phrase is matched against the controller's scenes,
 * devices, units, commands, camera actions, preset points and system commands. Matches are shown
 * as a conversation in list_cmdlist and carried out through IotService intents. Each phrase adds a
 * header map to commandmaps and a group to contents at the same index, and that index (location)
 * is written into every order name so the broadcast reply handled in onMessage can update the
 * right group. Recogniser and speech callbacks arrive on bdHandler, background jobs run on a
 * one-thread pool, and that thread reaches the UI through MyHandler codes 1 to 5. Values to be
 * read aloud wait in upcomingSpeak until their reply arrives, then queue in finishSpeak and are
 * spoken one at a time.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.NewVoiceCommandAdapter;
import cn.fennenia.iot.adapter.ResultListAdapter;
import cn.fennenia.iot.adapter.VoiceCommandDeviceAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ICommandVoiceListener;
import cn.fennenia.iot.handler.OnVoiceCommandmenuListioner;
import cn.fennenia.iot.model.BitmapBase64;
import cn.fennenia.iot.model.CameraCommand;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.SystemCommand;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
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
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SelectDeviceDialog;
import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.IotPreset;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotPresetlist;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotTrans;
import cn.fennenia.iot.xmpp.IotType;
import cn.fennenia.iot.xmpp.IotTypelist;
import cn.fennenia.iot.xmpp.IotVobjmgr;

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

/**
 * One object takes every event of the screen: view clicks, drop-down item clicks, the adapter's
 * menu and row callbacks, and broadcasts passed on by MessageReceiver through onMessage.
 */
public class NewVoiceCommandActivity extends BaseActivity implements
		View.OnClickListener, OnVoiceCommandmenuListioner,
		AdapterView.OnItemClickListener, ICommandVoiceListener,IBroadcastHandler {

	/**
	 * These three tags mark which list list_devicelist is showing. They also form the stype
	 * segment of the sync order names, and the sync replies compare msgids[2] against them.
	 */
	private static final String SCENE_STRING = "scene";
	private static final String DEVICE_STRING = "device";
	private static final String VOBJ_STRING ="vobj";
	
	/**
	 * Opened as gsiot_setting. The logout path (handler code 5) writes safetoexit here.
	 */
	private SharedPreferences gssetting;
	private TextView txt_back;// 返回按键
	private TextView txt_topmenu_scene;
	private TextView txt_topmenu_device;// 选择设备主题
	private TextView txt_cmd;// 选择响应指示符
	/**
	 * Overlay that holds the drop-down list. Its visibility is what the two top-menu buttons test
	 * to decide between closing the list and opening it.
	 */
	private LinearLayout ll_listparent;
	private ListView list_cmdlist;// 对话框列提
	private LinearLayout ll_progress;
	private ListView list_devicelist;// 下拉选择列表
	private ProgressBar progressbar, pro_left, pro_right;
	private TextView txtprogress,txt_nocontent;
	private RelativeLayout rl_bottom = null;// 底部图标响应
	private LinearLayout ll_topmenu;
	private RotateAnimation animation, contrary_animation, shot_an;
	private ImageView img_spk_bg, img_spk_ic, img_load_f, img_load_s,
			img_load_t, img_spk_load_bg;// 窗口图标
	/**
	 * Gets commandmaps as its header rows. It also gets contents through setchilddata, and every
	 * change to contents must be followed by setchilddata or notifyDataSetChanged before the list
	 * shows it.
	 */
	private NewVoiceCommandAdapter adapter;
	private VoiceCommandDeviceAdapter deviceadapter;
	/**
	 * The list last handed to deviceadapter. onItemClick indexes it by the clicked position, so it
	 * must be the same list the adapter is showing.
	 */
	private List<Scene> scenes;
	private List<Device> devices;
	/**
	 * Snapshots taken when the vobj reply arrives. The sync chain in onMessage walks these three
	 * lists by index, so they must not change while the chain is running.
	 */
	private List<Scene> updataScene;
	private List<Device> updatadevice;
	private List<Scene> updataVobj;
	private MessageReceiver receiver;
	private CustomDialog customdialog;
	/**
	 * One worker thread, so the submitted jobs run one at a time in the order they were queued.
	 * Matching results therefore execute in spoken order, and the 800 ms pause in the speak path
	 * delays the jobs queued after it.
	 */
	private ExecutorService fixedThreadPool;
	protected MyRecognizer myRecognizer;
	int ret = 0;

	/**
	 * Current scene and device filters. Both are passed to GSVoiceRecgnizer.parsingTheVoiceString,
	 * and null means no filter.
	 */
	private Scene mscene = null;
	private Device mdevice = null;
	
	private SelectDeviceDialog selectDialog;
	/**
	 * Set by OnItemClick before the choice dialog opens and read by itemClick. multiterm_pos is
	 * the entry index inside the group, and dialog_loc is the group index, which is reset to -1
	 * after a choice.
	 */
	private int multiterm_pos = -1;
	private int dialog_loc =-1;
	
	private ResultListAdapter resultlistadapter;
	
	/**
	 * Kept in step: each add to commandmaps comes with a new group in contents whose first entry
	 * is that same map. So commandmaps.get(i) is contents.get(i).get(0), and commandmaps.size()-1
	 * is the index of the newest group.
	 */
	private List<HashMap<String, Object>> commandmaps = new ArrayList<HashMap<String, Object>>();
	private List<List<HashMap<String, Object>>> contents = new ArrayList<List<HashMap<String, Object>>>();
	
	/**
	 * total_count is the number of sync replies expected, and request_count counts replies
	 * received plus steps skipped because the data was already loaded. Code 1 turns their ratio
	 * into the progress bar.
	 */
	private int total_count = 0, request_count = 0;
	
	private Controller controller;

	/**
	 * Time of the current recognition start in milliseconds, as text. It ends every
	 * voicecommandspeak_ order name so that only replies from this session are spoken.
	 */
	private String UTCTime;
	
	private MyHandler handler = new MyHandler();
	/**
	 * Runs on the main thread and applies changes requested from the pool thread or by reply
	 * handling. Code 1 updates sync progress, code 2 refreshes the list, codes 3 and 4 apply the
	 * scene and device selections, and code 5 logs out.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The cast to float keeps the division from truncating. For example, request_count
				// 3 of total_count 12 gives 0.25 × 100 = 25, shown as "25%".
				int progress = (int) ((float) request_count / total_count * 100);
				progressbar.setProgress(progress);
				txtprogress.setText(String.valueOf(progress) + "%");
				// At 100 percent the sync is complete: updatafinish is set and the progress panel
				// gives way to the normal controls.
				if (progress == 100) {
					updatafinish = true;
					ll_progress.setVisibility(View.GONE);
					rl_bottom.setVisibility(View.VISIBLE);
					ll_topmenu.setVisibility(View.VISIBLE);
					list_cmdlist.setVisibility(View.VISIBLE);
					txt_cmd.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 2) {
				adapter.setchilddata(contents);
				adapter.notifyDataSetChanged();
			} else if (msg.what == 3) {
				// SelectScene and SelectDevice touch views. executeMatchingResult runs on the pool
				// thread, so it sets mscene or mdevice and posts codes 3 or 4 to do that work
				// here.
				SelectScene(mscene);
			} else if (msg.what == 4) {
				SelectDevice(mdevice);
			}else if(msg.what ==5){
				gssetting.edit().putBoolean("safetoexit", true).commit();
				if(customdialog.getMessage() == R.string.loggedinother){
					GSUtil.moveLoginInfo(base_appInfo.getUsername());
				}
				Intent loginintent = new Intent();
				loginintent.setClass(NewVoiceCommandActivity.this, LoginActivity.class);
				startActivity(loginintent);
				ActivitysManager.removeAllActivity();   
				customdialog.dismiss();
				finish();
			}
			else {
				boolean isActive = NewVoiceCommandActivity.isActive;
			}
			super.handleMessage(msg);
		}
	}

	boolean hasupdateinfo = false;
	/**
	 * Set by the dialog's OK. While it is true, any sync reply closes the screen instead of asking
	 * for the next item.
	 */
	private boolean back = false;
	/**
	 * Becomes true when sync progress reaches 100, when there is nothing to sync, or when the vobj
	 * request is refused.
	 */
	private boolean updatafinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so BaseActivity's onCreate runs with these
		// views already in place.
		setContentView(R.layout.layout_voicecommand);
		super.onCreate(savedInstanceState);
		gssetting = getSharedPreferences(
				"gsiot_setting", MODE_PRIVATE);
		initviews();

		LinearInterpolator lin = new LinearInterpolator(); // 动画匀速效果
		// Rotates about the view's centre, one full turn every 2 seconds, restarting forever at a
		// constant speed. contrary_animation turns the other way at the same speed, and shot_an
		// turns once per second.
		animation = new RotateAnimation(0f, 359f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(lin);

		contrary_animation = new RotateAnimation(0f, -360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		contrary_animation.setDuration(2000);
		contrary_animation.setRepeatCount(Animation.INFINITE);
		contrary_animation.setRepeatMode(Animation.RESTART);
		contrary_animation.setInterpolator(lin);

		shot_an = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		shot_an.setDuration(1000);
		shot_an.setRepeatCount(Animation.INFINITE);
		shot_an.setRepeatMode(Animation.RESTART);
		shot_an.setInterpolator(lin);

		// A single thread, so all matching jobs and the speak path's database work are serialised.
		fixedThreadPool = Executors.newFixedThreadPool(1);
		initdata();
		// Every order name built in this class comes back as one of these actions, and
		// MessageReceiver hands each to onMessage.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.controlinfo");
		filter.addAction("cn.fennenia.iot.getdeviceinfo");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.relation");
		filter.addAction("cn.fennenia.iot.preset");
		filter.addAction("cn.fennenia.iot.vobj");
		filter.addAction("cn.fennenia.iot.trans");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver,filter);
		// Every database query below filters by this controller's id, so it must be set before any
		// list is opened or any result is executed.
		controller = SqlManager.getcontroller();

		// The controls are shown at once. The sync progress panel only matters while a vobj sync
		// is running.
		ll_progress.setVisibility(View.GONE);
		rl_bottom.setVisibility(View.VISIBLE);
		ll_topmenu.setVisibility(View.VISIBLE);
		list_cmdlist.setVisibility(View.VISIBLE);
		txt_cmd.setVisibility(View.VISIBLE);
		
		// Recogniser status, results and volume are sent to bdHandler and end up in handleMsg.
		StatusRecogListener listener = new MessageStatusRecogListener(bdHandler);
		myRecognizer = new MyRecognizer(this, listener);
		
		// Speech output reports the end of each utterance to bdHandler as code 1111, which starts
		// the next queued read-out.
		speek = new Speek(this,bdHandler);
	}

	/**
	 * Builds group 0: a hidden header, a title row and a help row. The help row has no
	 * VoicePinyinMatchingResult, so if it reaches OnItemClick the result is null and the help
	 * screen opens.
	 */
	private void initdata() {
		HashMap<String, Object> initmap = new HashMap<String, Object>();
		
		initmap.put("command", "初始化");
		initmap.put("show", "false");
		initmap.put("type", 1);
		initmap.put("icontype", "speak");
		commandmaps.add(initmap);

		// commandmaps holds only the initial map here, so this makes exactly one group. That group
		// is the one contents.get(0) extends below.
		for (int i = 0; i < commandmaps.size(); i++) {
			List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
			templist.add(commandmaps.get(i));
			contents.add(templist);
		}
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", 1);
		map.put("title", getString(R.string.clicktocontrol));
		contents.get(0).add(map);
		
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("type", 2);
		map2.put("help", "true");
		contents.get(0).add(map2);
		
		// The adapter receives this activity twice, as the menu listener and as the per-row voice
		// listener, so onManage/onCustom/onScenes/onPreset and OnItemClick/OnSwitchOn/OnSwitchOff
		// are called back from its rows.
		adapter = new NewVoiceCommandAdapter(getApplicationContext(),
				commandmaps, this, this);

		adapter.setchilddata(contents);
		list_cmdlist.setAdapter(adapter);
	}

	private void initviews() {
		txt_back = (TextView) findViewById(R.id.back);
		txt_cmd = (TextView) findViewById(R.id.cmd_list);
		img_load_f = (ImageView) findViewById(R.id.img_load_f);
		img_load_s = (ImageView) findViewById(R.id.img_load_s);
		img_load_t = (ImageView) findViewById(R.id.img_load_t);
		img_spk_bg = (ImageView) findViewById(R.id.img_spk_bg);
		img_spk_load_bg = (ImageView) findViewById(R.id.img_spk_load_bg);
		img_spk_ic = (ImageView) findViewById(R.id.img_spk_ic);
		txt_topmenu_scene = (TextView) findViewById(R.id.txt_topmenu_scene);
		txt_topmenu_device = (TextView) findViewById(R.id.txt_topmenu_device);
		ll_listparent = (LinearLayout) findViewById(R.id.ll_listparent);
		list_cmdlist = (ListView) findViewById(R.id.list_cmdlist);
		list_devicelist = (ListView) findViewById(R.id.devicelist);

		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		ll_topmenu = (LinearLayout) findViewById(R.id.ll_top_menu);
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		progressbar = (ProgressBar) findViewById(R.id.progress);
		txtprogress = (TextView) findViewById(R.id.txt_progresstxt);
		pro_left = (ProgressBar) findViewById(R.id.pro_left);
		pro_right = (ProgressBar) findViewById(R.id.pro_right);
		txt_nocontent = (TextView) findViewById(R.id.nocontent);		

		txt_back.setOnClickListener(this);
		txt_cmd.setOnClickListener(this);
		img_load_t.setOnClickListener(this);
		img_spk_bg.setOnClickListener(this);
		img_spk_ic.setOnClickListener(this);
		txt_topmenu_scene.setOnClickListener(this);
		txt_topmenu_device.setOnClickListener(this);
		ll_listparent.setOnClickListener(this);
		list_devicelist.setOnItemClickListener(this);
		// Until a list is opened the tag is "none", which matches neither branch in onItemClick,
		// so item clicks do nothing.
		list_devicelist.setTag("none");

		// Only the idle microphone icon shows at first. The rings and volume bars appear when
		// recognition starts.
		img_load_f.setVisibility(View.INVISIBLE);
		img_load_s.setVisibility(View.GONE);
		img_load_t.setVisibility(View.GONE);
		img_spk_load_bg.setVisibility(View.GONE);
		pro_left.setVisibility(View.GONE);
		pro_right.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// The dialog's confirm button, handled here because the dialog is created with this
		// activity as its click listener. The logout itself runs through handler code 5.
		case R.id.btn_ok:
			back = true;
			message = new Message();
			message.what = 5;
            handler.sendMessage(message);
			break;
		case R.id.img_spk_ic:
			// img_spk_load_bg is visible while a result is being processed, so a second start is
			// refused with a toast.
			if (img_spk_load_bg.getVisibility() == View.VISIBLE) {
				GSUtil.showToast(this, null, R.string.in_recognition, 1, 0);
			} else {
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
				
				// A new session stamp. Replies to queries from earlier sessions still update their
				// rows, but their values are no longer spoken.
				UTCTime = String.valueOf(System.currentTimeMillis());
				// upcomingSpeak serves as the lock for both speech queues; the pool thread and the
				// 1111 handler use the same lock.
				synchronized (upcomingSpeak) {
					if(upcomingSpeak!=null){
						upcomingSpeak.clear();
					}
					if(finishSpeak!=null){
						finishSpeak.clear();
					}
				}

		        // 开始录音
		        myRecognizer.cancel();
		        // These session settings and the start, end and error sounds are handed unchanged
		        // to MyRecognizer.start, after any running session has been cancelled.
		        Map<String, Object> params = new LinkedHashMap<String, Object>();
		        params.put("pid", 1536);
		        params.put("decoder", 0);
		        params.put("vad", "touch");
		        params.put("vad.endpoint-timeout", 0);
		        params.put("accept-audio-data", false);
		        params.put("accept-audio-volume", true);

		        //设置识别引擎开始、结束、错误提示音
		        params.put("sound_start",R.raw.bdspeech_recognition_start);
		        params.put("sound_end",R.raw.bdspeech_speech_end);
		        params.put("sound_error", R.raw.bdspeech_recognition_error);
		        
		        myRecognizer.start(params);
			}
			break;
		case R.id.txt_topmenu_scene:
			// With the drop-down open, the tap closes it and restores both buttons. A selected
			// filter is shown in the bright colour, and an unselected one in the dim colour.
			if (ll_listparent.getVisibility() == View.VISIBLE) {
				ll_listparent.setVisibility(View.GONE);
				txt_nocontent.setVisibility(View.GONE);
				txt_topmenu_device
						.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
				if (mdevice == null) {
					txt_topmenu_device
							.setTextColor(getResources().getColor(R.color.per_thirty_white));
				} else {
					txt_topmenu_device
					.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
				}
				txt_topmenu_scene
				.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
				if(mscene!=null){
					txt_topmenu_scene
					.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
				}else{
					txt_topmenu_scene
							.setTextColor(getResources().getColor(R.color.per_thirty_white));
				}
			} else {
				// With a scene already selected, the tap clears the scene instead of opening the
				// list, and break leaves the drop-down closed. The device label is reset only if
				// no device is selected.
				if (mscene != null) {
					txt_topmenu_scene
					.setTextColor(getResources().getColor(R.color.per_thirty_white));
					txt_topmenu_device
							.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
					txt_topmenu_scene.setText(getText(R.string.all_scene).toString());
					GSUtil.showToast(NewVoiceCommandActivity.this, null,R.string.exit_scene, 1, 0);
					mscene = null;
					if (mdevice == null) {
						txt_topmenu_device.setText(getText(R.string.all_device).toString());
						txt_topmenu_device.setTextColor(getResources().getColor(R.color.per_thirty_white));
					}
					break;
				}
				ll_listparent.setVisibility(View.VISIBLE);
				// Lists type-7 scenes followed by enabled type-8001 objects. An empty result still
				// opens the overlay but shows the no-content text.
				scenes = getScenes();
				if (scenes.size() <= 0) {
					txt_nocontent.setVisibility(View.VISIBLE);
				}
				deviceadapter = new VoiceCommandDeviceAdapter(
						NewVoiceCommandActivity.this, scenes, null);
				list_devicelist.setTag(SCENE_STRING);
				list_devicelist.setAdapter(deviceadapter);
				// While the scene list is open, the device button is dimmed.
				txt_topmenu_device
						.setBackgroundResource(R.drawable.shape_btn_cvtopmenu_hover);
				txt_topmenu_device
						.setTextColor(getResources().getColor(R.color.COLOR_10FFFFFF));
			}

			break;
		case R.id.txt_topmenu_device:
			if (ll_listparent.getVisibility() == View.VISIBLE) {
				ll_listparent.setVisibility(View.GONE);
				txt_nocontent.setVisibility(View.GONE);
				txt_topmenu_device
						.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
				if (mdevice == null) {
					txt_topmenu_device
							.setTextColor(getResources().getColor(R.color.per_thirty_white));
				} else {
					txt_topmenu_device
					.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
				}
				txt_topmenu_scene
				.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
				if (mscene == null) {
					txt_topmenu_scene
							.setTextColor(getResources().getColor(R.color.per_thirty_white));
				} else {
					txt_topmenu_scene
					.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
				}
			} else {
				// With a device selected, the tap clears it. The label reads as related devices
				// when a scene is selected and as all devices otherwise.
				if (mdevice != null) {
					if (mscene != null) {
						txt_topmenu_device.setText(getText(R.string.all_relation_device).toString());
					} else {
						txt_topmenu_device.setText(getText(R.string.all_device).toString());
					}
					txt_topmenu_device.setTextColor(getResources().getColor(R.color.per_thirty_white));
					GSUtil.showToast(NewVoiceCommandActivity.this, null,R.string.exit_device,
							1, 0);
					mdevice = null;
					break;
				}
				// With a scene selected, only devices related to it are offered. The outer loop
				// walks backwards, so devices [d1, d2, d3] with related ids {d1, d3} end up as
				// [d3, d1].
				if (mscene != null) {
					devices = DataSupport.where("controller_id=?",
							String.valueOf(controller.getId())).find(Device.class);
					List<Integer> deviceids = SqlManager.getRelationDeviceIDs(mscene);
					List<Device> redevices = new ArrayList<Device>();
					for (int i = devices.size() - 1; i >= 0; i--) {
						for (int j = 0; j < deviceids.size(); j++) {
							if ((devices.get(i).getId() == deviceids.get(j).intValue())) {
								redevices.add(devices.get(i));
							}
						}
					}
					// Empties the list and refills it with the related devices. devices itself
					// stays the object handed to the adapter, which onItemClick indexes.
					devices.removeAll(devices);
					devices.addAll(redevices);
					if (devices.size() <= 0) {
						txt_nocontent.setVisibility(View.VISIBLE);
					}
					deviceadapter = new VoiceCommandDeviceAdapter(
							NewVoiceCommandActivity.this, null, devices);
					list_devicelist.setTag(DEVICE_STRING);
					ll_listparent.setVisibility(View.VISIBLE);
					list_devicelist.setAdapter(deviceadapter);
					txt_topmenu_scene
							.setBackgroundResource(R.drawable.shape_btn_cvtopmenu_hover);
					txt_topmenu_scene
							.setTextColor(getResources().getColor(R.color.COLOR_10FFFFFF));
				} else {
					ll_listparent.setVisibility(View.VISIBLE);
					devices = DataSupport.where("controller_id=?",
							String.valueOf(controller.getId())).find(Device.class);
					if (devices.size() <= 0) {
						txt_nocontent.setVisibility(View.VISIBLE);
					}
					deviceadapter = new VoiceCommandDeviceAdapter(
							NewVoiceCommandActivity.this, null, devices);
					list_devicelist.setTag(DEVICE_STRING);
					list_devicelist.setAdapter(deviceadapter);
					txt_topmenu_scene
							.setBackgroundResource(R.drawable.shape_btn_cvtopmenu_hover);
					txt_topmenu_scene
							.setTextColor(getResources().getColor(R.color.COLOR_10FFFFFF));
				}

			}
			break;
		case R.id.ll_listparent:
			// Tapping the overlay closes the drop-down and restores both buttons' colours from the
			// current selections.
			if (ll_listparent.getVisibility() == View.VISIBLE) {
				ll_listparent.setVisibility(View.GONE);
				txt_topmenu_scene
						.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
				txt_topmenu_device
						.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
				if(mscene==null){
					txt_topmenu_scene
					.setTextColor(getResources().getColor(R.color.per_thirty_white));
				}else{
					txt_topmenu_scene
					.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
				}
				if(mdevice==null){
					txt_topmenu_device
							.setTextColor(getResources().getColor(R.color.per_thirty_white));
				}else{
					txt_topmenu_device
							.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
				}
			}
			break;
		case R.id.cmd_list:

			// A last header of type 3 means a menu or no-match group is already at the bottom, so
			// another menu is refused.
			if ((Integer) commandmaps.get(commandmaps.size() - 1).get("type") == 3) {
				GSUtil.showToast(getApplicationContext(), null, R.string.Pleaseselectmenu,
						1, 0);
			} else {
				// Appends a menu group: a type-3 header, a title row and a type-3 menu row.
				// commandmaps and contents grow together, which keeps their indexes aligned.
				HashMap<String, Object> menutipMap = new HashMap<String, Object>();
				menutipMap.put("type", 3);
				menutipMap.put("command", getString(R.string.command_edit));
				menutipMap.put("show", "true");
				menutipMap.put("icontype", "hand");
				commandmaps.add(menutipMap);
				List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
				templist.add(commandmaps.get(commandmaps.size() - 1));
				contents.add(templist);

				HashMap<String, Object> menutitleMap = new HashMap<String, Object>();
				menutitleMap.put("type", 1);
				menutitleMap.put("title", getString(R.string.Pleaseselectmenu) + "：");
				contents.get(contents.size() - 1).add(menutitleMap);

				HashMap<String, Object> menuMap = new HashMap<String, Object>();
				menuMap.put("type", 3);
				contents.get(contents.size() - 1).add(menuMap);

				adapter.setchilddata(contents);
				adapter.notifyDataSetChanged();
			}
			// Scrolls to the bottom so the newest group is visible.
			list_cmdlist.setSelection(list_cmdlist.getCount());
			break;
		case R.id.img_load_t:
			autostop();
			break;

		default:
			break;
		}
	}

	/**
	 * Callbacks from the adapter's menu row. Each one opens its screen without finishing this one.
	 */
	@Override
	public void onManage() {
		Intent intent = new Intent(NewVoiceCommandActivity.this,
				ManagementActivity.class);
		intent.putExtra("tag", "");
		startActivity(intent);
	}

	@Override
	public void onCustom() {
		Intent intent = new Intent(NewVoiceCommandActivity.this,
				CommandListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onScenes() {
		Intent intent = new Intent(NewVoiceCommandActivity.this,
				VobjsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onPreset() {
		Intent intent = new Intent(NewVoiceCommandActivity.this,
				VideosActivity.class);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag records which list is showing. scenes or devices is the exact list given to
		// deviceadapter, so position indexes it directly.
		if (list_devicelist.getTag().equals(SCENE_STRING)) {
			mscene = scenes.get(position);
			SelectScene(mscene);
			GSUtil.showToast(NewVoiceCommandActivity.this, null,R.string.join_scene,
					1, 0);
		} else if (list_devicelist.getTag().equals(DEVICE_STRING)) {
			mdevice = devices.get(position);
			SelectDevice(mdevice);
			GSUtil.showToast(NewVoiceCommandActivity.this, null, R.string.join_device,
					1, 0);
		}
	}

	@Override
	public void OnItemClick(final Scene scene, final Device device, Unit unit,
			final int postion,final int location) {
		List<HashMap<String, Object>> list = contents.get(location);
		VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) list.get(postion+1).get("VoicePinyinMatchingResult");
		if (result != null) {
			if(!result.isIgnored()){
				// A result with several candidates opens a choice dialog. itemClick finishes the
				// work using multiterm_pos and dialog_loc.
				if(!result.isSingleItem()){
					multiterm_pos = postion+1;
					dialog_loc = location;
					
					LoadData(result);
					selectDialog = new SelectDeviceDialog(NewVoiceCommandActivity.this, itemClick, resultlistadapter ,getString(R.string.select_device));
					selectDialog.showAtLocation(findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}else{
					// A single scene result works as a toggle. With no scene selected, the scene
					// is chosen only if it is still among getScenes; with any scene selected, the
					// tap leaves that scene.
					if(result.getmScene()!=null){
						if(mscene==null){
							scenes = getScenes();
							for(int i=0;i<scenes.size();i++){
								if(result.getmScene().getId()==scenes.get(i).getId()){
									mscene = result.getmScene();
									SelectScene(mscene);
									return;
								}
							}
							return;
						}
						txt_topmenu_scene
						.setTextColor(getResources().getColor(R.color.per_thirty_white));
						txt_topmenu_device
								.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
						txt_topmenu_scene.setText(getText(R.string.all_scene).toString());
						GSUtil.showToast(NewVoiceCommandActivity.this, null,R.string.exit_scene, 1, 0);
						mscene = null;
						if (mdevice == null) {
							txt_topmenu_device.setText(getText(R.string.all_device).toString());
							txt_topmenu_device.setTextColor(getResources().getColor(R.color.per_thirty_white));
						}
						return;
					}else if(result.getmDevice()!=null){
						if(mdevice==null){
							devices = DataSupport.where("controller_id=?",
									String.valueOf(controller.getId())).find(Device.class);
							for(int i=0;i<devices.size();i++){
								if(result.getmDevice().getId() == devices.get(i).getId()){
									mdevice = result.getmDevice();
									SelectDevice(mdevice);
									return;
								}
							}
							return;
						}
						if (mscene != null) {
							txt_topmenu_device.setText(getText(R.string.all_relation_device).toString());
						} else {
							txt_topmenu_device.setText(getText(R.string.all_device).toString());
						}
						txt_topmenu_device.setTextColor(getResources().getColor(R.color.per_thirty_white));
						GSUtil.showToast(NewVoiceCommandActivity.this, null,R.string.exit_device,
								1, 0);
						mdevice = null;
					}else if(result.getmUnit()!=null){
						// Unit types 8 and 504 go to sendControlUnit with an empty value. Any
						// other unit is re-read through refresh. For location 3, postion 1, mid 7,
						// type 2 and device id 9 the order name is
						// "voicecommand_3_1_7_2_9_single".
						if(result.getmUnit().getType() == 8 || result.getmUnit().getType() == 504){
							sendControlUnit(result.getmUnit(),"","voiceremoteControl_"+result.getmUnit().getMid()+"_"+result.getmUnit().getType());
						}else{
							refresh(result.getmUnit(),"voicecommand_"+location+"_"+postion+"_"+result.getmUnit().getMid()+"_"+result.getmUnit().getType()+"_"+result.getmUnit().getDevice().getId()+"_single");	
						}
					}else if(result.getmCommand()!=null){
						// A command row opens the command control screen for that command's order
						// name.
						Intent intent = new Intent(NewVoiceCommandActivity.this,VoiceCommandControlsActivity.class);
						intent.putExtra("order", result.getmCommand().getOrdername());
						startActivity(intent);
					}else if(result.getmCameraCommand()!=null){
						// Camera command type 1 sends a pan/tilt "ptz" command, type 2 a "focal"
						// zoom. Other types do nothing.
						if(result.getmCameraCommand().getType() == 1){
							sendCommand(result.getmCameraCommand().getScene(), result.getmCameraCommand().getOperation());
						}else if(result.getmCameraCommand().getType() == 2){
							sendZoom(result.getmCameraCommand().getScene(), result.getmCameraCommand().getOperation());
						}
					}else if(result.getmPresetPoint()!=null){
						// Builds a one-item goto request from the preset point's mid and name,
						// aimed at the point's scene.
						IotPreset preset = new IotPreset(); 
						preset.setId(result.getmPresetPoint().getMid());
						preset.setName(result.getmPresetPoint().getName());
						GotoPreset(result.getmPresetPoint().getScene(), preset);
					}else if(result.getmSystemCommand()!=null){
						// The viewer reads gsVoiceBitmapsTemp.xml. Pictures for this group are
						// stored there with sceneID equal to location by the trans branch of
						// onMessage.
						Intent intent = new Intent(NewVoiceCommandActivity.this,ImagePagerActivity.class);
						intent.putExtra("location", location);
						intent.putExtra("filename", "gsVoiceBitmapsTemp.xml");
						startActivity(intent);
					}
				}
			}
		}else{
			// A row without a VoicePinyinMatchingResult, such as the help row in group 0, opens
			// help question 7.
			Intent intent = new Intent(this,HelpDetailActivity.class);
			intent.putExtra("question_id", 7);
			startActivity(intent);
		}
	}

	/**
	 * Sends a control request to IotService. Ordername is returned as the reply's msgid, which is
	 * how onMessage finds the row to update.
	 */
	private void sendControlUnit(Unit unit,String value,String Ordername){
		Intent iotService = new Intent(getApplicationContext(),
				IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("cur_value", value);
		iotService.putExtra("ordername", Ordername);
		startService(iotService);
	}
	
	
	/**
	 * Uses the same controlinfo action as sendControlUnit but sends no cur_value. The result paths
	 * use it to re-read a unit's value.
	 */
	private void refresh(Unit unit, String ordername) {
		Intent iotService = new Intent(getApplicationContext(),
				IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("ordername", ordername);
		startService(iotService);
	}

	/**
	 * Expects a non-null scene. A selected device is kept only if it is related to the new scene;
	 * otherwise it is cleared and the device label switches to the related-devices text.
	 */
	private void SelectScene(Scene scene) {
		txt_topmenu_scene.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
		txt_topmenu_device.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
		txt_topmenu_scene.setText(scene.getName());
		ll_listparent.setVisibility(View.GONE);
		if (mdevice != null) {
			boolean isRelation = false;
			List<Integer> deviceids = SqlManager.getRelationDeviceIDs(scene);
			for (int i = 0; i < deviceids.size(); i++) {
				if (deviceids.get(i).intValue() == mdevice.getId()) {
					isRelation = true;
					break;
				}
			}
			// 已选设备不属于该场景时取消选择
			if (!isRelation) {
				mdevice = null;
				txt_topmenu_device.setText(getText(R.string.all_relation_device).toString());
				txt_topmenu_device.setTextColor(getResources().getColor(R.color.per_thirty_white));
				return;
			}
			txt_topmenu_device.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
			return;
		}
		txt_topmenu_device.setText(getText(R.string.all_relation_device).toString());
		txt_topmenu_device.setTextColor(getResources().getColor(R.color.per_thirty_white));
	}

	/**
	 * Expects a non-null device. It only updates views and the scene button's colour; callers set
	 * mdevice themselves.
	 */
	private void SelectDevice(Device device) {
		txt_topmenu_device.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
		txt_topmenu_device.setText(device.getName());
		ll_listparent.setVisibility(View.GONE);
		txt_topmenu_scene.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
		if (mscene == null) {
			txt_topmenu_scene.setTextColor(getResources().getColor(R.color.per_thirty_white));
		} else {
			txt_topmenu_scene.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if(action!=null){
			if (action.equals("cn.fennenia.iot.sso")) {
				ActivitysManager.addActivity(this);
				// A missing extra reads as 0, so the title falls back to the hints text and the
				// message to logged-in-elsewhere.
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if(title_resid == 0){
					title_resid = R.string.hints;
				}
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if(msg_resid == 0){
					msg_resid = R.string.loggedinother;
				}
				// The dialog is created once and reused, and it cannot be cancelled, so the user
				// has to confirm.
				if(customdialog == null){
					customdialog = new CustomDialog(this,title_resid, msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
			final String msgid = intent.getStringExtra("msgid");
			if(msgid!=null &&msgid.startsWith("voice")){
				final String [] msgids = msgid.split("_");
				if (action.equals("cn.fennenia.iot.controlinfo")) {
					final int location = Integer.parseInt(msgids[1]);
					// Id layout: voicecommandspeak_location_mid_type_deviceId_single_UTCTime, so
					// msgids[2] is mid, [3] is type, [4] is device id, and the last element is the
					// session stamp. This work runs on the pool thread.
					if(msgid.startsWith("voicecommandspeak_")){
						fixedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								// Reloads the unit from the database, where the reply has stored
								// the fresh value. When no unit is found, nothing changes and
								// nothing is spoken.
								List<Unit> unitlist = DataSupport.where("device_id=? and mid=? and type=?",msgids[4],msgids[2],msgids[3]).find(Unit.class);
								Unit unit_fromsql = null;
								if(unitlist.size()>0){
									unit_fromsql = unitlist.get(0);
								}
								if(unit_fromsql !=null){
									// Puts the fresh unit into the first result in the group with
									// the same unit mid and type and the same device devid and
									// type.
									List<HashMap<String,Object>> locationmaps = contents.get(location);
									for(int i=0;i<locationmaps.size();i++){
										VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) locationmaps.get(i).get("VoicePinyinMatchingResult");
										if(result!=null && result.getmUnit() !=null){
											if(unit_fromsql.getMid() == result.getmUnit().getMid() && unit_fromsql.getType() == result.getmUnit().getType() && unit_fromsql.getDevice().getDevid() == result.getmUnit().getDevice().getDevid() && unit_fromsql.getDevice().getType() == result.getmUnit().getDevice().getType() ){
												result.setmUnit(unit_fromsql);
												break;
											}
										}
									}
									// Finds staged read-outs for the same unit. Each one gets the
									// fresh value and moves to the speech queue, but only for the
									// current session.
									synchronized (upcomingSpeak) {
									for(int i=0;i<upcomingSpeak.size();i++){
										HashMap<String,String> speakMap = upcomingSpeak.get(i);
										if(Integer.valueOf(speakMap.get("device_id")) == unit_fromsql.getDevice().getDevid() &&
												Integer.valueOf(speakMap.get("device_type")) == unit_fromsql.getDevice().getType() &&
												Integer.valueOf(speakMap.get("id")) == unit_fromsql.getMid() &&
												Integer.valueOf(speakMap.get("type")) == unit_fromsql.getType())
										{
											// 只播报本次识别发起的查询结果
											if(UTCTime.equals(msgids[msgids.length-1])){
												upcomingSpeak.get(i).put("value", unit_fromsql.getCur_value());
												addSpeak(upcomingSpeak.get(i));
											}
										}
									}
									}
									
									// The refresh goes through code 2 because this is the pool
									// thread. The 800 ms sleep holds that single thread, so the
									// next queued job starts later.
									message = new Message();
									message.what = 2;
									handler.sendMessage(message);
									try {
										Thread.sleep(800);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						});
					}else if(msgid.startsWith("voicecommand_")){
						// Id layout: voicecommand_location_postion_mid_type_deviceId_single. The
						// row sits at postion+1, as in OnItemClick, and the fresh unit replaces
						// its unit only when mid, type and device match.
						int postion = Integer.parseInt(msgids[2]);
						List<Unit> unitlist = DataSupport.where("device_id=? and mid=? and type=?",msgids[5],msgids[3],msgids[4]).find(Unit.class);
						Unit unit_fromsql = null;
						if(unitlist.size()>0){
							unit_fromsql = unitlist.get(0);
						}
						if(unit_fromsql !=null){
							VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) contents.get(location).get(postion+1).get("VoicePinyinMatchingResult");
							if(unit_fromsql.getMid() == result.getmUnit().getMid() && unit_fromsql.getType() == result.getmUnit().getType() && unit_fromsql.getDevice().getDevid() == result.getmUnit().getDevice().getDevid() && unit_fromsql.getDevice().getType() == result.getmUnit().getDevice().getType() ){
								result.setmUnit(unit_fromsql);
							}
							adapter.setchilddata(contents);
							adapter.notifyDataSetChanged();
						}
					}
				} else if (action.equals("cn.fennenia.iot.result")) {
					// Handles replies to remote and rs485 controls and to the vobj request; other
					// result replies are ignored here.
					if(msgid.startsWith("voiceremote") || msgid.startsWith("voicers485")|| msgid.equals("voicevobj-8001"))
					{
						IotResult message = (IotResult) intent.getParcelableExtra("result");
						if(!msgid.startsWith("voiceremote")&& !msgid.equals("voicevobj-8001") ){
							// Only rs485 ids carry unit fields. In
							// voicers485Control_switch_5_3_12_1_4_2, msgids[2]=5 is mid, [3]=3 is
							// type, [6]=4 is device id and [7]=2 is the group.
							List<Unit> op_units = DataSupport.where("device_id=? and type=? and mid=?",
									msgids[6], msgids[3], msgids[2])
									.find(Unit.class);
							Unit acquire_unit = null;
							if (op_units.size() > 0) {
								acquire_unit = op_units.get(0);
							}
							List<HashMap<String,Object>> maps = contents.get(Integer.parseInt(msgids[7]));
							for(int i=0;i<maps.size();i++){
								if(maps.get(i).get("VoicePinyinMatchingResult") !=null){
									VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) maps.get(i).get("VoicePinyinMatchingResult");
									// Every result walked clears its pending operation to -1. The
									// walk stops after the first result whose unit matches in type
									// and mid, and that result takes the reloaded value and name.
									result.setOperation(-1);
									if(result.getmUnit()!=null && acquire_unit!=null && result.getmUnit().getType() == acquire_unit.getType() && result.getmUnit().getMid() == acquire_unit.getMid()){
										result.getmUnit().setCur_value(acquire_unit.getCur_value());
										result.getmUnit().setName(acquire_unit.getName());
										break;
									}
								}
							}
							adapter.notifyDataSetChanged();
						}
						// Code -5 with "fail" is shown as no permission. For the vobj request it
						// also ends the sync view, because no chain will follow.
						if (message.message().equals("fail")
								&& message.code() == -5) {
							GSUtil.showToast(getApplicationContext(), null,
											R.string.tip_nopermission,
											2, 0);
							if (msgid.equals("voicevobj-8001")) {
								updatafinish = true;
								ll_progress.setVisibility(View.GONE);
								rl_bottom.setVisibility(View.VISIBLE);
								ll_topmenu.setVisibility(View.VISIBLE);
								list_cmdlist.setVisibility(View.VISIBLE);
								txt_cmd.setVisibility(View.VISIBLE);
							}
						}
						if(!msgid.equals("voicevobj-8001")){
							adapter.setchilddata(contents);
							adapter.notifyDataSetChanged();
						}
					}
				} else if (action.equals("cn.fennenia.iot.vobj") ) {
					// The vobj reply saves the objects and starts the sync chain. total_count
					// counts scenes three times (device info, relation and presets) plus devices
					// and vobjs; 2 scenes, 3 devices and 1 vobj give 2+3+2+1+2 = 10.
					if( msgid.equals("voicevobj-8001")){
						IotVobjmgr vobjmgr = (IotVobjmgr) intent
						.getParcelableExtra("vobj");
						SqlManager.updateVobjs(vobjmgr, controller);
						
						updataScene = DataSupport.where("controller_id=? and type =? ",
								String.valueOf(controller.getId()), "7").find(Scene.class);
						updatadevice = DataSupport
						.where("controller_id=?",
										String.valueOf(controller.getId()))
						.find(Device.class);
						updataVobj = DataSupport.where("controller_id=? and type =? ",
								String.valueOf(controller.getId()), "8001").find(Scene.class);
						total_count = updataScene.size() + updatadevice.size() + updataScene.size()
						+ updataVobj.size() + updataScene.size();
						if (total_count == 0) {
							updatafinish = true;
							ll_progress.setVisibility(View.GONE);
							rl_bottom.setVisibility(View.VISIBLE);
							ll_topmenu.setVisibility(View.VISIBLE);
							list_cmdlist.setVisibility(View.VISIBLE);
							txt_cmd.setVisibility(View.VISIBLE);
						} else {
							// Requests info for the first device not yet loaded. Devices already
							// loaded before it count as done and move the progress bar. The chain
							// then continues from the reply.
							if (updatadevice.size() > 0) {
								for (int i = 0; i < updatadevice.size(); i++) {
									Device device = updatadevice.get(i);
									if (device.getGetunitinfo() == 0) {
										getdeviceinfo(device.getDevid(), device.getType(), i,DEVICE_STRING);
										break;
									} else {
										request_count++;
										message = new Message();
										message.what = 1;
										handler.sendMessage(message);
									}
								}
								// When every device was already loaded, the chain goes straight to
								// scene info, or with no scenes to vobj relations, and from there
								// to presets.
								if (request_count == updatadevice.size()) {
									if (updataScene.size() > 0) {
										getdeviceinfo(updataScene.get(0).getMid(),updataScene.get(0).getType(),0,SCENE_STRING);
									}else if (updataVobj.size() > 0) {
										for (int j = 0; j < updataVobj.size(); j++) {
											Scene vobjrelation = updataVobj.get(j);
											if (vobjrelation.getGetunitinfo() == 0) {
												relation(vobjrelation,j,VOBJ_STRING);
												break;
											} else {
												request_count++;
												message = new Message();
												message.what = 1;
												handler.sendMessage(message);
												if (j == updataVobj.size() - 1) {
													for (int k = 0; k < updataScene.size(); k++) {
														Scene scenepreset = updataScene.get(k);
														if (scenepreset.getGetpresetpointinfo() == 0) {
															preset(scenepreset,k);
															break;
														} else {
															request_count++;
															message = new Message();
															message.what = 1;
															handler.sendMessage(message);
														}
													}
												}
											}
										}

									}
								}
							} else if (updataScene.size() > 0) {
								getdeviceinfo(updataScene.get(0).getMid(),updataScene.get(0).getType(),0,SCENE_STRING);
							} else if (updataVobj.size() > 0) {
								relation(updataVobj.get(0),0,VOBJ_STRING);
							}
						}
					}
				}else if (action.equals("cn.fennenia.iot.getdeviceinfo")) {
					// A reply arriving after logout was confirmed closes the screen instead of
					// continuing the chain.
					if (back) {
						finish();
					} else {
						request_count++;
						message = new Message();
						message.what = 1;
						handler.sendMessage(message);
						// Id layout: voicesensorInfo_location_stype. Later devices already loaded
						// are counted and location follows them, so reaching the last index means
						// no request is pending. With 4 devices, a reply for index 1 and indexes 2
						// and 3 loaded, location becomes 3 and the chain moves on.
						if(msgids[2].equals(DEVICE_STRING)){
							int location = Integer.valueOf(msgids[1]);
							if ( location < updatadevice.size() -1 ) {
								for(int i = location+1;i<updatadevice.size();i++){
									Device device = updatadevice.get(i);
									if (device.getGetunitinfo() == 0) {
										getdeviceinfo(device.getDevid(), device.getType(),i,DEVICE_STRING);
										break;
									} else {
										request_count++;
										message = new Message();
										message.what = 1;
										handler.sendMessage(message);
										location = i;
									}
								}
							}
							// After the last device, the chain moves on to the first scene, or to
							// the first object relation when there are no scenes.
							if (location == updatadevice.size() -1) {
								if(updataScene.size()>0){
									getdeviceinfo(updataScene.get(0).getMid(), updataScene.get(0).getType(),0,SCENE_STRING);
								} else if (updataVobj.size() > 0) {
									relation(updataVobj.get(0),0,VOBJ_STRING);
								}
							}
						}else if(msgids[2].equals(SCENE_STRING)){
							// Scenes are requested one after another without checking what is
							// loaded. After the last scene, the relation step starts at the first
							// scene that has no relation info.
							int location = Integer.valueOf(msgids[1]);
							if ( location < updataScene.size() - 1) {
								getdeviceinfo(updataScene.get(location+1).getMid(), updataScene.get(location+1).getType(),location+1,SCENE_STRING);
							}
							if (location == updataScene.size() - 1) {
								for (int i = 0; i < updataScene.size(); i++) {
									Scene scene = updataScene.get(i);
									if (scene.getGetunitinfo() == 0) {
										relation(scene,i,SCENE_STRING);
										break;
									} else {
										request_count++;
										message = new Message();
										message.what = 1;
										handler.sendMessage(message);
										// When all scenes already have relations, the chain moves
										// to vobj relations, and when those are all loaded, to
										// presets. With no vobjs it asks for presets of the first
										// scene directly.
										if (i == updataScene.size() - 1) {
											if (updataVobj.size() > 0) {
												for (int j = 0; j < updataVobj.size(); j++) {
													Scene vobjrelation = updataVobj.get(j);
													if (vobjrelation.getGetunitinfo() == 0) {
														relation(vobjrelation,j,VOBJ_STRING);
														break;
													} else {
														request_count++;
														message = new Message();
														message.what = 1;
														handler.sendMessage(message);
														if (j == updataVobj.size() - 1) {
															for (int k = 0; k < updataScene.size(); k++) {
																Scene scenepreset = updataScene.get(k);
																if (scenepreset
																		.getGetpresetpointinfo() == 0) {
																	preset(scenepreset,k);
																	break;
																} else {
																	request_count++;
																	message = new Message();
																	message.what = 1;
																	handler.sendMessage(message);
																}
															}
														}
													}
												}
											} else {
												preset(updataScene.get(0),0);
											}
										}
									}
								}
							}
						}
					}
				} else if (action.equals("cn.fennenia.iot.relation")) {
					if(!msgid.startsWith("relationacy")){
						if (back) {
							finish();
						} else {
							request_count++;
							message = new Message();
							message.what = 1;
							handler.sendMessage(message);
							// Id layout: voicerelationlist_location_stype. Later scenes already
							// loaded are counted and location follows them, as in the device step.
							if(msgids[2].startsWith(SCENE_STRING)){
								int location = Integer.valueOf(msgids[1]);
								if (location < updataScene.size() - 1) {
									for(int i = location+1;i<updataScene.size();i++){
										Scene scene = updataScene.get(i);
										if (scene.getGetunitinfo() == 0) {
											relation(scene,i,SCENE_STRING);
											break;
										} else {
											request_count++;
											message = new Message();
											message.what = 1;
											handler.sendMessage(message);
											location = i;
										}
									}

								}
								// After the last scene relation come the vobj relations. If all of
								// them are loaded, the chain goes to presets; the check below
								// covers the case with no vobjs at all.
								if(location == updataScene.size() - 1){
									for (int i = 0; i < updataVobj.size(); i++) {
										Scene vobjrelation = updataVobj.get(i);
										if (vobjrelation.getGetunitinfo() == 0) {
											relation(vobjrelation,i,VOBJ_STRING);
											break;
										} else {
											request_count++;
											message = new Message();
											message.what = 1;
											handler.sendMessage(message);
											if (i == updataVobj.size() - 1) {
												for (int k = 0; k < updataScene.size(); k++) {
													Scene scenepreset = updataScene.get(k);
													if (scenepreset.getGetpresetpointinfo() == 0) {
														preset(scenepreset,k);
														break;
													} else {
														request_count++;
														message = new Message();
														message.what = 1;
														handler.sendMessage(message);
													}
												}
											}
										}
									}
									if (updataVobj.size() == 0) {
										for (int k = 0; k < updataScene.size(); k++) {
											Scene scenepreset = updataScene.get(k);
											if (scenepreset.getGetpresetpointinfo() == 0) {
												preset(scenepreset,k);
												break;
											} else {
												request_count++;
												message = new Message();
												message.what = 1;
												handler.sendMessage(message);
											}
										}
									}
								}
							}else if(msgids[2].startsWith(VOBJ_STRING)){
								// After the last vobj relation, presets are requested for the
								// first scene whose preset info is not loaded. Loaded scenes
								// before it only count.
								int location = Integer.valueOf(msgids[1]);
								if (location < updataVobj.size() -1) {
									for(int i = location+1;i<updataVobj.size();i++){
										Scene vobjrelation = updataVobj.get(i);
										if (vobjrelation.getGetunitinfo() == 0) {
											relation(vobjrelation,i,VOBJ_STRING);
											break;
										} else {
											request_count++;
											message = new Message();
											message.what = 1;
											handler.sendMessage(message);
											location = i;
										}
									}
								}
								if(location == updataVobj.size() -1){
									for (int i = 0; i < updataScene.size(); i++) {
										Scene scenepreset = updataScene.get(i);
										if (scenepreset.getGetpresetpointinfo() == 0) {
											preset(scenepreset,i);
											break;
										} else {
											request_count++;
											message = new Message();
											message.what = 1;
											handler.sendMessage(message);
										}
									}
								}
							}
						}
					}
				} else if (action.equals("cn.fennenia.iot.preset") ) {
					// A goto reply only reports failure: return code -2 is shown as "unable to
					// reach the preset". It is not part of the sync chain.
					if( msgid.startsWith("voicegoto")){
						IotPresetMain gotomain = (IotPresetMain) intent
						.getParcelableExtra("preset");
						if(gotomain.getRetcode() == -2){
							GSUtil.showToast(getApplicationContext(), null,
									R.string.unable_preset,
									1, 0);
						}
					}else{
						// Stores the preset points received; the msgid is passed along to
						// SqlManager.UpdatePresetPoint.
						if(msgid.startsWith("voiceget_preset")){
							IotPresetMain preset = (IotPresetMain) intent
							.getParcelableExtra("preset");
							SqlManager.UpdatePresetPoint(msgid,preset);
						}
						if (back) {
							finish();
						} else {
							request_count++;
							message = new Message();
							message.what = 1;
							handler.sendMessage(message);
							// The scene index is the part of msgids[2] before any "-". The next
							// scene without preset info is requested, and the scenes skipped count
							// toward progress.
							int location = Integer.valueOf(msgids[2].split("-")[0]);
							if (location < updataScene.size() -1) {
								for(int i = location+1;i<updataScene.size();i++){
									Scene scene =updataScene.get(i);
									if (scene.getGetpresetpointinfo() == 0) {
										preset(scene,i);
										break;
									} else {
										request_count++;
										message = new Message();
										message.what = 1;
										handler.sendMessage(message);
									}
								}
							}
						}
					}
				} else if (action.equals("cn.fennenia.iot.change")) {
					IotChange change = (IotChange) intent.getParcelableExtra("change");
					gssetting.edit().putString("change_cfg", change.getCfg());
				} else if (action.equals("cn.fennenia.iot.trans")) {
					// Id layout: voicegetrealpic_sceneId_sceneType_location, so msgids[3] is the
					// group index.
					final int location = Integer.parseInt(msgids[3]);
					String base64Str =((IotTrans) intent.getParcelableExtra("trans")).getBase64();
					// Reads the stored pictures from external storage. If parsing fails or finds
					// nothing, the list starts empty, so the new picture is still written.
					try {
						bitmaps = GSBitmapUtils
								.parser(Environment
										.getExternalStorageDirectory()
										+ "/gsiot/gsVoiceBitmapsTemp.xml");
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (bitmaps == null) {
						bitmaps = new ArrayList<BitmapBase64>();
					}
					// The picture is stored under the group index as sceneID. That lets
					// ImagePagerActivity, given the same location, find it in
					// gsVoiceBitmapsTemp.xml.
					BitmapBase64 base64 = new BitmapBase64();
					base64.setBase64(base64Str);
					base64.setController(controller.getJid());
					base64.setUsername("");
					base64.setSceneID(location + "");
					bitmaps.add(base64);
					GSBitmapUtils
							.XmlFileCreator(bitmaps, "gsVoiceBitmapsTemp");
					bitmaps = null;
					Bitmap bmp = GSUtil.base64ToBitmap(base64Str);
					// Each type-5 row in the group, which is a system-command row, gets the
					// decoded picture to display.
					for (int i = 0; i < contents.get(location).size(); i++) {
						if (contents.get(location).get(i).get("type").equals(5)) {
							contents.get(location).get(i).put("bitmap", bmp);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void executeVoiceCommand(final VoiceCommand mVoiceCommand, final int location) {
		// Despite its name, the flag turns false as soon as any item is single. That choice picks
		// which phrase is spoken first, and an empty item list gets a third phrase.
		boolean singleAll = true;
		for(int i=0;i<mVoiceCommand.getMarr_items().size();i++){
			if(mVoiceCommand.getMarr_items().get(i).isSingleItem()){
				singleAll = false;
				break;
			}
		}
		if(mVoiceCommand.getMarr_items().size()>0){
			if(!singleAll){
				speek.Speeking("好的");
			}else{
				speek.Speeking("请选择");
			}
		}else{
			speek.Speeking("无匹配内容");
		}
		for(int i =0;i<mVoiceCommand.getMarr_items().size();i++){
			final int index = i;
			// One job per item on the single pool thread, so items run in list order. Each job
			// first stages a read-out for its unit when checkUnitToSpeak returns a map, then
			// executes the result.
			fixedThreadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					VoicePinyinMatchingResult mMatchingResult = mVoiceCommand.getMarr_items().get(index);
					if(!mMatchingResult.isIgnored()){
						HashMap<String, String> speakMap = GSUtil.checkUnitToSpeak(mMatchingResult.getmUnit());
						if(speakMap!=null){
							synchronized (upcomingSpeak) { upcomingSpeak.add(speakMap); }
						}
					}
					executeMatchingResult(mMatchingResult,location);
				}
			});
		}
		
	}
	
	/**
	 * Called on the pool thread from executeVoiceCommand and on the main thread from itemClick.
	 * Only results that are neither ignored nor waiting for a choice run; several fields of one
	 * result can each trigger an action.
	 */
	private void executeMatchingResult(VoicePinyinMatchingResult mMatchingResult,int location){
		if(!mMatchingResult.isIgnored() && mMatchingResult.isSingleItem()){
			// The scene is applied only if it is still among getScenes. The view change goes
			// through code 3.
			if(mMatchingResult.getmScene() !=null){
				scenes = getScenes();
				for(int j=0;j<scenes.size();j++){
					if(mMatchingResult.getmScene().getId()==scenes.get(j).getId()){
						mscene = mMatchingResult.getmScene();
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
						break;
					}
				}
			}
			// The device is applied only if it belongs to this controller. The view change goes
			// through code 4.
			if(mMatchingResult.getmDevice()!=null){
				devices = DataSupport.where("controller_id=?",
						String.valueOf(controller.getId())).find(Device.class);
				for(int j=0;j<devices.size();j++){
					if(mMatchingResult.getmDevice().getId() == devices.get(j).getId()){
						mdevice = mMatchingResult.getmDevice();
						Message msg = new Message();
						msg.what = 4;
						handler.sendMessage(msg);
						break;
					}
				}
			}
			if (mMatchingResult.getmUnit()!=null) {
				Unit mUnit = mMatchingResult.getmUnit();
				// Unit types 8 and 504 are sent with an empty value whether or not they have a
				// device. Every other unit needs a device.
				if(mUnit.getType() == 8 || mUnit.getType() == 504){
					sendControlUnit(mMatchingResult.getmUnit(),"","voiceremoteControl_"+mMatchingResult.getmUnit().getMid()+"_"+mMatchingResult.getmUnit().getType());
				}else if(mUnit.getDevice()!=null){
					// Type 3 is sent with the result's operation as the value. Mid 5, unit id 12,
					// operation 1, device id 4 and group 2 give
					// "voicers485Control_switch_5_3_12_1_4_2", which the result reply parses.
					if(mUnit.getType()==3){
						sendControlUnit(mUnit, ""+mMatchingResult.getOperation(), "voicers485Control_switch_"+mUnit.getMid()+"_"+mUnit.getType()+"_"+mUnit.getId()+"_"+mMatchingResult.getOperation()+"_"+mUnit.getDevice().getId()+"_"+location);
					}else{
						// Other units are re-read. Mid 7, type 2, device id 9 in group 4 give
						// "voicecommandspeak_4_7_2_9_single_" followed by UTCTime, and the speak
						// branch of onMessage matches that stamp.
						refresh(mUnit,"voicecommandspeak_"+location+"_"+mUnit.getMid()+"_"+mUnit.getType()+"_"+mUnit.getDevice().getId()+"_single"+"_"+UTCTime);
					}
				}
			}
			if(mMatchingResult.getmCameraCommand()!=null){
				if(mMatchingResult.getmCameraCommand().getType() == 1){
					sendCommand(mMatchingResult.getmCameraCommand().getScene(), mMatchingResult.getmCameraCommand().getOperation());
				}else if(mMatchingResult.getmCameraCommand().getType() == 2){
					sendZoom(mMatchingResult.getmCameraCommand().getScene(), mMatchingResult.getmCameraCommand().getOperation());
				}
			}

			if(mMatchingResult.getmCommand()!=null){
				Command command = mMatchingResult.getmCommand();
				// A command whose arrdev holds a non-empty list expands into one result per entry.
				// A command without one does nothing here.
				if(command.getArrdev()!=null&&!command.getArrdev().equals("")&&!command.getArrdev().equals("[]")){
					List<HashMap<String,Object>> cmdresults = new ArrayList<HashMap<String,Object>>();
					List<HashMap<String,String>> listmap = null;
					// Each map carries type, dev_id and dev_type, plus button_code/button_name for
					// types 8 and 504 or address_data/address_name/address_CV for other units.
					listmap = ChineseLetter.toHashMap(command.getArrdev());
					devices = DataSupport.where("controller_id=?",
							String.valueOf(controller.getId())).find(Device.class);
					for(int i = 0;i<listmap.size();i++){
						VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
						int unittype = Integer.valueOf(listmap.get(i).get("type"));
						Device device = null;
						for(int j=0;j<devices.size();j++){
							// If no device matches dev_id and dev_type, the unit is left out.
							if(devices.get(j).getDevid() == Integer.parseInt(listmap.get(i).get("dev_id")) && devices.get(j).getType() == Integer.parseInt(listmap.get(i).get("dev_type"))){
								device = devices.get(j);
								break;
							}
						}
						// Type -2 entries are kept even when no device matches; every other type
						// needs one.
						if (device == null && unittype != -2)
							continue;
						if (unittype == 8 || unittype == 504) {
							Unit cmdunit = new Unit();
							cmdunit.setMid(Integer.valueOf(listmap.get(i).get("button_code")));
							cmdunit.setName(listmap.get(i).get("button_name"));
							cmdunit.setType(unittype);
							cmdunit.setDevice(device);
							
							cmdresult.setIgnored(false);
							cmdresult.setSingleItem(true);
							cmdresult.setmUnit(cmdunit);
							
							HashMap<String,Object> cmdmap = new HashMap<String,Object>();
							cmdmap.put("type", 2);
							cmdmap.put("VoicePinyinMatchingResult", cmdresult);
							cmdresults.add(cmdmap);
						}else if(unittype == -2){
							// 预置点
							scenes = DataSupport.where("controller_id=?",
									String.valueOf(controller.getId())).find(Scene.class);
							Scene scene = null;
							for(int j=0;j<scenes.size();j++){
								if(scenes.get(j).getMid() == Integer.parseInt(listmap.get(i).get("dev_id")) && scenes.get(j).getType() == Integer.parseInt(listmap.get(i).get("dev_type"))){
									scene = scenes.get(j);
									break;
								}
							}
							
							PresetPoint cmdpreset = new PresetPoint();
							cmdpreset.setMid(Integer.valueOf(listmap.get(i).get("button_code")));
							cmdpreset.setName(listmap.get(i).get("button_name"));
							cmdpreset.setScene(scene);
							
							cmdresult.setIgnored(false);
							cmdresult.setSingleItem(true);
							cmdresult.setmPresetPoint(cmdpreset);
							
							HashMap<String,Object> cmdmap = new HashMap<String,Object>();
							cmdmap.put("type", 2);
							cmdmap.put("VoicePinyinMatchingResult", cmdresult);
							cmdresults.add(cmdmap);
						}else{
							Unit cmdunit = new Unit();
							cmdunit.setMid(Integer.valueOf(listmap.get(i).get("address_data")));
							cmdunit.setName(listmap.get(i).get("address_name"));
							cmdunit.setType(unittype);
							cmdunit.setCur_value(listmap.get(i).get("address_CV"));
							cmdunit.setDevice(device);
							// a switch is sent with the result's operation: the bound on (1) / off (0)
							if (unittype == 3) {
								cmdresult.setOperation(Integer.parseInt(listmap.get(i).get("address_CV")));
							}

							cmdresult.setIgnored(false);
							cmdresult.setSingleItem(true);
							cmdresult.setmUnit(cmdunit);
							
							HashMap<String,Object> cmdmap = new HashMap<String,Object>();
							cmdmap.put("VoicePinyinMatchingResult", cmdresult);
							cmdmap.put("type", 2);
							cmdresults.add(cmdmap);
							// A read-out is staged only for units with a device.
							HashMap<String, String> speakMap = cmdunit.getDevice() != null ? GSUtil.checkUnitToSpeak(cmdunit) : null;
							if(speakMap!=null){
								synchronized (upcomingSpeak) { upcomingSpeak.add(speakMap); }
							}
						}
					}
					// 用展开后的指令项替换原指令项
					List<HashMap<String, Object>> temp = contents.get(location);
					// pos is the entry in the group that holds this command's result. That entry is
					// replaced in place by the expanded results.
					int pos = -1;
					// Compares by identity. If the same result object sits in more than one entry,
					// the last index wins.
					for(int i=0;i<temp.size();i++){
						if(temp.get(i).get("VoicePinyinMatchingResult")==mMatchingResult){
							pos=i;
						}
					}
					if(pos!=-1){
						temp.remove(pos);
						temp.addAll(pos, cmdresults);
					}
					// The group has changed shape, so the list is refreshed through code 2, which
					// is safe from the pool thread.
					message = new Message();
					message.what = 2;
					handler.sendMessage(message);
					// Only the new results are executed; those that were there before the expansion
					// have run already.
					for(int i=0;i<cmdresults.size();i++){
						VoicePinyinMatchingResult matchingResult= (VoicePinyinMatchingResult) cmdresults.get(i).get("VoicePinyinMatchingResult");
						if(matchingResult!=null && !matchingResult.isIgnored()){
							executeMatchingResult(matchingResult,location);
						}
					}
				}
			}
			if(mMatchingResult.getmPresetPoint()!=null){
				IotPreset preset = new IotPreset(); 
				preset.setId(mMatchingResult.getmPresetPoint().getMid());
				preset.setName(mMatchingResult.getmPresetPoint().getName());
				GotoPreset(mMatchingResult.getmPresetPoint().getScene(), preset);
			}
			if(mMatchingResult.getmSystemCommand()!=null){
				// Asks IotService for a real-time picture of the result's current scene. For scene
				// id 6, type 7 and group 2, the order name is "voicegetrealpic_6_7_2".
				Scene currentScene =  mMatchingResult.getcurrentScene();
				Intent intent = new Intent(this, IotService.class);
				intent.setAction("cn.fennenia.iot.trans");
				intent.putExtra("scene", currentScene);
				intent.putExtra("size", "nm");
				intent.putExtra("ordername", "voicegetrealpic_"+currentScene.getId()+"_"+currentScene.getType()+"_"+location);
				startService(intent);
			}
		}
	}
	
	/**
	 * Handles a choice in the multi-candidate dialog. The chosen item fills in the pending result
	 * at multiterm_pos in group dialog_loc, duplicates of that kind are marked ignored, and the
	 * filled-in result or its expansion is executed.
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			List<HashMap<String,Object>> maplist = contents.get(dialog_loc);
			VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) maplist.get(multiterm_pos).get("VoicePinyinMatchingResult");
			int runCount = 1;
			
			// The type string comes from LoadData, and position indexes resultmaps in the same
			// order the dialog shows them.
			String type = (String) resultmaps.get(position).get("type");
			// Sets the device, then lets GSVoiceRecgnizer pick the operation unit within it. The
			// device also becomes the current device filter.
			if(type.equals("device")){
				result.setmDevice((Device) resultmaps.get(position).get("device"));				
				result =GSVoiceRecgnizer.getOperationUnitInDeviceWithResult(result);
				SelectDevice(result.getmDevice());
				mdevice = result.getmDevice();
				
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
					result.setOperation(1);
				}
				
				Checkduplicate(maplist, "unit");
			} else if (type.equals("presetpoint")) {
				result.setmPresetPoint((PresetPoint) resultmaps.get(position).get("presetpoint"));
			} else if (type.equals("cameracommand")) {
				result.setmCameraCommand((CameraCommand) resultmaps.get(position).get("cameracommand"));
			} else if (type.equals("command")) {
				// A command with an arrdev list replaces the pending entry with its expanded
				// entries, built as in executeMatchingResult, and runCount covers them all.
				Command command = (Command) resultmaps.get(position).get("command");
				if(command.getArrdev()!=null&&!command.getArrdev().equals("")&&!command.getArrdev().equals("[]")){
					List<HashMap<String,Object>> cmdresults = new ArrayList<HashMap<String,Object>>();
					List<HashMap<String,String>> listmap = null;
					listmap = ChineseLetter.toHashMap(command.getArrdev());
					devices = DataSupport.where("controller_id=?",
							String.valueOf(controller.getId())).find(Device.class);
					for(int i = 0;i<listmap.size();i++){
						VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
						int unittype = Integer.valueOf(listmap.get(i).get("type"));
						Device device = null;
						for(int j=0;j<devices.size();j++){
							if(devices.get(j).getDevid() == Integer.parseInt(listmap.get(i).get("dev_id")) && devices.get(j).getType() == Integer.parseInt(listmap.get(i).get("dev_type"))){
								device = devices.get(j);
								break;
							}
						}
						if (device == null && unittype != -2)
							continue;
						if (unittype == 8 || unittype == 504) {
							Unit cmdunit = new Unit();
							cmdunit.setMid(Integer.valueOf(listmap.get(i).get("button_code")));
							cmdunit.setName(listmap.get(i).get("button_name"));
							cmdunit.setType(unittype);
							cmdunit.setDevice(device);
							
							cmdresult.setIgnored(false);
							cmdresult.setSingleItem(true);
							cmdresult.setmUnit(cmdunit);
							
							HashMap<String,Object> cmdmap = new HashMap<String,Object>();
							cmdmap.put("type", 2);
							cmdmap.put("VoicePinyinMatchingResult", cmdresult);
							cmdresults.add(cmdmap);
						}else{
							Unit cmdunit = new Unit();
							cmdunit.setMid(Integer.valueOf(listmap.get(i).get("address_data")));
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
							
							HashMap<String,Object> cmdmap = new HashMap<String,Object>();
							cmdmap.put("VoicePinyinMatchingResult", cmdresult);
							cmdmap.put("type", 2);
							cmdresults.add(cmdmap);
						}
					}
					maplist.remove(multiterm_pos);
					maplist.addAll(multiterm_pos, cmdresults);
					runCount = cmdresults.size();
					adapter.setchilddata(contents);
					Checkduplicate(maplist, "unit");
				}else{
					// A command without an arrdev list becomes one single result.
					// executeMatchingResult does nothing for it, and tapping the row later opens
					// VoiceCommandControlsActivity through OnItemClick.
					List<HashMap<String,Object>> cmdresults = new ArrayList<HashMap<String,Object>>();
					VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
					cmdresult.setIgnored(false);
					cmdresult.setSingleItem(true);
					cmdresult.setmCommand(command);
					
					HashMap<String,Object> cmdmap = new HashMap<String,Object>();
					cmdmap.put("type", 2);
					cmdmap.put("VoicePinyinMatchingResult", cmdresult);
					cmdresults.add(cmdmap);
					maplist.remove(multiterm_pos);
					maplist.addAll(multiterm_pos, cmdresults);
					adapter.setchilddata(contents);
					Checkduplicate(maplist, "command");
				}
			} else if (type.equals("systemCommand")) {
				result.setmSystemCommand((SystemCommand) resultmaps.get(position).get("systemcommand"));
				
				Checkduplicate(maplist, "systemcommand");
				
				// Marks the row as type 5, so the picture from the later trans reply is shown in
				// it.
				maplist.get(multiterm_pos).put("type", 5);
			}
			if(multiterm_pos!=-1){
				result.setSingleItem(true);
			}
			// The device branch may return a different result object, which is put back into the
			// entry here.
			if(type.endsWith("device")){
				maplist.get(multiterm_pos).put("VoicePinyinMatchingResult", result);
			}
			
			// Only the chosen entry, or the entries expanded from a chosen command, runs.
			for(int i=multiterm_pos;i<multiterm_pos+runCount;i++){
				VoicePinyinMatchingResult matchingResult = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if(matchingResult!=null && !matchingResult.isIgnored()){
					executeMatchingResult(matchingResult, dialog_loc);
				}
			}
			
			adapter.notifyDataSetChanged();
			if(dialog_loc!=-1){
				dialog_loc = -1;
			}
			selectDialog.dismiss();
		}
	};

	// 与后面重复的匹配项标记为忽略
	private void Checkduplicate (List<HashMap<String, Object>> maplist,String type){
		// list starts as a copy of maplist, and each pass drops its head, so on pass i it holds
		// maplist[i+1..]. An entry is ignored if any later entry matches it, so for unit results
		// A, B, A only the first A is ignored and the last copy stays active.
		List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		list.addAll(maplist);
		for(int i=0;i<maplist.size();i++){
			VoicePinyinMatchingResult matchingResult=null;
			VoicePinyinMatchingResult comp_result=null;
			if(type.equals("unit")){
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if(comp_result!=null){
					for(int j=0;j<list.size();j++){
						if(list.get(j).get("VoicePinyinMatchingResult")!=null){
							matchingResult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if(comp_result.getmUnit()!=null && matchingResult.getmUnit()!=null){
								// Units match on unit type and mid plus device type and devid, so
								// both units must have a device.
								if(comp_result.getmUnit().getType() == matchingResult.getmUnit().getType() && comp_result.getmUnit().getMid() == matchingResult.getmUnit().getMid() &&comp_result.getmUnit().getDevice().getType() == matchingResult.getmUnit().getDevice().getType() && comp_result.getmUnit().getDevice().getDevid() == matchingResult.getmUnit().getDevice().getDevid() ){
									comp_result.setIgnored(true);
								}
							}
						}
					}
				}
			}else if(type.equals("scene")){
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if(comp_result!=null){
					for(int j=0;j<list.size();j++){
						if(list.get(j).get("VoicePinyinMatchingResult")!=null){
							matchingResult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if(comp_result.getmScene()!=null && matchingResult.getmScene()!=null){
								// Scenes match on type and mid, devices on type and devid,
								// commands on order name and system commands on name.
								if(comp_result.getmScene().getType() == matchingResult.getmScene().getType() && comp_result.getmScene().getMid() == matchingResult.getmScene().getMid() ){
									comp_result.setIgnored(true);
								}
							}
						}
					}
				}
			}else if(type.equals("device")){
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if(comp_result!=null){
					for(int j=0;j<list.size();j++){
						if(list.get(j).get("VoicePinyinMatchingResult")!=null){
							matchingResult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if(comp_result.getmDevice()!=null && matchingResult.getmDevice()!=null){
								if(comp_result.getmDevice().getType() == matchingResult.getmDevice().getType() && comp_result.getmDevice().getDevid() == matchingResult.getmDevice().getDevid() ){
									comp_result.setIgnored(true);
								}
							}
						}
					}
				}
			}else if(type.equals("command")){
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if(comp_result!=null){
					for(int j=0;j<list.size();j++){
						if(list.get(j).get("VoicePinyinMatchingResult")!=null){
							matchingResult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if(comp_result.getmCommand()!=null && matchingResult.getmCommand()!=null){
								if(comp_result.getmCommand().getOrdername().equals(matchingResult.getmCommand().getOrdername()) ){
									comp_result.setIgnored(true);
								}
							}
						}
					}
				}
			}else if(type.equals("systemcommand")){
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if(comp_result!=null){
					for(int j=0;j<list.size();j++){
						if(list.get(j).get("VoicePinyinMatchingResult")!=null){
							matchingResult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if(comp_result.getmSystemCommand()!=null && matchingResult.getmSystemCommand()!=null){
								if(comp_result.getmSystemCommand().getName().equals(matchingResult.getmSystemCommand().getName() )){
									comp_result.setIgnored(true);
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Dialog candidates, rebuilt by LoadData for each multi-candidate result and read by itemClick
	 * by position.
	 */
	private List<HashMap<String, Object>> resultmaps;
	/**
	 * Type-7 scenes first, then type-8001 objects that are enabled. Indexes into the returned list
	 * are what the drop-down and onItemClick use.
	 */
	private List<Scene> getScenes() {
		List<Scene> sceneList = DataSupport
				.where("controller_id=? and type=?", String.valueOf(controller.getId()),"7").find(Scene.class);
		List<Scene> vobjlist = DataSupport
				.where("controller_id=? and type=? and enable=?", String.valueOf(controller.getId()),"8001","1").find(Scene.class);
		sceneList.addAll(vobjlist);
		return sceneList;
	}

	/**
	 * Requests unit info. The commandid voicesensorInfo_location_stype comes back as the msgid
	 * that drives the next step of the sync chain.
	 */
	private void getdeviceinfo(int id, int type,int location,String stype) {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.getdeviceinfo");
		iotService.putExtra("id", id);
		iotService.putExtra("type", type);
		iotService.putExtra("commandid",
				"voicesensorInfo" + "_" + location + "_" + stype);
		startService(iotService);
	}

	/**
	 * Requests a scene's relations, with a null related-device list. The ordername
	 * voicerelationlist_location_stype returns as the reply's msgid.
	 */
	private void relation(Scene scene,int location ,String stype) {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.relation");
		iotService.putExtra("scene", scene);
		iotService.putParcelableArrayListExtra("re_devices", null);
		iotService.putExtra("ordername", "voicerelationlist" + "_" + location+"_"+stype);
		startService(iotService);
	}
	/**
	 * Requests preset points. voiceget_preset_location comes back, so msgids[2] holds the scene
	 * index.
	 */
	private void preset(Scene scene,int location) {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.preset");
		iotService.putExtra("type", "get");
		iotService.putExtra("scene", scene);
		iotService.putExtra("commandid", "voiceget_preset" + "_" +location);
		startService(iotService);
	}
	
	// 6：识别结果；1001：音量；1111：播报结束
	protected void handleMsg(Message msg) {
		// Runs on bdHandler's thread, the main thread, because the handler is created while the
		// activity is being constructed.
		if (msg.what == 6) {
			RecogniserResult(msg.obj.toString());
		} else if (msg.what == 1001){
            pro_right.setProgress(msg.arg1);
            pro_left.setProgress(msg.arg1);
        }else if(msg.what == 1111){
        	// The finished utterance is the head of finishSpeak. Dropping it and calling
        	// speakResult starts the next one, so read-outs never overlap.
        	synchronized (upcomingSpeak) {
        	speakEnd = true;
        	if(finishSpeak.size()>0){
	        	finishSpeak.remove(0);
	        	speakResult();
        	}
        	}
        }
	}
	
	private void RecogniserResult(String result){

		// Parsing is limited by the current scene and device filters. autostop then resets the
		// microphone views.
		VoiceCommand vCommand = GSVoiceRecgnizer.parsingTheVoiceString(result,mscene,mdevice);
		autostop();
		// The header shows the recognised text. commandmaps and contents gain their entries
		// together, which keeps group indexes aligned.
		HashMap<String,Object> tipmap = new HashMap<String, Object>();
		tipmap.put("show", "true");
		tipmap.put("icontype", "speak");
		tipmap.put("command", vCommand.getCommandString());
		commandmaps.add(tipmap);
		
		List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
		templist.add(commandmaps.get(commandmaps.size() - 1));
		contents.add(templist);
		
		// No matches gives a type-3 header with a no-match title and a menu row. The cmd_list
		// button then refuses to add a second menu.
		if(vCommand == null || vCommand.getMarr_items().size()<=0){
			tipmap.put("type", 3);
			HashMap<String, Object> titlemap = new HashMap<String, Object>();
			titlemap.put("type", 1);
			titlemap.put("title", getString(R.string.nomatchingitems));
			contents.get(contents.size() - 1).add(titlemap);

			HashMap<String, Object> menumap = new HashMap<String, Object>();
			menumap.put("type", 3);
			contents.get(contents.size() - 1).add(menumap);
		}else{
			tipmap.put("type", 2);

			HashMap<String, Object> titlemap = new HashMap<String, Object>();
			titlemap.put("type", 1);
			titlemap.put("title", getText(R.string.recognition_result));
			contents.get(contents.size() - 1).add(titlemap);
			
			for(int i=0;i<vCommand.getMarr_items().size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Non-ignored system-command results are type 5 so they can hold a picture; other
				// results are type 2.
				if(vCommand.getMarr_items().get(i).getmSystemCommand()!=null && !vCommand.getMarr_items().get(i).isIgnored()){
					map.put("type", 5);
				}else{
					map.put("type", 2);
				}
				map.put("VoicePinyinMatchingResult", vCommand.getMarr_items().get(i));
				contents.get(contents.size() - 1).add(map);
			}
			
		}
		// The location passed is the index of the group appended above.
		executeVoiceCommand(vCommand,commandmaps.size()-1);
		adapter.setchilddata(contents);
		adapter.notifyDataSetChanged();
		list_cmdlist.setSelection(list_cmdlist.getCount());
	}

	/**
	 * Sends a pan/tilt command with auto set. The order name cameraControl does not start with
	 * "voice", so onMessage ignores its reply.
	 */
	private void sendCommand(Scene scene, int command) {
		String type = "ptz";
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", true);
		iotService.putExtra("command", command);
		iotService.putExtra("ordername", "cameraControl");
		startService(iotService);
	}

	/**
	 * Same request as sendCommand, with type "focal" and the zoom value as the command.
	 */
	private void sendZoom(Scene scene, int zoom) {
		String type = "focal";
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", true);
		iotService.putExtra("command", zoom);
		iotService.putExtra("ordername", "cameraControl");
		startService(iotService);
	}

	/**
	 * Wraps one preset in a goto request sent with type "set". Its reply, voicegoto_preset, only
	 * raises a toast on return code -2.
	 */
	private void GotoPreset(Scene scene, IotPreset preset) {
		IotPresetMain gotopreset = new IotPresetMain();
		gotopreset.setMethod("goto");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset(preset);
		gotopreset.setPresetlist(presetlist);
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.preset");
		iotService.putExtra("type", "set");
		iotService.putExtra("iotpreset", gotopreset);
		iotService.putExtra("commandid", "voicegoto_preset");
		iotService.putExtra("scene", scene);
		startService(iotService);
	}

	private void autostop() {
		// Stops the volume bars, the rings and the recogniser and restores the microphone icon.
		// The lines after the block always hide the processing ring and show the microphone
		// background.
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
		shot_an.cancel();
		img_spk_load_bg.clearAnimation();
		img_spk_load_bg.setVisibility(View.GONE);
		img_spk_bg.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, then still lets the superclass handle the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume(){ super.onResume(); }

	@Override
	protected void onPause() { super.onPause(); }

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
		// The picture file is rewritten from an empty list, so pictures from this screen do not
		// carry over to the next visit.
		if (bitmaps == null) {
			bitmaps = new ArrayList<BitmapBase64>();
		}else{
			bitmaps.clear();
		}
		// The recogniser is cancelled before release, and its queued messages are dropped, so no
		// result arrives after the screen is gone and its pool.
		myRecognizer.cancel();
		myRecognizer.release();
		bdHandler.removeCallbacksAndMessages(null);
		fixedThreadPool.shutdownNow();
		GSBitmapUtils
				.XmlFileCreator(bitmaps, "gsVoiceBitmapsTemp");
		bitmaps = null;
		super.onDestroy();
	}

	// 获取场景,设备
	private void getvobj() {
		// Asks IotService for all type-8001 objects under order name voicevobj-8001. Its vobj
		// reply is what starts the sync chain in onMessage.
		IotVobjmgr vobjmgr = new IotVobjmgr();
		IotType vobjtype = new IotType();
		vobjtype.setType(8001);
		IotTypelist deviceTypelist = new IotTypelist();
		deviceTypelist.addType(vobjtype);
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.vobj");
		iotService.putExtra("ordername", "voicevobj-8001");
		iotService.putExtra("vobj", vobjmgr);
		iotService.putExtra("method", "get");
		startService(iotService);
	}

	private boolean clicktostop = false;

	/**
	 * Working copy of the stored pictures. It is loaded, extended and written in one trans reply,
	 * then reset to null.
	 */
	private List<BitmapBase64> bitmaps = null;

	// 接收识别器与语音播报的回调消息
	Handler bdHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	handleMsg(msg);
        }

	};
	/**
	 * Read-outs waiting for a value reply, each keyed by device_id, device_type, id and type. A
	 * match moves to finishSpeak with value filled in, and finishSpeak's head is the read-out
	 * being spoken. Both lists are guarded by upcomingSpeak's lock.
	 */
	private List<HashMap<String, String>> upcomingSpeak = new ArrayList<HashMap<String,String>>();
	private List<HashMap<String, String>> finishSpeak = new ArrayList<HashMap<String,String>>();
	private Speek speek;
	/**
	 * True when nothing is being spoken. speakResult sets it false and code 1111 sets it back.
	 */
	private boolean speakEnd = true;

	@Override
	public void OnSwitchOn(Device device, Unit unit,int location) {
		sendControlUnit(unit, "1", "voicers485Control_switch_"+unit.getMid()+"_"+unit.getType()+"_"+unit.getId()+"_1"+"_"+unit.getDevice().getId()+"_"+location);
	}

	@Override
	public void OnSwitchOff(Device device, Unit unit,int location) {
		sendControlUnit(unit,"0","voicers485Control_switch_"+unit.getMid()+"_"+unit.getType()+"_"+unit.getId()+"_0"+"_"+unit.getDevice().getId()+"_"+location);
	}

	@Override
	public void OnRemoteClick(Device device, Unit ourunit) {
	}

	/**
	 * Shared slot for the Message last posted to handler. Each send assigns a new Message first.
	 */
	private Message message = null;
	
	/**
	 * Flattens every candidate list into resultmaps in a fixed order: devices, scenes, units,
	 * preset points, camera commands, commands, system commands. Each map holds the object plus a
	 * type key that itemClick branches on, and null lists are skipped.
	 */
	private void LoadData(VoicePinyinMatchingResult result){
		if(resultmaps!= null){
			resultmaps.clear();
		}else{
			resultmaps= new ArrayList<HashMap<String,Object>>();
		}
		List<Device> result_devices = result.getMarr_devices();
		List<Scene> result_scenes = result.getMarr_scenes();
		List<Unit> result_units = result.getMarr_units();
		List<PresetPoint> result_presetpoints = result.getMarr_presetPoints();
		List<CameraCommand> result_cameracommands = result.getMarr_cameraCommands();
		List<Command> result_commands = result.getMarr_commands();
		List<SystemCommand> result_systemcommandCommands = result.getMarr_systemCommands();
		
		if(result_devices!=null){
			for(int i = 0;i<result_devices.size();i++){
				HashMap<String, Object> device_map = new HashMap<String, Object>();
				device_map.put("device", result_devices.get(i));
				device_map.put("type", "device");
				
				resultmaps.add(device_map);
			}
		}
		if(result_scenes!=null){
			for(int i = 0;i<result_scenes.size();i++){
				HashMap<String, Object> scene_map = new HashMap<String, Object>();
				scene_map.put("scene", result_scenes.get(i));
				scene_map.put("type", "scene");
				
				resultmaps.add(scene_map);
			}
		}
		if(result_units!=null){
			for(int i = 0;i<result_units.size();i++){
				HashMap<String, Object> unit_map = new HashMap<String, Object>();
				unit_map.put("unit", result_units.get(i));
				unit_map.put("type", "unit");
				resultmaps.add(unit_map);
			}
		}
		if(result_presetpoints!=null){
			for(int i = 0;i<result_presetpoints.size();i++){
				HashMap<String, Object> preset_map = new HashMap<String, Object>();
				preset_map.put("presetpoint", result_presetpoints.get(i));
				preset_map.put("type", "presetpoint");
				resultmaps.add(preset_map);
			}
		}
		if(result_cameracommands!=null){
			for(int i = 0;i<result_cameracommands.size();i++){
				HashMap<String, Object> cameracommand_map = new HashMap<String, Object>();
				cameracommand_map.put("cameracommand", result_cameracommands.get(i));
				cameracommand_map.put("type", "cameracommand");
				resultmaps.add(cameracommand_map);
			}
		}
		if(result_commands!=null){
			for(int i = 0;i<result_commands.size();i++){
				HashMap<String, Object> command_map = new HashMap<String, Object>();
				command_map.put("command", result_commands.get(i));
				command_map.put("type", "command");
				resultmaps.add(command_map);
			}
		}
		if(result_systemcommandCommands!=null){
			for(int i = 0;i<result_systemcommandCommands.size();i++){
				HashMap<String, Object> systemCommand_map = new HashMap<String, Object>();
				systemCommand_map.put("systemcommand", result_systemcommandCommands.get(i));
				systemCommand_map.put("type", "systemCommand");
				resultmaps.add(systemCommand_map);
			}
		}
		resultlistadapter = new ResultListAdapter(getApplicationContext(), resultmaps,"voice");
	}
	
	/**
	 * Called with upcomingSpeak's lock held. It queues the read-out and speaks it at once if
	 * nothing else is being spoken.
	 */
	private void addSpeak(HashMap<String, String> speak){
		finishSpeak.add(speak);
    	speakResult();
	}
	
	private void speakResult(){
		// Speaks only the head, and only when idle. The head stays in the list until code 1111
		// removes it.
		if(finishSpeak.size()>0 && speakEnd){
			speakEnd = false;
			HashMap<String, String> infoHashMap = finishSpeak.get(0);
			String speakString = "实时"+","+infoHashMap.get("name")+","+infoHashMap.get("value")+infoHashMap.get("unit");
			if(GSUtil.isRobotJid(controller.getJid())){
				// For a robot controller, getEnvironmentLevel's result is split on "_" and its
				// second part is added; for "a_b", ",b" is appended.
				String [] results = GSUtil.getEnvironmentLevel(Integer.valueOf(infoHashMap.get("type")),Float.valueOf(infoHashMap.get("value")),NewVoiceCommandActivity.this).split("_");
				speakString = speakString+","+results[1];
			}
			speek.Speeking(speakString);
		}
	}
}
