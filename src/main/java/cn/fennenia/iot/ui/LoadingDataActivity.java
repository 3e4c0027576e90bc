/*
 * Loads a controller's data through IotService before the main screen opens, as a chain of
 * requests in which each reply drives the next. Every request starts the service with an action,
 * and its reply returns to onMessage as a local broadcast carrying a msgid. The setup replies
 * (check, function settings, preset config, voice objects, device list) each add 5 to a fixed
 * percentage. After that, per-item requests for devices, scenes, scene and vobj relations and
 * scene presets run one at a time, with the list index carried inside the msgid. The handler turns
 * request_count against total_count into the progress shown, and reaching 100 calls openIndex. A
 * forced update rebuilds voice pinyin and fetches every item again; otherwise items already loaded
 * are skipped but still counted.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.SystemCommand;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.model.VoicePinyin;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.ChineseLetter;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotPreCfg;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotSystemSetting;
import cn.fennenia.iot.xmpp.IotType;
import cn.fennenia.iot.xmpp.IotTypelist;
import cn.fennenia.iot.xmpp.IotVobjmgr;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 程序更新界面
 * 
 */
public class LoadingDataActivity extends Activity implements IBroadcastHandler,View.OnClickListener{

	/**
	 * Registered in onCreate only when loading goes ahead; it stays null on the early-return path,
	 * which onDestroy checks.
	 */
	private MessageReceiver receiver;

	/**
	 * Type tags added to per-item request ids, so a reply tells which work list its index belongs
	 * to.
	 */
	private static final String SCENE_STRING = "scene", DEVICE_STRING = "device", VOBJ_STRING = "vobj";

	private Controller controller;

	private ProgressBar progressbar;
	private TextView txtprogress, text_close, text_loginOther;

	/**
	 * Work lists rebuilt in the getdevices branch: scenes of type 7, devices of type 8 or 12, and
	 * scenes of type 8001. Indexes in reply ids point into these lists.
	 */
	private List<Scene> updateScene = new ArrayList<Scene>();
	private List<Device> updatedevice = new ArrayList<Device>();
	private List<Scene> updateVobj = new ArrayList<Scene>();

	/**
	 * total_count is the number of per-item steps; request_count counts the steps that have been
	 * answered or skipped. Progress reaches 100 when the two are equal.
	 */
	private int total_count = 0;
	private int request_count = 0;

	private MyHandler handler = new MyHandler();

	private AppInfo appInfo;
	/**
	 * True for a forced update. Every item is fetched again, even one already loaded, and
	 * openIndex opens no next screen.
	 */
	private boolean update;

