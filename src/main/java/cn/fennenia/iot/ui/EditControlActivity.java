/*
 * Shows one controller received through the intent and lets the user rename it, toggle its WLAN,
 * view its IP addresses and SSID, check for and start a firmware update, shut it down or reboot
 * it, and unbind it. Device commands go out as IotService intents that carry an action and an
 * order name. onMessage handles the replies for the broadcast actions registered in onCreate and
 * picks a branch by action and the "msgid" order name. Web requests report back through OnResult.
 * The flag sel_control, the protocol version prover and the last requested WLAN state enable are
 * shared between the click handlers and the reply handlers. The screen finishes with result code
 * 11 or 12 depending on sel_control.
 */
package cn.fennenia.iot.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.ControllerFun;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.ActUnbindDialog;
import cn.fennenia.iot.widgets.CodeDialog;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.DeviceDeleteDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotActBind;
import cn.fennenia.iot.xmpp.IotFun;
import cn.fennenia.iot.xmpp.IotFunList;
import cn.fennenia.iot.xmpp.IotSystemSetting;
import cn.fennenia.iot.xmpp.IotUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.litepal.crud.DataSupport;

public class EditControlActivity extends BaseActivity implements View.OnClickListener, WebListener, CompoundButton.OnCheckedChangeListener, ActUnbindDialog.LeaveDialogListener, CodeDialog.LeaveCodeDialogListener {
	private TextView txt_back, more, controllerDisplayname, controllerSrcName, controllerJid, ipOne, ipTwo, ipThree, wifiSSID;
	private LinearLayout ll_delete, ll_update, ll_wlan;
	private SwitchButton switchButton;
	private DeleteDialog dialog;
	private DeviceDeleteDialog moreDialog;
	private ActUnbindDialog unbindDialog;
	private CodeDialog codeDialog;
	private RelativeLayout ll_jid, rl_ipOne, rl_ipTwo, rl_ipThree, rl_displayname, rl_wifiSSID;
	private Controller controller;
	private CustomProgressDialog progerss;
	private WebService webService;
	private User modleUser;
	private MessageReceiver receiver;
	private CustomDialog customdialog;
	/**
	 * sel_control comes from the "select" extra. hasWlan is set once a WLAN function is found in
	 * the controller's function list. isCodeError is reset and set again on each scan result.
	 */
	private boolean sel_control = false, hasWlan = false, isCodeError = false;
    /**
     * enable holds the WLAN state last requested by the switch (1 on, 0 off) and is read when the
     * matching "setfun" reply arrives. prover is read from preferences only when sel_control is
     * true, so otherwise it stays 0.
     */
    private int enable, prover = 0;
    private View oneLine, twoLine, threeLine;
    private SharedPreferences wm_sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_editcontrol);
		super.onCreate(savedInstanceState);
		initViews();
		// GET CONTROLLER INFO MODEL FROM PARCELABLE
        controller = getIntent().getParcelableExtra("controller");
        sel_control = getIntent().getBooleanExtra("select", false);
        // The intent must carry a "controller" extra, because controller is dereferenced here
        // without a null check.
        modleUser = controller.getUser();
        wm_sp = getSharedPreferences("watchmen_config", Context.MODE_PRIVATE);
        if(sel_control){
            ll_update.setVisibility(View.VISIBLE);
            prover = wm_sp.getInt("protocolVersion", 0);
            // The more menu (shutdown and reboot) stays visible only when the stored protocol
            // version is at least 19031801. A missing preference reads as 0 and hides the menu.
            if(prover == 0 || prover < 19031801){
                more.setVisibility(View.GONE);
            }
        }else{
            // A controller that is not the selected one gets neither the update row nor the more
            // menu.
            ll_update.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
        }

        //SHOW NAME AND JID FOR ACTIVITY
         if(controller.getSerialNumber()!=null&&!controller.getSerialNumber().equals("")){
             controllerJid.setText(controller.getSerialNumber());
         }else{
             controllerJid.setText(controller.getJid());
         }
         // The jid row gets the disabled background and has no click listener in initViews, so it
         // is display only.
         ll_jid.setBackgroundResource(R.color.disable_bg);
         controllerSrcName.setText(controller.getSrcName());
         controllerDisplayname.setText(controller.getDisplayname());
		// INIT WEBSERVICE
		webService = new WebService();
		// Registers this activity as the WebListener, so rename and sub-user unbind results come
		// back through OnResult.
		webService.setweb(this);

		// INIT BROADCAST
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.systemsetting");
		filter.addAction("cn.fennenia.iot.update");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.actbind");
		// The receiver stays registered until onDestroy unregisters it, so replies keep arriving
		// while the activity exists.
		localBroadcastManager.registerReceiver(receiver, filter);
		//UPDATE CONTROLLER STATE
		if(sel_control){
			List<ControllerFun> funs = controller.getFuns();
            // Only the first function named WLAN is used, and the loop breaks after it. If its
            // value contains "f=1" the switch is on, "f=0" means off and "f=-1" hides the row; any
            // other value leaves the row as the layout sets it.
            for (int i = 0; i < funs.size(); i++) {
                if (funs.get(i).getFunName().equals("WLAN")) {
                    hasWlan = true;
                    if (funs.get(i).getV().contains("f=1")) {
                        ll_wlan.setVisibility(View.VISIBLE);
                        switchButton.setChecked(true);
                    } else if (funs.get(i).getV().contains("f=0")) {
                        ll_wlan.setVisibility(View.VISIBLE);
                        switchButton.setChecked(false);
                    } else if (funs.get(i).getV().contains("f=-1")) {
                        ll_wlan.setVisibility(View.GONE);
                    }
                    break;
                }
            }
            // The WLAN row is hidden unless a WLAN function exists and the jid starts, ignoring
            // case, with gie, mie or gir. For example "GIE_01" keeps the row, while "abc_01" hides
            // it even when WLAN is present.
            if (!hasWlan || (!controller.getJid().toLowerCase().startsWith("gie")
                    && !controller.getJid().toLowerCase().startsWith("mie")
                    && !controller.getJid().toLowerCase().startsWith("gir"))) {
                ll_wlan.setVisibility(View.GONE);
            }
            // Asks the device for its wlan and ip specs. The answer comes back as a
            // "cn.fennenia.iot.systemsetting" broadcast and fills the IP rows, SSID and switch in
            // onMessage.
            IotSystemSetting systemSetting = new IotSystemSetting();
            systemSetting.setMethod("getspec");
            IotFun ipFun = new IotFun();
            ipFun.setNm("ip");
            IotFun fun = new IotFun();
            fun.setNm("wlan");
            IotFunList funList = new IotFunList();
            funList.addfun(fun);
            funList.addfun(ipFun);
            systemSetting.setFunlist(funList);
            Intent iotservice = new Intent(this, IotService.class);
            iotservice.setAction("cn.fennenia.iot.systemsetting");
            iotservice.putExtra("setting", systemSetting);
            // This order name does not contain "changeWifi", so its reply goes through the
            // systemsetting branch of onMessage and fills the IP rows, SSID and switch.
            iotservice.putExtra("ordername", "addController_getspec");
            startService(iotservice);
		}else{
			// WLAN controls are never shown for a controller that is not selected.
			ll_wlan.setVisibility(View.GONE);
		}
	}

	/**
	 * INIT VIEWS
	 */
	private void initViews() {
		// Binds every view field that onCreate reads afterwards, so it must run before the intent
		// data is applied.
		txt_back = (TextView) findViewById(R.id.back);
        controllerDisplayname = (TextView) findViewById(R.id.ctl_displayname);
        controllerSrcName = (TextView) findViewById(R.id.ctl_src_name);
        controllerJid = (TextView) findViewById(R.id.ctl_jid);
         ll_jid = (RelativeLayout) findViewById(R.id.ll_jid);
        ll_wlan = (LinearLayout) findViewById(R.id.ll_wlan);
        rl_ipOne = (RelativeLayout) findViewById(R.id.rl_ip_one);
        rl_ipTwo = (RelativeLayout) findViewById(R.id.rl_ip_two);
        rl_ipThree = (RelativeLayout) findViewById(R.id.rl_ip_three);
        ipOne = (TextView) findViewById(R.id.ip_one);
        ipTwo = (TextView) findViewById(R.id.ip_two);
        ipThree = (TextView) findViewById(R.id.ip_three);
        ll_update = (LinearLayout) findViewById(R.id.ll_update);
        ll_delete = (LinearLayout) findViewById(R.id.ll_delete);
        rl_displayname = (RelativeLayout) findViewById(R.id.ll_displayname);
        switchButton = (SwitchButton) findViewById(R.id.wlan_switch);
        oneLine = findViewById(R.id.ipOneLine);
        twoLine = findViewById(R.id.ipTwoLine);
        threeLine = findViewById(R.id.ipThreeLine);
        wifiSSID = (TextView) findViewById(R.id.wifiSSID);
        rl_wifiSSID = (RelativeLayout) findViewById(R.id.rl_wifi);
        more = (TextView) findViewById(R.id.more);

		// Only these views get listeners here. The other ids that onClick handles (scan, img_code,
		// codeDialogOK, btn_ok, btn_delete) belong to dialogs that are handed this activity as a
		// listener.
		txt_back.setOnClickListener(this);
		rl_displayname.setOnClickListener(this);
		switchButton.setOnCheckedChangeListener(this);
		ll_delete.setOnClickListener(this);
		ll_update.setOnClickListener(this);
		rl_wifiSSID.setOnClickListener(this);
        more.setOnClickListener(this);
	}

	/**
	 * CLICK LISTENER
	 */
	@Override
	public void onClick(View v) {
		// One handler serves both the screen's own views and the dialogs' buttons, told apart by
		// view id.
		switch (v.getId()) {
		case R.id.back:
            // Result code 11 is returned whenever the user backs out.
            setResult(11);
            finish();
			break;
        case R.id.scan:
            Intent scanIntent = new Intent(this, CaptureActivity.class);
            // Request code 1 is handled by the scan branch of onActivityResult, which fills the
            // activation-code input of unbindDialog.
            startActivityForResult(scanIntent, 1);
            break;
        case R.id.img_code:
            // Asks the device for a fresh captcha. This is the same request the delete flow sends
            // before it shows the captcha dialog.
            IotSystemSetting systemSetting = new IotSystemSetting();
            systemSetting.setMethod("getspec");
            IotFun ipFun = new IotFun();
            ipFun.setNm("captcha");
            IotFunList funList = new IotFunList();
            funList.addfun(ipFun);
            systemSetting.setFunlist(funList);
            Intent iotservice = new Intent(this, IotService.class);
            iotservice.setAction("cn.fennenia.iot.systemsetting");
            iotservice.putExtra("setting", systemSetting);
            iotservice.putExtra("ordername", "getspec_getCaptcha");
            startService(iotservice);
            break;
        case R.id.codeDialogOK:
            // Reached only from the captcha dialog, which exists only after the delete flow has
            // created it. A blank entry shows a toast and sends nothing.
            String inputCode = codeDialog.getInputCode().trim();
            if(inputCode.equals("")){
                GSUtil.showToast(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT, 2, 1);
                break;
            }
            // The captcha path passes no activation code, so untiedController sends the captcha
            // and no signature.
            untiedController(inputCode,null);
            break;
        case R.id.btn_ok:
            // btn_ok belongs to the login-elsewhere dialog from onMessage. Stored login info is
            // removed only when that dialog shows the loggedinother message, and then every
            // activity is closed and the login screen opens.
            gssetting.edit().putBoolean("safetoexit", true).commit();
            if (customdialog.getMessage() == R.string.loggedinother) {
                GSUtil.moveLoginInfo(base_appInfo.getUsername());
            }
            final Intent loginintent = new Intent();
            loginintent.setClass(this, LoginActivity.class);
            startActivity(loginintent);
            ActivitysManager.removeAllActivity();
            customdialog.dismiss();
            finish();
            break;
        case R.id.more:
            // dialogOnClick handles the menu items.
            moreDialog = new DeviceDeleteDialog(this, dialogOnClick,"更多");
            moreDialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            break;
		case R.id.ll_displayname:
			// Request code 22, but onActivityResult applies the returned name by result code 11
			// alone, whatever the request code.
			Intent intent = new Intent(this, EditNameActivity.class);
			intent.putExtra("displayName", controllerDisplayname.getText().toString());
			intent.putExtra("controller", controller);
			startActivityForResult(intent, 22);
			break;
		case R.id.rl_wifi:
		    Intent wifiIntent = new Intent(this, EditWifiActivity.class);
		    startActivity(wifiIntent);
		    break;
		case R.id.ll_update:
			// The reply comes back on the update action under an order name that does not start
			// with updateInProgress, so a "latest" state shows the already-latest toast and an
			// "update" state shows the confirm dialog.
			IotUpdate iotUpdate = new IotUpdate();
			iotUpdate.setState("check");
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.update");
			iotService.putExtra("iotUpdate", iotUpdate);
			iotService.putExtra("type", "get");
			iotService.putExtra("orderName", "about_checkUpdate");
			startService(iotService);
			break;
		case R.id.ll_delete:
			// OnClick handles the confirm button of this dialog.
			dialog = new DeleteDialog(this, OnClick, R.string.delete_dialog_msg);
			dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.btn_delete:
            // Reached from the activation-code dialog. Empty input is ignored, and the code is
            // lower-cased before signing.
            if(!unbindDialog.getInputCode().isEmpty()){
                untiedController(null,unbindDialog.getInputCode().toLowerCase());
            }
			break;
		default:
			break;
		}

	}

    private View.OnClickListener dialogOnClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The deleteDevice item sends "shutdown" and the hideDevice item sends "reboot";
                // the menu closes after each.
                case R.id.deleteDevice:
                    doController("shutdown");
                    moreDialog.dismiss();
                    break;
                case R.id.hideDevice:
                    doController("reboot");
                    moreDialog.dismiss();
                    break;
            }
        }
    };

    private View.OnClickListener OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pop_delete:
                // A controller with append equal to 1 is unbound through the web service as a
                // sub-user. The stored password is decrypted before sending, and the delete dialog
                // stays open until OnResult posts message 1 to the handler.
                if (controller.getAppend() == 1) {
                    webService.setMethod("DevSubUser");
                    String pwd = modleUser.getPassword();
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("username", modleUser.getUsername());
                    paramMap.put("password", GSEncryptionAndDecryption.decryptionPassword(pwd));
                    paramMap.put("devjid", controller.getJid().toLowerCase());
                    paramMap.put("subuser", modleUser.getUsername().toLowerCase());
                    paramMap.put("opt", "unbind");
                    paramMap.put("displayname", controllerDisplayname.getText().toString());
                    paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
                    webService.request(paramMap);
                } else {

                    // For other controllers the confirm dialog closes at once and a second dialog
                    // collects a captcha or an activation code.
                    dialog.dismiss();
                    String jidString = controller.getJid().toLowerCase();
                    // The captcha flow needs protocol version 19032901 or higher and a jid
                    // starting with "gie_" or "gir_", ignoring case. For example prover 19040101
                    // with "GIR_7" asks for a captcha, while a "mie_" jid or an unselected
                    // controller (prover 0) asks for an activation code.
                    if (prover >= 19032901 && (jidString.startsWith("gie_") || jidString.startsWith("gir_"))) {
                        IotSystemSetting systemSetting = new IotSystemSetting();
                        systemSetting.setMethod("getspec");
                        IotFun ipFun = new IotFun();
                        ipFun.setNm("captcha");
                        IotFunList funList = new IotFunList();
                        funList.addfun(ipFun);
                        systemSetting.setFunlist(funList);
                        Intent iotservice = new Intent(EditControlActivity.this, IotService.class);
                        iotservice.setAction("cn.fennenia.iot.systemsetting");
                        iotservice.putExtra("setting", systemSetting);
                        iotservice.putExtra("ordername", "getspec_getCaptcha");
                        startService(iotservice);

                        // Each dialog is built once and reused; on reuse, resetInput clears what
                        // was typed before.
                        if (codeDialog == null) {
                            codeDialog = new CodeDialog(EditControlActivity.this,EditControlActivity.this, true);
                            codeDialog.setCancelable(false);
                        } else {
                            codeDialog.resetInput();
                        }
                        codeDialog.show();
                    } else {
                        if (unbindDialog == null) {
                            unbindDialog = new ActUnbindDialog(EditControlActivity.this, EditControlActivity.this);
                            unbindDialog.setCancelable(false);
                        } else {
                            unbindDialog.resetInput();
                        }
                        unbindDialog.show();
                    }
				}
				break;
			default:
				break;
			}
		}
	};

    /**
     * Sends a "setfun" with only the function name and no value, under its own order name so its
     * reply is not taken for a WLAN change.
     */
    private void doController(String action){
        IotSystemSetting systemSetting = new IotSystemSetting();
        IotFunList funList = new IotFunList();
        IotFun fun = new IotFun();
        fun.setNm(action);
        funList.addfun(fun);
        systemSetting.setFunlist(funList);
        systemSetting.setMethod("setfun");
        Intent iotService = new Intent(EditControlActivity.this, IotService.class);
        iotService.putExtra("setting", systemSetting);
        // The order name becomes, for example, "setfun_reboot". onMessage compares the order name
        // to "setfun" exactly, so this reply only goes through the IP and WLAN parsing.
        iotService.putExtra("ordername", "setfun_" + action);
        iotService.setAction("cn.fennenia.iot.systemsetting");
        startService(iotService);
    }

    /**
     * Callers pass exactly one non-null argument: a captcha, or an activation code that is signed.
     * The request is sent through IotService, and the reply arrives as a "cn.fennenia.iot.actbind"
     * broadcast.
     */
    private void untiedController(String captcha, String activationCode){
        List<HashMap<String, String>> sList = new ArrayList<>();

        //获取UTC时间
        String ts = GSUtil.GetUTCTime();
        //生成随机值
        UUID rv = UUID.randomUUID();

        // The name and value entries of sList are the input to the signature. They carry the same
        // method, ts, binduser, rv and devjid values that are set on actbind below, so the two
        // must be changed together.
        HashMap<String, String> methodMap = new HashMap<String, String>();
        methodMap.put("name", "method");
        methodMap.put("value", "ActUnbind");
        sList.add(methodMap);

        HashMap<String, String> tsMap = new HashMap<String, String>();
        tsMap.put("name", "ts");
        tsMap.put("value", ts);
        sList.add(tsMap);

        HashMap<String, String> userMap = new HashMap<String, String>();
        userMap.put("name", "binduser");
        userMap.put("value", controller.getUser().getUsername());
        sList.add(userMap);

        HashMap<String, String> rvMap = new HashMap<String, String>();
        rvMap.put("name", "rv");
        rvMap.put("value", rv.toString());
        sList.add(rvMap);

        HashMap<String, String> snMap = new HashMap<String, String>();
        snMap.put("name", "devjid");
        snMap.put("value", controller.getJid());
        sList.add(snMap);
        //解密密码
        String user_secret = GSEncryptionAndDecryption.decryptionPassword(controller.getUser().getPassword());
        // actsign stays null on the captcha path, where no signature is computed.
        String actsign = null;
        if(activationCode!=null){
            //激活密码md5加密
            String actcode_secret = EncodeHelper.md5(activationCode);
            //获得实际签名的签名的Hash值
            actsign = GSUtil.combinationSign(sList, user_secret + actcode_secret);
        }
        IotActBind actbind = new IotActBind();
        actbind.setMethod("ActUnbind");
        actbind.setDevjid(controller.getJid());
        actbind.setRv(rv.toString());
        actbind.setTs(ts);
        if(activationCode!=null){
            actbind.setActsign(actsign);
        }else{
            actbind.setCaptcha(captcha);
        }
        actbind.setBinduser(controller.getUser().getUsername());
        Intent service = new Intent(this, IotService.class);
        service.setAction("cn.fennenia.iot.actbind");
        service.putExtra("actbind", actbind);
        service.putExtra("toJid", controller.getJid());
        // The order name includes the jid, so each controller's unbind reply has its own id.
        service.putExtra("ordername", "setactunbind-" + controller.getJid());
        startService(service);
        // Both dialogs are dismissed if they exist, whichever of them started this call.
        if(unbindDialog != null){
            unbindDialog.dismiss();
        }
        if(codeDialog != null){
            codeDialog.dismiss();
        }
        // The progress dialog can be cancelled by the user. Otherwise it is closed when any
        // "cn.fennenia.iot.actbind" reply arrives.
        progerss = CustomProgressDialog.createDialog(EditControlActivity.this);
        // The progress dialog is kept in progerss so the actbind branch of onMessage can close it.
        progerss.setMessage("正在删除");
        progerss.setCancelable(true);
        progerss.setCanceledOnTouchOutside(true);
        progerss.show();
    }

	/**
	 * Polls the update state under an "updateInProgress" order name, so onMessage treats its
	 * replies as progress checks and shows no confirm dialog. It is posted 10 seconds after each
	 * "progress" reply and removed on "latest", "updated" or onDestroy.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			IotUpdate iotUpdate = new IotUpdate();
			iotUpdate.setState("check");
			Intent iotService = new Intent(EditControlActivity.this, IotService.class);
			iotService.setAction("cn.fennenia.iot.update");
			iotService.putExtra("iotUpdate", iotUpdate);
			iotService.putExtra("type", "get");
			iotService.putExtra("orderName", "updateInProgress_checkUpdate");
			startService(iotService);
		}
	};

	/**
	 * What 1, sent by OnResult after a successful DevSubUser unbind, closes and clears the delete
	 * dialog. Other codes are ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String orderName = intent.getStringExtra("msgid");
		if (action.equals("cn.fennenia.iot.sso")) {// 其它地方有登录
			// A missing title or message id reads as 0 and falls back to the hints and
			// loggedinother strings.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// The dialog is built only once, so later broadcasts reshow it with the first title
			// and message.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		} else if ("cn.fennenia.iot.systemsetting".equals(action)&&(orderName==null||!orderName.contains("changeWifi"))) {
			IotSystemSetting systemSetting = intent.getParcelableExtra("systemsetting");
            if(systemSetting!=null) {
                List<IotFun> funs = systemSetting.getFunlist().getFuns();
                for (int i = 0; i < funs.size(); i++) {
                    if (funs.get(i).getNm().equals("IP")) {
                        String[] ips = funs.get(i).getV().split(",");
                        for (int j = 0; j < ips.length; j++) {
                            if (j == 0) {
                                rl_ipOne.setVisibility(View.VISIBLE);
                                ipOne.setText(ips[j]);
                            } else if (j == 1) {
                                rl_ipTwo.setVisibility(View.VISIBLE);
                                ipTwo.setText(ips[j]);
                            } else if (j == 2) {
                                rl_ipThree.setVisibility(View.VISIBLE);
                                ipThree.setText(ips[j]);
                            }
                        }
                    } else if (funs.get(i).getNm().equals("WLAN")) {
                        // WLAN holds comma-separated key=value pairs, and a pair without "=" is
                        // skipped. For example "f=1,ssid=Home,signal=80" shows "Home(80%)" and
                        // turns the switch on.
                        HashMap<String, String> map = new HashMap<String, String>();
                        String[] wlanInfo = funs.get(i).getV().split(",");
                        for (int j = 0; j < wlanInfo.length; j++) {
                            String[] info = wlanInfo[j].split("=");
                            if(info.length >= 2)
                                map.put(info[0], info[1]);
                        }
                        if (map.get("ssid") != null) {
                            String ssid = map.get("ssid");
                            if (map.get("signal") != null) {
                                ssid += "(" + map.get("signal") + "%" + ")";
                            }
                            wifiSSID.setText(ssid);
                        }
                        if (map.get("f") != null) {
                            String f = map.get("f");
                            if (f.equals("1")) {
                                // These setChecked calls do not trigger a new request, because
                                // onCheckedChanged acts only while the button is pressed.
                                switchButton.setChecked(true);
                            } else if (f.equals("0")) {
                                switchButton.setChecked(false);
                            }
                        }
                    }
                }
                // Only the switch sends the exact order name "setfun", so only its successful
                // reply (result 1) toasts and updates the stored WLAN value from enable.
                if ("setfun".equals(orderName) && systemSetting.getResult() == 1) {
                    GSUtil.showToast(getApplicationContext(), "无线状态修改成功", Toast.LENGTH_SHORT, 2, 0);
                    ContentValues values = new ContentValues();
                    // Turning WLAN off hides every visible IP row and its divider line. Turning it
                    // on shows again each row that still holds text.
                    if (enable == 0) {
                        values.put("v", "f=0");
                        if (rl_ipOne.getVisibility() == View.VISIBLE) {
                            rl_ipOne.setVisibility(View.GONE);
                            oneLine.setVisibility(View.GONE);
                        }
                        if (rl_ipTwo.getVisibility() == View.VISIBLE) {
                            rl_ipTwo.setVisibility(View.GONE);
                            twoLine.setVisibility(View.GONE);
                        }
                        if (rl_ipThree.getVisibility() == View.VISIBLE) {
                            rl_ipThree.setVisibility(View.GONE);
                            threeLine.setVisibility(View.GONE);
                        }
                    } else if (enable == 1) {
                        values.put("v", "f=1");
                        if (!ipOne.getText().equals("")) {
                            rl_ipOne.setVisibility(View.VISIBLE);
                            oneLine.setVisibility(View.VISIBLE);
                        }
                        if (!ipTwo.getText().equals("")) {
                            rl_ipTwo.setVisibility(View.VISIBLE);
                            twoLine.setVisibility(View.VISIBLE);
                        }
                        if (!ipThree.getText().equals("")) {
                            rl_ipThree.setVisibility(View.VISIBLE);
                            threeLine.setVisibility(View.VISIBLE);
                        }
                    }
                    // Updates the WLAN row of this controller's functions in the local database,
                    // so the next launch reads the new "f=" value in onCreate.
                    DataSupport.updateAll(ControllerFun.class, values, "controller_id=? and funname = ?", controller.getId() + "", "WLAN");
                }
            }
		} else if ("cn.fennenia.iot.update".equals(action)) {
			IotUpdate update = intent.getParcelableExtra("update");
            if(update!=null) {
                String flag = update.getFlag();
                String bateString = "";
                // A "bate" flag only adds a suffix to the messages.
                if ("bate".equals(flag)) {
                    bateString = "(测试版)";
                }
                if (update.getState().equals("latest")) {
                    // orderName must be non-null here. A "latest" reply ends progress polling if
                    // one is running; otherwise it only reports that the firmware is up to date.
                    if (orderName.startsWith("updateInProgress")) {
                        handler.removeCallbacks(runnable);
                        GSUtil.showToast(this, "更新完成" + bateString, Toast.LENGTH_SHORT, 2, 1);
                    } else {
                        GSUtil.showToast(this, "当前已是最新版本" + bateString, Toast.LENGTH_SHORT, 2, 1);
                    }
                } else if (update.getState().equals("update")) {
                    // The confirm dialog appears only for a manual check. When confirmed, it sends
                    // a "set" request under the order name "about_Update".
                    if (!orderName.startsWith("updateInProgress")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("控制器更新过程中，" + "无法对设备进行任何操作，直至更新完成。" + "请关闭具有隐患的设备（如水闸）后点击更新操作" + bateString);
                        builder.setTitle("警告：");
                        builder.setPositiveButton("更新", new android.content.DialogInterface.OnClickListener() {

                            public void onClick(android.content.DialogInterface dialog, int which) {
                                IotUpdate iotUpdate = new IotUpdate();
                                iotUpdate.setState("update");
                                Intent iotService = new Intent(EditControlActivity.this, IotService.class);
                                iotService.setAction("cn.fennenia.iot.update");
                                iotService.putExtra("iotUpdate", iotUpdate);
                                iotService.putExtra("type", "set");
                                iotService.putExtra("orderName", "about_Update");
                                startService(iotService);
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                        builder.show();

                    }
                } else if (update.getState().equals("progress")) {
                    // Each "progress" reply schedules one more check in 10 seconds, so polling
                    // goes on until "latest" or "updated" arrives or the activity is destroyed.
                    handler.postDelayed(runnable, 10000);
                } else if (update.getState().equals("updated")) {
                    handler.removeCallbacks(runnable);
                    GSUtil.showToast(this, "更新完成" + bateString, Toast.LENGTH_SHORT, 2, 1);
                }
            }


		} else if (action.equals("cn.fennenia.iot.error")) {
			int code = intent.getIntExtra("code", 0);
			// Only code 503 is reported, as an offline toast; other codes are ignored.
			if (code == 503) {
				GSUtil.showToast(getApplicationContext(), null, R.string.offline, 1, 0);
            }
        } else if (action.equals("cn.fennenia.iot.actbind")) {
            IotActBind actBind = intent.getParcelableExtra("actbind");
            // The progress dialog is closed on any unbind reply before the result is checked.
            if(progerss!=null) {
                progerss.cancel();
                progerss.dismiss();
                progerss = null;
            }
            // actBind must be non-null. A null result shows nothing beyond closing the progress
            // dialog.
            if(actBind.getResult()!=null) {
                if (actBind.getResult().equals("1")) {
                    GSUtil.showToast(this, "删除成功", Toast.LENGTH_SHORT, 2, 0);
                    // On success the controller is removed from the database and its folder
                    // gsiot/<username>/<jid>/ on external storage is deleted recursively. The
                    // selected controller also clears the stored app jid and display name and
                    // finishes with code 12; others finish with code 11.
                    SqlManager.removeController(controller);
                    GSUtil.RecursionDeleteFile(new File(Environment.getExternalStorageDirectory() + "/gsiot/" + modleUser.getUsername() + "/" + controller.getJid() + "/"));
                    if (sel_control) {
                        base_appInfo.setDisplayname("");
                        base_appInfo.setJid("");
                        base_appInfo.save();
                        setResult(12);
                    } else {
                        setResult(11);
                    }
                    finish();
                } else if (actBind.getResult().equals("-16")) {
                    GSUtil.showToast(this, "删除失败，不支持该功能", Toast.LENGTH_SHORT, 2, 0);
                } else {
                    GSUtil.showToast(this, "删除失败，错误码：" + actBind.getResult(), Toast.LENGTH_SHORT, 2, 0);
                }
            }

        }
	}

	@Override
	protected void onDestroy() {
		// Removes any pending update poll so the runnable cannot start the service after the
		// activity is gone.
		handler.removeCallbacks(runnable);
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void OnResult(String method, int code) {
		// Any nonzero code is ignored, with no message to the user.
		if (code == 0) {
			if (method.equals("SetDevDisplayName")) {
				ContentValues values = new ContentValues();
				values.put("displayname", controllerDisplayname.getText().toString());
				// Saves the name shown on screen to the local row that matches the user id and
				// jid, then finishes with code 11.
				DataSupport.updateAll(Controller.class, values, "user_id=? and jid=?", modleUser.getId() + "", controller.getJid());
				setResult(11);
				finish();
			} else if (method.equals("DevSubUser")) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
				// The selected controller is kept but marked effective 0, and the stored app jid
				// and name are cleared (result 12). Any other controller is deleted together with
				// its local files (result 11).
				if (sel_control) {
                    base_appInfo.setDisplayname("");
                    base_appInfo.setJid("");
					base_appInfo.save();
					ContentValues values = new ContentValues();
					values.put("effective", 0);
					DataSupport.update(Controller.class, values, controller.getId());
                    setResult(12);
				} else {
					SqlManager.removeController(controller);
					// delete local files
					GSUtil.RecursionDeleteFile(new File(Environment.getExternalStorageDirectory() + "/gsiot/" + modleUser.getUsername() + "/" + controller.getJid() + "/"));
                    setResult(11);
                }
                finish();
			}
		}
	}

	/**
	 * Left empty, so this screen does nothing on these callbacks.
	 */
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
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isPressed lets only user taps send a request; the setChecked calls in onCreate and
		// onMessage do not send one.
		if (buttonView.isPressed()) {
			IotSystemSetting systemSetting = new IotSystemSetting();
			IotFunList funList = new IotFunList();
			IotFun fun = new IotFun();
			fun.setNm("WLAN");
			// enable records the requested state for the reply. For example, switching off sends
			// "f=0" and sets enable to 0, and a successful reply then hides the IP rows.
			if (isChecked) {
				fun.setV("f=1");
				enable = 1;
			} else {
				fun.setV("f=0");
				enable = 0;
			}
			funList.addfun(fun);
			systemSetting.setFunlist(funList);
			systemSetting.setMethod("setfun");
			Intent iotService = new Intent(this ,IotService.class);
			iotService.putExtra("setting", systemSetting);
			iotService.putExtra("ordername", "setfun");
			iotService.setAction("cn.fennenia.iot.systemsetting");
			startService(iotService);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code 11 that carries "displayname" renames the controller on screen, and data
        // must be non-null. An empty name falls back to the jid, and srcName is updated only when
        // append is 0.
        if(resultCode == 11){
            String name = data.getStringExtra("displayname");
            if(name!=null) {
                if (name.equals("")) {
                    name = controller.getJid();
                }
                controllerDisplayname.setText(name);
				if(controller.getAppend()==0){
					controllerSrcName.setText(name);
				}
			}
        }
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    isCodeError = false;
                    String result = data.getExtras().getString("result");
                    // In the URL form, every query pair must be key=value with key "n" or "c";
                    // otherwise the whole raw result is put into the input. For example
                    // "...?n=AB&c=xy" fills "xy", while "...?n=AB&k=1" fills the full string.
                    // unbindDialog must already exist.
                    if (result.startsWith("http://i.devices.example/?")) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        String[] infos = result.replace("http://i.devices.example/?", "").split("&");
                        for (int j = 0; j < infos.length; j++) {
                            String[] rets = infos[j].split("=");
                            if (rets.length < 2) {
                                isCodeError = true;
                                break;
                            }
                            if(!rets[0].equals("n")&&!rets[0].equals("c")){
                                isCodeError = true;
                                break;
                            }
                            map.put(rets[0], rets[1]);

                        }
                        if(isCodeError){
                            unbindDialog.setInput(result);
                        }else {
                            String activationcode = map.get("c");
                            unbindDialog.setInput(activationcode);
                        }
                    } else if (result.startsWith("@")) {
                        // Every "@" is removed and the rest is split on "&". An empty first part
                        // shows the invalid-code toast, yet a second part is still used. For
                        // example "@SN&CODE" fills "CODE".
                        result = result.replace("@", "");
                        String[] infos = result.split("&");
                        if (infos[0].equals("")) {
                            isCodeError = true;
                            GSUtil.showToast(getApplicationContext(), "无效二维码", Toast.LENGTH_SHORT, 2, 0);
                        }
                        if (infos.length > 1) {
                            String activationcode = infos[1];
                            unbindDialog.setInput(activationcode);
                        }
                    } else {
                        // Any result in neither form only shows a format-error toast and changes
                        // no input.
                        GSUtil.showToast(getApplicationContext(), "识别码格式错误", Toast.LENGTH_SHORT, 2, 0);
                    }

                }
                break;
        }
    }
}
