/*
 * Runs as a sticky Android service that owns an XMPP client and a separate login validator, and
 * routes traffic between them and the rest of the app. Each Intent passed to onStartCommand
 * reaches doAction, which reads its extras and calls the matching request on client or validate.
 * Replies come back through the IXmppMessage callbacks, each of which packs its payload into an
 * Intent and sends it through localBroadcastManager. A few callbacks first write results into the
 * local database. The username and encrypted password kept in the "xmppclientinfo" preferences let
 * onCreate log in again after the service is recreated.
 */
package cn.fennenia.iot.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IXmppMessage;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.system.EventInfo;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.Playback;
import cn.fennenia.iot.ui.LogsActivity;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.Speek;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IIotDeviceControl;
import cn.fennenia.iot.xmpp.IotActBind;
import cn.fennenia.iot.xmpp.IotApplyOwner;
import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceManager;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotEvtPic;
import cn.fennenia.iot.xmpp.IotLinkage;
import cn.fennenia.iot.xmpp.IotMessageForHelp;
import cn.fennenia.iot.xmpp.IotPlayBack;
import cn.fennenia.iot.xmpp.IotPreCfg;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotRelation;
import cn.fennenia.iot.xmpp.IotRemoteStudy;
import cn.fennenia.iot.xmpp.IotReport;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotShowHide;
import cn.fennenia.iot.xmpp.IotState;
import cn.fennenia.iot.xmpp.IotSystemSetting;
import cn.fennenia.iot.xmpp.IotTalk;
import cn.fennenia.iot.xmpp.IotTrans;
import cn.fennenia.iot.xmpp.IotUpdate;
import cn.fennenia.iot.xmpp.IotUserAuthority;
import cn.fennenia.iot.xmpp.IotVobjmgr;
import cn.fennenia.iot.xmpp.ValidateLogin;
import cn.fennenia.iot.xmpp.XmppClient;

import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.SmackAndroid;
import org.litepal.crud.DataSupport;

/**
 * Serves as both the Android service and the IXmppMessage listener handed to XmppClient and
 * ValidateLogin, so callbacks from either connection arrive in the same methods below.
 */
