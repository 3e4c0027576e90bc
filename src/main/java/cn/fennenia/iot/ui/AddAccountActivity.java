/*
 * Adds a new account or re-verifies a stored one against the web service and the IoT service, then
 * writes the account, its controllers and its devices to the local LitePal database. A click on
 * the add button calls the web UserState method. OnWebUserState then logs the IoT service out and
 * back in with derived credentials, while failures reported through OnResult reach the UI through
 * the handler. After the service reports a connection, FindIotTask fetches the controller list and
 * OnIotUserFind probes one controller at a time, with 503 or -5 replies moving pos to the next
 * entry. A getdevices broadcast ends the flow by saving rows and finishing; the fields carry state
 * between these asynchronous steps.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.GSIOTAPI;
import cn.fennenia.iot.system.GetAPI;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 添加或验证账号界面
 */
public class AddAccountActivity extends BaseActivity implements View.OnClickListener,
        IBroadcastHandler, View.OnFocusChangeListener, WebListener {
    private EditText edit_name, edit_pwd;
    private Button add;
    private TextView back, title;
    /**
     * jids, displaynames and appends are parallel lists: index i of each describes the same
     * controller, as taken from one FindIotTask reply, and pos indexes into them.
     */
    private List<String> jids = new ArrayList<String>();//控制器列表
    private List<String> displaynames = new ArrayList<String>();//displayname
    private List<Integer> appends = new ArrayList<Integer>();//权限
    private MessageReceiver receiver;
    private CustomProgressDialog progress;
    /**
     * True when the button read "check" at click time, meaning the account is already stored; the
     * wrong-password paths read it so they do not delete the stored user.
     */
    private boolean checkaccount = false;
    private WebService wservice;
    private String username;
    private String password;
    /**
     * Set in onCreate when the starting intent carries a username; it selects the no-password
     * path, which reconciles the stored user's controllers and finishes with result 112 instead of
     * inserting a new user.
     */
    private boolean nopwd_check = false;
    /**
     * Recorded by OnWebUserState on the normal path; the getdevices branch of onMessage uses it to
     * choose between inserting a new User and updating the existing row.
     */
    private boolean exist = false;
    /**
     * Index in jids of the controller currently being probed; set to 0 after the first probe and
     * advanced by the 503 and -5 handlers in onMessage.
     */
    private int pos;
    /**
     * Single-sign-on mode received in OnWebUserState; it is sent with the login request and stored
     * on the user row.
     */
    private int sso;
    private CustomDialog customdialog;// 重复登陆下线提示对话框
    /**
     * Turns OnResult codes into UI feedback. It is built without a looper argument in a field
     * initializer, so its messages run on the thread that created the activity. what 1 is a bad
     * name or password, what 2 carries a wait time as a String, and what 3 carries the raw result
     * code as an Integer.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    GSUtil.showToast(getApplicationContext(), null, R.string.name_pass_error,
                            1, 0);
                    // 把刚添加的数据删除
                    int nums = DataSupport.where("username=?", username).count(User.class);
                    // In add mode any stored row with this name is deleted; in check mode the
                    // previously stored account is kept even though the password was wrong.
                    if (nums != 0 && !checkaccount) {
                        DataSupport.deleteAll(User.class, "username=?", username);
                    }
                    // Every terminal path cancels, dismisses and nulls the dialog, so later null
                    // checks skip a dialog that is already closed.
                    if (progress != null) {
                        progress.cancel();
                        progress.dismiss();
                        progress = null;
                    }
                    break;
                case 2:
                    // 请求过于频繁 需等待后重试
                    if (progress != null) {
                        progress.cancel();
                        progress.dismiss();
                        progress = null;
                    }
                    // The String is the part of the method name after its first underscore, split
                    // out in OnResult; for example "UserState_30" yields "30" and the toast asks
                    // for a 30 second wait.
                    String wait = (String) msg.obj;
                    GSUtil.showToast(getApplicationContext(), "请等待"+wait+"秒后重试", 0,
                            2, 0);
                    break;
                case 3:
                    // 连接失败  返回错误码
                    if (progress != null) {
                        progress.cancel();
                        progress.dismiss();
                        progress = null;
                    }
                    int requestcode = (Integer) msg.obj;
                    GSUtil.showToast(getApplicationContext(), "登录失败，错误码：" + requestcode, 0,
                            2, 1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.addaccount);
        super.onCreate(savedInstanceState);
        initViews();
        wservice = new WebService();
        wservice.setweb(this);
        // A username extra means the screen was opened for a known account: the name is prefilled,
        // focus moves to the password box, and the title and button switch to check or add
        // depending on whether a User row with that name exists, the same test onFocusChange
        // makes.
        String name = getIntent().getStringExtra("username");
        if (name != null) {
            edit_name.setText(name);
            nopwd_check = true;
            edit_pwd.requestFocus();
            if (!GSUtil.removeAllSpace(name).equals("")) {
                List<User> users = DataSupport.where("username=?", name).find(User.class);
                if (users.size() > 0) {
                    title.setText(R.string.check_account);
                    add.setText(R.string.check);
                } else {
                    title.setText(R.string.add_newaccount);
                    add.setText(R.string.add);
                }
            }
        }
        // The receiver covers the six service broadcasts handled in onMessage; it is registered on
        // the local broadcast manager and unregistered in onDestroy.
        receiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.fennenia.iot.connection");
        filter.addAction("cn.fennenia.iot.getdevices");
        filter.addAction("cn.fennenia.iot.checkgsiot");
        filter.addAction("cn.fennenia.iot.result");
        filter.addAction("cn.fennenia.iot.error");
        filter.addAction("cn.fennenia.iot.sso");
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    private void initViews() {
        back = (TextView) findViewById(R.id.back);
        add = (Button) findViewById(R.id.add);
        edit_name = (EditText) findViewById(R.id.username);
        edit_pwd = (EditText) findViewById(R.id.password);
        title = (TextView) findViewById(R.id.title);

        back.setOnClickListener(this);
        add.setOnClickListener(this);
        edit_name.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back:
                AddAccountActivity.this.finish();
                break;
            case R.id.add:
                // Both fields are re-read on each click, which matters because OnWebUserState
                // later overwrites password with its derived form.
                username = edit_name.getText().toString();
                password = edit_pwd.getText().toString();
                // Input that is empty after removing spaces, such as "  " for the name, stops here
                // with a toast and sends no request.
                if (GSUtil.removeAllSpace(username).equals("")
                        || GSUtil.removeAllSpace(password).equals("")) {
                    GSUtil.showToast(this, null, R.string.u_p_notnull, 2,
                            0);
                } else {
                    String msg = "";
                    // The mode comes from the button label set by onCreate or onFocusChange; a
                    // label matching neither string leaves checkaccount unchanged and the progress
                    // message empty.
                    String action = add.getText().toString();
                    if (action.equals(getText(R.string.add))) {
                        checkaccount = false;
                        msg = getText(R.string.adding).toString();
                    } else if (action.equals(getText(R.string.check))) {
                        checkaccount = true;
                        msg = getText(R.string.checking).toString();
                    }
                    // progress is the single dialog that every later callback dismisses; it is
                    // cancelable, so the user can close it while the requests keep running.
                    progress = CustomProgressDialog.createDialog(this);
                    progress.setMessage(msg);
                    progress.setCancelable(true);
                    progress.setCanceledOnTouchOutside(true);
                    progress.show();
                    // The web request carries the password through GSUtil.MD5pwd and a device
                    // identifier; its outcome arrives through the WebListener callbacks
                    // OnWebUserState and OnResult, registered by setweb in onCreate.
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("username", username);
                    paramMap.put("password", GSUtil.MD5pwd(password));
                    paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
                    wservice.setMethod("UserState");// 检查用户状态
                    wservice.request(paramMap);
                }
                break;
            // Button of the dialog shown by the sso broadcast, which gets this activity as its
            // click listener: it marks a normal exit, moves stored login info only when the dialog
            // shows the logged-in-elsewhere message, then opens LoginActivity and closes every
            // tracked activity.
            case R.id.btn_ok:
                // 正常退出
                gssetting.edit().putBoolean("safetoexit", true).commit();
                if (customdialog.getMessage() == R.string.loggedinother) {
                    GSUtil.moveLoginInfo(base_appInfo.getUsername());
                }
                Intent loginintent = new Intent();
                loginintent.setClass(AddAccountActivity.this, LoginActivity.class);
                startActivity(loginintent);
                // 关闭所有的Activity
                ActivitysManager.removeAllActivity();
                customdialog.dismiss();
                AddAccountActivity.this.finish();

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消注册BroadcastReceiver
        if (receiver != null) {
            // Unregistering pairs with the registration in onCreate, and nulling receiver makes a
            // second pass a no-op.
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        ActivitysManager.removeActivity(this);
    }

    @Override
    public void onMessage(Intent intent) {

        // Each action branch is one step of the add or check flow; the getdevices branch is its
        // last step and finishes the activity.
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("cn.fennenia.iot.getdevices")) {
                // Device type codes handed unchanged to SqlManager.updateDevices in every
                // getdevices path.
                List<Integer> types = new ArrayList<Integer>();
                types.add(12);
                types.add(6);
                types.add(10);
                types.add(7);
                types.add(8);
                String jid = intent.getStringExtra("jid");
                // The jid is cut at its first slash when the slash is not at position 0, so
                // "a@b/res" becomes "a@b" and matches the bare jids stored in controller rows.
                if (jid.indexOf("/") > 0)
                    jid = jid.split("/")[0];

                ArrayList<IotDevice> devices = intent
                        .getParcelableArrayListExtra("devicelist");
                // Looked up before any insert, so on the new-account path this list is empty and
                // unused; the existing-account and no-password paths read index 0.
                List<User> users = DataSupport.where("username=?", username).find(User.class);
                // 非免登录操作
                if (!nopwd_check) {
                    gssetting.edit().putBoolean("checkMessageInRange", true).commit();// 重置优化历史消息数
                    if (!exist) {
                        // The stored password is GSEncryptionAndDecryption applied to the value
                        // derived in OnWebUserState, not to the typed text.
                        User newUser = new User();
                        newUser.setUsername(username);
                        newUser.setSso(sso);
                        newUser.setPassword(GSEncryptionAndDecryption.encryptionPassword(password));
                        newUser.save();
                        Controller ctler = null;
                        List<Controller> tempcontroller = new ArrayList<Controller>();
                        // One Controller per server entry with sortNum equal to its index; the
                        // entry whose jid matches the broadcast jid is marked last requested and
                        // kept in ctler, which stays null if none matches.
                        for (int j = 0; j < jids.size(); j++) {
                            Controller controller = new Controller();
                            controller.setUser(newUser);// 设置用户名
                            controller.setJid(jids.get(j));// 设置jid
                            controller.setDisplayname(displaynames.get(j));// 设置display name
                            controller.setAppend(appends.get(j));// 设置管理者 观察者 权限
                            controller.setSortNum(j);// 设置sort num
                            controller.setEffective(1);
                            controller.setCtl_type(1);// 设置控制器类型
                            if (jids.get(j).equals(jid)) {
                                controller.setLastcontroller(1);// 设置为最后请求的控制器
                                ctler = controller;
                            } else {
                                controller.setLastcontroller(0);// 设置为不是最后请求的控制器
                            }
                            controller.setUser(newUser);
                            controller.save();
                            tempcontroller.add(controller);
                        }
                        // Two channel rows with ctl_type 0 follow the server controllers, both
                        // with sortNum jids.size(); three controllers therefore give sort numbers
                        // 0, 1, 2, then 3 and 3.
                        Controller ctl = new Controller();
                        ctl.setJid("webservice@fennenia.cn");
                        ctl.setDisplayname("系统消息");
                        ctl.setEnable(1);
                        ctl.setSortNum(jids.size());
                        ctl.setCtl_type(0);
                        ctl.setUser(newUser);
                        ctl.save();
                        tempcontroller.add(ctl);

                        Controller bulletinCtl = new Controller();
                        bulletinCtl.setJid("system@fennenia.cn");
                        bulletinCtl.setDisplayname("系统公告");
                        bulletinCtl.setEnable(1);
                        bulletinCtl.setSortNum(jids.size());
                        bulletinCtl.setCtl_type(0);
                        bulletinCtl.setUser(newUser);
                        bulletinCtl.save();
                        tempcontroller.add(bulletinCtl);

                        // The user is saved again after its controllers exist so the collected
                        // list is linked to it.
                        newUser.setControllers(tempcontroller);
                        newUser.save();
                        SqlManager.updateDevices(devices, types, ctler);
                        GSUtil.showToast(getApplicationContext(), null, R.string.add_success,
                                2, 0);
                        // 返回连接服务
                        Intent data = new Intent();
                        // Result 111 tells the caller a new account was added; the
                        // existing-account branch below finishes without setting a result.
                        setResult(111, data);
                        if (progress != null) {
                            progress.cancel();
                            progress.dismiss();
                            progress = null;
                        }
                        AddAccountActivity.this.finish();
                    } else {
                        // 更新表中数据
                        ContentValues values = new ContentValues();
                        values.put("sso", sso);
                        values.put("password",
                                GSEncryptionAndDecryption.encryptionPassword(password));
                        DataSupport.updateAll(User.class, values, "username=?", username);
                        List<Controller> ctls = users.get(0).getControllers();
                        for (int i = 0; i < ctls.size(); i++) {
                            if (ctls.get(i).getLastcontroller() == 1) {
                                SqlManager.updateDevices(devices, types, ctls.get(i));
                            }
                        }
                        GSUtil.showToast(getApplicationContext(), null, R.string.check_success,
                                2, 0);
                        if (progress != null) {
                            progress.cancel();
                            progress.dismiss();
                            progress = null;
                        }
                        AddAccountActivity.this.finish();
                    }
                } else {
                    // 免登录操作
                    Controller ctl = null;
                    if (users.size() > 0) {
                        ctl = updateSqlCtl(users.get(0), jid);// 更新该用户的控制器表
                    }
                    SqlManager.updateDevices(devices, types, ctl);
                    ContentValues values = new ContentValues();
                    values.put("sso", sso);
                    values.put("password", GSEncryptionAndDecryption.encryptionPassword(password));
                    DataSupport.updateAll(User.class, values, "username=?", username);
                    if (progress != null) {
                        progress.cancel();
                        progress.dismiss();
                        progress = null;
                    }
                    // Result 112 hands the username and the bare jid back to the caller.
                    Intent data = new Intent();
                    // 传回用户名和jid
                    data.putExtra("u_name", username);
                    data.putExtra("jid", jid);
                    setResult(112, data);
                    AddAccountActivity.this.finish();
                }
            } else if (action.equals("cn.fennenia.iot.connection")) {
                // 连接服务
                int code = intent.getIntExtra("connectstate", 0);// 连接状态
                // connectstate 1 starts FindIotTask with the GetAPI singleton that OnWebUserState
                // configured; 2 is handled like handler case 1; 0 is ignored; any other value only
                // closes the progress dialog.
                switch (code) {
                    case 0: // 服务刚刚启动
                        break;
                    case 1: // 可以联网的状态
                        GetAPI iot = GetAPI.getInstance();
                        if (iot != null) {
                            new FindIotTask().execute(iot);
                        }
                        break;
                    case 2: // 密码错误 从WEB返回的错误（帐号不存在或者密码错误）
                        GSUtil.showToast(getApplicationContext(), null, R.string.name_pass_error,
                                2, 0);
                        // 把刚添加的数据删除
                        int nums = DataSupport.where("username=?", username).count(User.class);
                        if (nums != 0 && !checkaccount) {
                            DataSupport.deleteAll(User.class, "username=?", username);
                        }
                        if (progress != null) {
                            progress.cancel();
                            progress.dismiss();
                            progress = null;
                        }
                        break;
                    default:
                        if (progress != null) {
                            progress.cancel();
                            progress.dismiss();
                            progress = null;
                        }
                }
            } else if (action.equals("cn.fennenia.iot.checkgsiot")) {
                // Reply for the probed controller: it becomes the user's last controller in the
                // database, then the service is asked for its device list with a command id naming
                // the mode, and that reply arrives as the getdevices broadcast.
                String jid = intent.getStringExtra("jid");
                if (jid.indexOf("/") > 0)
                    jid = jid.split("/")[0];
                updatelastctl(jid);// 更新所有数据库里面的lastctl 的值
                Intent iotService = new Intent(this, IotService.class);
                iotService.setAction("cn.fennenia.iot.getdevices");
                iotService.putExtra("jid", jid);
                // 免登录操作
                if (nopwd_check) {
                    iotService.putExtra("commandid", "getiotlist_addaccount");
                } else {
                    // 非免登录操作
                    iotService.putExtra("commandid", "validate_getiotlist_addaccount");
                }
                startService(iotService);
            } else if (action.equals("cn.fennenia.iot.error")) {
                // A 503 error moves to the next controller: with three jids and pos 1, pos becomes
                // 2 and jids[2] is probed; with pos 2 the list is exhausted, so the dialog closes
                // and the no-controller toast shows. -2 and other codes do nothing.
                int errorcode = intent.getIntExtra("code", -1);
                switch (errorcode) {
                    case -2:
                        break;
                    case 503:
                        // With an empty list there is no entry to advance to, so nothing more
                        // happens for this error.
                        if (jids.size() < 1)
                            break;
                        if (pos + 1 != jids.size())
                            OnIotUserFind(jids.get(++pos));
                        else {
                            if (progress != null) {
                                progress.cancel();
                                progress.dismiss();
                                progress = null;
                            }
                            GSUtil.showToast(getApplicationContext(), null, R.string.nocontrol,
                                    2, 0);
                        }
                        break;
                }
            } else if (action.equals("cn.fennenia.iot.result")) {
                // Code -5 in namespace "all" walks the same pos cursor as the 503 error, differing
                // only in the toast shown at the end of the list.
                IotResult result = intent.getParcelableExtra("result");
                String ns = result.ns();
                if (ns.equals("all")) {
                    int code = result.code();
                    switch (code) {
                        case -5:
                            if (jids.size() < 1)
                                break;
                            if (pos + 1 != jids.size())
                                OnIotUserFind(jids.get(++pos));
                            else {
                                if (progress != null) {
                                    progress.cancel();
                                    progress.dismiss();
                                    progress = null;
                                }
                                GSUtil.showToast(getApplicationContext(), null,
                                        R.string.unusecontroller, 2, 0);
                            }
                            break;
                    }
                }
            } else if (action.equals("cn.fennenia.iot.sso")) {
                // Missing extras fall back to the hints title and the logged-in-elsewhere message.
                // The dialog is built once and reused, so later broadcasts show the first title
                // and message. It is not cancelable, so only its button, handled in onClick,
                // closes it.
                int title = intent.getIntExtra("dialog_title", 0);
                if (title == 0) {
                    title = R.string.hints;
                }
                int msg = intent.getIntExtra("dialog_msg", 0);
                if (msg == 0) {
                    msg = R.string.loggedinother;
                }
                if (customdialog == null) {
                    customdialog = new CustomDialog(this, title, msg, this);
                    customdialog.setCancelable(false);
                }
                customdialog.show();
            }
        }
    }

    /**
     * Asks the IoT service to probe one controller; the answer returns as a checkgsiot, error or
     * result broadcast. On the no-password path the jid is also set on IotDeviceManager and saved
     * in base_appInfo before the request is sent.
     */
    public void OnIotUserFind(String jid) {
        Intent iotService = new Intent(this, IotService.class);
        iotService.setAction("cn.fennenia.iot.checkgsiot");
        iotService.putExtra("jid", jid);
        // 非免登录操作
        if (!nopwd_check) {
            iotService.putExtra("commandid", "validate_checkiot");
        } else {
            // 免登录操作
            iotService.putExtra("commandid", "findiot");
            IotDeviceManager iot = IotDeviceManager.getInstance();
            iot.setIotJid(jid); // 设置jid
            base_appInfo.setJid(jid);
            // 更新数据库
            base_appInfo.save();
        }
        startService(iotService);
    }

    /**
     * Builds the same getdevices request as the checkgsiot branch of onMessage, including the
     * mode-dependent command id.
     */
    private void getDeviceList(String jid) {
        Intent iotService = new Intent(this, IotService.class);
        iotService.setAction("cn.fennenia.iot.getdevices");
        iotService.putExtra("jid", jid);
        // 免登录操作
        if (nopwd_check) {
            iotService.putExtra("commandid", "getiotlist_addaccount");
        } else {
            // 非免登录操作
            iotService.putExtra("commandid", "validate_getiotlist_addaccount");
        }
        startService(iotService);
    }

    /**
     * Queries the controller list in the background and handles the reply on the UI thread; an
     * IOException or parse error is logged and yields null, which onPostExecute reports as an add
     * or check failure.
     */
    private class FindIotTask extends AsyncTask<GetAPI, Void, GSIOTAPI> {

        @Override
        protected GSIOTAPI doInBackground(GetAPI... params) {
            GSIOTAPI gsiotapi = null;
            try {
                GetAPI iot = params[0];
                gsiotapi = iot.queryIotJid(AddAccountActivity.this);
            } catch (IOException e) {
                Log.e("AddAccountActivity", "queryIotJid failed", e);
            } catch (XmlPullParserException e) {
                Log.e("AddAccountActivity", e.getMessage());
            }
            return gsiotapi;
        }

        @Override
        protected void onPostExecute(GSIOTAPI result) {
            if (result != null) {
                // 成功
                if (result.getError() == 0) {
                    // A non-empty reply replaces the three parallel lists with the reply's lists,
                    // so the indexes used by pos refer to this reply.
                    if (result.jidlist().size() > 0) {
                        // 初始化参数
                        if (jids != null) {
                            jids.clear();
                            displaynames.clear();
                            displaynames.clear();
                        }
                        jids = result.jidlist();
                        displaynames = result.displaynamelist();
                        appends = result.appendlist();
                        String requestjid = "";
                        // In no-password mode the probe resumes at the stored controller this user
                        // has flagged lastcontroller 1; otherwise, or when none is flagged, the
                        // first server jid is probed.
                        if (nopwd_check) {
                            // 获取最后一次的访问的jid(只查一个 所以下角标为0)
                            List<User> users = DataSupport.where("username=?", username).find(
                                    User.class);
                            if (users.size() > 0) {
                                List<Controller> controllers = DataSupport.where(
                                        "user_id=? and lastcontroller=?" ,users.get(0).getId()+"", "1" ).find(Controller.class);
                                if (controllers.size() > 0)
                                    requestjid = controllers.get(0).getJid();
                            }
                        }
                        if (requestjid.equals("")) {
                            // 获取控制器列表中 首个
                            requestjid = result.jidlist().get(0);
                        }
                        // pos is reset to 0 after the probe is sent, so the 503 and -5 handlers
                        // advance from index 0.
                        OnIotUserFind(requestjid);
                        pos = 0;
                    } else if (result.jidlist().size() == 0) {
                        GSUtil.showToast(getApplicationContext(), null, R.string.unusecontroller,
                                2, 0);
                    }
                } else if (result.getError() == 5 || result.getError() == 11005) {
                    String msgString;
                    if (checkaccount) {
                        msgString = "验证失败,无可用控制器";
                    } else {
                        msgString = "添加失败,无可用控制器";
                    }
                    GSUtil.showToast(getApplicationContext(), msgString, -1, 2,
                            0);
                    if (progress != null) {
                        progress.cancel();
                        progress.dismiss();
                        progress = null;
                    }
                } else {
                    String msgString;
                    if (checkaccount) {
                        msgString = AddAccountActivity.this.getText(R.string.check_failed)
                                .toString();
                    } else {
                        msgString = AddAccountActivity.this.getText(R.string.add_failed).toString();
                    }
                    GSUtil.showToast(getApplicationContext(), msgString, -1, 2,
                            0);
                    if (progress != null) {
                        progress.cancel();
                        progress.dismiss();
                        progress = null;
                    }
                }
            } else {
                String msgString;
                if (checkaccount) {
                    msgString = AddAccountActivity.this.getText(R.string.check_failed).toString();
                } else {
                    msgString = AddAccountActivity.this.getText(R.string.add_failed).toString();
                }
                GSUtil.showToast(getApplicationContext(), msgString, -1, 2, 0);
                if (progress != null) {
                    progress.cancel();
                    progress.dismiss();
                    progress = null;
                }
            }
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            switch (v.getId()) {
            }
        } else {
            switch (v.getId()) {
                case R.id.username:
                    String name = edit_name.getText().toString();
                    if (!GSUtil.removeAllSpace(name).equals("")) {
                        List<User> users = DataSupport.where("username=?", name).find(User.class);
                        if (users.size() > 0) {
                            title.setText(R.string.check_account);
                            add.setText(R.string.check);
                        } else {
                            title.setText(R.string.add_newaccount);
                            add.setText(R.string.add);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 更新所有的lastcontroller的值
     */
    private void updatelastctl(String jid) {
        // 获取该用户下的所有的table=controllers的数据
        List<User> musers = DataSupport.where("username=?", this.username).find(User.class);
        // If the user exists, all its controllers are first set to lastcontroller 0 and then rows
        // with the given jid to 1; resetting first means afterwards only that jid is marked, and
        // none if the jid is not stored.
        if (musers.size() > 0) {
            int userid = musers.get(0).getId();
            // 更新array为lastcontroller的值为0
            ContentValues reset_value = new ContentValues();
            reset_value.put("lastcontroller", 0);
            DataSupport.updateAll(Controller.class, reset_value, "user_id=?", userid + "");
            // 更新指定的jid的lastcontroller的值为1
            ContentValues update_value = new ContentValues();
            update_value.put("lastcontroller", 1);
            DataSupport.updateAll(Controller.class, update_value, "jid=? and user_id=?", jid,
                    userid + "");
        }
    }

    @Override
    public void OnWebUserState(int mod) {
        sso = mod;
        // The password field is overwritten here, so every later step, including the encrypted
        // value stored in the database, uses the derived form; onClick re-reads the typed text
        // before the next attempt.
        password = EncodeHelper.md5(password);
        password = password.substring(8, 24);
        GetAPI getapi = GetAPI.getInstance();
        if (getapi == null) {
            GetAPI.buildInstance(username, password);
        } else {
            getapi.setUsername(username);
            getapi.setPassword(password);
        }
        /**
         * 免登录时直接更新登录信息，否则先查询该用户是否已添加，再以验证方式登录
         */
        if (nopwd_check) {
            // 免登录操作
            IotDeviceManager iot = IotDeviceManager.getInstance();
            // The no-password path also configures IotDeviceManager, building it on first use,
            // with the same derived credentials.
            if (iot == null) {
                IotDeviceManager.buildInstance(username, password);

            } else {
                iot.setUsername(username);
                iot.setPassword(password);
            }
            Intent iotservice = new Intent(this, IotService.class);
            iotservice.setAction("cn.fennenia.iot.logout");
            startService(iotservice);
        } else {
            List<User> mUsers = DataSupport.where("username=?", username).find(User.class);
            if (mUsers.size() > 0) {
                exist = true;
            } else {
                exist = false;
            }
            Intent iotservice = new Intent(this, IotService.class);
            iotservice.setAction("cn.fennenia.iot.logout");
            iotservice.putExtra("tag", "validate");
            startService(iotservice);
        }
        Intent iotService = new Intent(this, IotService.class);
        iotService.setAction("cn.fennenia.iot.login");
        iotService.putExtra("username", username);
        iotService.putExtra("password", password);
        iotService.putExtra("sso", sso);// 用于单点登录
        if (!nopwd_check)
            iotService.putExtra("tag", "validate");
        startService(iotService);
    }

    @Override
    public void OnWebJids(String method, List<String> jids) {

    }

    @Override
    public void OnWebEmpower(List<HashMap<String, String>> empowers) {

    }

    @Override
    public void OnResult(String method, int code) {
        // Only UserState results are handled, each posted to the handler: 11019 is a bad name or
        // password, 11007 is rate limiting with the wait seconds after the underscore, and any
        // other code is shown as an error number.
        if (method.startsWith("UserState")) {
            if (code == 11019) { // 密码错误或者用户不存在
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
            } else if (code == 11007) {
                Message msg = handler.obtainMessage();
                // The wait value is the segment after the first underscore in method, e.g.
                // "UserState_60" gives "60".
                String wait = method.split("_")[1];
                msg.obj = wait;
                msg.what = 2;
                handler.sendMessage(msg);
            } else {
                Message msg = handler.obtainMessage();
                msg.obj = code;
                msg.what = 3;
                handler.sendMessage(msg);
            }
        }
    }



    /**
     * 更新用户的控制器表:
     * 表的字段 lastcontroller =0 表示不是最后一个请求的控制器
     * 表的字段 lastcontroller =1 表示是最后一个请求的控制器
     */
    private Controller updateSqlCtl(User user, String jid) {
        Controller controller = null;
        // Stored rows for this user; each matched row is removed from this list, so afterwards it
        // holds only rows the server no longer lists.
        List<Controller> controls = DataSupport.where("user_id = ?", String.valueOf(user.getId())).find(Controller.class);
        List<Controller> tempcontroller = new ArrayList<Controller>();
        for (int i = 0; i < jids.size(); i++) {
            boolean needtoadd = true;
            for (int j = 0; j < controls.size(); j++) {
                // A matched row gets the server's display name, index as sortNum, controller type
                // and permission; remove(j) is directly followed by break, so the index shift
                // cannot skip an element.
                if (controls.get(j).getJid().equals(jids.get(i))) {
                    needtoadd = false;
                    ContentValues values = new ContentValues();
                    values.put("displayname", displaynames.get(i));
                    values.put("sortNum", i);
                    values.put("ctl_type", 1);// 设置控制器类型
                    values.put("append", appends.get(i));
                    DataSupport.updateAll(Controller.class, values, "jid=? and user_id=?",
                            jids.get(i), user.getId() + "");
                    tempcontroller.add(controls.get(j));
                    controls.remove(j);
                    break;
                }
            }
            // A server jid with no stored row is inserted with the same fields.
            if (needtoadd) {
                Controller ctl = new Controller();
                ctl.setJid(jids.get(i));
                ctl.setDisplayname(displaynames.get(i));
                ctl.setEnable(1);
                ctl.setAppend(appends.get(i));
                ctl.setSortNum(i);
                ctl.setCtl_type(1);// 设置控制器类型
                ctl.setUser(user);
                ctl.save();
                tempcontroller.add(ctl);
            }
        }
        boolean hasSystemJid = false;
        boolean hasBulletinJid = false;
        // Leftovers: the two channel jids are kept and flagged, and every other leftover goes to
        // SqlManager.removeController. Example: server A, B and stored A, C and webservice give A
        // updated with sortNum 0, B inserted with sortNum 1, C removed, and system@ inserted with
        // sortNum 2.
        for (int i = 0; i < controls.size(); i++) {
            if (controls.get(i).getJid().equals("webservice@fennenia.cn")) {
                hasSystemJid = true;
            } else if (controls.get(i).getJid().equals("system@fennenia.cn")) {
                hasBulletinJid = true;
            } else {
                SqlManager.removeController(controls.get(i));
            }
        }
        // 存在Jid为webservice@gsss.cn的频道 则无须再添加
        if (!hasSystemJid) {
            Controller ctl = new Controller();
            ctl.setJid("webservice@fennenia.cn");
            ctl.setDisplayname("系统消息");
            ctl.setEnable(1);
            ctl.setSortNum(jids.size());
            ctl.setCtl_type(0);
            ctl.setUser(user);
            ctl.save();
            tempcontroller.add(ctl);

        }

        // 存在Jid为system@fennenia.cn 不存在即添加(但命名为 系统公告 )
        if (!hasBulletinJid) {
            Controller ctl = new Controller();
            ctl.setJid("system@fennenia.cn");
            ctl.setDisplayname("系统公告");
            ctl.setEnable(1);
            ctl.setSortNum(jids.size());
            ctl.setCtl_type(0);
            ctl.setUser(user);
            ctl.save();
            tempcontroller.add(ctl);
        }

        // The rebuilt list is attached and the user is saved before the lookup below.
        user.setControllers(tempcontroller);
        user.save();
        // 根据jid选出控制器对象 任务完成
        for (int i = 0; i < tempcontroller.size(); i++) {
            if (tempcontroller.get(i).getJid().equals(jid)) {
                controller = tempcontroller.get(i);
                break;
            }
        }
        tempcontroller.clear();
        return controller;
    };

}