	/**
	 * Percentage earned by setup replies, 5 each; the per-item steps share the remaining 100 minus
	 * this value.
	 */
	private int precent = 0;
	/**
	 * Configuration string from the change reply, written to the controller row in openIndex.
	 */
	String cfg = "";
	/**
	 * Time of the last back press; a second press within one second exits.
	 */
	private long exitTime = 0;
	private SharedPreferences sp_watchmen;
	private SharedPreferences gssetting;
	private boolean hasGesture = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loadingdata);
		sp_watchmen = getSharedPreferences("watchmen_config", MODE_PRIVATE);
		gssetting = getSharedPreferences("gsiot_setting", MODE_PRIVATE);
		// Passed on unchanged to whichever screen opens next.
		hasGesture=getIntent().getBooleanExtra("hasGesture", false);
		initViews();

		controller = SqlManager.getcontroller();
		appInfo = DataSupport.findFirst(AppInfo.class);

		update = getIntent().getBooleanExtra("toupdate", false);
		if (update) {// 强制更新
			// Removes this owner's voice pinyin rows so they can be rebuilt below from the
			// controller's commands.
			DataSupport.deleteAll(VoicePinyin.class, "owner = ?",SqlManager.getonwer());
			ContentValues values = new ContentValues();
			values.put("wm_updated", "0");
			// Resetting wm_updated to 0 means the early skip below will not fire on the next
			// normal entry until a load completes.
			DataSupport.updateAll(Controller.class, values, "id=?",controller.getId() + "");
			List<SystemCommand> systemCommands = controller.getSystemCommands();
			int i=0;
			// Pinyin rows are built only for the first system command, and only when there is one.
			if (systemCommands.size()>0) {
				ArrayList<VoicePinyin> voicepys = ChineseLetter.getVoicePinyins(systemCommands.get(0).getName(), SqlManager.getonwer());
				for (i = 0; i < voicepys.size(); i++) {
					voicepys.get(i).setSystemCommand(systemCommands.get(0));
					voicepys.get(i).save();
				}
			}
			List<Command> commands = controller.getCommands();
			for (i = 0; i < commands.size(); i++) {
				SqlManager.DOvoicePY(SqlManager.getonwer(), null, null, null, null, null, commands.get(i));
			}
		} else {
			// Data was already loaded: open the watchmen index, or, if it is already in the stack,
			// return result 101 to it. The return skips registering the receiver and starting the
			// chain.
			if (controller.getWm_updated() == 1) {
				if(!ActivitysManager.isActivityExist(WatchmenIndexActivity.class)){
					Intent intent=new Intent(LoadingDataActivity.this, WatchmenIndexActivity.class);
					intent.putExtra("hasGesture", hasGesture);
					startActivity(intent);	
				}else{
					setResult(101);
				}
				finish();
				return;
			}
		}

		// The receiver is registered before getChange, so the first reply has a listener.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.checkgsiot");
		filter.addAction("cn.fennenia.iot.change");
		filter.addAction("cn.fennenia.iot.precfg");
		filter.addAction("cn.fennenia.iot.getdeviceinfo");
		filter.addAction("cn.fennenia.iot.getdevices");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.relation");
		filter.addAction("cn.fennenia.iot.preset");
		filter.addAction("cn.fennenia.iot.vobj");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.systemsetting");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		getChange();

	}

	private void initViews() {
		progressbar = (ProgressBar) findViewById(R.id.progress);
		txtprogress = (TextView) findViewById(R.id.txt_progresstxt);
		text_close = (TextView) findViewById(R.id.txt_close);
		text_loginOther=(TextView) findViewById(R.id.txt_login_other);
		
		text_close.setOnClickListener(this);
		text_loginOther.setOnClickListener(this);
	}

	/**
	 * First request of the chain; its reply reaches the change branch of onMessage.
	 */
	private void getChange() {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.change");
		iotService.putExtra("ordername", "loading_getChange");
		startService(iotService);
	}
	
	/**
	 * Its reply reaches the checkgsiot branch, which chooses between the function-settings step
	 * and the vobj step.
	 */
	private void OnIotUserFind(){
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.checkgsiot");
		iotService.putExtra("commandid", "loading_findiot");
		startService(iotService);	
	}
	
	/**
	 * Asks for voice objects; the vobj branch stores the reply and then requests the device list.
	 */
	private void getVobj() {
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
	
	/**
	 * Requests all preset config entries (count 999); the precfg branch stores them as default
	 * devices and then asks for vobjs.
	 */
	private void getPreCfg() {
		IotPreCfg preCfg = new IotPreCfg();
		preCfg.setCmd("getall");
		preCfg.setCount(999);
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.precfg");
		iotService.putExtra("orderName", "loadingData_getPreCfg");
		iotService.putExtra("preCfg", preCfg);
		startService(iotService);
	}
	
	/**
	 * The systemsetting branch uses the returned prover value to decide whether a preset config
	 * step runs before vobjs.
	 */
	private void getFuns() {
		IotSystemSetting systemSetting = new IotSystemSetting();
		systemSetting.setMethod("getfun");
		Intent iotservice = new Intent(this, IotService.class);
		iotservice.setAction("cn.fennenia.iot.systemsetting");
		iotservice.putExtra("setting", systemSetting);
		iotservice.putExtra("ordername", "getfun");
		startService(iotservice);
	}

	/**
	 * Dispatches service replies by action. Each branch records progress, stores what came back
	 * and sends the next request, so the chain advances only while replies arrive.
	 */
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgid = intent.getStringExtra("msgid");
		// Replies tagged addController belong to another flow and are ignored.
		if (msgid.startsWith("addController")) {
			return;
		}
		// A reply id such as "voicesensorInfo_3_device" splits into index "3" at [1] and tag
		// "device" at [2].
		String[] msgids = msgid.split("_");
		if ("cn.fennenia.iot.change".equals(action)) {
			IotChange change = intent.getParcelableExtra("change");
			if(change!=null){
				cfg=change.getCfg();
			}
			OnIotUserFind();
		} else if ("cn.fennenia.iot.checkgsiot".equals(action)) {
			precent += 5;
			handler.sendEmptyMessage(3);
			boolean supportSetting=intent.getBooleanExtra("supportSetting", false);
			if(supportSetting){
				getFuns();
			}else {
				getVobj();
			}
		} else if ("cn.fennenia.iot.vobj".equals(action)) {
			precent += 5;
			handler.sendEmptyMessage(3);
			IotVobjmgr vobjmgr = intent.getParcelableExtra("vobj");
			SqlManager.updateVobjs(vobjmgr, controller);
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.getdevices");
			iotService.putExtra("commandid", "getiotlist_changecontrol");
			startService(iotService);
		} else if ("cn.fennenia.iot.getdeviceinfo".equals(action)) {
			updateProgress();
			int location = Integer.valueOf(msgids[1]);
			if (msgids[2].equals(DEVICE_STRING)) {
				// Searches onward for the next device that needs info. Skipped devices are
				// counted, and location moves with them so that, once the rest are skipped, it
				// reaches the last index. Example: with 3 devices, a reply for 0, and devices 1
				// and 2 already loaded, both are counted, location becomes 2, and the scene stage
				// starts.
				if (location < updatedevice.size() - 1) {
					for (int i = location + 1; i < updatedevice.size(); i++) {
						Device device = updatedevice.get(i);
						if (device.getGetunitinfo() == 0 || update) {
							getdeviceinfo(device.getDevid(), device.getType(), i, DEVICE_STRING);
							break;
						} else {
							updateProgress();
							location = i;
						}
					}
				}
				if (location == updatedevice.size() - 1) {
					getSceneOrVobj();
				}
			} else if (msgids[2].equals(SCENE_STRING)) {
				// Info is requested for every scene without a skip check; the loop only sends the
				// next index.
				if (location < updateScene.size() - 1) {
					for (int i = location + 1; i < updateScene.size(); i++) {
						Scene scene = updateScene.get(i);
						getdeviceinfo(scene.getMid(), scene.getType(), i, SCENE_STRING);
						break;
					}
				}
				// After the last scene's info, relations start from the first scene that needs
				// one. If every scene is skipped, the last index moves on to vobj relations, or to
				// presets when there are no vobjs.
				if (location == updateScene.size() - 1) {
					for (int i = 0; i < updateScene.size(); i++) {						
						Scene scene = updateScene.get(i);
						if (scene.getGetunitinfo() == 0 || update) {
							relation(scene, i, SCENE_STRING);
							break;
						} else {
							updateProgress();
							if(i==updateScene.size()-1){
								if(updateVobj.size()>0){
									for (int j = 0; j < updateVobj.size(); j++) {
										Scene vobjrelation=updateVobj.get(j);
										if(vobjrelation.getGetunitinfo() == 0 || update){
											relation(vobjrelation, j, VOBJ_STRING);
											break;
										}else {
											updateProgress();
											if(j==updateVobj.size()-1){
												getPresetData();
											}
										}
									}
								}else {
									// Same preset search as getPresetData.
									for (int _i = 0; _i < updateScene.size(); _i++) {
										if(updateScene.get(_i).getGetpresetpointinfo() == 0 || update)
										{
											preset(updateScene.get(_i), _i);
											break;
										}else{
											updateProgress();
										}
									}
								}
							}
						}
					}
				}
			}
		} else if ("cn.fennenia.iot.relation".equals(action)) {
			// Reply to one relation request; the tag decides whether scene or vobj relations
			// continue.
			updateProgress();
			int location = Integer.valueOf(msgids[1]);
			if (msgids[2].startsWith(SCENE_STRING)) {
				if (location < updateScene.size() - 1) {
					for (int i = location + 1; i < updateScene.size(); i++) {
						Scene scenerelation=updateScene.get(i);
						if(scenerelation.getGetunitinfo() == 0 || update){
							relation(scenerelation, i, SCENE_STRING);
							break;
						}else {
							updateProgress();
							location = i;
						}						
					}
				}
				// After the last scene relation, vobj relations start from the first vobj that
				// needs one; when every vobj is skipped, the last one starts presets.
				if (location == updateScene.size() - 1) {
					for (int i = 0; i < updateVobj.size(); i++) {
						Scene vobjrelation=updateVobj.get(i);
						if(vobjrelation.getGetunitinfo() == 0 || update){
							relation(vobjrelation, i, VOBJ_STRING);
							break;
						}else {
							updateProgress();
							if(i==updateVobj.size()-1){
								getPresetData();
							}
						}
					}
					// With no vobjs the loop above sends nothing, so presets start here.
					if(updateVobj.size()==0){
						getPresetData();
					}
				}
			} else if (msgids[2].startsWith(VOBJ_STRING)) {
				if (location < updateVobj.size() - 1) {
					for (int i = location + 1; i < updateVobj.size(); i++) {
						Scene vobjrelation=updateVobj.get(i);
						if(vobjrelation.getGetunitinfo() == 0 || update){
							relation(vobjrelation, i, VOBJ_STRING);
							break;
						}else {
							updateProgress();
							location = i;
						}
					}
				}
				// The last vobj relation, answered or skipped, hands over to presets.
				if (location == updateVobj.size() - 1) {
					getPresetData();
				}
			}

		} else if ("cn.fennenia.iot.preset".equals(action)) {
			// Only replies tagged voiceget_preset carry a preset to store, but every preset reply
			// advances the chain.
			if(msgid.startsWith("voiceget_preset")){
				IotPresetMain preset =(IotPresetMain) intent.getParcelableExtra("preset");  
				if(preset.getRetcode()==-7){
					// 控制器不支持预置点
					sp_watchmen.edit().putBoolean("unsupport_preset", true).commit();
				}
				SqlManager.UpdatePresetPoint(msgid, preset);
			}
			updateProgress();
			// "voiceget_preset_4" gives "4" at [2]; anything after a hyphen is cut off before
			// parsing.
			int location = Integer.valueOf(msgids[2].split("-")[0]);
			// Nothing follows the last scene's preset; the updateProgress above brings progress to
			// 100, and the handler then calls openIndex.
			if (location < updateScene.size() - 1) {
				for (int i = location + 1; i < updateScene.size(); i++) {
					Scene scene = updateScene.get(i);
					if(scene.getGetpresetpointinfo() == 0 || update)
					{
						preset(scene, i);
						break;
					}else{
						updateProgress();
					}
				}
			}
		} else if (action.equals("cn.fennenia.iot.error")) {
			// Shows a toast only; this branch sends no further request.
			int errorcode = intent.getIntExtra("code", -1);
			if (errorcode == 503) {
				GSUtil.showToast(getApplicationContext(), "控制器不在线", 0, 2, 0);
			} else {
				GSUtil.showToast(getApplicationContext(), "更新失败，错误码：" + errorcode, 0, 2, 0);
			}

		} 
		else if("cn.fennenia.iot.precfg".equals(action)){
			precent += 5;
			handler.sendEmptyMessage(3);
			IotPreCfg preCfg=intent.getParcelableExtra("preCfg");
			SqlManager.updateDefaultDevice(preCfg, controller);
			getVobj();
		}
		else if ("cn.fennenia.iot.getdevices".equals(action)) {
			precent += 5;
			handler.sendEmptyMessage(3);			
			ArrayList<IotDevice> devices = intent.getParcelableArrayListExtra("devicelist");
			// Device types passed to updateDevices for this controller.
			List<Integer> types = new ArrayList<Integer>();
			types.add(12);
			types.add(6);
			types.add(10);
			types.add(7);
			types.add(8);
			SqlManager.updateDevices(devices, types, controller);
			// Work lists are read back from the database after the device list has been stored.
			updateScene = DataSupport.where("controller_id=? and type =? ", controller.getId() + "", "7").find(Scene.class);
			updatedevice = DataSupport.where("controller_id=? and (type = ? or type = ?)", controller.getId() + "", "8", "12").find(Device.class);
			updateVobj =DataSupport.where("controller_id=? and type =? ", controller.getId() + "", "8001").find(Scene.class);
			// Each scene takes three steps (info, relation, preset), and each device and vobj
			// takes one. Example: 2 scenes, 3 devices and 1 vobj give 3*2+3+1 = 10.
			total_count = 3*updateScene.size() + updatedevice.size() + updateVobj.size();
			if (total_count == 0) {
				// With nothing to load, message 2 logs out and returns to login.
				handler.sendEmptyMessage(2);
			} else {
				if (updatedevice.size() > 0) {
					for (int i = 0; i < updatedevice.size(); i++) {
						Device device = updatedevice.get(i);
						if (device.getGetunitinfo() == 0 || update) {
							getdeviceinfo(device.getDevid(), device.getType(), i, DEVICE_STRING);
							break;
						} else {
							updateProgress();
						}
					}
					// 所有设备都无需请求时，直接开始请求情景
					if (request_count == updatedevice.size()) {
						// request_count starts this stage at 0, so equality means every device was
						// skipped.
						getSceneOrVobj();
					}
					return;
				} else {
					getSceneOrVobj();
				}
			}

		}else if("cn.fennenia.iot.systemsetting".equals(action)){
			precent += 5;
			handler.sendEmptyMessage(3);
			IotSystemSetting systemSetting= intent.getParcelableExtra("systemsetting");
			// A missing setting, or a prover below 18101501, goes straight to vobjs.
			if(systemSetting!=null&&systemSetting.getProver()>=18101501){
				getPreCfg();
			}else {
				getVobj();
			}
		}
	}

	/**
	 * Counts one step as answered or skipped; message 1 redraws and may finish loading.
	 */
	private void updateProgress() {
		request_count++;
		handler.sendEmptyMessage(1);
	}

	/**
	 * With scenes present it requests info for the first scene only, since the loop breaks at
	 * index 0. Otherwise it starts at the first vobj that needs a relation. With neither, nothing
	 * is sent.
	 */
	private void getSceneOrVobj() {
		if (updateScene.size() > 0) {
			for (int i = 0; i < updateScene.size(); i++) {
				Scene scene = updateScene.get(i);
				getdeviceinfo(scene.getMid(), scene.getType(), i, SCENE_STRING);
				break;
			}
		} else if (updateVobj.size() > 0) {
			for (int i = 0; i < updateVobj.size(); i++) {
				Scene vobj = updateVobj.get(i);
				if (vobj.getGetunitinfo() == 0 || update) {
					relation(vobj, i, VOBJ_STRING);
					break;
				} else {
					updateProgress();
				}
			}
		}
	}
	
	/**
	 * Sends a preset request for the first scene that needs one, counting the scenes skipped
	 * before it.
	 */
	private void getPresetData(){
		for (int i = 0; i < updateScene.size(); i++) {
			Scene mScene = updateScene.get(i);
			if (mScene.getGetpresetpointinfo() == 0 || update) {
				preset(mScene, i);
				break;
			} else {
				updateProgress();
			}
		}
	}
	
	/**
	 * The commandid carries the index and tag that onMessage reads back from the reply's msgid.
	 */
	private void getdeviceinfo(int id, int type, int location, String stype) {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.getdeviceinfo");
		iotService.putExtra("id", id);
		iotService.putExtra("type", type);
		iotService.putExtra("commandid","voicesensorInfo_" + location + "_" + stype);
		startService(iotService);
	}

	/**
	 * A null relation device list goes with the scene; the ordername carries the index and the
	 * scene or vobj tag.
	 */
	private void relation(Scene scene, int location, String stype) {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.relation");
		iotService.putExtra("scene", scene);
		iotService.putParcelableArrayListExtra("re_devices", null);
		iotService.putExtra("ordername", "voicerelationlist_" + location + "_"+ stype);
		startService(iotService);
	}

	/**
	 * The commandid carries only the scene index, because presets apply to scenes alone.
	 */
	private void preset(Scene scene, int location) {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.preset");
		iotService.putExtra("type", "get");
		iotService.putExtra("scene", scene);
		iotService.putExtra("commandid","voiceget_preset_"+location);
		startService(iotService);
	}

	/**
	 * Setting wm_updated to 1 makes later normal entries skip loading, as onCreate checks.
	 */
	private void openIndex() {
		ContentValues values = new ContentValues();
		values.put("wm_updated", 1);
		values.put("cfg", cfg);
		DataSupport.updateAll(Controller.class, values, "id=?",controller.getId() + "");
		sp_watchmen.edit().putBoolean("data_updated", true).commit();
		// A forced update only finishes back to its caller.
		if (!update) {
			// Robot controllers go to the watchmen index; others go to the security screen. If the
			// screen is already in the stack, result 101 is returned instead.
			if(GSUtil.isRobotJid(controller.getJid())){
				if(!ActivitysManager.isActivityExist(WatchmenIndexActivity.class)){
					Intent intent=new Intent(LoadingDataActivity.this, WatchmenIndexActivity.class);
					intent.putExtra("hasGesture", hasGesture);
					startActivity(intent);	
				}else{
					setResult(101);
				}
			}else{
				if(!ActivitysManager.isActivityExist(SecurityActivity.class)){
					Intent intent=new Intent(LoadingDataActivity.this, SecurityActivity.class);
					intent.putExtra("hasGesture", hasGesture);
					startActivity(intent);	
				}else{
					setResult(101);
				}
			}
		}
		finish();
	}

	/**
	 * Runs on the thread that created the activity, so progress updates and screen changes happen
	 * there. what 1 is per-item progress, 2 is the empty-data exit, and 3 shows the setup
	 * percentage.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				int LPercent = 100 - precent;
				// Example: precent 15, total_count 10, request_count 4 gives 0.4*85 = 34, plus 15
				// = 49. At request_count 10 the ratio is 1, giving 85 + 15 = 100.
				int progress = (int) (1f * request_count / total_count * LPercent);
				progress += precent;
				progressbar.setProgress(progress);
				txtprogress.setText(String.valueOf(String.valueOf(progress)) + "%");
				if (progress == 100) {
					openIndex();
				}
			} else if (msg.what == 2) {
				Intent iotservice=new Intent(LoadingDataActivity.this, IotService.class);
				iotservice.setAction("cn.fennenia.iot.logout");
				startService(iotservice);
				appInfo.setJid("");
				appInfo.save();
				Intent loginIntent = new Intent(LoadingDataActivity.this, LoginActivity.class);
				startActivity(loginIntent);
				finish();
			} else if (msg.what == 3) {
				// Shows only the setup percentage, without the per-item share.
				progressbar.setProgress(precent);
				txtprogress.setText(String.valueOf(String.valueOf(precent)) + "%");
			}	
			super.handleMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		// Null when onCreate returned early, since no receiver was registered then.
		if(receiver!=null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver=null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Full sign-out: marks safe exit, blanks the stored password, display name and jid, logs
		// out, clears the activity stack and the device list, then opens login.
		case R.id.txt_close:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			ContentValues values = new ContentValues();
			values.put("password", "");
			DataSupport.updateAll(User.class, values, "username=?",appInfo.getUsername());
			appInfo.setDisplayname("");
			appInfo.setJid("");
			appInfo.save();
			Intent iotservice=new Intent(LoadingDataActivity.this,IotService.class);
			iotservice.setAction("cn.fennenia.iot.logout");
			startService(iotservice);
			finish();
			ActivitysManager.removeAllActivity();
			Intent intent1=new Intent();
			intent1.setClass(LoadingDataActivity.this, LoginActivity.class);
			startActivity(intent1);
			IotDeviceManager iot=IotDeviceManager.getInstance();
			if(iot.getDeviceList()!=null){
				iot.getDeviceList().clear();
			}
			break;
		// Switches account: logs out and clears only the jid, keeping the stored password, then
		// opens login.
		case R.id.txt_login_other:
			Intent service=new Intent(this,IotService.class);
			service.setAction("cn.fennenia.iot.logout");
			startService(service);
			appInfo.setJid("");
			appInfo.save();
			Intent loginintent=new Intent();
			loginintent.setClass(LoadingDataActivity.this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so leaving needs the double press in exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void exit() {
		// The first press, or any press more than 1000 ms after the last, only warns and restarts
		// the timer; a second press within that window finishes the screen.
		if ((System.currentTimeMillis() - exitTime) > 1000) {
			GSUtil.showToast(LoadingDataActivity.this,"再按一次退出更新，退出更新可能导致程序异常", 0, 2, 0);
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}
}