public class IotService extends Service implements IXmppMessage {
	/**
	 * Preferences file that holds the username and the encrypted password between a destroy of the
	 * service and its next create.
	 */
	private SharedPreferences xmppSP;
	private Speek speek;
	/**
	 * Main connection that most actions use; onCreate creates it and onDestroy closes it and sets
	 * it back to null.
	 */
	private XmppClient client = null;
	/**
	 * Second login object, used only when a login or logout Intent carries tag "validate" or when
	 * a command id starts with "validate_".
	 */
	private ValidateLogin validate = null;
	/**
	 * Handler given to Speek in onCreate; it adds nothing to the base Handler's handling.
	 */
	Handler recogenizeHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};

	/**
	 * Sets up push registration, Smack, both clients and the broadcast manager before any Intent
	 * can reach doAction, then restores a saved login if one exists.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		PushManager.getInstance().initialize(this.getApplicationContext(),
				PushService.class);
		PushManager.getInstance().registerPushIntentService(
				this.getApplicationContext(), GetuiService.class);
		// The returned handle is kept in smack so that onDestroy can release it.
		smack = SmackAndroid.init(this);
		// Both clients get this service as their listener, so every reply they produce ends up in
		// one of the callbacks below.
		client = new XmppClient(this, this);
		validate = new ValidateLogin(this, this);
		xmppSP = this.getSharedPreferences("xmppclientinfo", MODE_PRIVATE);
		speek = new Speek(getApplicationContext(), recogenizeHandler);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Hands this service to BootstrapService.startForeground and then starts BootstrapService
		// itself; onDestroy calls stopForeground(true) on this service.
		BootstrapService.startForeground(this);
		final Intent intent = new Intent(this, BootstrapService.class);
		startService(intent);
		final String nameString = xmppSP.getString("username", "");
		final String pwdString = GSEncryptionAndDecryption.decryptionPassword(xmppSP.getString("password", ""));
		// A login is attempted only when both stored values are non-empty.
		if (!nameString.equals("") && !pwdString.equals("")) {
			client.SetUser(nameString,pwdString);
			// The stored entries are blanked as soon as they are read, so they hold values again
			// only after onDestroy writes them; each edit().commit() is a separate synchronous
			// write.
			xmppSP.edit().putString("username", "").commit();
			xmppSP.edit().putString("password", "").commit();
			// SetUser comes first because Login uses the credentials stored in the client.
			client.Login();
		}
	}

	/**
	 * Released in onDestroy by smack.onDestroy().
	 */
	private SmackAndroid smack;
	/**
	 * Carries every outgoing result; LocalBroadcastManager delivers only to receivers registered
	 * in this app's own process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Saves the current credentials while client still exists, and only then tears down the
	 * foreground state, Smack, speech and the connection. The password goes through
	 * encryptionPassword, which mirrors decryptionPassword in onCreate.
	 */
	@Override
	public void onDestroy() {
		xmppSP.edit().putString("username", client.getUserName()).commit();
		xmppSP.edit().putString("password", GSEncryptionAndDecryption.encryptionPassword(client.getUserPWD())).commit();
		stopForeground(true);
		smack.onDestroy();
		super.onDestroy();
		speek.Destory();
		// Close runs before distroy, and the field is cleared last.
		client.Close();
		client.distroy();
		client = null;
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. In that case the
	 * call can come with a null Intent, which is skipped here, and the login is restored by
	 * onCreate instead.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String act = intent.getAction();
			if (act != "") {
				doAction(intent, act);
			}
		}
		return START_STICKY;
	}

	/**
	 * Returns null, so the service cannot be bound; other components reach it only by starting it
	 * with Intents and by listening for its local broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Dispatches on the action string and drops any action it does not know. The order and command
	 * names passed on are free text, but onResult and onPreset later parse msgid values that begin
	 * with the same prefixes used here. Those names must keep their format.
	 */
	private void doAction(Intent intent, String action) {
		if (action != null) {
			// If the client is already connected, it answers at once with the current state
			// through the same broadcast a new connect would produce. Otherwise it starts a
			// connect, and OnConnectResult reports the outcome.
			if (action.equals("cn.fennenia.iot.connection")) {
				if (client.isConnected()) {
					this.OnConnectResult(client.getConntionState());
				} else {
					client.Connect();
				}
			} else if (action.equals("cn.fennenia.iot.login")) {
				final String username = intent.getStringExtra("username");
				final String password = intent.getStringExtra("password");
				// The sso extra defaults to 0; a value of 0 or 2 calls setxmppRes before the
				// login, and any other value skips that call.
				int sso = intent.getIntExtra("sso", 0);
				if (sso == 2 || sso == 0) {
					client.setxmppRes();
				}
				final String tag = intent.getStringExtra("tag");
				// Both username and password must be non-empty, or the Intent is ignored.
				if (username != null && !username.equals("")
						&& password != null && !password.equals("")) {
					// Tag "validate" sends the login to the validator and does not call the main
					// client.
					if (tag != null && tag.equals("validate")) {
						validate.SetUser(username, password);
						validate.Login();
					} else {
						client.SetUser(username, password);
						client.Login();
					}
				}
			} else if (action.equals("cn.fennenia.iot.checkgsiot")) {
				final String jid = intent.getStringExtra("jid");
				final String cmdid = intent.getStringExtra("commandid");
				// The commandid extra is required here, since equals is called on it directly.
				if (cmdid.equals("validate_checkiot"))
					validate.sendDisco(jid, cmdid);
				else
					client.request_checkJid(jid, cmdid);
			} else if (action.equals("cn.fennenia.iot.getdevices")) {
				final String jid = intent.getStringExtra("jid");
				final String cmdid = intent.getStringExtra("commandid");
				if (cmdid.equals("validate_getiotlist_addaccount")) {
					validate.getDevices(jid, cmdid);
				} else {
					// Anything after the first dash becomes a type filter. For example,
					// "list-12-5" splits into ["list","12","5"] and gives typelist ["12","5"],
					// while an id without a dash leaves typelist null.
					final String[] types = cmdid.split("-");
					List<String> typelist = null;
					if (types.length > 1) {
						typelist = new ArrayList<String>();
						for (int i = 1; i < types.length; i++)
							typelist.add(types[i]);
					}
					client.request_getDevices(typelist, cmdid);
				}

			} else if (action.equals("cn.fennenia.iot.getdeviceinfo")) {
				final int mid = intent.getIntExtra("id", -1);
				final int type = intent.getIntExtra("type", -1);
				final String orderName = intent.getStringExtra("commandid");
				// Both extras default to -1, and the request is sent if at least one of them was
				// supplied.
				if (mid != -1 || type != -1) {
					client.request_getDeviceInfo(mid, type, orderName);
				}

			} else if (action.equals("cn.fennenia.iot.controlinfo")) {
				final String Ordername = intent.getStringExtra("ordername");
				Unit unit = intent.getParcelableExtra("unit");
				String value = intent.getStringExtra("cur_value");
				// The order name's prefix or exact value chooses the kind of request. A null or
				// empty name, or one that matches no branch, sends nothing.
				if (Ordername != null && !Ordername.equals("")) {
					if (Ordername.startsWith("sensorValue")
							|| Ordername.startsWith("si_sensorValue")
							|| Ordername.startsWith("sc_sensorValue")
							|| Ordername.startsWith("voicecommand_")
							|| Ordername.startsWith("voicecommandspeak_")
							|| Ordername.startsWith("vv_voicecommand_")
							|| Ordername.startsWith("vv_voicecommandspeak_")
							|| Ordername.startsWith("wmsensorValue")
							|| Ordername.startsWith("dc_sensorValue")
							|| Ordername.startsWith("ENVsensorValue")
							|| Ordername.startsWith("wakeupcommand_")
							|| Ordername.startsWith("wakeupcommandspeak_")) {
						// Sensor, voice-command and wake-up command names all become an RS485 info
						// read for the unit.
						client.request_getRs485Info(unit, Ordername);
					} else if (Ordername.equals("startCamera")
							|| Ordername.equals("webCamera")
							|| Ordername.equals("stopCamera")) {
						// Starting or stopping a camera also needs the url, scene, state and jid
						// extras.
						String url = intent.getStringExtra("url");
						Scene scene = intent.getParcelableExtra("scene");
						String state = intent.getStringExtra("state");
						String jid = intent.getStringExtra("jid");
						client.request_cameraOperate(scene, url, state,
								Ordername, jid);
					} else if (Ordername.equals("cameraControl")
							|| Ordername.equals("vv_cameraControl")) {
						// If the extras are missing, command defaults to 0 and auto defaults to
						// false.
						int command = intent.getIntExtra("command", 0);
						boolean auto = intent.getBooleanExtra("auto", false);
						String type = intent.getStringExtra("type");
						Scene scene = intent.getParcelableExtra("scene");
						client.request_cameraControl(scene, type, command, auto);
					} else if (Ordername.startsWith("rs485Control_")
							|| Ordername.startsWith("voicers485Control_")
							|| Ordername.startsWith("vv_voicers485Control_")
							|| Ordername.startsWith("dc_rs485Control_")
							|| Ordername.startsWith("wakeuprs485Control_")) {
						// The current value goes with the control request. For names that start
						// with rs485Control_switch_ and similar, onResult later reads the unit id
						// and value back out of msgid.
						client.request_rs485Control(unit, value, Ordername);
					} else if (Ordername.startsWith("remoteControl_") //红外
							|| Ordername.startsWith("voiceremoteControl_")// 语音红外
							|| Ordername.startsWith("wakeupremoteControl_")// 语音红外
							|| Ordername.startsWith("vv_voiceremoteControl_")// 语音红外
							|| Ordername.startsWith("dc_remoteControl_")// 红外
							|| Ordername.startsWith("sc_remoteControl")) {
						// These infrared names send only the unit and the order name; cur_value is
						// not used.
						client.request_remoteControl(unit, Ordername);
					} else if (Ordername.startsWith("EditdeviceInteligent")
							|| Ordername.startsWith("playvideoInteligent")) {
						// Intelligent camera settings pass the area coordinates on as strings,
						// unparsed.
						String method = intent.getStringExtra("method");
						String mode = intent.getStringExtra("mode");
						String enable = intent.getStringExtra("enable");
						String narea_x = intent.getStringExtra("x_value"); 
						String narea_y = intent.getStringExtra("y_value");
						Scene scene = intent.getParcelableExtra("scene");
						client.request_cameraInteligentControl(scene, mode, method,
								enable, narea_x, narea_y);
					}
				}
			} else if (action.equals("cn.fennenia.iot.talk")) {
				IotTalk talk = intent.getParcelableExtra("talk");
				String commandid = intent.getStringExtra("commandid");
				// Nothing is sent without a talk payload.
				if (talk != null) {
					client.request_talk(talk, commandid);
				}
			} else if (action.equals("cn.fennenia.iot.relation")) {
				Scene scene = intent.getParcelableExtra("scene");
				ArrayList<Device> devices = intent
						.getParcelableArrayListExtra("re_devices");
				String OrderName = intent.getStringExtra("ordername");
				// The scene extra is required, because the order name is extended with its type
				// and mid. For example, "rel" with type 3 and mid 17 becomes "rel-3-17".
				client.request_relationOperate(scene, devices, OrderName + "-"
						+ scene.getType() + "-" + scene.getMid());
			} else if (action.equals("cn.fennenia.iot.state")) {
				String value = intent.getStringExtra("value");
				String type = intent.getStringExtra("type");
				String OrderName = intent.getStringExtra("ordername");
				IotState state = intent.getParcelableExtra("state");
				client.request_getstate(type, value, state, OrderName);
			} else if (action.equals("cn.fennenia.iot.authority")) {
				final String type = intent.getStringExtra("type");
				final String Ordername = intent.getStringExtra("commandid");
				// The type extra is required. "set" with an auth payload updates authority, and
				// any other type fetches the user list.
				if (type.equals("set")) {
					IotUserAuthority auth = intent
							.getParcelableExtra("auth");
					if (auth != null) {
						client.request_setUserAuthority(auth, Ordername);
					}
				} else {
					client.request_getUsers(Ordername);
				}
			} else if (action.equals("cn.fennenia.iot.userauthority")) {
				String userjid = intent.getStringExtra("userjid");
				String method = intent.getStringExtra("method");
				client.request_getUserAuthority(userjid, method);
			} else if (action.equals("cn.fennenia.iot.playback")) {
				Playback pb = intent.getParcelableExtra("playback");
				String commandid = intent.getStringExtra("commandid");
				// Nothing is sent without a playback payload.
				if (pb != null) {
					client.request_playback(commandid, pb);
				}
			} else if (action.equals("cn.fennenia.iot.update")) {
				IotUpdate mUpdate = intent.getParcelableExtra("iotUpdate");
				String type = intent.getStringExtra("type");
				String orderName = intent.getStringExtra("orderName");
				// Nothing is sent without an update payload.
				if (mUpdate != null) {
					client.request_controllerUpdate(mUpdate, orderName, type);
				}
			} else if (action.equals("cn.fennenia.iot.event")) {
				IotEvent evt = intent.getParcelableExtra("event");
				Device device = intent.getParcelableExtra("device");
				final String cmdid = intent.getStringExtra("commandid");
				EventInfo info = intent.getParcelableExtra("eventInfo");
				// Only the event is required; device and eventInfo may be null.
				if (evt != null) {
					client.request_event(cmdid, device, evt, info);
				}
			} else if (action.equals("cn.fennenia.iot.devicemanager")) {
				Unit unit = intent.getParcelableExtra("unit");
				Device deivce = intent.getParcelableExtra("device");
				Scene scene = intent.getParcelableExtra("scene");
				String newname = intent.getStringExtra("newname");
				// Priority goes unit, then scene, then device. In the scene and device cases unit
				// is always null, because the first branch did not run; with a unit, the id and
				// type are sent as 0.
				if (unit != null) {
					client.request_deviceManager(0, 0, unit, newname);
				} else if (scene != null) {
					client.request_deviceManager(scene.getMid(),
							scene.getType(), unit, newname);
				} else if (deivce != null) {
					client.request_deviceManager(deivce.getDevid(),
							deivce.getType(), unit, newname);
				}
			} else if (action.equals("cn.fennenia.iot.heartbeat")) {
				final int id = intent.getIntExtra("id", -1);
				final int type = intent.getIntExtra("type", -1);
				String var = intent.getStringExtra("var");
				// The id is required, type may stay at -1, and the jid extra is passed on as
				// given.
				if (id != -1) {
					client.request_heartbeat(type, id, var, intent.getStringExtra("jid"));
				}
			} else if (action.equals("cn.fennenia.iot.logout")) {
				String tag = intent.getStringExtra("tag");
				// Tag "validate" logs out only the validator, and any other tag logs out the main
				// client.
				if (tag != null && tag.equals("validate")) {
					validate.Logout();
				} else {
					client.Logout();
				}
			} else if (action.equals("cn.fennenia.iot.networkchange")) {
				// Code 0, which is also the value when the extra is missing, closes the
				// connection. Any other code calls changestate only when the login state is above
				// 0.
				int code = intent.getIntExtra("code", 0);
				if (code == 0)
					client.Close();
				else {
					if (client.getLoginState()>0) {
						client.changestate();
					}
				}
			} else if (action.equals("clear")) {
				// The actions "clear" and "cancle" use bare names without the package prefix;
				// "cancle" passes a non-empty cmds string to canceliqs.
				client.cleariqs();
			} else if (action.equals("cancle")) {
				String commands = intent.getStringExtra("cmds");
				if (commands != null && !commands.equals("")) {
					client.canceliqs(commands);
				}
			} else if (action.equals("cn.fennenia.iot.preset")) {
				String type = intent.getStringExtra("type");
				String method = "";
				String presetPoints = "";
				String commandid = intent.getStringExtra("commandid");
				IotPresetMain preset = intent.getParcelableExtra("iotpreset");
				Scene scene = intent.getParcelableExtra("scene");
				// The type extra is required. For "set", the preset payload must be present and
				// supplies the method and its child as XML; for any other type both stay empty
				// strings.
				if (type.equals("set")) {
					method = preset.getMethod();
					presetPoints = preset.child().toXML();
				}
				// Without a scene nothing is sent, and the command id gets the same "-type-mid"
				// suffix as relation requests.
				if (scene != null) {
					client.request_presetPointOperate(method, scene,
							presetPoints, commandid + "-" + scene.getType()
									+ "-" + scene.getMid());
				}
			} else if (action.equals("cn.fennenia.iot.report")) {
				final String commandid = intent.getStringExtra("commandid");
				final IotReport report = intent.getParcelableExtra("report");
				client.request_getreport(commandid, report);
			} else if (action.equals("cn.fennenia.iot.vobj")) {
				String cmdid = intent.getStringExtra("ordername");
				String method = intent.getStringExtra("method");
				String str_vobj = intent.getStringExtra("strvobj");
				List<String> typelist = null;
				// Only method "get" builds a type filter, with the same dash splitting as
				// getdevices; for other methods typelist stays null.
				if (method.equals("get")) {
					String[] types = cmdid.split("-");
					if (types.length > 1) {
						typelist = new ArrayList<String>();
						for (int i = 1; i < types.length; i++)
							typelist.add(types[i]);
					}
				}
				client.request_sceneOperate(method, str_vobj, typelist, cmdid);
			} else if (action.equals("cn.fennenia.iot.change")) {
				String ordername = intent.getStringExtra("ordername");
				client.request_checkEquipmentChange(ordername);
			} else if ("cn.fennenia.iot.trans".equals(action)) {
				String ordername = intent.getStringExtra("ordername");
				Scene scene = intent.getParcelableExtra("scene");
				IotEvtPic evtPic = intent.getParcelableExtra("evtPic");
				String ts = intent.getStringExtra("ts");
				String size = intent.getStringExtra("size");
				String tojid = intent.getStringExtra("tojid");
				String psString = intent.getStringExtra("ps");
				String evtid = intent.getStringExtra("evtid");
				// When both ps and evtid are given, one transfer is requested per ";"-separated
				// entry and the evtPic extra is not used. For example, ps "a;b", evtid "e9" and
				// order name "pic" give order names "pic_a" and "pic_b" with picture ids "e9-a"
				// and "e9-b".
				if (psString != null && evtid != null) {
					String[] psList = psString.split(";");
					for(int i=0;i<psList.length;i++){
						String mordername = ordername+"_"+psList[i];
						IotEvtPic iotEvtPic = new IotEvtPic();
						iotEvtPic.setCmd("get");
						iotEvtPic.setSize(size);
						iotEvtPic.setPicid(evtid+"-"+psList[i]);
						client.getTrans(scene, mordername, size, ts, iotEvtPic, tojid);
					}
				} else {
					// Otherwise a single request uses the evtPic payload as received.
					client.getTrans(scene, ordername, size, ts, evtPic, tojid);
				}
			} else if ("cn.fennenia.iot.message".equals(action)) {
				String orderName = intent.getStringExtra("ordername");
				IotMessageForHelp msg = intent
						.getParcelableExtra("msg");
				String menbers = intent.getStringExtra("menbers");
				// Both the message and the member list must be present.
				if (msg != null && menbers != null) {
					client.sendMessageForHelp(msg, orderName, menbers);
				}
			} else if ("cn.fennenia.iot.actbind".equals(action)) {
				String orderName = intent.getStringExtra("ordername");
				IotActBind actbind = intent.getParcelableExtra("actbind");
				String to = intent.getStringExtra("toJid");
				// A missing target jid is sent as an empty string.
				if (to == null)
					to = "";
				client.actbind(actbind, orderName,to);
			}else if ("cn.fennenia.iot.systemsetting".equals(action)) {
				String orderName = intent.getStringExtra("ordername");
				IotSystemSetting systemSetting = intent.getParcelableExtra("setting");
				client.sendSystemSetting(orderName, systemSetting);
			} else if ("cn.fennenia.iot.checkUser".equals(action)) {
				String userName = intent.getStringExtra("userName");
				String password = intent.getStringExtra("password");
			}else if("cn.fennenia.iot.remotestudy".equals(action)){
				IotRemoteStudy remoteStudy = intent.getParcelableExtra("study");
				String orderName = intent.getStringExtra("orderName");
				client.sendRemoteStudy(orderName,remoteStudy);
			}else if("cn.fennenia.iot.showhide".equals(action)){
				String orderName = intent.getStringExtra("orderName");
				client.sendShowHide(orderName,orderName);
			}else if("cn.fennenia.iot.linkage".equals(action)){
				// The linkage and preCfg branches pass the order name and payload straight to the
				// client with no checks.
				String orderName = intent.getStringExtra("orderName");
				IotLinkage linkage = intent.getParcelableExtra("linkage");
				client.sendLinkage(orderName,linkage);
			}else if("cn.fennenia.iot.precfg".equals(action)){
				String orderName = intent.getStringExtra("orderName");
				IotPreCfg preCfg = intent.getParcelableExtra("preCfg");
				client.sendPreCfg(orderName,preCfg);
			}
		}
	}

	/**
	 * Uses the same action name as the connect request, so one receiver handles both an immediate
	 * answer and a later one.
	 */
	@Override
	public void OnConnectResult(int code) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.connection");
		intent.putExtra("connectstate", code);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Also reports whether the checked account supports settings.
	 */
	@Override
	public void OnUserSupportIOT(String jid, String msgid, boolean supportSetting) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.checkgsiot");
		intent.putExtra("jid", jid);
		intent.putExtra("msgid", msgid);
		intent.putExtra("supportSetting", supportSetting);
		localBroadcastManager.sendBroadcast(intent);

	}

	/**
	 * The device list travels as a parcelable ArrayList under "devicelist".
	 */
	@Override
	public void OnDeviceReady(String jid, String msgid,
			ArrayList<IotDevice> devices) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.getdevices");
		intent.putExtra("jid", jid);
		intent.putExtra("msgid", msgid);
		intent.putParcelableArrayListExtra("devicelist", devices);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Except for msgid "webCamera", the device control is stored in the database before the
	 * broadcast, so receivers read updated rows. msgid must not be null. The control, when
	 * present, is also sent as an XML string.
	 */
	@Override
	public void OnDeviceInfo(String jid, String msgid, IotDevice device) {
		if (!msgid.equals("webCamera"))
			SqlManager.UpdateDeviceControl(device, null,
					this.getApplicationContext());
		IIotDeviceControl ctl = device.getDeviceControl();
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.getdeviceinfo");
		intent.putExtra("jid", jid);
		intent.putExtra("device", device);
		intent.putExtra("msgid", msgid);
		if (ctl != null) {
			intent.putExtra("control", ctl.toXML());
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A msgid containing "single" passes count "single" to the database update. Results for
	 * "webCamera" and for ids that start with "wmsensorValue" are broadcast without being stored.
	 */
	@Override
	public void OnDeviceControl(String jid, String msgid, IotDevice device) {
		String count = null;
		if (msgid.contains("single"))
			count = "single";
		if (!msgid.equals("webCamera") && !msgid.startsWith("wmsensorValue"))
			SqlManager.UpdateDeviceControl(device, count,
					this.getApplication());
		IIotDeviceControl ctl = device.getDeviceControl();
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.controlinfo");
		intent.putExtra("jid", jid);
		intent.putExtra("msgid", msgid);
		intent.putExtra("device", device);
		if (ctl != null) {
			intent.putExtra("control", ctl.toXML());
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Turns a device message into a system notification that opens LogsActivity. GSUtil.subtitle
	 * splits the title into keys: "s" names a sound, "online" and "dev" mark a controller status
	 * message, and "title" is the text shown.
	 */
	@Override
	public void OnDeviceMessage(String title, String msg, String from) {
		// Vibration pattern in milliseconds: wait 0, vibrate 500, pause 200, vibrate 500.
		long[] p = new long[4];
		p[0] = 0;
		p[1] = 500;
		p[2] = 200;
		p[3] = 500;
		Intent intent = new Intent(this, LogsActivity.class);
		HashMap<String, String> hashMap = GSUtil.subtitle(title);
		String ring = hashMap.get("s");
		// For status messages, the text is prefixed with the name of the current user's first
		// controller whose jid contains dev. The name is the display name if set, else the source
		// name, else the serial number, else the jid. For example, dev "abc", jid "abc@host" and
		// display name "Hall" turn " is online" into "Hall is online".
		if (hashMap.get("online") != null) {
			String dev = hashMap.get("dev");
			// Expects an AppInfo row to exist, since its username is read at once.
			AppInfo appInfo = DataSupport.findFirst(AppInfo.class);
			List<User> users = DataSupport.where("username = ?",
					appInfo.getUsername()).find(User.class);
			if (users.size() > 0) {
				List<Controller> ctls = users.get(0).getControllers();
				for (int i = 0; i < ctls.size(); i++) {
					if (ctls.get(i).getJid().contains(dev)) {
						if (ctls.get(i).getDisplayname() != null
								&& !ctls.get(i).getDisplayname().equals("")) {
							msg = ctls.get(i).getDisplayname() + msg;
						} else if (ctls.get(i).getSrcName() != null
								&& !ctls.get(i).getSrcName().equals("")) {
							msg = ctls.get(i).getSrcName() + msg;
						} else if (ctls.get(i).getSerialNumber() != null
								&& !ctls.get(i).getSerialNumber().equals(""))
							msg = ctls.get(i).getSerialNumber() + msg;
						else
							msg = ctls.get(i).getJid() + msg;
						// Stops at the first match, so a dev value found in several jids names
						// only the first controller.
						break;
					}
				}
			}
		}
		String showtitle = hashMap.get("title");
		// The activity receives the raw title with its keys, while the notification shows only the
		// parsed title.
		intent.putExtra("title", title);
		intent.putExtra("msg", msg);
		intent.putExtra("notification", true);
		// SINGLE_TOP lets an open LogsActivity at the top of the stack receive this Intent instead
		// of a new copy being started.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The request code comes from the current time, so each notification gets its own
		// PendingIntent; with a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of an
		// earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder noti = new Notification.Builder(this);
		noti.setContentIntent(contentIntent);
		noti.setContentTitle(showtitle);
		noti.setContentText(msg);
		// setPriority exists only from Jelly Bean on, so older systems keep the default priority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			noti.setPriority(Notification.PRIORITY_MAX);
		}
		noti.setSmallIcon(R.drawable.ic_launcher);
		// Known sound names map to raw resources. An empty or missing name, or one that matches no
		// branch (ringID stays 0), falls back to the default sound.
		if (ring != null && !ring.equals("")) {
			int ringID = 0;
			if (ring.equals("107")) {
				ringID = R.raw.ring107;
			} else if (ring.equals("108")) {
				ringID = R.raw.ring108;
			} else if (ring.equals("109")) {
				ringID = R.raw.ring109;
			} else if (ring.equals("110")) {
				ringID = R.raw.ring110;
			} else if (ring.equals("111")) {
				ringID = R.raw.ring111;
			} else if (ring.equals("112")) {
				ringID = R.raw.ring112;
			} else if (ring.equals("113")) {
				ringID = R.raw.ring113;
			} else if (ring.equals("114")) {
				ringID = R.raw.ring114;
			} else if (ring.equals("115")) {
				ringID = R.raw.ring115;
			} else if (ring.equals("116")) {
				ringID = R.raw.ring116;
			} else if (ring.equals("117")) {
				ringID = R.raw.ring117;
			} else if (ring.equals("door")) {
				ringID = R.raw.door;
			} else if (ring.equals("window")) {
				ringID = R.raw.window;
			} else if (ring.equals("smoke")) {
				ringID = R.raw.smoke;
			} else if (ring.equals("lel")) {
				ringID = R.raw.lel;
			} else if (ring.equals("localhelp")) {
				ringID = R.raw.localhelp;
			} else if (ring.equals("locationandhelp")) {
				ringID = R.raw.locationandhelp;
			} else if (ring.equals("temperaturehot")) {
				ringID = R.raw.temperaturehot;
			} else if (ring.equals("humiditymoisture")) {
				ringID = R.raw.humiditymoisture;
			} else if (ring.equals("humiditydry")) {
				ringID = R.raw.humiditydry;
			} else if (ring.equals("hcholight")) {
				ringID = R.raw.hcholight;
			} else if (ring.equals("hchomoderate")) {
				ringID = R.raw.hchomoderate;
			} else if (ring.equals("hchoserious")) {
				ringID = R.raw.hchoserious;
			} else if (ring.equals("pm25light")) {
				ringID = R.raw.pm25light;
			} else if (ring.equals("pm25moderate")) {
				ringID = R.raw.pm25moderate;
			} else if (ring.equals("pm25serious")) {
				ringID = R.raw.pm25serious;
			} else if (ring.equals("co2light")) {
				ringID = R.raw.co2light;
			} else if (ring.equals("co2moderate")) {
				ringID = R.raw.co2moderate;
			} else if (ring.equals("co2serious")) {
				ringID = R.raw.co2serious;
			}
			if (ringID != 0) {
				// Builds an android.resource URI from the package name and resource id, which
				// setSound accepts for bundled audio.
				Uri soundUri = Uri.parse("android.resource://"
						+ getPackageName() + "/" + ringID);
				noti.setSound(soundUri);
			} else {
				noti.setDefaults(Notification.DEFAULT_SOUND);
			}

		} else {
			noti.setDefaults(Notification.DEFAULT_SOUND);
		}
		// Red light, 300 ms on and 1000 ms off.
		noti.setLights(Color.RED, 300, 1000);
		noti.setVibrate(p);
		noti.setAutoCancel(true);
		Notification notify = noti.build();
		notify.flags = Notification.FLAG_SHOW_LIGHTS;
		Notification mNotification = noti.build();
		// The notification id is random in 0 to 98, so a new notification replaces an earlier one
		// only when the ids collide.
		mNotificationManager.notify(new Random().nextInt(99), mNotification);
	}

	@Override
	public void OnDeviceEvent(String jid, String msgid, IotEvent event) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.event");
		intent.putExtra("jid", jid);
		intent.putExtra("event", event);
		intent.putExtra("msgid", msgid);
		localBroadcastManager.sendBroadcast(intent);

	}

	@Override
	public void onPlayback(String jid, String msgid, IotPlayBack playback) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.playback");
		intent.putExtra("jid", jid);
		intent.putExtra("playback", playback);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The relation is stored only when it has a child, but it is broadcast in every case.
	 */
	@Override
	public void onRelation(String jid, String msgid, IotRelation relation) {
		if (relation.child() != null) {
			SqlManager.UpdateRelation(msgid, relation);
		}
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.relation");
		intent.putExtra("relation", relation);
		intent.putExtra("msgid", msgid);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A successful result (message "succeed", code 2) for a switch command writes the new value to
	 * the Unit table before the broadcast. The unit id and value are taken from fixed positions in
	 * the underscore-split msgid.
	 */
	@Override
	public void onResult(String jid, String msgid, IotResult result) {
		if (result.message().equals("succeed") && result.code() == 2) {
			if (msgid.startsWith("rs485Control_switch_")
					|| msgid.startsWith("voicers485Control_switch_")
					|| msgid.startsWith("wakeuprs485Control_switch_")) {
				// For example, "rs485Control_switch_x_y_42_1" splits into six parts; part 4 gives
				// unit id 42 and part 5 gives cur_value "1". A msgid with fewer parts or a
				// non-numeric id would throw here.
				String[] msgids = msgid.split("_");
				ContentValues values = new ContentValues();
				values.put("cur_value", msgids[5]);
				DataSupport.update(Unit.class, values,
						Integer.valueOf(msgids[4]));
			} else if (msgid.startsWith("vv_voicers485Control_switch_")) {
				// The extra "vv" part shifts both positions up by one, to 5 and 6.
				String[] msgids = msgid.split("_");
				ContentValues values = new ContentValues();
				values.put("cur_value", msgids[6]);
				DataSupport.update(Unit.class, values,
						Integer.valueOf(msgids[5]));
			}
		}
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.result");
		intent.putExtra("jid", jid);
		intent.putExtra("result", result);
		intent.putExtra("msgid", msgid);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike most callbacks, this one leaves out the jid.
	 */
	@Override
	public void onDeviceState(String jid, String msgid, IotState state) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.state");
		intent.putExtra("msgid", msgid);
		intent.putExtra("state", state);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onTalk(String jid, String msgid, IotTalk talk) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.talk");
		intent.putExtra("jid", jid);
		intent.putExtra("msgid", msgid);
		intent.putExtra("talk", talk);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onUpdate(String jid, String msgid, IotUpdate update) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.update");
		intent.putExtra("jid", jid);
		intent.putExtra("update", update);
		intent.putExtra("msgid", msgid);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onAuthority(String jid, String msgid, IotUserAuthority auth) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.authority");
		intent.putExtra("jid", jid);
		intent.putExtra("authority", auth);
		intent.putExtra("msgid", msgid);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onUserAuthority(String jid, String msgid, IotUserAuthority auth) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.userauthority");
		intent.putExtra("jid", jid);
		intent.putExtra("authority", auth);
		intent.putExtra("msgid", msgid);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onXmppError(int code, String msgid, String namespace,
			String condition) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.error");
		intent.putExtra("code", code);
		intent.putExtra("msgid", msgid);
		intent.putExtra("namespace", namespace);
		intent.putExtra("condition", condition);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only the first device of the reply is broadcast, so the list must not be empty.
	 */
	@Override
	public void onDeviceManager(String jid, String msgid,
			IotDeviceManager manager) {
		IotDevice device = manager.devices().get(0);
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.devicemanager");
		intent.putExtra("jid", jid);
		intent.putExtra("device", device);
		intent.putExtra("msgid", msgid);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Replies for get or sort preset requests are stored before broadcasting; any other preset
	 * reply is only broadcast. The return code is also sent as its own extra.
	 */
	@Override
	public void onPreset(String jid, String msgid, IotPresetMain presetMain) {
		if (msgid.startsWith("get_preset") || msgid.startsWith("sort_preset")
				|| msgid.startsWith("voiceget_preset")
				|| msgid.startsWith("watchmen_get_preset")
				|| msgid.startsWith("watchmen_sort_preset")
				|| msgid.startsWith("ED_getpreset"))
			SqlManager.UpdatePresetPoint(msgid, presetMain);
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.preset");
		intent.putExtra("retcode", presetMain.getRetcode());
		intent.putExtra("msgid", msgid);
		intent.putExtra("preset", presetMain);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onReport(String jid, String msgid, IotReport report) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.report");
		intent.putExtra("jid", jid);
		intent.putExtra("msgid", msgid);
		intent.putExtra("report", report);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onChange(String jid, String msgid, IotChange change) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.change");
		intent.putExtra("jid", jid);
		intent.putExtra("msgid", msgid);
		intent.putExtra("change", change);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onVobj(String jid, String msgid, IotVobjmgr vobjmgr) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.vobj");
		intent.putExtra("jid", jid);
		intent.putExtra("msgid", msgid);
		intent.putExtra("vobj", vobjmgr);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Passes the two int values under the dialog_title and dialog_msg keys.
	 */
	@Override
	public void onSSO(int title, int msg) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.sso");
		intent.putExtra("dialog_title", title);
		intent.putExtra("dialog_msg", msg);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onTrans(String jid, String msgid, IotTrans trans) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.trans");
		intent.putExtra("jid", jid);
		intent.putExtra("msgid", msgid);
		intent.putExtra("trans", trans);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onApplyowner(String jid, String msgid, IotApplyOwner applyowner) {

	}

	/**
	 * This and the callbacks after it reuse the action names of the matching requests in doAction,
	 * so a receiver can tell replies apart by msgid.
	 */
	@Override
	public void onActbind(String jid, String msgid, IotActBind actbind) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.actbind");
		intent.putExtra("jid", jid);
		intent.putExtra("msgid", msgid);
		intent.putExtra("actbind", actbind);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onSystemSetting(String jid, String msgid,
			IotSystemSetting systemsetting) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.systemsetting");
		intent.putExtra("msgid", msgid);
		intent.putExtra("systemsetting", systemsetting);
		intent.putExtra("jid", jid);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onRemoteStudy(String jid, String msgid, IotRemoteStudy remoteStudy) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.remotestudy");
		intent.putExtra("msgid", msgid);
		intent.putExtra("remoteStudy", remoteStudy);
		intent.putExtra("jid", jid);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onShowHide(String jid, String msgid, IotShowHide showHide) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.showhide");
		intent.putExtra("msgid", msgid);
		intent.putExtra("showHide", showHide);
		intent.putExtra("jid", jid);
		localBroadcastManager.sendBroadcast(intent);
		
	}

	@Override
	public void onLinkage(String jid, String msgid, IotLinkage linkage) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.linkage");
		intent.putExtra("msgid", msgid);
		intent.putExtra("linkage", linkage);
		intent.putExtra("jid", jid);
		localBroadcastManager.sendBroadcast(intent);
		
	}

	@Override
	public void onPreCfg(String jid, String msgid, IotPreCfg preCfg) {
		Intent intent = new Intent();
		intent.setAction("cn.fennenia.iot.precfg");
		intent.putExtra("msgid", msgid);
		intent.putExtra("preCfg", preCfg);
		intent.putExtra("jid", jid);
		localBroadcastManager.sendBroadcast(intent);
		
	}

}
