/*
 * Lets the user change a controller's display name on the server and then in the local database.
 * onCreate reads the current name and a Parcelable controller from the launching intent, prefills
 * the field and makes this activity the WebService listener. Tapping finish sends
 * SetDevDisplayName with the controller owner's credentials. OnResult then writes the new name
 * into the matching Controller rows and returns it to the caller with result code 11.
 * afterTextChanged keeps a live character count against 12.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;

import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class EditNameActivity extends BaseActivity implements View.OnClickListener, TextWatcher, WebListener {
	private TextView back, finish, title,hint;
	private User mUser;
	private EditText editName;
	private Controller controller;
	private WebService webService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_edit_name);
		super.onCreate(savedInstanceState);
		initView();
		title.setText("备注");
		//动态加载controller全称名字
		String nameString = getIntent().getStringExtra("displayName");
		controller = getIntent().getParcelableExtra("controller");
		// The controller extra must be present. Its user supplies the credentials sent in onClick
		// and the user id matched in OnResult.
		mUser = controller.getUser();
		if(nameString!=null){        	
			editName.setText(nameString);
			// Puts the caret at the end of the name, but no further than index 12. A 15-character
			// name puts it after the 12th character; a 5-character name puts it at 5.
			if(nameString.length()>12){
				editName.setSelection(12);
			}else{
				editName.setSelection(nameString.length());
			}
		}
		webService = new WebService();
		// Without this registration, the SetDevDisplayName reply would never reach OnResult.
		webService.setweb(this);
	}

	private void initView() {
		back = (TextView) findViewById(R.id.back);
		finish = (TextView) findViewById(R.id.finish);
		title = (TextView) findViewById(R.id.title);
		hint = (TextView) findViewById(R.id.hint);
		editName = (EditText) findViewById(R.id.edt_name);
		back.setOnClickListener(this);
		finish.setOnClickListener(this);
		editName.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.finish:
			String nameString = editName.getText().toString().trim();
			// The name is trimmed first, so a field holding only spaces is rejected here and no
			// request is sent.
			if(nameString.length()==0){
				GSUtil.showToast(getApplicationContext(), "备注不能为空", 0, 2, 1);
				return;
			}
			webService.setMethod("SetDevDisplayName");
			String pwd = mUser.getPassword();
			//封装参数
			HashMap<String , String > paramMap = new HashMap<String,String>();
			paramMap.put("username", mUser.getUsername());
			// The user's stored password is kept encrypted and is decrypted only for this request.
			paramMap.put("password", GSEncryptionAndDecryption.decryptionPassword(pwd));
			paramMap.put("jid", controller.getJid().toLowerCase());
			//修改名称
			paramMap.put("displayname", nameString);
			paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
			//动态加载web
			webService.request(paramMap);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = editName.getText().toString();
		int lastlength = text.length();
		// Counts untrimmed characters. For example, "Lamp" shows 4/12, and the colour turns
		// sensor_red only at exactly 12.
		hint.setText(lastlength+"/12");
		if(lastlength==12){
			int color = getResources().getColor(R.color.sensor_red);
			hint.setTextColor(color);
		}else{
			int color = getResources().getColor(R.color.world_color);
			hint.setTextColor(color);
		}
	}

	@Override
	public void OnResult(String method, int code) {
		// A code of 0 means success. Any other code is shown in a toast and the activity stays
		// open.
		if(code==0){
			if(method.equals("SetDevDisplayName")){
				ContentValues values= new ContentValues();
				// srcname is overwritten too, but only for controllers whose append value is 0.
				if(controller.getAppend()==0){
					// The saved name is read again from the field rather than taken from the
					// request.
					values.put("srcname", editName.getText().toString().trim());
				}
				values.put("displayname", editName.getText().toString().trim());
				// Updates every Controller row matching this user's id and the jid as stored, not
				// the lowercased form sent to the server.
				DataSupport.updateAll(Controller.class,values,"user_id=? and jid=?", mUser.getId()+"",controller.getJid());
				Intent data = new Intent();
				data.putExtra("displayname",editName.getText().toString().trim());
				// The caller receives result code 11 with the trimmed name under "displayname".
				setResult(11, data );
				finish();
			}
		}else{
			GSUtil.showToast(this,"修改失败"+"  错误码:"+code,0,2,1);
		}
		
	}

	/**
	 * The remaining WebListener callbacks are not used by this screen.
	 */
	@Override
	public void OnWebUserState(int state) {
		
	}

	@Override
	public void OnWebJids(String csnid, List<String> list) {
		
	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> amplist) {
		
	}

}
