/*
 * Shows the stored home and company addresses and the family member names for the current
 * controller, and reloads them when an editor started from here returns result code 2 or 22 for
 * request 1. A local broadcast receiver feeds onMessage, which shows one non-cancelable dialog.
 * Its OK button comes back through onClick, which opens the login screen and calls
 * ActivitysManager.removeAllActivity.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Address;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Menber;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Screen showing the saved home and company addresses and the family member list. It opens the
 * editors for each, and shows a blocking dialog when a "cn.fennenia.iot.sso" broadcast arrives.
 */
public class WatchmenAddressMGTActivity extends BaseActivity implements
		View.OnClickListener, IBroadcastHandler {

	private TextView back;
	private RelativeLayout management_home;
	private RelativeLayout management_company;
	private RelativeLayout management_family;

	private TextView home_address;
	private TextView company_address;
	private TextView family_menbers;

	private MessageReceiver receiver;
	private CustomDialog customdialog;

	/**
	 * wm_SharedPreferences and controller are assigned before updateMenber runs, because its auto
	 * value 1 reads the saved users string and compares it with the controller jid.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.watchmen_address_activity);
		super.onCreate(savedInstanceState);
		wm_SharedPreferences = getSharedPreferences("watchmen_config",
				Context.MODE_PRIVATE);
		InitViews();
		getAddress();
		controller = SqlManager.getcontroller();
		updateMenber(controller.getWm_family());

		receiver = new MessageReceiver(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");

		localBroadcastManager.registerReceiver(receiver, filter);
	}

	private void InitViews() {
		management_home = (RelativeLayout) findViewById(R.id.rl_management_home);
		management_company = (RelativeLayout) findViewById(R.id.rl_management_company);
		management_family = (RelativeLayout) findViewById(R.id.rl_address_family);

		back = (TextView) findViewById(R.id.back);
		home_address = (TextView) findViewById(R.id.txt_mgt_home);
		company_address = (TextView) findViewById(R.id.txt_mgt_company);
		family_menbers = (TextView) findViewById(R.id.txt_mgt_fimily);
		management_home.setOnClickListener(this);
		management_company.setOnClickListener(this);
		management_family.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	/**
	 * Only the first Address row of each type is used. When province and city are equal the city
	 * is written once, so province "A", city "A", address "B" shows "AB" rather than "AAB". With
	 * no stored row the field shows the not-set label.
	 */
	private void getAddress() {
		List<Address> add_home = DataSupport.where("addressType=?", "home")
				.find(Address.class);
		List<Address> add_company = DataSupport.where("addressType=?",
				"company").find(Address.class);
		if (add_home.size() > 0) {
			Address address = add_home.get(0);
			String homeAddres;
			if (address.getProvince().equals(address.getCity())) {
				homeAddres = address.getCity() + address.getAddress();
			} else {
				homeAddres = address.getProvince() + address.getCity()
						+ address.getAddress();
			}
			home_address.setText(homeAddres);
		} else {
			home_address.setText("未设置");
		}
		if (add_company.size() > 0) {
			Address address = add_company.get(0);
			String companyAddres;
			if (address.getProvince().equals(address.getCity())) {
				companyAddres = address.getCity() + address.getAddress();
			} else {
				companyAddres = address.getProvince() + address.getCity()
						+ address.getAddress();
			}
			company_address.setText(companyAddres);
		} else {
			company_address.setText("未设置");
		}
	}

	@Override
	public void onClick(View v) {
		// Each screen is started with request code 1, which onActivityResult requires before it
		// acts on result codes 2 and 22.
		Intent intent = new Intent(this, WatchmenAddressEditActivity.class);
		switch (v.getId()) {
		case R.id.rl_management_home:
			intent.putExtra("address_type", "home");
			startActivityForResult(intent, 1);
			break;
		case R.id.rl_management_company:
			intent.putExtra("address_type", "company");
			startActivityForResult(intent, 1);
			break;
		case R.id.rl_address_family:
			Intent fintent = new Intent(this, WatchmenFamilyActivity.class);
			startActivityForResult(fintent, 1);
			break;
		case R.id.back:
			setResult(44);
			finish();
			break;
		// btn_ok is the OK button of customdialog, which was built with this activity as its click
		// listener, so this case runs only after onMessage has created the dialog.
		case R.id.btn_ok: {

			gssetting.edit().putBoolean("safetoexit", true).commit();
			
			// GSUtil.moveLoginInfo gets the current username only when the dialog carries the
			// logged-in-elsewhere message.
			if(customdialog.getMessage() == R.string.loggedinother){
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent=new Intent();
			loginintent.setClass(this, LoginActivity.class);
			this.startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		}
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Make sure the request was successful
		if (resultCode == 2 && requestCode == 1) {
			getAddress();
		} else if (resultCode == 22 && requestCode == 1) {
			// A missing auto extra falls back to 1, the preferences branch of updateMenber.
			int auto = data.getIntExtra("auto", 1);
			updateMenber(auto);
		}
	}
	
	
	private boolean pause = false;
	private Controller controller;
	private SharedPreferences wm_SharedPreferences;
	/**
	 * auto 0 joins the jids of the Menber rows tied to this controller. auto 1 splits the saved
	 * users string on "<=>" and joins the entries after the first, but only when the first equals
	 * the controller jid, so "c<=>a<=>b" with jid "c" gives "a、b". Other values, or an empty
	 * result, leave the current text as it is.
	 */
	private void updateMenber(int auto){
		String menberstr = "";
		if(auto == 0){
		List<Menber> menbers = DataSupport.where(
				"controller_id=?", controller.getId() + "").find(Menber.class);
		for (int i = 0; i < menbers.size(); i++){
			menberstr = menberstr + menbers.get(i).getJid();
			if (i != menbers.size() - 1)
				menberstr += "、";
		}
		}else if(auto == 1){
			String[] users = wm_SharedPreferences.getString("users", "").split("<=>");
			if(users[0].equals(controller.getJid())){
				for (int i = 1; i < users.length; i++){
					menberstr = menberstr + users[i];;
					if (i != users.length - 1)
						menberstr += "、";
				}
			}
		}
		if(!menberstr.equals(""))
			family_menbers.setText(menberstr);
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if ("cn.fennenia.iot.sso".equals(action)) {
			// Registering here lets removeAllActivity in the OK handler close this screen too;
			// onDestroy removes it again.
			ActivitysManager.addActivity(this);
			if(!pause){
				// Missing extras read as 0 and fall back to the default title and to the
				// logged-in-elsewhere message that the OK handler checks.
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if (title_resid == 0)
					title_resid = R.string.hints;
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if (msg_resid == 0)
					msg_resid = R.string.loggedinother;

				// The dialog is built once, so later broadcasts show it again with the first title
				// and message. It cannot be cancelled, which leaves OK as the way out.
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
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}
	
	
}
