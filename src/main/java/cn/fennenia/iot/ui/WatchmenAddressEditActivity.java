/*
 * Edits the stored Address for the type given in the "address_type" extra, or creates it when none
 * exists. onCreate loads the first Address row of that type and picks edit mode, with the delete
 * button shown, or add mode. Province, city and area code come from WatchmenSelectCityActivity,
 * whose "PC" result is split into those three values. Save validates the fields and updates or
 * inserts the row, and both save and delete end with result code 2. While the page is paused,
 * "cn.fennenia.iot.sso" broadcasts do not show the dialog that leads back to LoginActivity.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Address;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;

import java.util.List;

import org.litepal.crud.DataSupport;

public class WatchmenAddressEditActivity extends BaseActivity implements View.OnClickListener, IBroadcastHandler {
    private TextView img_back, txt_save, txt_province, txt_city;
    private RelativeLayout select_city;
    private TextView txt_title;
    private Button btn_delete;
    private EditText detail_address;
    private Address edit_address;
    /**
     * type is the address type from the intent; code is the area code from the last city pick,
     * null until one arrives.
     */
    private String type, code;
    private MessageReceiver receiver;
    private CustomDialog customdialog;
    /**
     * Set in onPause and cleared in onResume so onMessage can skip the dialog while the page is
     * not in the foreground.
     */
    private boolean pause = false;
    private DeleteDialog dialog;

    /**
     * Listener handed to DeleteDialog; the delete button that opens it is only visible in edit
     * mode, so edit_address is set whenever it runs.
     */
    private View.OnClickListener OnClick = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
		case R.id.pop_delete:// 删除
		    // Deletes by the row id loaded in onCreate, then returns result code 2 as a save does.
		    DataSupport.delete(Address.class, edit_address.getId());
		    setResult(2);
		    finish();
		    break;
	    }
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	setContentView(R.layout.wm_address_edit_activity);
	super.onCreate(savedInstanceState);
	initView();
	type = getIntent().getStringExtra("address_type");
	// Only the first match is edited; further rows of the same type are not shown here.
	List<Address> addresses = DataSupport.where("addressType=?", type).find(Address.class);
	if (addresses.size() > 0)
	    edit_address = addresses.get(0);
	if (edit_address != null) {
	    txt_title.setText("地址管理");
	    btn_delete.setVisibility(View.VISIBLE);
	    txt_province.setText(edit_address.getProvince());
	    txt_city.setText(edit_address.getCity());
	    detail_address.setText(edit_address.getAddress());
	    // Places the cursor after the loaded text.
	    detail_address.setSelection(detail_address.length());
	} else {
	    btn_delete.setVisibility(View.GONE);
	    txt_title.setText("添加地址");
	}

	receiver = new MessageReceiver(this);
	IntentFilter filter = new IntentFilter();
	filter.addAction("cn.fennenia.iot.sso");
	localBroadcastManager.registerReceiver(receiver, filter);
    }

    private void initView() {
	img_back = (TextView) findViewById(R.id.back);
	txt_save = (TextView) findViewById(R.id.txt_save);
	txt_title = (TextView) findViewById(R.id.txt_title);
	btn_delete = (Button) findViewById(R.id.btn_address_delete);
	select_city = (RelativeLayout) findViewById(R.id.rl_select_city);
	detail_address = (EditText) findViewById(R.id.edt_detail_address);
	txt_province = (TextView) findViewById(R.id.txt_address_province);
	txt_city = (TextView) findViewById(R.id.txt_address_city);

	img_back.setOnClickListener(this);
	txt_save.setOnClickListener(this);
	select_city.setOnClickListener(this);
	btn_delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	    case R.id.back:
		finish();
		break;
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
	    case R.id.txt_save:
		String province = txt_province.getText().toString();
		String cityStr = txt_city.getText().toString();
		String addStr = detail_address.getText().toString();
		// A province label still holding the Pleaseselect resource text means no province has been
		// chosen; a loaded address or a picker result replaces it.
		if (province.equals(getResources().getText(R.string.Pleaseselect)))
		    GSUtil.showToast(getApplicationContext(), "请选择省市", Toast.LENGTH_SHORT, 2, 1);
		else if (GSUtil.removeAllSpace(addStr).length() <= 0)
		    GSUtil.showToast(getApplicationContext(), "地址不能为空", Toast.LENGTH_SHORT, 2, 1);
		else {
		    if (edit_address != null) {
			ContentValues values = new ContentValues();
			values.put("province", province);
			values.put("city", cityStr);
			values.put("address", addStr);
			// code is set only by a picker result on this page. Without one the stored code is kept
			// here, while a new address below gets null.
			if (code != null)
			    values.put("Areacode", code);
			DataSupport.update(Address.class, values, edit_address.getId());

			// The in-memory copy is updated to match the row, although the page finishes right
			// after.
			edit_address.setProvince(province);
			edit_address.setCity(cityStr);
			edit_address.setAddress(addStr);
		    } else {
			Address address = new Address();
			address.setProvince(province);
			address.setCity(cityStr);
			address.setAddress(addStr);
			address.setAreacode(code);
			// Saved with the address type from the intent so onCreate finds it the next time this
			// type is opened.
			address.setAddressType(type);
			address.save();
		    }
		    setResult(2);
		    finish();
		}
		break;
	    case R.id.rl_select_city:
		Intent intent = new Intent(this, WatchmenSelectCityActivity.class);
		// Request code 3; onActivityResult reads the reply only when its result code is 33.
		startActivityForResult(intent, 3);
		break;
	    case R.id.btn_address_delete:
		dialog = new DeleteDialog(this, OnClick, R.string.delete_dialog_msg);
		// The popup is anchored to the main view and shown at the bottom, centered.
		dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		break;
	    default:
		break;
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Other result codes, such as a cancelled picker, leave the fields and code untouched.
	if (resultCode == 33) {
	    String PCStr = data.getStringExtra("PC");
	    if (PCStr != null && !PCStr.equals("")) {
		// "PC" is expected as province_city_code with at least three parts, e.g. "P_C_X" sets
		// province P, city C and code X; fewer parts make the indexing below throw.
		String[] PC = PCStr.split("_");
		txt_province.setText(PC[0]);
		txt_city.setText(PC[1]);
		code = PC[2];
	    }
	}
    }

    @Override
    public void onMessage(Intent intent) {
	String action = intent.getAction();
	if ("cn.fennenia.iot.sso".equals(action)) {// 收到账号在其他地点登录等信息
	    // Registered with ActivitysManager even while paused, so the activity is tracked whether
	    // or not the dialog shows.
	    ActivitysManager.addActivity(this);
	    // A broadcast received while paused is dropped, not queued; nothing shows it on resume.
	    if (!pause) {
		int title_resid = intent.getIntExtra("dialog_title", 0);
		if (title_resid == 0) {
		    title_resid = R.string.hints;
		}
		int msg_resid = intent.getIntExtra("dialog_msg", 0);
		if (msg_resid == 0) {
		    msg_resid = R.string.loggedinother;
		}
		// Built once and reused, so later broadcasts keep the first title and message; missing
		// extras fall back to hints and loggedinother.
		if (customdialog == null) {
		    customdialog = new CustomDialog(this, title_resid, msg_resid, this);
		    customdialog.setCancelable(false);
		}
		customdialog.show();
	    }
	}
    }

    @Override
    protected void onDestroy() {
	if (receiver != null) {
	    localBroadcastManager.unregisterReceiver(receiver);
	    receiver = null;
	}
	// Removes the registration made in onMessage before the base teardown runs.
	ActivitysManager.removeActivity(this);
	super.onDestroy();
    }


    @Override
    protected void onPause() {
        pause=true;
	super.onPause();
    }

    @Override
    protected void onResume() {
	pause=false;
	super.onResume();
    }


}
