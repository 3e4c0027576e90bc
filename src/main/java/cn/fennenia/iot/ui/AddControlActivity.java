/*
 * Binds a device to the logged-in user and then switches the app over to it. The identification
 * and activation codes are typed in or scanned from a QR code. Submitting sends a GetACTBindJid
 * web request, and a success reply becomes a signed ACTBind order sent to IotService. IotService
 * replies through local broadcasts whose message id starts with "AddControl". Those replies are
 * handled in a fixed order: bind result, then device check, then device list and function list.
 * Along the way FindIotTask syncs the user's stored controllers, and the device-list reply saves
 * devices, marks the new controller as last used and opens the next screen.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.ControllerFun;
import cn.fennenia.iot.model.SystemCommand;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.model.VoicePinyin;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.ChineseLetter;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.GSIOTAPI;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IotActBind;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotFun;
import cn.fennenia.iot.xmpp.IotSystemSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParserException;

public class AddControlActivity extends BaseActivity implements View.OnClickListener,
		WebListener, IBroadcastHandler {

	private WebService wservice;
	private String usernameString, jidString;
	private static final String TAG = "AddControl";
	private TextView back, ok;
	private ImageView activation_toggle, img_scan_code;
	private EditText recognition_code, activation_code;
	private User user;
	/**
	 * Set by scan parsing when the scanned text is malformed, and cleared at the start of each
	 * successful scan. While it is true, any non-empty identification code is rejected on submit,
	 * even one typed by hand.
	 */
	private boolean iswrong = false;
	/**
	 * Preferences file that receives default alarm and SMS settings once the device list for the
	 * new controller arrives.
	 */
	private SharedPreferences wm_sp;
	private MessageReceiver receiver;
	/**
	 * Runs on the main thread and always dismisses the progress dialog first, so every bind
	 * failure also clears the spinner. Codes 1 to 3 show fixed toasts, and code 4 shows the
	 * numeric web error carried in obj.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (progerss != null) {
				progerss.cancel();
				progerss.dismiss();
				progerss = null;
			}
			switch (msg.what) {
			case 1:
				GSUtil.showToast(getApplicationContext(), "该设备已绑定了帐号", 0, 2,1);
				break;
			case 2:
				GSUtil.showToast(getApplicationContext(),
						"该设备不存在，请检查识别码是否正确", 0, 2,1);
				break;
			case 3:
				GSUtil.showToast(getApplicationContext(), "识别码或激活码错误", 0, 2,1);
				break;
			case 4:
				// OnResult boxes the web result code into obj, so this cast holds only for
				// messages built there.
				int code = (Integer) msg.obj;
				GSUtil.showToast(getApplicationContext(), "设备绑定失败,错误码:(" + code
						+ ")", 0, 2,1);
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Created on submit and set back to null wherever it is dismissed, so each dismissal path can
	 * test for null and skip a second dismissal.
	 */
	private CustomProgressDialog progerss;
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private IotDeviceManager iot;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		setContentView(R.layout.activity_addcontrol);
		super.onCreate(savedInstanceState);
		wm_sp = this.getSharedPreferences("watchmen_config",
				Context.MODE_PRIVATE);
		initView();
		usernameString = getIntent().getStringExtra("username");
 		iot = IotDeviceManager.getInstance();
		// A username with no local User row means nothing can be signed, so the screen closes. In
		// that case wservice and receiver stay null, which onDestroy allows for.
		List<User> users = DataSupport.where("username=?", usernameString)
				.find(User.class);
		if (users.size() == 0) {
			this.finish();
		} else {
			user = users.get(0);
			wservice = new WebService();
			// Registers this activity as the WebListener, so web replies come back through
			// OnResult and the other OnWeb callbacks.
			wservice.setweb(this);
			// The receiver is built with this activity as its IBroadcastHandler; the five actions
			// registered below are the replies onMessage handles.
			receiver = new MessageReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.fennenia.iot.actbind");
			filter.addAction("cn.fennenia.iot.checkgsiot");
			filter.addAction("cn.fennenia.iot.getdevices");
			filter.addAction("cn.fennenia.iot.systemsetting");
			filter.addAction("cn.fennenia.iot.result");
			localBroadcastManager.registerReceiver(receiver, filter);

		}
	}

	private void initView() {
		img_scan_code = (ImageView) findViewById(R.id.img_scan_code);
		activation_toggle = (ImageView) findViewById(R.id.img_activation_toggle);
		recognition_code = (EditText) findViewById(R.id.edt_recognition_code);
		back = (TextView) findViewById(R.id.back);
		ok = (TextView) findViewById(R.id.ok);
		activation_code = (EditText) findViewById(R.id.edt_activation_code);
		// The tag holds the visibility state that the toggle branch in onClick reads: "hidden"
		// means masked and "show" means plain text.
		activation_toggle.setTag("hidden");
		back.setOnClickListener(this);
		ok.setOnClickListener(this);
		activation_toggle.setOnClickListener(this);
		img_scan_code.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.ok:
			String rcg_code = recognition_code.getText().toString();
			// An empty field skips this check and falls through to the empty-field toast below,
			// which gives the more useful message.
			if(iswrong && !rcg_code.equals("")){
				GSUtil.showToast(getApplicationContext(), "识别码格式错误，请重新扫描或填写", 0, 2,1);
				return;
			}
			
			// removeAllSpace also rejects whitespace-only input, for example "   " becomes length
			// 0.
			if (rcg_code.equals("") || GSUtil.removeAllSpace(rcg_code).length() == 0) {
				GSUtil.showToast(this, "设备识别码不能为空", 0, 2,0);
				return;
			}
			
			String act_code = activation_code.getText().toString();
			if(act_code.equals("") || GSUtil.removeAllSpace(act_code).length() == 0){
				GSUtil.showToast(this, "设备激活码不能为空", 0, 2,0);
			}else{								
					wservice.setMethod("GetACTBindJid");
					HashMap<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("username", user.getUsername());
					// The stored password is kept encrypted and is decrypted only for the request.
					paramMap.put("password",
							GSEncryptionAndDecryption.decryptionPassword(user.getPassword()));
					// The code is lowercased here and again in OnResult, so the sn sent to the web
					// service and the sn inside the signed ACTBind order agree.
					paramMap.put("sn", recognition_code.getText().toString()
							.toLowerCase());
					paramMap.put("activation_code", activation_code.getText()
							.toString());
					paramMap.put("devtoken",
							GSUtil.getUniversalID(getApplicationContext()));
					wservice.request(paramMap);
					// The dialog stays up until the handler, or the device-list reply in
					// onMessage, dismisses it. Users can also cancel it by tapping outside.
					progerss = CustomProgressDialog.createDialog(this);
					progerss.setMessage("正在添加");
					progerss.setCancelable(true);
					progerss.setCanceledOnTouchOutside(true);
					progerss.show();
			}
			break;
		case R.id.img_scan_code:
			 Intent intent = new Intent(this, CaptureActivity.class);
             startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			break;
		case R.id.img_activation_toggle:
			// Flips between plain and masked text and swaps the eye icon; the tag set in initView
			// decides the current state.
			if (activation_toggle.getTag().equals("hidden")) {
				activation_toggle.setTag("show");
				activation_toggle.setImageResource(R.drawable.wm_password_hidden);
				activation_code
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else if (activation_toggle.getTag().equals("show")) {
				activation_toggle.setTag("hidden");
				activation_toggle.setImageResource(R.drawable.wm_password_show);
				activation_code
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			// Changing the transformation method resets the cursor, so it is moved back to the end
			// of the text.
			activation_code.setSelection(activation_code.getText().length());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			if (resultCode == RESULT_OK) {
				iswrong = false;
				// A QR result arrives in the "result" extra. Three forms are handled: the vendor
				// URL with query pairs, an "@"-prefixed form, and anything else, which is treated
				// as invalid.
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				// Only the keys n and c are accepted. For example, a query of n=ab12&c=9988 fills
				// the identification field with ab12 and the activation field with 9988, while any
				// other key marks the scan wrong.
				if(result.startsWith("http://i.vendor.example/?")){
					HashMap<String, String> map = new HashMap<String, String>();
					String []infos = result.replace("http://i.vendor.example/?", "").split("&");
					for(int i=0;i<infos.length;i++){
					    String []rets = infos[i].split("=");
					    // A pair with no value, such as a bare "n", splits into one element and
					    // marks the scan wrong.
					    if(rets.length<2){
					    	iswrong = true;
					    	break;
					    }
					    if(rets[0].equals("n") || rets[0].equals("c")){
					    	map.put(rets[0], rets[1]);
					    }else{
					    	iswrong = true;
					    	break;
					    }
					}
					
					// On a bad scan the raw text is shown so the user can see what was read, and
					// iswrong blocks submitting it.
					if(iswrong){
						recognition_code.setText(result);
					}else{
						recognition_code.setText(map.get("n"));
						activation_code.setText(map.get("c"));
					}
				}else if (result.startsWith("@")) {
					// replace removes every "@" in the text, not only the leading one.
					result = result.replace("@", "");
					String []infos = result.split("&");
					recognition_code.setText(infos[0]);
					if(infos[0].equals("")){
						iswrong = true;
						GSUtil.showToast(getApplicationContext(), "无效二维码", 0, 2,0);
					}
					if(infos.length>1){
						activation_code.setText(infos[1]);
					}
				} else {
					recognition_code.setText(result);
					activation_code.setText("");
					iswrong = true;
					GSUtil.showToast(getApplicationContext(), "识别码格式错误", 0, 2,0);
				}
				recognition_code.setSelection(recognition_code.getText()
						.length());
			}
			break;

		}
	}

	@Override
	public void OnResult(String method, int code) {
		if (method.startsWith("GetACTBindJid")) {
			if (code == 0) {
				// The name/value pairs method, ts, binduser, rv and sn are the fields that
				// combinationSign covers for this bind.
				ArrayList<HashMap<String, String>> sList = new ArrayList<HashMap<String, String>>();
				String ts = GSUtil.GetUTCTime();
				// A fresh random value for each attempt, sent both in the signature input and in
				// the order.
				UUID rv = UUID.randomUUID();
				HashMap<String, String> methodMap = new HashMap<String, String>();
				methodMap.put("name", "method");
				methodMap.put("value", "ACTBind");
				sList.add(methodMap);
				HashMap<String, String> tsMap = new HashMap<String, String>();
				tsMap.put("name", "ts");
				tsMap.put("value", ts);
				sList.add(tsMap);
				HashMap<String, String> userMap = new HashMap<String, String>();
				userMap.put("name", "binduser");
				userMap.put("value", user.getUsername().toLowerCase());
				sList.add(userMap);
				HashMap<String, String> rvMap = new HashMap<String, String>();
				rvMap.put("name", "rv");
				rvMap.put("value", rv.toString());
				sList.add(rvMap);
				HashMap<String, String> snMap = new HashMap<String, String>();
				snMap.put("name", "sn");
				snMap.put("value", recognition_code.getText().toString()
						.toLowerCase());
				sList.add(snMap);
				// The signing key joins the decrypted user password with the MD5 of the lowercased
				// activation code, so both secrets enter the signature without the activation code
				// itself being sent in the order.
				String actcode_secret = EncodeHelper.md5(activation_code
						.getText().toString().toLowerCase());
				String user_secret = GSEncryptionAndDecryption.decryptionPassword(user.getPassword());
				String actsign = GSUtil.combinationSign(sList, user_secret
						+ actcode_secret);
				// Keeps only the text between the first and second "-". A jid that itself contains
				// "-" would be cut short.
				String jid = method.split("-")[1];
				IotActBind actbind = new IotActBind();
				actbind.setMethod("ACTBind");
				actbind.setSn(recognition_code.getText().toString()
						.toLowerCase());
				actbind.setRv(rv.toString());
				actbind.setTs(ts);
				actbind.setActsign(actsign);
				actbind.setBinduser(user.getUsername());
				Intent service = new Intent(this, IotService.class);
				service.setAction("cn.fennenia.iot.actbind");
				service.putExtra("actbind", actbind);
				// The "AddControl" prefix lets onMessage accept the reply, and the jid after "-"
				// is read back from the msgid when the bind succeeds.
				service.putExtra("ordername", "AddControlsetactbind-" + jid);
				this.startService(service);

			} else if (code == 11021) {
				handler.sendEmptyMessage(1);
			} else if (code == 11003) {
				handler.sendEmptyMessage(2);
			} else if (code == 11008) {
				handler.sendEmptyMessage(3);
			} else {
				Message msg = new Message();
				msg.what = 4;
				msg.obj = code;
				handler.sendMessage(msg);

			}
		}
	}

	@Override
	public void OnWebUserState(int mod) {

	}

	@Override
	public void OnWebJids(String method, List<String> jids) {

	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {

	}

	@Override
	public void onMessage(Intent intent) {
	
		String action = intent.getAction();
		String orderName = intent.getStringExtra("msgid");
		// Broadcasts for the same actions also reach other screens, so only replies whose msgid
		// carries this screen's prefix are handled here.
		if (!orderName.startsWith("AddControl"))
			return;
		if (action.equals("cn.fennenia.iot.actbind")) {
			IotActBind actBind = intent.getParcelableExtra("actbind");
			// "1" is success, "-29" shows a wait-and-retry toast, and any other value is shown as
			// an error code.
			if (actBind.getResult().equals("1")) {
				if(iot == null){
	     			iot = IotDeviceManager.getInstance();
	     		}
				// Starts the controller sync in the background. It runs alongside the checkgsiot
				// request sent by OnIotUserFind below.
				new FindIotTask(this).execute(iot);
                if(orderName!=null){
                	// The msgid is "AddControlsetactbind-<jid>", so the second segment is the
                	// bound jid. It is saved as the app's current jid with an empty display name.
                	jidString = orderName.split("-")[1];
                	base_appInfo.setJid(jidString);
                	base_appInfo.setDisplayname("");
                	base_appInfo.save();
                }
				OnIotUserFind(jidString);
				// Result code 13 is handed to the calling activity when this screen finishes.
				setResult( 13);
			} else if(actBind.getResult().equals("-29")) {
				GSUtil.showToast(
						getApplicationContext(),
						"等待后可再试", 0,2,0);
			}else{
				GSUtil.showToast(
						getApplicationContext(),
						"设备绑定失败,ErrorCode:(" + actBind.getResult() + ")", 0,
						2,0);
			}
		} else if (action.equals("cn.fennenia.iot.checkgsiot")) {
			String jid = intent.getStringExtra("jid");
			// Drops any "/resource" suffix so only the bare jid is stored and used for the
			// device-list request.
			jid = jid.split("/")[0];
			base_appInfo.setJid(jid);
			base_appInfo.save();
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.getdevices");
			iotService.putExtra("jid", jid);
			iotService.putExtra("commandid", "AddControl_getiotlist");
			this.startService(iotService);
			// The function list is requested together with the device list, and its reply arrives
			// as the systemsetting action handled below.
			getFuns();
		}else if(action.equals("cn.fennenia.iot.getdevices")){
			Controller mController =  SqlManager.getcontroller();
	      	 // Resets alarm and SMS preferences to fixed defaults for the newly bound controller.
	      	 SharedPreferences.Editor editor = wm_sp.edit();
	        editor.putInt("smstype",0);
	        editor.putInt("addresstype",0);
	        editor.putString("quick_alarm","unselected");
	        editor.putString("emergency_call","selected");
	        editor.commit();
	        // Adds the capture system command only if the controller has none. It starts inactive
	        // (effective 0) until a "Picpre" function is reported in the systemsetting reply.
	        if(mController.getSystemCommands().size() == 0){
	      	  SystemCommand mSystemCommand = new SystemCommand();
		      		mSystemCommand.setEffective(0);
		      		mSystemCommand.setName("抓图");
		      		mSystemCommand.setController(mController);
		      		mSystemCommand.save();
		      		// Voice entries for the command are keyed by "<username>_<controller jid>" and
		      		// each is linked back to the saved command.
		      		ArrayList<VoicePinyin> voicepys = ChineseLetter.getVoicePinyins(mSystemCommand.getName(),base_appInfo.getUsername()+"_"+mController.getJid());
		      		for (int i = 0; i < voicepys.size(); i++) {
		      			voicepys.get(i).setSystemCommand(mSystemCommand);
		      			voicepys.get(i).save();
					}
	        }
	         // Device type codes passed to SqlManager.updateDevices together with the received
	         // device list.
	         List<Integer> types = new ArrayList<Integer>();
	        types.add(12);
	        types.add(6);
	        types.add(10);
	        types.add(7);
	        types.add(8);
	        if (iot!=null) {
	        	ArrayList<IotDevice> devices = intent.getParcelableArrayListExtra("devicelist");
	        	iot.OnDeviceList(devices);
	        	iot.setIotJid(jidString);
	        	SqlManager.updateDevices(devices,types,SqlManager.getcontroller());
	        	gssetting.edit().putBoolean("checkMessageInRange", true).commit();	
	    		// Marks the new controller as the user's last-used one, and only then leaves this
	    		// screen.
	    		updatelastctl(jidString,"");
	    		if(progerss!=null){
	    			progerss.cancel();
	    			progerss.dismiss();
	    			progerss = null;
	    		}
	    		Intent Security;
	    		// The next screen depends on whether the saved jid is a robot jid. This activity
	    		// finishes afterwards, so Back does not return to the bind form.
	    		if(GSUtil.isRobotJid(base_appInfo.getJid())){
	    			Security = new Intent(this, LoadingDataActivity.class);
	    			
	    		}else{
	    			Security = new Intent(this, SecurityActivity.class);
	    		}
	    		startActivity(Security);
	    		finish();
	    		ActivitysManager.removeMostActivity(SecurityActivity.class);
	    		
			}
		}else if(action.equals("cn.fennenia.iot.error")){
			intent.getIntExtra("code", 0);
		}else if(action.equals("cn.fennenia.iot.systemsetting")){
			/**
			 * 部分设备扫描出来是没有功能的
			 * 在这里加入对应的功能
			 */
			Controller mController = SqlManager.getcontroller();
			// Merges the reported functions into the controller's stored ones by name. New names
			// are saved with their v and w values, while known names have v and w updated in place
			// by row id.
			List<ControllerFun> contrllerFuns = mController.getFuns();
			IotSystemSetting systemSetting = (IotSystemSetting) intent.getParcelableExtra("systemsetting");
			if(systemSetting!=null){
				List<IotFun> funs = systemSetting.getFunlist().getFuns();
				systemSetting.getProver();
				for(int i=0;i<funs.size();i++){
					boolean needAdd = true;
					int funID = 0;
					// The inner loop does not stop at the first match, so with duplicate names the
					// last matching row's id is the one updated.
					for(int j=0;j<contrllerFuns.size();j++){
						if(funs.get(i).getNm().equals(contrllerFuns.get(j).getFunName())){
							funID = contrllerFuns.get(j).getId();
							needAdd = false;
						}
					}
					if(needAdd){
						ControllerFun controllerFun = new ControllerFun();
						controllerFun.setFunName(funs.get(i).getNm());
						controllerFun.setV(funs.get(i).getV());
						controllerFun.setW(funs.get(i).getW());
						controllerFun.setController(mController);
						controllerFun.save();
						// Reporting "Picpre" switches the capture command created in the
						// device-list branch to effective 1.
						if(funs.get(i).getNm().equals("Picpre")){
							ContentValues values = new ContentValues();
							values.put("effective", 1);
							DataSupport.updateAll(SystemCommand.class, values, "controller_id = ? and name = ?", mController.getId()+"","抓图");
						}
					}else{
						ContentValues values = new ContentValues();
						values.put("v", funs.get(i).getV());
						values.put("w", funs.get(i).getW());
						// An id of 0 means no stored row was found, so nothing is updated.
						if(funID!=0){
							DataSupport.update(ControllerFun.class, values, funID);
						}
					}
				}
			}
		}
	}

	/**
	 * Asks IotService to check the bound jid; the reply comes back as the checkgsiot action with
	 * commandid "AddControl_findiot".
	 */
	private void OnIotUserFind(String jid) {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.checkgsiot");
		iotService.putExtra("jid", jid);
		iotService.putExtra("commandid", "AddControl_findiot");
		this.startService(iotService);
	}
	

	/**
	 * Requests the controller's function list; IotService replies with the systemsetting action
	 * and msgid "AddControl_getfun".
	 */
	private void getFuns() {
			IotSystemSetting systemSetting = new IotSystemSetting();
			systemSetting.setMethod("getfun");
			Intent iotservice = new Intent(this, IotService.class);
			iotservice.setAction("cn.fennenia.iot.systemsetting");
			iotservice.putExtra("setting", systemSetting);
			iotservice.putExtra("ordername","AddControl_getfun");
			startService(iotservice);
		}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy so no broadcast reaches a destroyed activity. The
		// null check covers the early-finish path in onCreate.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
		ActivitysManager.removeActivity(this);
	}
	
	/**
	 * First clears lastcontroller on all of the user's controllers, then sets it on the one
	 * matching jid, so at most that jid's rows carry the flag. The AppInfo row with id 1 gets the
	 * same jid and display name.
	 */
	private void updatelastctl(String jid, String displayname) {
		List<User> musers = DataSupport.where("username=?", usernameString)
				.find(User.class);
		if (musers.size() > 0) {
			int userid = musers.get(0).getId();
			ContentValues reset_value = new ContentValues();
			reset_value.put("lastcontroller", 0);
			DataSupport.updateAll(Controller.class, reset_value, "user_id=?",
					userid + "");
			ContentValues update_value = new ContentValues();
			update_value.put("lastcontroller", 1);
			DataSupport.updateAll(Controller.class, update_value,
					"jid=? and user_id=?", jid, userid + "");

			ContentValues app_value = new ContentValues();
			app_value.put("jid", jid);
			app_value.put("displayname", displayname);
			DataSupport.update(AppInfo.class, app_value, 1);

		}

	}
	/**
	 * Queries the service for the user's jid list off the main thread, then reconciles the stored
	 * Controller rows with it in onPostExecute.
	 */
	private class FindIotTask extends
			AsyncTask<IotDeviceManager, Void, GSIOTAPI> {
		private Context ctx;

		public FindIotTask(Context context) {
			ctx = context;
		}

		@Override
		protected GSIOTAPI doInBackground(IotDeviceManager... params) {
			GSIOTAPI gsiotapi = null;
			try {
				IotDeviceManager iot = params[0];
                gsiotapi = iot.queryIotJid(AddControlActivity.this);
			} catch (IOException e) {
				Log.e("AddControlActivity", "queryIotJid failed", e);
			} catch (XmlPullParserException e) {
				Log.e("AddControlActivity", e.getMessage());

			}

			return gsiotapi;
		}

		@Override
		protected void onPostExecute(GSIOTAPI result) {

			if (result != null) {
				// Error values 0, 5 and 11005 count as usable results; any other error leaves the
				// stored controllers unchanged.
				if (result.getError() != 0 && result.getError() != 5
						&& result.getError() != 11005) {
					if(AddControlActivity.this.isFinishing())
						return;
					
				} else {
					
					List<User> users = DataSupport
							.where("username=?", base_appInfo.getUsername())
							.find(User.class);
					if (users.size() > 0) {
						User user = users.get(0);
						List<Controller> controls = DataSupport
								.where("user_id = ?", String.valueOf(user.getId()))
								.find(Controller.class);
						if (result.jidlist().size() > 0) {
							// With no stored list, every reported jid is created in order,
							// followed by the two system entries placed after them in sort order.
							if (controls == null) {
								controls = new ArrayList<Controller>();
								for (int i = 0; i < result.jidlist().size(); i++) {
									Controller ctl = new Controller();
									ctl.setJid(result.jidlist().get(i));
									ctl.setDisplayname(result.displaynamelist()
											.get(i));
									ctl.setSrcName(result.srcNamelist().get(i));
									ctl.setAppend(result.appendlist().get(i));
									ctl.setSerialNumber(result.getSnlist().get(i));
									ctl.setEnable(1);
									ctl.setSortNum(i);
									ctl.setCtl_type(1);
									ctl.setUser(user);
									ctl.save();
									controls.add(ctl);
									user.setControllers(controls);
									user.save();
								}
								// The system entries use sortNum equal to the number of device
								// jids, so they sort after devices numbered 0 to n-1.
								Controller ctl = new Controller();
								ctl.setJid("webservice@vendor.example");
								ctl.setDisplayname("系统消息");
								ctl.setEnable(1);
								ctl.setSortNum(result.jidlist().size());
								ctl.setCtl_type(0);
								ctl.setUser(user);
								ctl.save();
								controls.add(ctl);
								user.setControllers(controls);
								
								Controller bulletinCtl = new Controller();
								bulletinCtl.setJid("webservice@vendor.example");
								bulletinCtl.setDisplayname("系统公告");
								bulletinCtl.setEnable(1);
								bulletinCtl.setSortNum(result.jidlist().size());
								bulletinCtl.setCtl_type(0);
								bulletinCtl.setUser(user);
								bulletinCtl.save();
								controls.add(bulletinCtl);
								user.save();
								return;
							}
							// Each reported jid that matches a stored controller gets its fields
							// updated and moves from controls into tempcontroller. Unmatched jids
							// are created, so whatever remains in controls afterwards is absent
							// from the server list.
							List<Controller> tempcontroller = new ArrayList<Controller>();
							for (int i = 0; i < result.jidlist().size(); i++) {
								boolean needtoadd = true;
								for (int j = 0; j < controls.size(); j++) {
									if (controls.get(j).getJid()
											.equals(result.jidlist().get(i))) {
										needtoadd = false;
										ContentValues values = new ContentValues();
										values.put("displayname", result
												.displaynamelist().get(i));
										values.put("srcname", result.srcNamelist()
												.get(i));
										values.put("sortNum", i);
										values.put("ctl_type", 1);
										values.put("append", result.appendlist()
												.get(i));
										values.put("serialnumber", result
												.getSnlist().get(i));
										DataSupport.updateAll(Controller.class,
												values, "jid=? and user_id=?",
												result.jidlist().get(i), user.getId()+"");
										tempcontroller.add(controls.get(j));
										// Removing during the loop is fine here because the break
										// follows immediately.
										controls.remove(j);
										break;
									}
								}

								if (needtoadd) {
									Controller ctl = new Controller();
									ctl.setJid(result.jidlist().get(i));
									ctl.setDisplayname(result.displaynamelist()
											.get(i));
									ctl.setSrcName(result.srcNamelist().get(i));
									ctl.setEnable(1);
									ctl.setAppend(result.appendlist().get(i));
									ctl.setSerialNumber(result.getSnlist().get(i));
									ctl.setSortNum(i);
									ctl.setCtl_type(1);
									ctl.setUser(user);
									ctl.save();
									tempcontroller.add(ctl);
								}
							}
							boolean hasSystemJid = false;
							boolean hasBulletinJid = false;
							// Leftover controllers are deleted unless they are one of the two
							// system jids, which are kept and noted as present.
							for (int i = 0; i < controls.size(); i++) {
								if (controls.get(i).getJid()
										.equals("webservice@vendor.example")) {
									hasSystemJid = true;
								}else if(controls.get(i).getJid()
										.equals("system@vendor.example")){
									hasBulletinJid = true;
								} else {
									SqlManager.removeController(controls.get(i));
								}
							}
							// Missing system entries are recreated so the user always ends up with
							// both a system-message and a bulletin controller.
							if (!hasSystemJid) {
								Controller ctl = new Controller();
								ctl.setJid("webservice@vendor.example");
								ctl.setDisplayname("系统消息");
								ctl.setEnable(1);
								ctl.setSortNum(result.jidlist().size());
								ctl.setCtl_type(0);
								ctl.setUser(user);
								ctl.save();
								tempcontroller.add(ctl);
							}
							if (!hasBulletinJid) {
								Controller ctl = new Controller();
								ctl.setJid("system@vendor.example");
								ctl.setDisplayname("系统公告");
								ctl.setEnable(1);
								ctl.setSortNum(result.jidlist().size());
								ctl.setCtl_type(0);
								ctl.setUser(user);
								ctl.save();
								tempcontroller.add(ctl);
							}
							// The user's controller list becomes the kept, updated and newly added
							// controllers.
							user.setControllers(tempcontroller);
							user.save();
							tempcontroller.clear();
						} else {
							// An empty jid list closes the screen without touching stored
							// controllers.
							AddControlActivity.this.finish();

						}
					}

				}

			}else{
				if(AddControlActivity.this.isFinishing())
					return;
			}

		}

	}
	
}
