/*
 * Runs a voice-control session. While the activity is in front it holds a dim-screen wake lock and
 * listens for a wake word. Each wake-up starts speech recognition, and the recognized text is
 * turned into unit, camera, combination, preset and system requests sent to IotService as intents.
 * Each recognition appends one row to contents, and that row's index (location) is written into
 * order names so replies handled in onMessage can find and update it. Command work runs in order
 * on one worker thread, while the speech queues upcomingSpeak and finishSpeak are changed only on
 * the main thread through the handler. Sensor readings are spoken one at a time, gated by
 * speakEnd.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.IStatus;
import cn.fennenia.iot.handler.IWakeupListener;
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
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.MessageStatusRecogListener;
import cn.fennenia.iot.util.MyRecognizer;
import cn.fennenia.iot.util.MyWakeup;
import cn.fennenia.iot.util.RecogWakeupListener;
import cn.fennenia.iot.util.Speek;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.util.StatusRecogListener;
import cn.fennenia.iot.widgets.WakeupTipFragment;
import cn.fennenia.iot.xmpp.IotPreset;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotPresetlist;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.crud.DataSupport;

/**
 * onMessage is the IBroadcastHandler entry for replies, and it acts only on msgids that start with
 * wakeup. onClick serves the close, help and logo buttons.
 */
