/*
 * Turns speech into device actions and shows each utterance as a row in a list. The guard fragment
 * starts and stops the recognizer through childHandler; recognized text reaches RecogniserResult
 * through recogenizeHandler and is parsed against the current scene into a VoiceCommand.
 * RecogniserResult then appends one row to commandmaps and a matching child list to contents, and
 * executeVoiceCommand queues every matched item on a one-thread pool that sends orders to
 * IotService. Replies arrive as local broadcasts in onMessage, which splits the msgid on
 * underscores to find the row and entry, then updates the shown result, queues a live value for
 * speech, or stores a live image. Ambiguous matches open a SelectDeviceDialog built by LoadData;
 * contents is changed from both the UI thread and the pool thread, and upcomingSpeak is the lock
 * held around the speech queues.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ResultListAdapter;
import cn.fennenia.iot.adapter.WatchmenVoiceCommandAdapter;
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
import cn.fennenia.iot.widgets.SelectDeviceDialog;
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

public class VoiceFragment extends Fragment implements ICommandVoiceListener, OnVoiceCommandmenuListioner, IBroadcastHandler {
	/**
	 * Shows commandmaps as rows, with the entries of each row taken from contents; it is rebuilt
	 * by initdata and told about changes after every update.
	 */
	private WatchmenVoiceCommandAdapter adapter;
	private ResultListAdapter resultlistadapter;
	/**
	 * One header map per utterance. commandmaps.get(i) is the same object as
	 * contents.get(i).get(0), and i is the row number that order names carry as their location
	 * field.
	 */
	private List<HashMap<String, Object>> commandmaps = new ArrayList<>();
	/**
	 * Child entries of each row. Index 0 is the header, and the entries after it are titles, help
	 * or menu maps, or results under the key "VoicePinyinMatchingResult". The "type" key of each
	 * entry tells the adapter how to draw it.
	 */
	private List<List<HashMap<String, Object>>> contents = new ArrayList<>();
	private MessageReceiver receiver;
	private Controller controller;
	private List<Scene> scenes;
	private List<Device> devices;
	private Scene scene;
	protected MyRecognizer myRecognizer;
	private WatchmenIndexActivity mActivity;
	VoiceCommand vCommand;
	private SelectDeviceDialog selectDialog;
	/**
	 * Candidate list for the selection dialog, rebuilt by LoadData. itemClick reads it by the
	 * clicked position.
	 */
	private List<HashMap<String, Object>> resultmaps;
	/**
	 * Entry index and row of the ambiguous result the dialog is resolving, with -1 meaning none.
	 * itemClick resets dialog_loc after a choice; multiterm_pos keeps its last value.
	 */
	private int multiterm_pos = -1, dialog_loc = -1;
	private ListView list_cmdlist;
	private View layoutview;
	/**
	 * Has a single thread, so matched items and reply handling run one at a time in the order they
	 * were submitted.
	 */
	private ExecutorService fixedThreadPool;
	private AudioManager audiomanage;
	private wmOperationListener wmVoiceListener;
	/**
	 * Reused by pool tasks to post a redraw request (what 2) to handler.
	 */
	private Message message = null;
	/**
	 * Created with no looper argument, so it is bound to the thread that creates the fragment.
	 * Pool tasks post here so that adapter updates run on that thread.
	 */
	private MyHandler handler = new MyHandler();
	private Speek speek;
	private List<BitmapBase64> bitmaps = null;
	/**
	 * Speech entries waiting for a live value. Each map holds device_id, device_type, id, type,
	 * name and unit, and gains "value" when the refresh reply arrives.
	 */
	private List<HashMap<String, String>> upcomingSpeak = new ArrayList<HashMap<String, String>>();
	/**
	 * Entries ready to be spoken, played head first. The head is removed only when the speech
	 * engine reports the end of a phrase (what 1111).
	 */
	private List<HashMap<String, String>> finishSpeak = new ArrayList<HashMap<String, String>>();
	/**
	 * True when no queued phrase is playing; speakResult sets it false and what 1111 sets it true
	 * again.
	 */
	private boolean speakEnd = true;
	private RecognizerAutoStop recognizerListener;
	/**
	 * Millisecond time of the latest recognition start. It is appended to "voicecommandspeak"
	 * order names, and a reply is spoken only if its last field equals this value, so replies from
	 * earlier sessions stay silent.
	 */
	private String UTCTime;

	/**
	 * Handed to the guard fragment in onAttach. what 1 starts a recognition session and what 2
	 * stops it and unmutes music.
	 */
	public Handler childHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1://启动语音识别
					// Stamps the new session before any order for it is sent.
					UTCTime = String.valueOf(System.currentTimeMillis());
					if (speek != null) {
						speek.Stop();
					}
					// Drops queued speech from the previous command, so that old values are not
					// read out after the user speaks again.
					synchronized (upcomingSpeak) {
						if (upcomingSpeak != null) {
							upcomingSpeak.clear();
						}

						if (finishSpeak != null) {
							finishSpeak.clear();
						}
					}
					// Cancels any running session before the new start.
					myRecognizer.cancel();
					// The keys and values are passed as given to MyRecognizer.start; a
					// LinkedHashMap keeps them in insertion order.
					Map<String, Object> params = new LinkedHashMap<String, Object>();
					params.put("pid", 1536);
					params.put("decoder", 0);
					params.put("vad", "dnn");
					params.put("vad.endpoint-timeout", 2000);
					params.put("accept-audio-data", false);
					params.put("accept-audio-volume", false);
					params.put("sound_start", R.raw.bdspeech_recognition_start);
					params.put("sound_end", R.raw.bdspeech_speech_end);
					params.put("sound_error", R.raw.bdspeech_recognition_error);
					myRecognizer.start(params);
					// 静音
					audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, true);
					break;
				case 2://停止语音识别
					myRecognizer.stop();
					// 取消静音-恢复为原音量
					audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
					break;

				default:
					break;
			}
		};
	};
	/**
	 * Receives recognizer status through MessageStatusRecogListener and end-of-speech notices from
	 * Speek, which is built with this handler.
	 */
	Handler recogenizeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handleMsg(msg);
		}
	};
	/**
	 * Dispatches on msg.what. A 6 carries the recognized text in obj, a 1001 carries a volume
	 * level in arg1 for the guard fragment, a 1111 ends a spoken phrase, and a 9001 tells the
	 * guard fragment that recognition stopped on its own.
	 */
	protected void handleMsg(android.os.Message msg) {

		if (msg.what == 6) {
			RecogniserResult(msg.obj.toString());
		} else if (msg.what == 1001) {
			int progress = msg.arg1;
			wmVoiceListener.voicelevel(progress);
		} else if (msg.what == 1111) {// 上传语音结束，开始处理请求、播放结果
			synchronized (upcomingSpeak) {
				speakEnd = true;
				// The head of finishSpeak is the entry speakResult last started, so it is removed
				// before the next one is started.
				if (finishSpeak.size() > 0) {
					finishSpeak.remove(0);
					speakResult();
				}
			}
		}else if(msg.what == 9001){
			recognizerListener.onAutoStop();
		}
	}

	/**
	 * Builds a new row from the parsed command. With two matches the row becomes [header type 2,
	 * title type 1, result, result], where each result is type 5 for an active system command and
	 * type 2 otherwise. With no match it becomes [header type 3, "no matching items" title, help
	 * menu type 3].
	 */
	private void RecogniserResult(String result) {
		vCommand = GSVoiceRecgnizer.parsingTheVoiceString(result, scene, null);

		// The header shows the spoken text. Its "type" is filled in below, once it is known
		// whether anything matched.
		HashMap<String, Object> tipmap = new HashMap<>();
		tipmap.put("show", "true");tipmap.put("icontype","speak");
		tipmap.put("command", vCommand.getCommandString());
		commandmaps.add(tipmap);

		// The row starts with the same map object just added to commandmaps, which keeps the two
		// lists index-aligned.
		List<HashMap<String, Object>> templist = new ArrayList<>();
		templist.add(commandmaps.get(commandmaps.size() - 1));
		contents.add(templist);

		if (vCommand != null && vCommand.getMarr_items().size() > 0) {//有匹配结果
			tipmap.put("type", 2);
			HashMap<String, Object> titlemap = new HashMap<>();
			titlemap.put("type", 1);
			titlemap.put("title", getText(R.string.recognition_result));
			contents.get(contents.size() - 1).add(titlemap);
			for (int i = 0; i < vCommand.getMarr_items().size(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				// Type 5 marks an active system-command entry. The trans branch of onMessage
				// attaches the live image only to type-5 entries.
				if(vCommand.getMarr_items().get(i).getmSystemCommand() != null && !vCommand.getMarr_items().get(i).isIgnored()){
					map.put("type", 5);
				}else{
					map.put("type", 2);
				}
				map.put("VoicePinyinMatchingResult", vCommand.getMarr_items().get(i));
				contents.get(contents.size() -1).add(map);
			}
		} else {
			tipmap.put("type", 3);
			HashMap<String, Object> titlemap = new HashMap<>();
			titlemap.put("type", 1);
			titlemap.put("title", getString(R.string.nomatchingitems));
			contents.get(contents.size() - 1).add(titlemap);

			//无匹配结果，帮助提示
			HashMap<String, Object> menumap = new HashMap<>();
			menumap.put("type", 3);
			contents.get(contents.size() - 1).add(menumap);
		}

		// Runs after the match entries are appended above, so the pool tasks see the whole row.
		executeVoiceCommand(vCommand, commandmaps.size() - 1);

		// Redraws the list and scrolls to its end so the new row is visible.
		adapter.setchilddata(contents);
		adapter.notifyDataSetChanged();
		list_cmdlist.setSelection(list_cmdlist.getCount());
	}
	/**
	 * Requires the host to be a WatchmenIndexActivity that already holds a fragment tagged
	 * "guardfrag"; otherwise the cast or the call on a null fragment fails. That fragment receives
	 * childHandler and serves as both listeners.
	 */
	@Override
	public void onAttach(Activity activity) {
		mActivity = (WatchmenIndexActivity) activity;
		WatchmenGuardFragment guardFragment = (WatchmenGuardFragment) mActivity.getSupportFragmentManager().findFragmentByTag("guardfrag");
		guardFragment.setHandler(childHandler);
		wmVoiceListener = guardFragment;
		recognizerListener = guardFragment;
		super.onAttach(activity);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
		layoutview = inflater.inflate(R.layout.fragment_voice, container, false);
		// Recognizer callbacks are turned into messages on recogenizeHandler, so handleMsg runs on
		// the main thread.
		StatusRecogListener listener = new MessageStatusRecogListener(recogenizeHandler);
		myRecognizer = new MyRecognizer(getActivity(), listener);
		// Shuts down a pool left from an earlier view creation before a new single-thread pool
		// replaces it.
		if (fixedThreadPool != null) {
			fixedThreadPool.shutdown();
		}
		fixedThreadPool = Executors.newFixedThreadPool(1);
		audiomanage = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

		initViews(layoutview);

		// The first scene of the stored controller is the parsing context; with no scenes it stays
		// null.
		controller = SqlManager.getcontroller();
		List<Scene> scenes = controller.getScenes();
		if (scenes.size() > 0) {
			scene = scenes.get(0);
		} else {
			scene = null;
		}
		initdata(scene);

		// Listens for every action whose replies this fragment handles. onDestroy unregisters the
		// receiver.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.controlinfo");
		filter.addAction("cn.fennenia.iot.getdeviceinfo");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.relation");
		filter.addAction("cn.fennenia.iot.preset");
		filter.addAction("cn.fennenia.iot.vobj");
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.trans");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
		return layoutview;
	}

	private void initViews(View view) {
		list_cmdlist = (ListView) view.findViewById(R.id.list_cmdlist);
	}

	/**
	 * Clears both lists and seeds row 0 as a help row: a hidden header, a "click to control" title
	 * and a help entry. Row 0 holds no match result, so clicking its help entry reaches the help
	 * branch of OnItemClick.
	 */
	private void initdata(Scene scene) {
		if (commandmaps.size() != 0) {
			commandmaps.clear();
		}
		if (contents.size() != 0) {
			contents.clear();
		}
		// 帮助提示
		HashMap<String, Object> initmap = new HashMap<>();
		initmap.put("command", "初始化");initmap.put("show", "false");
		initmap.put("type", 1);initmap.put("icontype","speak");
		commandmaps.add(initmap);

		// Runs once, because commandmaps holds only the seed entry at this point.
		for (int i = 0; i < commandmaps.size(); i++) {
			List<HashMap<String, Object>> templist = new ArrayList<>();
			templist.add(commandmaps.get(i));
			contents.add(templist);
		}
		HashMap<String, Object> map = new HashMap<>();
		map.put("type", 1);
		map.put("title", getString(R.string.clicktocontrol));
		contents.get(0).add(map);
		HashMap<String, Object> map2 = new HashMap<>();
		map2.put("type", 2);
		map2.put("help", "true");
		contents.get(0).add(map2);
		// This fragment is both the item-click and the menu listener of the adapter, which gets
		// the scene current at creation time.
		adapter = new WatchmenVoiceCommandAdapter(getActivity(), commandmaps, this, this, scene);
		adapter.setchilddata(contents);
		list_cmdlist.setAdapter(adapter);
	}

	/**
	 * Handles a tap on a result entry. postion is counted after the row header, hence the +1. A
	 * non-single result opens the selection dialog; a single one is dispatched on the first of
	 * unit, command, camera command, preset or system command that is set; an ignored result does
	 * nothing. An entry without a result opens help.
	 */
	@Override
	public void OnItemClick(Scene scene, Device device, Unit unit, int postion, int location) {//语音构造的数据
		List<HashMap<String, Object>> list = contents.get(location);
		VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) list.get(postion + 1).get("VoicePinyinMatchingResult");
		if (result != null) {
			if (!result.isIgnored()) {
				// The entry and row are remembered here because the dialog reports only the
				// candidate position to itemClick.
				if (!result.isSingleItem()) {//非单一个结果，需要选择
					multiterm_pos = postion + 1;
					dialog_loc = location;
					LoadData(result);
					selectDialog = new SelectDeviceDialog(getActivity(), itemClick, resultlistadapter,
							getString(R.string.select_device));
					selectDialog.showAtLocation(layoutview.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				} else {
					if (result.getmUnit() != null) {
						// Unit types 8 and 504 go through the remote-control path with an empty
						// value; other units request a refresh. For example, row 3, position 0,
						// mid 12, type 5 and device id 7 give "voicecommand_3_0_12_5_7_single",
						// which onMessage splits into row 3, position 0, mid 12, type 5 and device
						// 7.
						if(result.getmUnit().getType()!=8 && result.getmUnit().getType()!=504){
							refresh(result.getmUnit(),"voicecommand_"+location+"_"+postion+"_"+result.getmUnit().getMid()+"_"+result.getmUnit().getType()+"_"+result.getmUnit().getDevice().getId()+"_single");
						}else{
							sendControlUnit(result.getmUnit(), "", "voiceremoteControl_"+result.getmUnit().getMid()+"_"+result.getmUnit().getType());
						}

					} else if (result.getmCommand() != null) {//命令详情界面
						// The command detail screen is found by order name.
						Intent intent = new Intent(getActivity(), VoiceCommandControlsActivity.class);
						intent.putExtra("order", result.getmCommand().getOrdername());
						startActivity(intent);
					} else if (result.getmCameraCommand() != null) {
						// Type 1 sends a rotation and type 2 a zoom; any other type sends nothing.
						if (result.getmCameraCommand().getType() == 1) {
							sendCommand(result.getmCameraCommand().getScene(), result.getmCameraCommand().getOperation());
						} else if (result.getmCameraCommand().getType() == 2) {
							sendZoom(result.getmCameraCommand().getScene(), result.getmCameraCommand().getOperation());
						}
					} else if (result.getmPresetPoint() != null) {
						IotPreset preset = new IotPreset();
						preset.setId(result.getmPresetPoint().getMid());
						preset.setName(result.getmPresetPoint().getName());
						GotoPreset(result.getmPresetPoint().getScene(), preset);
					} else if(result.getmSystemCommand() != null){
						// The pager is given the row number, which is the sceneID under which the
						// trans branch of onMessage stores this row's images in the temp file.
						Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
						intent.putExtra("location", location);
						intent.putExtra("filename", "gsVoiceBitmapsTemp.xml");
						getActivity().startActivity(intent);
					}
				}
			}
		} else {//帮助提示
			Intent intent = new Intent(getActivity(), HelpDetailActivity.class);
			intent.putExtra("question_id", 7);
			startActivity(intent);
		}
	}

	/* ---------------开关按钮的开闭--------------- */
	@Override
	public void OnSwitchOn(Device device, Unit unit, int location) {
		// The order name places the values at fixed split positions. For example, mid 12, type 3,
		// unit id 40, value 1, device id 7 and row 2 give
		// "voicers485Control_switch_12_3_40_1_7_2"; the result branch of onMessage reads mid at
		// [2], type at [3], device id at [6] and row at [7].
		sendControlUnit(unit, "1", "voicers485Control_switch_" + unit.getMid() + "_" + unit.getType() 
		+ "_" + unit.getId()+"_1_"+unit.getDevice().getId()+"_"+location);
	}

	@Override
	public void OnSwitchOff(Device device, Unit unit, int location) {
		sendControlUnit(unit, "0", "voicers485Control_switch_" + unit.getMid() + "_" + unit.getType() 
		 + "_" + unit.getId()+"_0_"+unit.getDevice().getId()+"_"+location);
	}

	@Override
	public void OnRemoteClick(Device device, Unit unit) {

	}

	@Override
	public void onManage() {
		Intent intent = new Intent(getActivity(), ManagementActivity.class);
		intent.putExtra("tag", "watchmen");
		startActivity(intent);
	}

	@Override
	public void onCustom() {
		Intent intent = new Intent(getActivity(), CommandListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onScenes() {
		Intent intent = new Intent(getActivity(), VobjsActivity.class);
		startActivity(intent);
	}
	@Override
	public void onPreset() {
		// Navigation to presets is left to the guard fragment.
		wmVoiceListener.jumpToPreset();
	}

	/**
	 * Only broadcasts whose msgid starts with "voice" are handled; the msgid is split on
	 * underscores to recover the row, entry and unit that the order name encoded.
	 */
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			final String msgid = intent.getStringExtra("msgid");
			if (msgid != null && msgid.startsWith("voice")) {//语音切换
				final String[] msgids = msgid.split("_");
				if (action.equals("cn.fennenia.iot.controlinfo")) {
					// Both controlinfo formats carry the row at index 1.
					final int location = Integer.parseInt(msgids[1]);
					if (msgid.startsWith("voicecommandspeak_")) {

						// Runs on the pool thread. It loads the stored unit by device_id, mid and
						// type, puts it into the first result of the row with the same unit and
						// device, gives its value to any queued speech entry of this session that
						// matches, and then posts a redraw.
						fixedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								// The order name is "voicecommandspeak_<row>_<mid>_<type>_<device
								// id>_single_<UTCTime>", so index 4 is the device id, index 2 the
								// mid and index 3 the type.
								List<Unit> unitlist = DataSupport.where("device_id=? and mid=? and type=?", msgids[4], msgids[2], msgids[3]).find(Unit.class);
								Unit unit_fromsql = null;
								if(unitlist.size()>0)unit_fromsql = unitlist.get(0);
								if(unit_fromsql!=null){
									List<HashMap<String, Object>> locationmaps = contents.get(location);
									int i;
									for(i=0;i<locationmaps.size();i++){
										VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) locationmaps.get(i)
												.get("VoicePinyinMatchingResult");
										if(result != null && result.getmUnit() != null){
											if(unit_fromsql.getMid() == result.getmUnit().getMid() && unit_fromsql.getType() == result.getmUnit().getType()
													&& unit_fromsql.getDevice().getDevid() == result.getmUnit().getDevice().getDevid() &&
													unit_fromsql.getDevice().getType() == result.getmUnit().getDevice().getType()){
												result.setmUnit(unit_fromsql);
												break;
											}
										}
									}
									// An entry that matches is handed to finishSpeak with its
									// value but stays in upcomingSpeak.
									synchronized (upcomingSpeak) {
										for(i=0;i<upcomingSpeak.size();i++){
											HashMap<String, String> speakMap = upcomingSpeak.get(i);
											if(Integer.valueOf(speakMap.get("device_id")) == unit_fromsql.getDevice().getDevid()
													&& Integer.valueOf(speakMap.get("device_type")) == unit_fromsql.getDevice().getType()
													&& Integer.valueOf(speakMap.get("id")) == unit_fromsql.getMid()
													&& Integer.valueOf(speakMap.get("type")) == unit_fromsql.getType()
													&& UTCTime.equals(msgids[msgids.length - 1])){
												upcomingSpeak.get(i).put("value", unit_fromsql.getCur_value());
												addSpeak(upcomingSpeak.get(i));
											}
										}
									}
									message = new Message();
									message.what = 2;
									handler.sendMessage(message);
									// Keeps the single pool thread busy for 800 ms before the next
									// queued task can start.
									try {
										Thread.sleep(800);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						});
					} else if (msgid.startsWith("voicecommand_")) {//GS485操作
						// Handled directly on the main thread. It refreshes the single entry at
						// postion + 1 in the row that OnItemClick named in the order name.
						int postion = Integer.parseInt(msgids[2]);

						List<Unit> unitlist = DataSupport.where("device_id=? and mid=? and type=?", msgids[5], msgids[3], msgids[4]).find(Unit.class);
						Unit unit_fromsql = null;
						if(unitlist.size()>0)unit_fromsql = unitlist.get(0);

						if(unit_fromsql!=null){
							// The stored unit replaces the entry's unit only if mid, type, device
							// id and device type all agree.
							VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) contents.get(location).get(postion + 1)
									.get("VoicePinyinMatchingResult");
							if(unit_fromsql.getMid() == result.getmUnit().getMid() && unit_fromsql.getType() == result.getmUnit().getType()
									&& unit_fromsql.getDevice().getDevid() == result.getmUnit().getDevice().getDevid() &&
									unit_fromsql.getDevice().getType() == result.getmUnit().getDevice().getType()){
								result.setmUnit(unit_fromsql);
							}
							adapter.setchilddata(contents);
							adapter.notifyDataSetChanged();
						}
					}
				} else if (action.equals("cn.fennenia.iot.result")) {//语音返回结果
					// A "fail" reply with code -5 shows a no-permission toast; the handling below
					// still runs.
					final IotResult message = intent.getParcelableExtra("result");
					if(message.message().equals("fail") && message.code()==-5){
						GSUtil.showToast(getActivity(), null, R.string.tip_nopermission, 2, 0);
					}

					// Replies to remote and rs485 orders, and to the exact id "voicevobj-8001",
					// are handled here. Only rs485 replies update a row, and "voicevobj-8001"
					// causes no redraw.
					if (msgid.startsWith("voiceremote")||msgid.startsWith("voicers485")||msgid.equals("voicevobj-8001")) {
						if (!msgid.startsWith("voiceremote") && !msgid.equals("voicevobj-8001")){
							// Uses the positions shown on OnSwitchOn: index 6 is the device id, 3
							// the type and 2 the mid.
							List<Unit> op_units = DataSupport.where("device_id=? and type=? and mid=?",msgids[6],msgids[3],msgids[2]).find(Unit.class);
							Unit acquire_unit = null;
							if(op_units.size() > 0){
								acquire_unit = op_units.get(0);
							}
							List<HashMap<String, Object>> maps = contents.get(Integer.parseInt(msgids[7]));
							// Every result is reset to operation -1 until the first one whose unit
							// has the same type and mid, which also gets the stored value and
							// name; results after it keep their operation.
							for(int i=0;i<maps.size();i++){
								if(maps.get(i).get("VoicePinyinMatchingResult") != null){
									VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) maps.get(i).get("VoicePinyinMatchingResult");
									result.setOperation(-1);
									if(result.getmUnit() != null && acquire_unit != null){
										if(result.getmUnit().getType() == acquire_unit.getType() && result.getmUnit().getMid() == acquire_unit.getMid()){
											result.getmUnit().setCur_value(acquire_unit.getCur_value());
											result.getmUnit().setName(acquire_unit.getName());
											break;
										}}
								}
							}
						}
						if(!msgid.equals("voicevobj-8001")){
							adapter.setchilddata(contents);
							adapter.notifyDataSetChanged();
						}
					}
				}else if("cn.fennenia.iot.error".equals(action)){
					// Code 503 shows a toast saying the controller is offline; other codes are
					// ignored.
					int code = intent.getIntExtra("code", -1);
					if (code == 503) {
						GSUtil.showToast(getActivity(), "控制器不在线", 0, 2, 1);
					}
				}else if("cn.fennenia.iot.trans".equals(action)){//实时图片
					// The order name is "voicegetrealimg_<scene id>_<scene type>_<row>", so index
					// 3 is the row. For example, "voicegetrealimg_5_1_4" targets row 4.
					int location = Integer.parseInt(msgids[3]);
					IotTrans iotTrans = intent.getParcelableExtra("trans");
					String base64Str = iotTrans.getBase64();
					
					//存档数据
					try {
						// The archive is read back first so the new image is appended. If parsing
						// fails, bitmaps stays null and a fresh list is started below.
						bitmaps = GSBitmapUtils.parser(Environment.getExternalStorageDirectory()+"/gsiot/gsVoiceBitmapsTemp.xml");
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(bitmaps == null)bitmaps = new ArrayList<BitmapBase64>();
					BitmapBase64 base64 = new BitmapBase64();
					base64.setBase64(base64Str);
					base64.setController(controller.getJid());
					base64.setUsername("");
					base64.setSceneID(location+"");
					// The image is stored with the row number as its sceneID, which is how the
					// image pager selects this row's images.
					bitmaps.add(base64);
					GSBitmapUtils.XmlFileCreator(bitmaps, "gsVoiceBitmapsTemp");
					bitmaps = null;
					
					Bitmap bmp = GSUtil.base64ToBitmap(base64Str);
					// Every type-5 entry in the row gets the decoded bitmap.
					for(int i=0;i<contents.get(location).size();i++){
						if(contents.get(location).get(i).get("type").equals(5)){
							contents.get(location).get(i).put("bitmap", bmp);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Called with upcomingSpeak held, so the queue changes and speakEnd stay consistent with
	 * handleMsg.
	 */
	private void addSpeak(HashMap<String, String> speak){
		finishSpeak.add(speak);
		speakResult();
	}
	
	/**
	 * Speaks the head of finishSpeak only when nothing is playing and a Speek exists; after
	 * onPause it is null and entries wait. The phrase is "实时," plus name, value and unit, and for
	 * robot controllers also the second "_"-separated field of the environment level. This
	 * requires "value" to parse as a float and "type" as an integer.
	 */
	private void speakResult(){
		if(finishSpeak.size() > 0){
			if (speakEnd == true && speek != null) {
				speakEnd = false;
				HashMap<String, String> infoHashMap = finishSpeak.get(0);
				String speakString = "实时," + infoHashMap.get("name") + "," + infoHashMap.get("value") + infoHashMap.get("unit");
				if (GSUtil.isRobotJid(controller.getJid())) {
					String[] results = GSUtil.getEnvironmentLevel(Integer.valueOf(infoHashMap.get("type")), Float.valueOf(infoHashMap.get("value")),
							getActivity()).split("_");
					speakString += ("," + results[1]);
				}
				speek.Speeking(speakString);
			}
		}
	}

	/**
	 * Flattens the candidates in a fixed order: devices, scenes, units, presets, camera commands,
	 * commands, then system commands. Each map holds "type" with the kind's name and a key of that
	 * same name holding the object, which itemClick reads back by position. Null lists are
	 * skipped, and a new adapter is built every time.
	 */
	private void LoadData(VoicePinyinMatchingResult result) {
		if (resultmaps != null) {
			resultmaps.clear();
		} else {
			resultmaps = new ArrayList<>();
		}
		List<Device> result_devices = result.getMarr_devices();
		List<Scene> result_scenes = result.getMarr_scenes();
		List<Unit> result_units = result.getMarr_units();
		List<PresetPoint> result_presetpoints = result.getMarr_presetPoints();
		List<CameraCommand> result_cameracommands = result.getMarr_cameraCommands();
		List<Command> result_commands = result.getMarr_commands();
		List<SystemCommand> result_systemcommandCommands = result.getMarr_systemCommands();

		if (result_devices != null) {
			for (int i = 0; i < result_devices.size(); i++) {
				HashMap<String, Object> device_map = new HashMap<>();
				device_map.put("device", result_devices.get(i));
				device_map.put("type", "device");
				resultmaps.add(device_map);
			}
		}
		if (result_scenes != null) {
			for (int i = 0; i < result_scenes.size(); i++) {
				HashMap<String, Object> scene_map = new HashMap<>();
				scene_map.put("scene", result_scenes.get(i));
				scene_map.put("type", "scene");
				resultmaps.add(scene_map);
			}
		}
		if (result_units != null) {
			for (int i = 0; i < result_units.size(); i++) {
				HashMap<String, Object> unit_map = new HashMap<>();
				unit_map.put("unit", result_units.get(i));
				unit_map.put("type", "unit");
				resultmaps.add(unit_map);
			}
		}
		if (result_presetpoints != null) {
			for (int i = 0; i < result_presetpoints.size(); i++) {
				HashMap<String, Object> preset_map = new HashMap<>();
				preset_map.put("presetpoint", result_presetpoints.get(i));
				preset_map.put("type", "presetpoint");
				resultmaps.add(preset_map);
			}
		}
		if (result_cameracommands != null) {
			for (int i = 0; i < result_cameracommands.size(); i++) {
				HashMap<String, Object> cameracommand_map = new HashMap<>();
				cameracommand_map.put("cameracommand", result_cameracommands.get(i));
				cameracommand_map.put("type", "cameracommand");
				resultmaps.add(cameracommand_map);
			}
		}
		if (result_commands != null) {
			for (int i = 0; i < result_commands.size(); i++) {
				HashMap<String, Object> command_map = new HashMap<>();
				command_map.put("command", result_commands.get(i));
				command_map.put("type", "command");
				resultmaps.add(command_map);
			}
		}
		if(result_systemcommandCommands != null){
			for(int i =0;i<result_systemcommandCommands.size();i++){
				HashMap<String, Object> systemcommand_map = new HashMap<>();
				systemcommand_map.put("systemcommand", result_systemcommandCommands.get(i));
				systemcommand_map.put("type", "systemcommand");
				resultmaps.add(systemcommand_map);
			}
		}
		resultlistadapter = new ResultListAdapter(getActivity(), resultmaps,"voice");
	}

	/**
	 * Asks IotService to read a unit's current value. The order name uses the same underscore
	 * layout that onMessage later splits from the reply msgid.
	 */
	private void refresh(Unit unit, String ordername) {
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("ordername", ordername);
		getActivity().startService(iotService);
	}

	/**
	 * Same action as refresh, but it also carries the value to set. Remote-control units are sent
	 * with an empty value.
	 */
	private void sendControlUnit(Unit unit, String value, String Ordername) {
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("cur_value", value);
		iotService.putExtra("ordername", Ordername);
		getActivity().startService(iotService);
	}

	/** 设置摄像机的旋转 */
	private void sendCommand(Scene scene, int command) {
		// Sends the rotation step as "command" with type "ptz" and auto set to true.
		String type = "ptz";
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", true);
		iotService.putExtra("command", command);
		iotService.putExtra("ordername", "cameraControl");
		getActivity().startService(iotService);
	}

	/** 设置摄像机的焦距 */
	private void sendZoom(Scene scene, int zoom) {
		// Same as sendCommand, except that the type is "focal" and the value is the zoom step.
		String type = "focal";
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", true);
		iotService.putExtra("command", zoom);
		iotService.putExtra("ordername", "cameraControl");
		getActivity().startService(iotService);
	}

	/**
	 * Wraps one preset in a "goto" preset list and sends it to IotService under a fixed command
	 * id.
	 */
	private void GotoPreset(Scene scene, IotPreset preset) {
		IotPresetMain gotopreset = new IotPresetMain();
		gotopreset.setMethod("goto");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset(preset);
		gotopreset.setPresetlist(presetlist);
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.preset");
		iotService.putExtra("type", "set");
		iotService.putExtra("iotpreset", gotopreset);
		iotService.putExtra("commandid", "voicegoto_preset");
		iotService.putExtra("scene", scene);
		getActivity().startService(iotService);
	}

	/**
	 * Applies the chosen candidate to the ambiguous result at (dialog_loc, multiterm_pos), marks
	 * earlier duplicates in the row as ignored, makes the result single, then runs every
	 * non-ignored result in the row again and closes the dialog.
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			List<HashMap<String, Object>> maplist = contents.get(dialog_loc);
			VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) maplist.get(multiterm_pos).get("VoicePinyinMatchingResult");

			String type = (String) resultmaps.get(position).get("type");
			// GSVoiceRecgnizer may return a different result object, which is why it is put back
			// into the row below.
			if (type.equals("device")) {
				result.setmDevice((Device) resultmaps.get(position).get("device"));
				// 单独处理设备下的控制单元
				result = GSVoiceRecgnizer.getOperationUnitInDeviceWithResult(result);
				// Checkduplicate ignores every earlier entry that targets the same item, so each
				// target is run only once by the loop below.
				Checkduplicate(maplist, "device");
			} else if (type.equals("scene")) {
				result.setmScene((Scene) resultmaps.get(position).get("scene"));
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
				// A command bound to devices is expanded into one single unit result per binding.
				// Bindings whose device id and device type match no device of this controller are
				// skipped.
				Command command = (Command) resultmaps.get(position).get("command");
				if(command.getArrdev()!=null&&!command.getArrdev().equals("")&&!command.getArrdev().equals("[]")){
					List<HashMap<String, Object>> cmdresults = new ArrayList<>();
					List<HashMap<String, String>> listmap = ChineseLetter.toHashMap(command.getArrdev());
					devices = DataSupport.where("controller_id=?",controller.getId()+"").find(Device.class);
					for(int i=0;i<listmap.size();i++){
						VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
						int unittype = Integer.valueOf(listmap.get(i).get("type"));
						Device device = null;
						for(int j=0;j<devices.size();j++){
							if(devices.get(j).getDevid()==Integer.parseInt(listmap.get(i).get("dev_id"))
									&&devices.get(j).getType()==Integer.parseInt(listmap.get(i).get("dev_type"))){
								device = devices.get(j);
								break;
							}
						}
						if (device == null && unittype != -2)
							continue;
						// Units other than types 8 and 504 take their mid, name and value from the
						// address fields; types 8 and 504 take them from the button fields.
						if(unittype!=8 && unittype!=504){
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
							HashMap<String, Object> cmdmap = new HashMap<>();
							cmdmap.put("VoicePinyinMatchingResult", cmdresult);
							cmdmap.put("type", 2);
							cmdresults.add(cmdmap);
						}else{
							Unit cmdunit = new Unit();
							cmdunit.setMid(Integer.valueOf(listmap.get(i).get("button_code")));
							cmdunit.setName(listmap.get(i).get("button_name"));
							cmdunit.setType(unittype);
							cmdunit.setDevice(device);
							cmdresult.setIgnored(false);
							cmdresult.setSingleItem(true);
							cmdresult.setmUnit(cmdunit);
							HashMap<String, Object> cmdmap = new HashMap<>();
							cmdmap.put("type", 2);
							cmdmap.put("VoicePinyinMatchingResult", cmdresult);
							cmdresults.add(cmdmap);
						}
					}
					// The command entry is replaced in place by its expansion. For example,
					// [header, title, A, cmd, B] with multiterm_pos 3 and two bindings becomes
					// [header, title, A, u1, u2, B].
					maplist.remove(multiterm_pos);
					maplist.addAll(multiterm_pos, cmdresults);
					adapter.setchilddata(contents);
					Checkduplicate(maplist, "unit");
				}else{
					// A command with no bindings is replaced by a single result holding only the
					// command; executeMatchingResult sends nothing for such a result.
					List<HashMap<String, Object>> cmdresults = new ArrayList<>();
					VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
					cmdresult.setIgnored(false);
					cmdresult.setSingleItem(true);
					cmdresult.setmCommand(command);
					HashMap<String, Object> cmdmap = new HashMap<>();
					cmdmap.put("type", 2);
					cmdmap.put("VoicePinyinMatchingResult", cmdresult);
					cmdresults.add(cmdmap);
					maplist.remove(multiterm_pos);
					maplist.addAll(multiterm_pos, cmdresults);
					adapter.setchilddata(contents);
					Checkduplicate(maplist, "command");
				}
				
			}else if(type.equals("systemcommand")){
				result.setmSystemCommand((SystemCommand) resultmaps.get(position).get("systemcommand"));
				Checkduplicate(maplist, "systemcommand");
				// Type 5 lets the live-image reply attach its bitmap to this entry.
				maplist.get(multiterm_pos).put("type", 5);
			}

			// Makes the chosen result single so that executeMatchingResult acts on it.
			if (multiterm_pos != -1) {
				result.setSingleItem(true);
			}
			
			// For the fixed set of type names this matches only "device".
			if(type.endsWith("device")){
				maplist.get(multiterm_pos).put("VoicePinyinMatchingResult", result);
			}
			// Results that already ran at recognition time are sent again, together with the one
			// just chosen.
			for (int i = 0; i < maplist.size(); i++) {
				VoicePinyinMatchingResult temp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if (temp_result != null) {
					if (!temp_result.isIgnored()) {
						executeMatchingResult(temp_result, dialog_loc);
					}
				}
			}
			adapter.notifyDataSetChanged();

			// Clears the row selection; multiterm_pos keeps its value.
			if (dialog_loc != -1) dialog_loc = -1;
			selectDialog.dismiss();
		}
	};

	/**
	 * For each entry i, compares it with every later entry on the field chosen by type, and marks
	 * entry i ignored if any later entry targets the same item, so the last occurrence survives.
	 * For example, [X unit 3/12, Y, X' unit 3/12] leaves X ignored and X' active. Any other type
	 * changes nothing.
	 */
	private void Checkduplicate(List<HashMap<String, Object>> maplist, String type) {
		List<HashMap<String, Object>> list = new ArrayList<>();
		VoicePinyinMatchingResult nextresult;
		VoicePinyinMatchingResult comp_result;
		list.addAll(maplist);
		if (type.equals("unit")) {
			for (int i = 0; i < maplist.size(); i++) {
				// Removing the head on each pass leaves list holding exactly the entries after
				// index i.
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if (comp_result != null) {
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("VoicePinyinMatchingResult") != null) {
							nextresult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if (comp_result.getmUnit() != null && nextresult.getmUnit() != null &&
									comp_result.getmUnit().getType() == nextresult.getmUnit().getType()
									&& comp_result.getmUnit().getMid() == nextresult.getmUnit().getMid()
									&& comp_result.getmUnit().getDevice().getType() == nextresult.getmUnit().getDevice().getType()
									&& comp_result.getmUnit().getDevice().getDevid() == nextresult.getmUnit().getDevice().getDevid()) {
								comp_result.setIgnored(true);
							}
						}
					}
				}
			}
		} else if (type.equals("scene")) {
			for (int i = 0; i < maplist.size(); i++) {
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if (comp_result != null) {
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("VoicePinyinMatchingResult") != null) {
							nextresult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if (comp_result.getmScene() != null && nextresult.getmScene() != null &&
									comp_result.getmScene().getType() == nextresult.getmScene().getType()
									&& comp_result.getmScene().getMid() == nextresult.getmScene().getMid()) {
								comp_result.setIgnored(true);
							}
						}
					}
				}
			}
		} else if (type.equals("device")) {
			for (int i = 0; i < maplist.size(); i++) {
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if (comp_result != null) {
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("VoicePinyinMatchingResult") != null) {
							nextresult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if (comp_result.getmDevice() != null && nextresult.getmDevice() != null &&
									comp_result.getmDevice().getType() == nextresult.getmDevice().getType()
									&& comp_result.getmDevice().getDevid() == nextresult.getmDevice().getDevid()) {
								comp_result.setIgnored(true);
							}
						}
					}
				}
			}
		}else if(type.equals("command")){
			for (int i = 0; i < maplist.size(); i++) {
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if (comp_result != null) {
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("VoicePinyinMatchingResult") != null) {
							nextresult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if (comp_result.getmCommand() != null && nextresult.getmCommand() != null &&
									comp_result.getmCommand().getOrdername().equals(nextresult.getmCommand().getOrdername())) {
								comp_result.setIgnored(true);
							}
						}
					}
				}
			}
		}else if(type.equals("systemcommand")){
			for (int i = 0; i < maplist.size(); i++) {
				list.remove(0);
				comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
				if (comp_result != null) {
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("VoicePinyinMatchingResult") != null) {
							nextresult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
							if (comp_result.getmSystemCommand() != null && nextresult.getmSystemCommand() != null &&
									comp_result.getmSystemCommand().getName().equals(nextresult.getmSystemCommand().getName())) {
								comp_result.setIgnored(true);
							}
						}
					}
				}
			}
		}
	}

	/* ---------------语音命令操作--------------- */

	private void executeVoiceCommand(final VoiceCommand mVoiceCommand, final int location) {
		// singleAll ends false as soon as one item is single, so "请选择" is spoken only when every
		// item still needs a choice, "好的" when at least one can run at once, and "无匹配内容" when
		// nothing matched.
		boolean singleAll = true;
		for (int i = 0; i < mVoiceCommand.getMarr_items().size(); i++) {
			if (mVoiceCommand.getMarr_items().get(i).isSingleItem()) {
				singleAll = false;
				break;
			}
		}
		// The engine is created lazily and again after onPause has released it. It reports the end
		// of each phrase to recogenizeHandler.
		if (speek == null) {
			speek = new Speek(getActivity(), recogenizeHandler);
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
		// Each item is run on the pool thread. Items whose unit GSUtil.checkUnitToSpeak reports
		// are queued for speech before their refresh is sent, so the reply can find the queued
		// entry.
		for (int i = 0; i < mVoiceCommand.getMarr_items().size(); i++) {
			final int index = i;
			fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					VoicePinyinMatchingResult mMatchingResult = mVoiceCommand.getMarr_items().get(index);
					if (!mMatchingResult.isIgnored()) {
						HashMap<String, String> speakMap = GSUtil.checkUnitToSpeak(mMatchingResult.getmUnit());
						if(speakMap != null){
							synchronized (upcomingSpeak) {
								upcomingSpeak.add(speakMap);
							}
						}
					}
					executeMatchingResult(mMatchingResult, location);
				}
			});
		}
	}

	/**
	 * Sends non-ignored single results and leaves non-single results for the dialog. The unit,
	 * camera, command, preset and system-command checks are independent, so a result carrying
	 * several of them runs each in turn.
	 */
	private void executeMatchingResult(final VoicePinyinMatchingResult mMatchingResult, final int location) {
		if (!mMatchingResult.isIgnored()) {
			if (mMatchingResult.isSingleItem()) {
				if (mMatchingResult.getmUnit() != null) {
					final Unit mUnit = mMatchingResult.getmUnit();
					// Types 8 and 504 use the remote order; a switch (type 3) sends its operation
					// as the value; any other unit requests a refresh.
					if(mUnit.getType() != 8  && mUnit.getType() != 504){
						if(mUnit.getType() == 3){
							sendControlUnit(mUnit, mMatchingResult.getOperation()+"", 
									"voicers485Control_switch_" + mUnit.getMid() + "_" + mUnit.getType() 
									 + "_" + mUnit.getId()+"_"+mMatchingResult.getOperation()
									+"_"+mUnit.getDevice().getId()+"_"+location);
						}else{
							// For example, row 2, mid 12, type 5, device id 7 and UTCTime T give
							// "voicecommandspeak_2_12_5_7_single_T". onMessage reads row [1], mid
							// [2], type [3], device [4] and compares T with the last field.
							refresh(mUnit,"voicecommandspeak_"+location+"_"+mUnit.getMid()+"_"+mUnit.getType()+"_"+mUnit.getDevice().getId()+"_single"+"_"+UTCTime);
						}
					}else{
						sendControlUnit(mMatchingResult.getmUnit(), "", "voiceremoteControl_"+mMatchingResult.getmUnit().getMid()+"_"+mMatchingResult.getmUnit().getType());
					}
				}
				if (mMatchingResult.getmCameraCommand() != null) {
					if (mMatchingResult.getmCameraCommand().getType() == 1) {
						sendCommand(mMatchingResult.getmCameraCommand().getScene(), mMatchingResult.getmCameraCommand().getOperation());
					} else if (mMatchingResult.getmCameraCommand().getType() == 2) {
						sendZoom(mMatchingResult.getmCameraCommand().getScene(), mMatchingResult.getmCameraCommand().getOperation());
					}
				}
				if (mMatchingResult.getmCommand() != null) {
					Command command = mMatchingResult.getmCommand();
					// Expands a command bound to devices. Bindings without a matching device are
					// skipped, except type -2, which is kept even without a device.
					if(command.getArrdev()!=null&&!command.getArrdev().equals("")&&!command.getArrdev().equals("[]")){
						List<HashMap<String, Object>> cmdresults = new ArrayList<>();
						List<HashMap<String, String>> listmap = ChineseLetter.toHashMap(command.getArrdev());
						devices = DataSupport.where("controller_id=?",controller.getId()+"").find(Device.class);
						for(int i=0;i<listmap.size();i++){
							VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
							int unittype = Integer.valueOf(listmap.get(i).get("type"));
							Device device = null;
							int j;
							for(j=0;j<devices.size();j++){
								if(devices.get(j).getDevid()==Integer.parseInt(listmap.get(i).get("dev_id"))
										&&devices.get(j).getType()==Integer.parseInt(listmap.get(i).get("dev_type"))){
									device = devices.get(j);
									break;
								}
							}
							if (device == null && unittype != -2)
								continue;
							if(unittype!=8 && unittype!=504){
								// A type -2 binding becomes a preset point whose id is the button
								// code, on the scene whose mid and type equal the binding's dev_id
								// and dev_type; the scene stays null if none matches.
								if(unittype == -2){
									scenes = DataSupport.where("controller_id=?",controller.getId()+"").find(Scene.class);
									Scene scene = null;
									for(j=0;j<scenes.size();j++){
										if(scenes.get(j).getMid()==Integer.parseInt(listmap.get(i).get("dev_id"))
												&&scenes.get(j).getType()==Integer.parseInt(listmap.get(i).get("dev_type"))){
											scene = scenes.get(j);
											break;
										}}
									PresetPoint cmdpreset = new PresetPoint();
									cmdpreset.setMid(Integer.valueOf(listmap.get(i).get("button_code")));
									cmdpreset.setName(listmap.get(i).get("button_name"));
									cmdpreset.setScene(scene);
									cmdresult.setIgnored(false);
									cmdresult.setSingleItem(true);
									cmdresult.setmPresetPoint(cmdpreset);
						
									HashMap<String, Object> cmdmap = new HashMap<>();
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
									HashMap<String, Object> cmdmap = new HashMap<>();
									cmdmap.put("VoicePinyinMatchingResult", cmdresult);
									cmdmap.put("type", 2);
									cmdresults.add(cmdmap);
									// Expanded units are queued for speech here, because
									// executeVoiceCommand queued only the items it was given.
									HashMap<String, String> speakMap = GSUtil.checkUnitToSpeak(cmdunit);
									if(speakMap != null){
										synchronized (upcomingSpeak) {
											upcomingSpeak.add(speakMap);
										}
									}
								}
								
							}else{
								Unit cmdunit = new Unit();
								cmdunit.setMid(Integer.valueOf(listmap.get(i).get("button_code")));
								cmdunit.setName(listmap.get(i).get("button_name"));
								cmdunit.setType(unittype);
								cmdunit.setDevice(device);
								cmdresult.setIgnored(false);
								cmdresult.setSingleItem(true);
								cmdresult.setmUnit(cmdunit);
								HashMap<String, Object> cmdmap = new HashMap<>();
								cmdmap.put("type", 2);
								cmdmap.put("VoicePinyinMatchingResult", cmdresult);
								cmdresults.add(cmdmap);
							}
						}
						// pos is the entry in the row holding this command's result. That entry is
						// replaced by the expanded list, and then every non-ignored result in the
						// row is executed again.
						List<HashMap<String, Object>> temp = contents.get(location);
						int i,pos = -1;
						for(i=0;i<temp.size();i++){
							if(temp.get(i).get("VoicePinyinMatchingResult")==mMatchingResult){
								pos = i;
							}
						}
						if(pos!=-1){
							temp.remove(pos);
							temp.addAll(pos, cmdresults);
						}
						// Posted through handler because this method may run on the pool thread.
						message = new Message();
						message.what = 2;
						handler.sendMessage(message);
						// Only the expanded results run; the others in the group have run already.
						for(i=0;i<cmdresults.size();i++){
							VoicePinyinMatchingResult temp_result = (VoicePinyinMatchingResult) cmdresults.get(i).get("VoicePinyinMatchingResult");
							if (temp_result != null) {
								if (!temp_result.isIgnored()) {
									executeMatchingResult(temp_result, location);
								}
							}
						}
					}
				}
				if (mMatchingResult.getmPresetPoint() != null) {
					IotPreset preset = new IotPreset();
					preset.setId(mMatchingResult.getmPresetPoint().getMid());
					preset.setName(mMatchingResult.getmPresetPoint().getName());
					GotoPreset(mMatchingResult.getmPresetPoint().getScene(), preset);
				}
				// Asks for a live image of the current scene. The reply arrives as
				// "cn.fennenia.iot.trans" with this location at the end of the order name.
				if(mMatchingResult.getmSystemCommand() != null){
					Scene currentScene = mMatchingResult.getcurrentScene();
					Intent intent = new Intent(getActivity(), IotService.class);
					intent.setAction("cn.fennenia.iot.trans");
					intent.putExtra("scene", currentScene);
					intent.putExtra("size", "nm");
					intent.putExtra("ordername", "voicegetrealimg_"+currentScene.getId()+"_"+currentScene.getType()+"_"+location);
					getActivity().startService(intent);
				}
			} else {
				if(upcomingSpeak.size() > 0){
				}
			}
		}
	}

	/**
	 * Unmutes music, releases the recognizer, drops queued recognizer messages, stops the pool and
	 * unregisters the receiver. It also writes an empty list to the temp image file so stored
	 * images do not outlive the fragment, then lets the guard fragment reset its view.
	 */
	@Override
	public void onDestroy() {
		audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
		myRecognizer.release();
		// A recognizer result still queued would run on the stopped pool.
		recogenizeHandler.removeCallbacksAndMessages(null);
		if (fixedThreadPool != null) {
			fixedThreadPool.shutdown();
		}
		if(receiver!=null){
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
			receiver = null;
		}
		if(bitmaps == null){
			bitmaps = new ArrayList<BitmapBase64>();
		}else{
			bitmaps.clear();
		}
		GSBitmapUtils.XmlFileCreator(bitmaps, "gsVoiceBitmapsTemp");
		bitmaps = null;
		wmVoiceListener.onResetView();
		super.onDestroy();
	}

	/**
	 * Redraws the list on its own thread when a pool task posts what 2; other messages are
	 * ignored.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 2) {
				adapter.setchilddata(contents);
				adapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Stops listening and releases the speech engine. While speek is null, speakResult does
	 * nothing; executeVoiceCommand builds a new engine.
	 */
	@Override
	public void onPause() {
		myRecognizer.stop();
		if (speek != null) {
			speek.Destory();
			speek = null;
		}
		speek = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		// Reloads the controller and first scene so the next parse uses current data. The adapter
		// keeps the scene it was given in initdata.
		controller = SqlManager.getcontroller();
		List<Scene> scenes = controller.getScenes();
		if (scenes.size() > 0) {
			scene = scenes.get(0);
		} else {
			scene = null;
		}
		super.onResume();
	}

	/**
	 * Implemented by the fragment tagged "guardfrag". This class calls voicelevel, jumpToPreset
	 * and onResetView on it.
	 */
	public interface wmOperationListener {
		public void onStopListener();
		public void voicelevel(int level);
		public void jumpToPreset();
		public void onResetView();
	}
	/**
	 * Called when the recognizer reports what 9001.
	 */
	public interface RecognizerAutoStop{
		public void onAutoStop();
	}
}
