/*
 * Adds, edits or deletes a scene (a vobj of type 8001) through IotService and copies the server's
 * answer into the local Scene table. onCreate chooses edit mode when a "scene" extra is present
 * and add mode otherwise, then listens for vobj, result and sso local broadcasts. submit and the
 * delete dialog's listener each start IotService with an ordername that encodes the method and
 * local scene id, plus XML built by VobjtoString. onMessage splits the echoed msgid to insert,
 * update or delete the Scene row, refreshes the voice data, and finishes with result 9. The sso
 * broadcast instead shows a dialog that returns the user to login.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotVobj;
import cn.fennenia.iot.xmpp.IotVobjmgr;

import org.litepal.crud.DataSupport;

public class EditVobjActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, IBroadcastHandler {

	private Controller mController;
	private TextView txt_title, txt_back, txt_ok, txt_childname;
	private EditText edt_name,edt_null;
	private MessageReceiver receiver;
	private SwitchButton switchButton;
	private Button btn_delete;
	private Scene scene;
	private DeleteDialog deletedialog;
	private CustomDialog customdialog;
	/**
	 * Mirrors the switch through onCheckedChanged. submit turns it into the en value, 1 or 0.
	 */
	private boolean switch_state = false;
	/**
	 * Shared by the click handlers, submit and VobjtoString. It also becomes the second part of
	 * the ordername that onMessage reads back.
	 */
	private String method ="";// add, edit or delete

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_editvobj);
		super.onCreate(savedInstanceState);
		initViews();
		
		mController = SqlManager.getcontroller();
		// When this extra is absent, a fresh Scene is used, and its getMid() supplies the id that
		// VobjtoString leaves out in add mode.
		scene = getIntent().getParcelableExtra("scene");// vobj
		if (scene != null) {
			method = "edit";
			txt_title.setText(R.string.edit_environment);
			txt_childname.setText(scene.getName());
			if(scene.getEnable()==1){
				switchButton.setChecked(true);
			}else{
				switchButton.setChecked(false);
			}
			edt_name.setText(scene.getName());
			btn_delete.setVisibility(View.VISIBLE);
		} else {
			method ="add";
			// New scenes start enabled. The delete button is hidden, so method can only become
			// "delete" in edit mode.
			switchButton.setChecked(true);
			txt_title.setText(R.string.add_environment);
			scene = new Scene();
			btn_delete.setVisibility(View.GONE);
			txt_childname.setVisibility(View.GONE);
		}
		// Focus goes to the title so the name field starts unfocused and is laid out by the
		// not-focused branch of onFocusChange.
		txt_title.requestFocus();
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.vobj");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.sso");
		// Unregistered in onDestroy.
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	private void initViews() {
		txt_title = (TextView) findViewById(R.id.title);
		txt_back = (TextView) findViewById(R.id.back);
		txt_ok = (TextView) findViewById(R.id.ok);
		txt_childname = (TextView) findViewById(R.id.childname);
		edt_null = (EditText) findViewById(R.id.nulltext);
		edt_name = (EditText) findViewById(R.id.edt_vobjname);
		switchButton = (SwitchButton) findViewById(R.id.vobj_switch);
		btn_delete = (Button) findViewById(R.id.delete);

		txt_back.setOnClickListener(this);
		txt_ok.setOnClickListener(this);
		switchButton.setOnCheckedChangeListener(this);
		edt_name.setOnFocusChangeListener(this);
		btn_delete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.delete:
			// Set as soon as the dialog opens. If the user cancels and presses ok instead, submit
			// turns it back into "edit".
			method ="delete";
			deletedialog = new DeleteDialog(this,OnClick,R.string.delete_dialog_msg);
			deletedialog.showAtLocation(findViewById(R.id.main), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,0,0);
			break;
		case R.id.ok:
			submit();
			break;
		// This is the CustomDialog's confirm button, since this activity is passed as the dialog's
		// click listener in onMessage.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			// For the logged-in-elsewhere message, the saved login info for the current username
			// is also cleared before returning to login.
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			// Clears the activity stack so only the login screen remains.
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		}
	}

	private void submit() {
		String ordername = "vobjedit";
		// Reached only after the delete dialog was opened but not confirmed, so the scene exists
		// and an edit is meant.
		if (method.equals("delete")) {
			method = "edit";
		}
		if (method.equals("edit")) {
			// Carries the local row id, not the server mid. For example, scene id 12 gives
			// "vobjedit_edit_12", and add mode gives "vobjedit_add".
			ordername = ordername + "_" + method+"_"+scene.getId();
		} else {
			ordername = ordername + "_" + method;
		}
		String name = edt_name.getText().toString();
		// Every space is removed, not just the ends, so "My Room" is sent as "MyRoom" and a name
		// of only spaces is rejected.
		name = GSUtil.removeAllSpace(name);
		if (name.length() <= 0) {
			GSUtil.showToast(getApplicationContext(), null, R.string.input_environment_name, 2, 0);
		} else {
			int State = 1;
			if (switch_state == true) {
				State = 1;
			} else if (switch_state == false) {
				State = 0;
			}
			Intent intent = new Intent(EditVobjActivity.this,
					IotService.class);
			intent.setAction("cn.fennenia.iot.vobj");
			intent.putExtra("ordername", ordername);
			intent.putExtra("method", method);
			// The vobj itself is addressed by the server id (getMid), while the ordername uses the
			// local id.
			intent.putExtra("strvobj", VobjtoString(method, name, State,scene.getMid()));
			startService(intent);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked == true) {
			switch_state = true;
		} else {
			switch_state = false;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.edt_vobjname:
				edt_name.setGravity(Gravity.LEFT);
				edt_name.setBackgroundResource(R.drawable.textfield_activated_holo_dark);
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.edt_vobjname:
				edt_name.setGravity(Gravity.RIGHT);
				edt_name.setBackgroundResource(R.drawable.textfield_default_holo_dark);
				break;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// On each touch-down that GSUtil judges to be outside the focused input, the soft
			// keyboard is hidden and focus moves to the hidden edt_null. That makes the name field
			// lose focus and switch back to right alignment.
			if (GSUtil.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				edt_null.requestFocus();
			}
			return super.dispatchTouchEvent(ev);
		}
		
		// Other touch events go to the window first and fall back to onTouchEvent, the same order
		// as Activity's default dispatch.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Runs when the delete dialog is confirmed. Only the id and type are sent, because
	 * VobjtoString omits name and state for "delete".
	 */
	private View.OnClickListener OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			method = "delete";
			Intent ServiceIntent1 = new Intent(EditVobjActivity.this, IotService.class);// vobj
			ServiceIntent1.setAction("cn.fennenia.iot.vobj");
			ServiceIntent1.putExtra("ordername", "vobjedit_"+method+"_"+scene.getId());
			ServiceIntent1.putExtra("method", method);
			ServiceIntent1.putExtra("strvobj", VobjtoString(method,"",0,scene.getMid()));
			startService(ServiceIntent1);
		}
	};

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String ordername = intent.getStringExtra("msgid");
		if (action.equals("cn.fennenia.iot.vobj")) {
			// The msgid is split on "_" as the ordername was built: msgids[1] is the method and
			// msgids[2] the local scene id, which is absent for add.
			String[] msgids = ordername.split("_");
			IotVobj iotvobj = null;
			IotVobjmgr vobjmgr = intent.getParcelableExtra("vobj");
			// Negative codes are failures. Only -5 (no permission, which also closes any delete
			// dialog) and -23 show a toast; every failure keeps the screen open.
			if (vobjmgr.getRetcode() < 0) {
				if(vobjmgr.getRetcode()==-5) {
					if(deletedialog!=null){
						deletedialog.dismiss();
					}
					GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
				}else if (vobjmgr.getRetcode() == -23) {
					GSUtil.showToast(getApplicationContext(), "名称已存在", 0, 2, 0);
				}
				return;
			} else {
				if (msgids[1].equals("add") || msgids[1].equals("edit")) {
					// For add and edit, the first vobj in the reply carries the server's id, name,
					// type and enable state.
					iotvobj = vobjmgr.getVobjlist().getVobjs().get(0);
				}
				if (msgids[1].equals("add")) {// add
					Scene Nscene  = new Scene();
					// The server's vobj id becomes the new Scene's mid, and the row is linked to
					// the current controller.
					Nscene.setMid(iotvobj.getId());
					Nscene.setName(iotvobj.getNm());
					Nscene.setType(iotvobj.getType());
					Nscene.setEnable(iotvobj.getEn());
					Nscene.setController(mController);;
					Nscene.save();
					//写入py
					SqlManager.DOvoicePY(SqlManager.getonwer(), null, Nscene, null, null, null, null);

				} else if (msgids[1].equals("edit")) {// edit
					ContentValues values = new ContentValues();
					values.put("name", iotvobj.getNm());
					values.put("enable", iotvobj.getEn());
					// Updates the local row by the id taken from msgids[2], using the name and
					// state the server returned.
					DataSupport.update(Scene.class, values, Integer.valueOf(msgids[2]));

					Scene scene = DataSupport.find(Scene.class, Integer.valueOf(msgids[2]));
					//写入py
					SqlManager.DOvoicePY(SqlManager.getonwer(), null, scene, null, null, null, null);

				} else if (msgids[1].equals("delete")) {// delete
					DataSupport.delete(Scene.class, Integer.valueOf(msgids[2]));
					deletedialog.dismiss();
					
					Scene scene = DataSupport.find(Scene.class,Integer.valueOf(msgids[2]));

					//更新py
					SqlManager.DOvoicePY(SqlManager.getonwer(), null, scene, null, null, null, null);

				}
				// Result code 9 is returned for each successful add, edit or delete.
				setResult(9);
				this.finish();
			}
		}else if(action.equals("cn.fennenia.iot.result")){
			IotResult message = intent.getParcelableExtra("result");
			if(message.message().equals("fail")&&message.code()==-5){
				GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
			}
		}else if(action.equals("cn.fennenia.iot.sso")){
			// A missing title or message id (read as 0) falls back to the hints and loggedinother
			// strings.
			int title_resid =intent.getIntExtra("dialog_title", 0);
			if(title_resid==0){title_resid = R.string.hints;}
			int msg_resid =intent.getIntExtra("dialog_msg", 0);
			if(msg_resid==0){msg_resid = R.string.loggedinother;}
			// Only one dialog is created; later sso broadcasts show the same instance again, with
			// its first title and message.
			if (customdialog == null) {
				customdialog = new CustomDialog(EditVobjActivity.this,title_resid,
						msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
	/**
	 * Builds the vobj element with type fixed at 8001. The id is left out for add, and name and
	 * state are left out for delete. Editing id 12 to name "A&B" with state 1 gives <vobj id="12"
	 * type="8001" nm="A&amp;B" en="1"/>.
	 */
	public String VobjtoString(String method, String name, int State,int id) {
		final int type =8001;
		final StringBuilder buf = new StringBuilder();
		buf.append("<vobj");
		if (method.equals("add")==false){
			buf.append(" id=\"").append(id).append("\"");
		}
		buf.append(" type=\"").append(type).append("\"");
		
		if(method.equals("delete")==false){
			buf.append(" nm=\"").append(TextUtils.htmlEncode(name)).append("\"");
			buf.append(" en=\"").append(State).append("\"");
		}
		buf.append("/>");
		return buf.toString();
    }
}