public class WakeUpActivity extends Activity implements IStatus,
		IBroadcastHandler, View.OnClickListener {
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so the screen stays lit
	 * only while this activity is resumed.
	 */
	private PowerManager.WakeLock m_wklk = null;

	/**
	 * Rebuilt on every onResume and released on every onPause; null until the first onResume.
	 */
	private MyRecognizer myRecognizer;
	private MyWakeup myWakeup;
	private MessageReceiver receiver;
	private int backTrackInMs = 1500;
	/**
	 * One row per recognition, in arrival order; a row's index is the location carried in order
	 * names. Index 0 of each row is the prompt entry, followed by a title entry and the match or
	 * menu entries, which later steps update in place or replace.
	 */
	private List<List<HashMap<String, Object>>> contents = new ArrayList<List<HashMap<String, Object>>>();
	/**
	 * Prompt entries, one per recognition; it grows in step with contents, so commandmaps.size() -
	 * 1 is also the index of the newest contents row.
	 */
	private List<HashMap<String, Object>> commandmaps = new ArrayList<HashMap<String, Object>>();
	/**
	 * Sensor readings waiting for a refresh reply to supply their value; cleared at each wake-up.
	 */
	private List<HashMap<String, String>> upcomingSpeak = new ArrayList<HashMap<String, String>>();
	/**
	 * Readings ready to speak; the head is the one being spoken and is removed only when message
	 * 1111 arrives.
	 */
	private List<HashMap<String, String>> finishSpeak = new ArrayList<HashMap<String, String>>();
	private Speek speek;
	/**
	 * True while nothing is being spoken; speakResult sets it false and message 1111 sets it true
	 * again, which keeps speech to one reading at a time.
	 */
	private boolean speakEnd = true;
	/**
	 * Single thread, so command tasks and refresh-reply handling run one at a time in the order
	 * they were submitted.
	 */
	private ExecutorService fixedThreadPool;
	private Scene scene;
	private Controller controller;
	private List<Scene> scenes;
	private List<Device> devices;
	/**
	 * Set from System.currentTimeMillis() at each wake-up and appended to refresh order names; a
	 * reply whose last field differs belongs to an earlier wake-up and is not spoken.
	 */
	private String UTCTime; // 命令语时间

	private WakeupTipFragment TipDialog;
	private ImageView wakeup_circle, img_G;
	private ImageView close;
	private ImageView question;
	private ImageView circle_bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wakeup);
		// Both extras may be absent: the controller then falls back to SqlManager, while a null
		// scene is passed unchanged to the voice parser.
		controller = getIntent().getParcelableExtra("controller");
		scene = getIntent().getParcelableExtra("scene");

		if (controller == null) {
			controller = SqlManager.getcontroller();
		}

		fixedThreadPool = Executors.newFixedThreadPool(1);
		initViews();
		GSUtil.setImageViewColor(circle_bg,
				getResources().getColor(R.color.wakeupCircleBGColor));
		speek = new Speek(this, handler);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		m_wklk = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cn");

		// The receiver stays registered for these actions until onDestroy, so replies can arrive
		// during any part of the session.
		receiver = new MessageReceiver(WakeUpActivity.this);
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
		LocalBroadcastManager.getInstance(WakeUpActivity.this).registerReceiver(
				receiver, filter);
	}

	/**
	 * Must run before any code touches wakeup_circle or circle_bg; the close, question and logo
	 * views all route their clicks to onClick.
	 */
	private void initViews() {
		circle_bg = (ImageView) findViewById(R.id.circle_bg);
		wakeup_circle = (ImageView) findViewById(R.id.wakeup_circle);
		close = (ImageView) findViewById(R.id.wakeup_close);
		question = (ImageView) findViewById(R.id.wakeup_question);
		img_G = (ImageView) findViewById(R.id.logo_G);
		close.setOnClickListener(this);
		question.setOnClickListener(this);
		img_G.setOnClickListener(this);
	}

	/**
	 * 闪烁
	 * 
	 * @Title:startFlick
	 */

	private void startFlick(View view) {
		if (null == view) {
			return;
		}
		// Fades from full alpha to 0.1 in 150 ms; a repeat count of 2 with REVERSE gives three
		// passes (out, in, out), 450 ms in all, after which the view returns to its own alpha
		// because no fill-after is set.
		Animation alphaAnimation = new AlphaAnimation(1, 0.1f);
		alphaAnimation.setDuration(150);
		alphaAnimation.setInterpolator(new LinearInterpolator());
		alphaAnimation.setRepeatCount(2);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(alphaAnimation);
	}

	/**
	 * Built on the main thread, so every message and posted Runnable here runs there. The
	 * recognizer listener, the wake-word listener and Speek are each given this handler.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 7001 starts a new session: it stamps UTCTime, drops readings left from the previous
			// session and restarts recognition. The cancel call first discards any recognition
			// that is still running.
			if (msg.what == 7001) {
				wakeup_circle.setVisibility(View.VISIBLE);
				UTCTime = String.valueOf(System.currentTimeMillis());
				if (upcomingSpeak != null) {
					upcomingSpeak.clear();
				}
				if (finishSpeak != null) {
					finishSpeak.clear();
				}
				startFlick(wakeup_circle);
				Map<String, Object> params = new LinkedHashMap<String, Object>();
				params.put("accept-audio-volume", false);
				params.put("vad", "dnn");
				params.put("sound_start", R.raw.bdspeech_recognition_start);
				params.put("sound_end", R.raw.bdspeech_speech_end);
				params.put("sound_error", R.raw.bdspeech_recognition_error);
				params.put("pid", 1536);
				myRecognizer.cancel();
				myRecognizer.start(params);
			} else if (msg.what == 6) {
				wakeup_circle.setVisibility(View.GONE);
				RecogniserResult(msg.obj.toString());
			} else if (msg.what == 999) {
				myRecognizer.stop();
				myRecognizer.cancel();
				wakeup_circle.setVisibility(View.GONE);
			} else if (msg.what == 1111) {
				speakEnd = true;
				if (finishSpeak.size() > 0) {
					finishSpeak.remove(0);
					speakResult();
				}
			}
		}
	};

	/**
	 * Starts wake-word listening with the keyword file from assets; onResume calls it right after
	 * myWakeup is built.
	 */
	private void start() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("kws-file", "assets:///WakeUp.bin");
		myWakeup.start(params);
	}

	protected void stop() {
		myWakeup.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_wklk = null;
		speek.Destory();
		// A recognizer result still queued would run on the stopped pool.
		handler.removeCallbacksAndMessages(null);
		// Tasks already queued still finish, but the pool refuses new submissions after shutdown.
		fixedThreadPool.shutdown();
		if (receiver != null) {
			LocalBroadcastManager.getInstance(WakeUpActivity.this)
					.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees both speech engines and the wake lock; onResume builds fresh engines, so each
		// resume is balanced by one pause.
		wakeup_circle.setVisibility(View.GONE);
		myRecognizer.release();
		myWakeup.release();
		m_wklk.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_wklk.acquire();
		// Both listeners get this activity's handler, so their messages reach handleMessage on the
		// main thread.
		StatusRecogListener recogListener = new MessageStatusRecogListener(handler);
		myRecognizer = new MyRecognizer(this, recogListener);
		IWakeupListener listener = new RecogWakeupListener(handler);
		myWakeup = new MyWakeup(this, listener);
		start();
	}

	/**
	 * 语音解析的结果
	 * 
	 * @Title:RecogniserResult
	 * @param strings
	 */
	private void RecogniserResult(String strings) {
		// Parses the text against the current scene; the returned items decide both the rows built
		// here and the commands run afterwards.
		GSVoiceRecgnizer.VoiceCommand vCommand = GSVoiceRecgnizer.parsingTheVoiceString(strings,
				scene, null);

		// The prompt shows the recognized command string. Its type becomes 2 when there are
		// matches and 3 when there are none.
		HashMap<String, Object> tipmap = new HashMap<String, Object>();
		tipmap.put("show", "true");
		tipmap.put("icontype", "speak");
		tipmap.put("command", vCommand.getCommandString());
		commandmaps.add(tipmap);
		// The new row starts with the prompt entry, and its index equals commandmaps.size() - 1.
		List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
		templist.add(commandmaps.get(commandmaps.size() - 1));
		contents.add(templist);
		// With matches the row gets a title entry (type 1), then one entry per item: type 5 for a
		// non-ignored system command, type 2 otherwise. For example, two items where the second is
		// a system command give the row prompt, title, 2, 5.
		if (vCommand != null && vCommand.getMarr_items().size() > 0) {
			tipmap.put("type", 2);
			HashMap<String, Object> titlemap = new HashMap<String, Object>();
			titlemap.put("type", 1);
			titlemap.put("title", this.getText(R.string.recognition_result));
			contents.get(contents.size() - 1).add(titlemap);
			for (int i = 0; i < vCommand.getMarr_items().size(); i++) {

				HashMap<String, Object> map = new HashMap<String, Object>();
				if (vCommand.getMarr_items().get(i).getmSystemCommand() != null
						&& !vCommand.getMarr_items().get(i).isIgnored()) {
					map.put("type", 5);
				} else {
					map.put("type", 2);
				}
				map.put("VoicePinyinMatchingResult",
						vCommand.getMarr_items().get(i));

				contents.get(contents.size() - 1).add(map);

			}
		} else {
			// Without matches the row holds the prompt, a no-match title and a type 3 menu entry.
			tipmap.put("type", 3);
			HashMap<String, Object> titlemap = new HashMap<String, Object>();
			titlemap.put("type", 1);
			titlemap.put("title", this.getString(R.string.nomatchingitems));
			contents.get(contents.size() - 1).add(titlemap);

			HashMap<String, Object> menumap = new HashMap<String, Object>();
			menumap.put("type", 3);

			contents.get(contents.size() - 1).add(menumap);
		}
		// Commands are queued here, after the result rows above are added; the queued tasks run
		// on the single worker thread.
		executeVoiceCommand(vCommand, commandmaps.size() - 1);
	}

	/**
	 * 执行语音命令
	 * 
	 * @Title:executeVoiceCommand
	 * @param mVoiceCommand
	 */
	private void executeVoiceCommand(final GSVoiceRecgnizer.VoiceCommand mVoiceCommand,
			final int location) {
		// singleAll stays true only when no item is a single item.
		boolean singleAll = true;
		for (int i = 0; i < mVoiceCommand.getMarr_items().size(); i++) {
			if (mVoiceCommand.getMarr_items().get(i).isSingleItem()) {
				singleAll = false;
			}
		}
		// The spoken reply is chosen before any command runs. It is an acknowledgement when any
		// item is single, the duplicate-name reply when items exist but none is single, and the
		// no-match reply when the list is empty.
		if (mVoiceCommand.getMarr_items().size() > 0) {
			if (!singleAll) {
				speek.Speeking("好的");
			} else {

				speek.Speeking("设备重名，无法为你执行命令");
			}
		} else {

			speek.Speeking("无匹配内容");
		}

		// Each item becomes its own task, and index and location are captured as finals. The tasks
		// run after this method returns, one by one on the worker thread.
		for (int i = 0; i < mVoiceCommand.getMarr_items().size(); i++) {
			final int index = i;
			fixedThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					GSVoiceRecgnizer.VoicePinyinMatchingResult mMatchingResult = mVoiceCommand
							.getMarr_items().get(index);
					// A reading is queued for the unit before its refresh request goes out, so
					// upcomingSpeak already holds it when the reply is matched.
					if (!mMatchingResult.isIgnored()) {

						checkUnitToSpeak(mMatchingResult.getmUnit());
					}

					executeMatchingResult(mMatchingResult, location);
				}
			});
		}
	}

	/**
	 * 根据匹配结果执行指令
	 * 
	 * @Title:executeMatchingResult
	 * @param mMatchingResult
	 */
	private void executeMatchingResult(GSVoiceRecgnizer.VoicePinyinMatchingResult mMatchingResult,
			final int location) {
		// Runs on the worker thread. Ignored and non-single items do nothing. A single item may
		// carry several parts, and each part present is acted on in turn: unit, camera,
		// combination, preset, then system.
		if (!mMatchingResult.isIgnored()) {
			/**
			 * 单独项执行 实体 预置点 场景 摄像头
			 */
			if (mMatchingResult.isSingleItem()) {
				// 实体
				if (mMatchingResult.getmUnit() != null) {
					Unit mUnit = mMatchingResult.getmUnit();
					// Types 8 and 504 are sent with an empty value, and the order name carries
					// only mid and type; for mid 12 and type 8 it is wakeupremoteControl_12_8.
					if (mUnit.getType() == 8
							|| mUnit.getType() == 504) {
						sendControlUnit(
								mMatchingResult.getmUnit(),
								"",
								"wakeupremoteControl_"
										+ mMatchingResult.getmUnit().getMid()
										+ "_"
										+ mMatchingResult.getmUnit().getType());
					} else if (mUnit.getType() == 3) {
						sendControlUnit(
								mUnit,
								String.valueOf(mMatchingResult.getOperation()),
								"wakeuprs485Control_switch_"
										+ mUnit.getMid()
										+ "_"
										+ mUnit.getType()
										+ "_"
										+ mUnit.getId()
										+ "_"
										+ mMatchingResult.getOperation()
										+ "_"
										+ mUnit.getDevice()
												.getId()
										+ "_"
										+ location);
					} else {

						// Any other unit is only refreshed. After the split, the order name gives
						// location at index 1, mid at 2, type at 3 and device id at 4, with the
						// current UTCTime as its last field.
						refresh(mUnit, "wakeupcommandspeak_" + location + "_"
								+ mUnit.getMid() + "_"
								+ mUnit.getType() + "_"
								+ mUnit.getDevice().getId() + "_single" + "_"
								+ UTCTime);
					}
				}
				// 摄像头
				if (mMatchingResult.getmCameraCommand() != null) {
					// Camera type 1 is sent as a ptz command and type 2 as a focal command; other
					// types send nothing.
					if (mMatchingResult.getmCameraCommand().getType() == 1) {
						sendCommand(mMatchingResult.getmCameraCommand().getScene(),
								mMatchingResult.getmCameraCommand().getOperation());
					} else if (mMatchingResult.getmCameraCommand().getType() == 2) {
						sendZoom(mMatchingResult.getmCameraCommand().getScene(),
								mMatchingResult.getmCameraCommand().getOperation());
					}
				}
				// 组合
				if (mMatchingResult.getmCommand() != null) {
					final Command command = mMatchingResult.getmCommand();
					// The member list comes as a string in arrdev; a null, empty or [] value means
					// the combination does nothing.
					if (command.getArrdev() != null
							&& !command.getArrdev().equals("")
							&& !command.getArrdev().equals("[]")) {
						List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
						// Each member map is read by key: type, dev_id and dev_type, plus
						// button_code and button_name or address_data, address_name and
						// address_CV, depending on the kind.
						List<HashMap<String, String>> listmap = ChineseLetter
								.toHashMap(command.getArrdev());

						// The controller's devices are reloaded from the database each time a
						// combination runs.
						devices = DataSupport.where("controller_id=?",
								String.valueOf(controller.getId())).find(
								Device.class);
						for (int i = 0; i < listmap.size(); i++) {
							GSVoiceRecgnizer.VoicePinyinMatchingResult cmdresult = new GSVoiceRecgnizer.VoicePinyinMatchingResult();

							// Integer.valueOf and parseInt throw on a missing or non-numeric
							// field, which ends this task.
							int unittype = Integer.valueOf(listmap.get(i).get(
									"type"));
							int j = 0;
							Device device = null;
							// A member whose dev_id and dev_type match no device of this
							// controller is left out.
							for (; j < devices.size(); j++) {
								if (devices.get(j).getDevid() == Integer
										.parseInt(listmap.get(i)
												.get("dev_id"))
										&& devices.get(j).getType() == Integer
												.parseInt(listmap.get(i).get(
														"dev_type"))) {
									device = devices.get(j);
									break;
								}
							}
							// Scene members (type -2) are kept without a device; every other
							// member needs one.
							if (device == null && unittype != -2)
								continue;
							// Types 8 and 504 build a unit keyed by button_code, named by
							// button_name.
							if (unittype == 8
									|| unittype == 504) {
								Unit cmdunit = new Unit();
								cmdunit.setMid(Integer.valueOf(listmap.get(i)
										.get("button_code")));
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
							} else if (unittype == -2) {
								// Type -2 builds a preset point on the scene whose mid equals
								// dev_id and whose type equals dev_type. With no such scene the
								// point keeps a null scene.
								Scene sceneitem = null;
								scenes = DataSupport.where("controller_id=?",
										String.valueOf(controller.getId()))
										.find(Scene.class);
								for (j = 0; j < scenes.size(); j++) {
									if (scenes.get(j).getMid() == Integer
											.parseInt(listmap.get(i)
													.get("dev_id"))
											&& scenes.get(j).getType() == Integer
													.parseInt(listmap.get(i)
															.get("dev_type"))) {
										sceneitem = scenes.get(j);
										break;
									}
								}
								PresetPoint cmdpreset = new PresetPoint();
								cmdpreset.setMid(Integer.valueOf(listmap.get(i)
										.get("button_code")));
								cmdpreset
										.setName(listmap.get(i).get("button_name"));
								cmdpreset.setScene(sceneitem);
								cmdresult.setIgnored(false);
								cmdresult.setSingleItem(true);
								cmdresult.setmPresetPoint(cmdpreset);
								HashMap<String, Object> cmdmap = new HashMap<String, Object>();
								cmdmap.put("type", 2);
								cmdmap.put("VoicePinyinMatchingResult",
										cmdresult);
								cmdresults.add(cmdmap);
							} else {
								if (device == null) {
									continue;
								}
								// Other types build a unit keyed by address_data, holding
								// address_CV as its current value. It is checked for a spoken
								// reading here because the recursive run below calls
								// executeMatchingResult directly and skips checkUnitToSpeak.
								Unit cmdunit = new Unit();
								cmdunit.setMid(Integer.valueOf(listmap.get(i)
										.get("address_data")));
								cmdunit.setName(listmap.get(i).get("address_name"));
								cmdunit.setType(unittype);
								cmdunit.setCur_value(listmap.get(i).get(
										"address_CV"));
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
								checkUnitToSpeak(cmdunit);
							}
						}
						List<HashMap<String, Object>> temp = contents
								.get(location);
						// pos ends on the row entry that holds this combination. That entry
						// is replaced by the member entries, in order; with no such entry the row
						// is left unchanged.
						int pos = -1;
						for (int i = 0; i < temp.size(); i++) {
							if (temp.get(i).get("VoicePinyinMatchingResult") == mMatchingResult) {
								pos = i;
							}
						}
						// Example: a row prompt, title, C, X, where C is this combination with
						// members M1 and M2, becomes prompt, title, M1, M2, X.
						if (pos != -1) {
							temp.remove(pos);
							temp.addAll(pos, cmdresults);
						}
						// Recursion runs every non-ignored member entry of this combination.
						for (int i = 0; i < cmdresults.size(); i++) {
							GSVoiceRecgnizer.VoicePinyinMatchingResult matchingResult = (GSVoiceRecgnizer.VoicePinyinMatchingResult) cmdresults
									.get(i).get("VoicePinyinMatchingResult");
							// Members are built single and not ignored, so each goes through the
							// unit or preset branch above with the same location.
							if (matchingResult != null && !matchingResult.isIgnored()) {		
								executeMatchingResult(matchingResult, location);
							}
						}
					}
				}
				// 预置点
				if (mMatchingResult.getmPresetPoint() != null) {

					// The preset's id is the point's mid; GotoPreset wraps it in a one-item goto
					// list.
					IotPreset preset = new IotPreset();
					preset.setId(mMatchingResult.getmPresetPoint().getMid());
					preset.setName(mMatchingResult.getmPresetPoint().getName());
					GotoPreset(mMatchingResult.getmPresetPoint().getScene(),
							preset);
				}
				// 系统
				if (mMatchingResult.getmSystemCommand() != null) {
					// Asks IotService for a trans request on the item's current scene with size
					// nm. The order name carries scene id, scene type and location, so
					// currentScene must not be null.
					Scene currentScene = mMatchingResult.getcurrentScene();
					Intent intent = new Intent(this, IotService.class);
					intent.setAction("cn.fennenia.iot.trans");
					intent.putExtra("scene", currentScene);
					intent.putExtra("size", "nm");
					intent.putExtra("ordername", "wakeupgetrealimg_"
							+ currentScene.getId() + "_" + currentScene.getType() + "_"
							+ location);

					startService(intent);

				}

			}

		}
	}

	/**
	 * Only units of types 4, 5, 13, 15, 16 and 19 get a reading, each with the label spoken after
	 * its value, for example ℃ for type 4. Such a unit must have a device, because its devid and
	 * type are used later to match the refresh reply. Callers include worker tasks.
	 */
	private void checkUnitToSpeak(Unit mUnit) {
		if (mUnit != null
				&& (mUnit.getType() == 4
						|| mUnit.getType() == 5
						|| mUnit.getType() == 13
						|| mUnit.getType() == 16
						|| mUnit.getType() == 15
						|| mUnit.getType() == 19
				)) {
			HashMap<String, String> unitHashMap = new HashMap<String, String>();
			unitHashMap.put("name", mUnit.getName());
			unitHashMap.put("type", "" + mUnit.getType());
			unitHashMap.put("id", "" + mUnit.getMid());
			unitHashMap.put("device_id", "" + mUnit.getDevice().getDevid());
			unitHashMap.put("device_type", "" + mUnit.getDevice().getType());
			// This is the stored value at call time; the matching refresh reply overwrites it
			// before it is spoken.
			unitHashMap.put("value", mUnit.getCur_value());
			unitHashMap.put("mType", "speak");
			if (mUnit.getType() == 4) {
				unitHashMap.put("unit", "℃");
			} else if (mUnit.getType() == 5) {
				unitHashMap.put("unit", "相对湿度");
			} else if (mUnit.getType() == 13) {
				unitHashMap.put("unit", "米每秒");
			} else if (mUnit.getType() == 16) {
				unitHashMap.put("unit", "微克每立方米");
			} else if (mUnit.getType() == 15) {
				unitHashMap.put("unit", "ppm");
			} else if (mUnit.getType() == 19) {
				unitHashMap.put("unit", "毫克每立方米");
			}
			// Held until a refresh reply brings the current value; only then does addSpeak move it
			// to finishSpeak. Added on the main thread, like every other change to the queues.
			final HashMap<String, String> speakItem = unitHashMap;
			handler.post(new Runnable() {
				@Override
				public void run() {
					upcomingSpeak.add(speakItem);
				}
			});
		}
	}

	/**
	 * 控制实体
	 * 
	 * @param unit
	 */
	private void sendControlUnit(Unit unit, String value, String Ordername) {
		// Sends a controlinfo request. The order name uses the layout that onMessage later splits
		// on _ when a msgid in that format arrives.
		Intent iotService = new Intent(WakeUpActivity.this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("cur_value", value);
		iotService.putExtra("ordername", Ordername);
		WakeUpActivity.this.startService(iotService);
	}

	/** 发送摄像头控制命令 */
	private void sendCommand(Scene scene, int command) {
		// Sends the camera command code with type ptz and auto set. The fixed order name
		// cameraControl does not start with wakeup, so onMessage ignores any reply carrying it.
		String type = "ptz";
		Intent iotService = new Intent(WakeUpActivity.this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", true);
		iotService.putExtra("command", command);
		iotService.putExtra("ordername", "cameraControl");
		startService(iotService);
	}

	/** 发送摄像头放大缩小命令 */
	private void sendZoom(Scene scene, int zoom) {
		// Same request as sendCommand, but with type focal and the zoom code as the command.
		String type = "focal";
		Intent iotService = new Intent(WakeUpActivity.this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", true);
		iotService.putExtra("command", zoom);
		iotService.putExtra("ordername", "cameraControl");
		startService(iotService);
	}

	/** 预置点 */
	private void GotoPreset(Scene scene, IotPreset preset) {
		// Sends one preset as a goto request with action preset and type set; onMessage has no
		// branch for the preset action.
		IotPresetMain gotopreset = new IotPresetMain();
		gotopreset.setMethod("goto");
		IotPresetlist presetlist = new IotPresetlist();
		presetlist.addPreset(preset);
		gotopreset.setPresetlist(presetlist);
		Intent iotService = new Intent(WakeUpActivity.this, IotService.class);
		iotService.setAction("cn.fennenia.iot.preset");
		iotService.putExtra("type", "set");
		iotService.putExtra("iotpreset", gotopreset);
		iotService.putExtra("commandid", "wakeupgoto" + "_" + "preset");
		iotService.putExtra("scene", scene);
		startService(iotService);

	}

	/**
	 * 刷新
	 * 
	 * @Title:refresh
	 * @param unit
	 * @param ordername
	 */
	private void refresh(Unit unit, String ordername) {
		// The same controlinfo request as sendControlUnit, but without cur_value, so only the unit
		// and the order name are sent.
		Intent iotService = new Intent(WakeUpActivity.this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("ordername", ordername);

		startService(iotService);
	}

	/**
	 * 存放需要播报的内容,并进行播报
	 * 
	 * @Title:addSpeak
	 * @param speak
	 */
	private void addSpeak(HashMap<String, String> speak) {
		// Runs on the main thread. The reading is spoken at once if nothing is being spoken;
		// otherwise it waits for message 1111.
		finishSpeak.add(speak);
		speakResult();

	}

	private void speakResult() {
		String speakString = "";
		// The head is only read here, not removed; message 1111 removes it once speech ends.
		if (finishSpeak.size() > 0) {
			if (speakEnd) {

				speakEnd = false;

				HashMap<String, String> infoHashMap = finishSpeak.get(0);
				// Example: name Hall, value 26.5 and unit ℃ give 实时,Hall,26.5℃.
				speakString = "实时," + infoHashMap.get("name") + ","
						+ infoHashMap.get("value") + infoHashMap.get("unit");
				// For a robot controller, the second _-separated field of getEnvironmentLevel for
				// this type and value is appended. The value must parse as a float.
				if (GSUtil.isRobotJid(controller.getJid())) {
					String[] results = GSUtil.getEnvironmentLevel(
							Integer.valueOf(infoHashMap.get("type")),
							Float.valueOf(infoHashMap.get("value")), this)
							.split("_");
					speakString = speakString + "," + results[1];
				}
				speek.Speeking(speakString);

			}
		}
	}

	/**
	 * 接收消息,根据不同类型的消息刷新不同的界面
	 * 
	 * @Title:onMessage
	 * @param intent
	 */
	@Override
	public void onMessage(Intent intent) {
		// 获得action
		final String action = intent.getAction();
		if (action != null) {
			final String msgid = intent.getStringExtra("msgid");
			// The msgid is split on _, and each field is read by its position in the order name
			// that produced it.
			if (msgid != null && msgid.startsWith("wakeup")) {
				final String[] msgids = msgid.split("_");
				if (action.equals("cn.fennenia.iot.controlinfo")) {
					final int location = Integer.parseInt(msgids[1]);
					// A refresh reply is handled on the worker thread, behind any commands still
					// queued. The unit is reloaded by device id (field 4), mid (field 2) and type
					// (field 3), and field 1 is the row location.
					if (msgid.startsWith("wakeupcommandspeak_")) {
						// 根据执行设备返回的消息刷新主列表
						fixedThreadPool.execute(new Runnable() {

							@Override
							public void run() {
								Unit unit_fromsql = null;
								List<Unit> unitlist = DataSupport
										.where("device_id=? and mid=? and type=?",
												msgids[4], msgids[2], msgids[3])
										.find(Unit.class);
								if (unitlist.size() > 0) {
									unit_fromsql = unitlist.get(0);
								}
								if (unit_fromsql != null) {
									// The first row entry whose unit matches in mid, type, device
									// devid and device type receives the reloaded unit.
									List<HashMap<String, Object>> locationmaps = contents
											.get(location);
									for (int i = 0; i < locationmaps.size(); i++) {
										GSVoiceRecgnizer.VoicePinyinMatchingResult result = (GSVoiceRecgnizer.VoicePinyinMatchingResult) locationmaps
												.get(i)
												.get("VoicePinyinMatchingResult");
										if (result != null && result.getmUnit() != null) {
											if (unit_fromsql.getMid() == result
													.getmUnit().getMid()
													&& unit_fromsql.getType() == result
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
												result.setmUnit(unit_fromsql);
												break;
											}
										}
									}
									final Unit replyUnit = unit_fromsql;
									// The speech queues and flag are only touched on the main thread.
									handler.post(new Runnable() {

										@Override
										public void run() {
									Unit unit_fromsql = replyUnit;
									// A waiting reading is filled and spoken only if it matches
									// the reloaded unit and the reply's last field equals the
									// current UTCTime. Matched entries stay in upcomingSpeak.
									for (int i = 0; i < upcomingSpeak.size(); i++) {
										HashMap<String, String> speakMap = upcomingSpeak
												.get(i);
										if (Integer.valueOf(speakMap
												.get("device_id")) == unit_fromsql
												.getDevice().getDevid()
												&& Integer.valueOf(speakMap
														.get("device_type")) == unit_fromsql
														.getDevice().getType()
												&& Integer
														.valueOf(speakMap
																.get("id")) == unit_fromsql
														.getMid()
												&& Integer.valueOf(speakMap
														.get("type")) == unit_fromsql
														.getType()
												&& UTCTime
														.equals(msgids[msgids.length - 1])) {
											upcomingSpeak
													.get(i)
													.put("value",
															unit_fromsql
																	.getCur_value());
											addSpeak(upcomingSpeak.get(i));
										}
									}
										}
									});
									// Keeps the single worker busy for 800 ms after each matched
									// refresh reply, so the next queued task starts no sooner.
									try {
										Thread.sleep(800);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						});
					} else if (msgid.startsWith("wakeupcommand_")) {
						// Runs on the main thread. Field 1 is location, 2 is position, 3 is mid, 4
						// is type and 5 is device id; the row entry at position + 1 takes the
						// reloaded unit only if all four keys match.
						int postion = Integer.parseInt(msgids[2]);
						Unit unit_fromsql = null;
						List<Unit> unitlist = DataSupport
								.where("device_id=? and mid=? and type=?",
										msgids[5], msgids[3], msgids[4]).find(
										Unit.class);
						if (unitlist.size() > 0) {
							unit_fromsql = unitlist.get(0);
						}
						if (unit_fromsql != null) {
							GSVoiceRecgnizer.VoicePinyinMatchingResult result = (GSVoiceRecgnizer.VoicePinyinMatchingResult) contents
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
						}
					}
				} else if (action.equals("cn.fennenia.iot.result")) {
					// 根据执行设备返回的消息刷新主列表
					IotResult message = intent
							.getParcelableExtra("result");
					// A failed result with code -5 shows the no-permission toast; other failures
					// show nothing here.
					if (message.message().equals("fail")) {
						if (message.code() == -5) {
							GSUtil.showToast(this, null,
									R.string.tip_nopermission,
									2, 0);
						}

					}
					// Replies for remote units and wakeupvobj-8001 stop here; only rs485 replies
					// go on.
					if (msgid.startsWith("wakeupremote")
							|| msgid.startsWith("wakeuprs485")
							|| msgid.equals("wakeupvobj-8001")) {
						if (!msgid.startsWith("wakeupremote")
								&& !msgid.equals("wakeupvobj-8001")) {
							// Fields for the rs485 layout are 2 mid, 3 type, 6 device id and 7
							// location. If no unit is stored, the method returns and nothing
							// changes.
							List<Unit> op_units = DataSupport
									.where("device_id=? and type=? and mid=?",
											msgids[6], msgids[3], msgids[2])
									.find(Unit.class);
							Unit acquire_unit = null;
							if (op_units.size() > 0) {
								acquire_unit = op_units.get(0);
							}
							if (acquire_unit == null) {
								return;
							}
							List<HashMap<String, Object>> maps = contents
									.get(Integer.parseInt(msgids[7]));
							// Entries are walked in order, and each one reached has its operation
							// reset to -1, matched or not. The first entry whose unit matches in
							// type and mid takes the stored value and name, and the walk stops
							// there, leaving later entries untouched.
							for (int i = 0; i < maps.size(); i++) {
								if (maps.get(i).get(
										"VoicePinyinMatchingResult") != null) {
									GSVoiceRecgnizer.VoicePinyinMatchingResult result = (GSVoiceRecgnizer.VoicePinyinMatchingResult) maps
											.get(i)
											.get("VoicePinyinMatchingResult");
									result.setOperation(-1);
									if (result.getmUnit() != null) {										
										if (result.getmUnit().getType() == acquire_unit
												.getType()
												&& result.getmUnit().getMid() == acquire_unit
														.getMid()) {
											result.getmUnit().setCur_value(
													acquire_unit.getCur_value());
											result.getmUnit().setName(
													acquire_unit.getName());
											return;
										}
									}									
								}
							}
						}
					}
				} else if ("cn.fennenia.iot.error".equals(action)) {
					// Code 503 shows a controller-offline toast; other error codes are ignored.
					int code = intent.getIntExtra("code", -1);
					if (code == 503) {
						GSUtil.showToast(this, "控制器不在线", 0,
								2, 1);
					}
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Close ends the activity, and question shows the help popup centred on the main layout.
		// The logo stops the recognizer only, so the wake-word engine keeps running.
		switch (v.getId()) {
		case R.id.wakeup_close:
			finish();
			break;
		case R.id.wakeup_question:
			TipDialog = new WakeupTipFragment(this);
			TipDialog.showAtLocation(findViewById(R.id.main), Gravity.CENTER, 0,
					0);
			break;
		case R.id.logo_G: 
			myRecognizer.stop();
			break;
		default:
			break;
		}
	}

}
