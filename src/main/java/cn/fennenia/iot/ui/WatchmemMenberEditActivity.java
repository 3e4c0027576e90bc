/*
 * Adds a member account, or renames one, for the current controller, storing it as a Menber row
 * keyed by jid and controller_id. An empty or missing "menber" extra puts the page in add mode;
 * otherwise the name is shown and the EditText is tagged "edit". On confirm the name is checked
 * for blanks, given the "@im.example" suffix and checked for duplicates, then updated or saved
 * before the page returns result code 15. Touches outside the field hide the keyboard and move
 * focus to a hidden EditText, which flips the field's alignment through onFocusChange. A
 * "cn.fennenia.iot.sso" broadcast raises a non-cancelable dialog that leads back to LoginActivity.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Menber;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;

import org.litepal.crud.DataSupport;

public class WatchmemMenberEditActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, IBroadcastHandler {

    private TextView back, finish;
    private EditText edt_menber, edt_null;
    private Controller controller;
    private MessageReceiver receiver;
    /**
     * Original jid passed in; it is the update key in edit mode and null or empty in add mode.
     */
    private String name;
    private CustomDialog customdialog;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.wm_layout_editmenber);
        super.onCreate(savedInstanceState);
        initViews();
        controller = SqlManager.getcontroller();
        // The tag set below, not name itself, decides later whether confirm updates or inserts.
        name = getIntent().getStringExtra("menber");
        if (name == null || name.equals("")) {
            edt_menber.setTag("add");
            title.setText("帐号添加");
        } else {
            title.setText("帐号修改");
            edt_menber.setText(name);
            edt_menber.setTag("edit");
        }
        receiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.fennenia.iot.sso");
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    private void initViews() {
        title = (TextView) findViewById(R.id.title);
        back = (TextView) findViewById(R.id.back);
        finish = (TextView) findViewById(R.id.ok);
        edt_menber = (EditText) findViewById(R.id.edt_menber);
        edt_null = (EditText) findViewById(R.id.nulltext);

        back.setOnClickListener(this);
        finish.setOnClickListener(this);
        edt_menber.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.ok:
                String newname = edt_menber.getText().toString();
                // Rejects both an empty field and one made only of spaces; otherwise the input is
                // kept as typed, inner spaces included.
                if (newname.equals("") || GSUtil.removeAllSpace(newname).equals("")) {
                    GSUtil.showToast(getApplicationContext(), "用户名不能为空", Toast.LENGTH_SHORT, 2, 0);
                } else {
                    if (!newname.endsWith("@im.example"))
                        newname = newname + "@im.example";

                    // Checks the suffixed name for this controller only; in edit mode an unchanged
                    // name matches its own row and is reported as existing.
                    if (hasRepeated(newname)) {// 去重复
                        GSUtil.showToast(this, "此用户名已存在，请修改", Toast.LENGTH_SHORT, 2, 0);
                        return;
                    }
                    if (edt_menber.getTag().equals("edit")) {
                        ContentValues values = new ContentValues();
                        values.put("jid", newname);
                        // Rewrites the jid of the rows matching the old name and this controller;
                        // the controller id is passed as a string to fill the placeholder.
                        DataSupport.updateAll(Menber.class, values, "jid=? and controller_id=?", name, controller.getId()+"");
                    } else {
                        Menber menber = new Menber();
                        menber.setJid(newname);
                        menber.setController(controller);
                        menber.save();
                    }
                    // Result code 15 tells the caller that a member was added or changed; back
                    // finishes without setting a result.
                    setResult(15);
                    finish();
                }
                break;
            // Confirm button of the dialog built in onMessage; this activity never adds itself to
            // ActivitysManager, and finish() below closes it.
            case R.id.btn_ok:
                gssetting.edit().putBoolean("safetoexit", true).commit();
                if (customdialog.getMessage() == R.string.loggedinother)
                    GSUtil.moveLoginInfo(base_appInfo.getUsername());
                Intent loginintent = new Intent();
                loginintent.setClass(this, LoginActivity.class);
                startActivity(loginintent);
                ActivitysManager.removeAllActivity();
                customdialog.dismiss();
                finish();
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On finger down, isShouldHideInput decides from the focused view and the touch point
        // whether the keyboard should close.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {// 获得当前得到焦点的View
            View v = getCurrentFocus();
            if (GSUtil.isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Moving focus to the hidden field takes it off edt_menber, which triggers
                // onFocusChange and right-aligns the text again.
                edt_null.requestFocus();
            }
            // Down events then continue through normal dispatch, whether or not the keyboard was
            // hidden.
            return super.dispatchTouchEvent(ev);
        }
        // For other events the window's view tree gets them first and onTouchEvent only sees what
        // it leaves, the same order Activity's default dispatch uses.
        if (getWindow().superDispatchTouchEvent(ev)) {// 必不可少，否则所有的组件都不会有TouchEvent了
            return true;
        }
        return onTouchEvent(ev);
    }

    // 是否已存在
    private boolean hasRepeated(String name) {
        // Only existence matters, so a count is enough; the same name under another controller
        // does not count.
        int count = DataSupport.where("jid=? and controller_id=?", name, controller.getId() + "").count(Menber.class);
        if (count > 0)
            return true;
        else
            return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The member field is left-aligned while it has focus and right-aligned once it loses
        // focus; other views are ignored.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.edt_menber:
                    edt_menber.setGravity(Gravity.LEFT);
                    break;

                default:
                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.edt_menber:
                    edt_menber.setGravity(Gravity.RIGHT);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onMessage(Intent intent) {
        String action = intent.getAction();
        // Missing extras default to hints and loggedinother; the dialog is built once, so a later
        // broadcast reuses the first title and message.
        if ("cn.fennenia.iot.sso".equals(action)) {// 收到账号在其他地点登录等信息
            int title_resid = intent.getIntExtra("dialog_title", 0);
            if (title_resid == 0) {
                title_resid = R.string.hints;
            }
            int msg_resid = intent.getIntExtra("dialog_msg", 0);
            if (msg_resid == 0) {
                msg_resid = R.string.loggedinother;
            }
            if (customdialog == null) {
                customdialog = new CustomDialog(this, title_resid, msg_resid, this);
                customdialog.setCancelable(false);
            }
            customdialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the local receiver registered in onCreate; nulling it keeps a second call
        // from unregistering again.
        if (receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}
