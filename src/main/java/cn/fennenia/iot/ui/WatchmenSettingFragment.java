/*
 * Builds the user-center screen: it fills the account, gateway and gesture-lock labels from the
 * LitePal AppInfo and User tables, and sends each row or icon tap to another activity.
 * onCreateView inflates the layout and does a first fill. onResume repeats the fill, preferring
 * the Controller from SqlManager for the gateway label, and 500 ms later shows or hides the update
 * dot from the hasUpdate preference. After confirmation, logout clears the stored password and
 * gateway identity, asks IotService to log out, opens LoginActivity and finishes the host
 * activity. The shared gsiot_setting preferences carry the safetoexit and hasUpdate flags.
 */
package cn.fennenia.iot.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.SqlManager;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * @ClassName: WatchmenSettingFragment 
 * @Description: 手机管家首页“用户中心”Fragment
 */
public class WatchmenSettingFragment extends Fragment implements View.OnClickListener {
	/**
	 * Taken from the first AppInfo row; it is shown as the account and is the key for User lookups
	 * and for the password reset at logout.
	 */
	private String username;

	private RelativeLayout rl_account_mgt, rl_controler_mgt, rl_user_permission,
			rl_security_protect, rl_change_pwd, rl_env_mgt,
			rl_trigger_mgt, rl_device_mgt, rl_order_mgt, 
			rl_change_skin, rl_invite_friend, rl_about, rl_report_form,rl_link;
	private TextView txt_gesture, txt_control, logout, txt_account,compare;
	private ImageView updatePoint,add_device,wifiMate;

	private SharedPreferences gssetting;
	private AppInfo appInfo;
	private TextView txt_update_all;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Private preferences under the name gsiot_setting; logout writes safetoexit here and
		// onResume reads hasUpdate from here.
		gssetting = getActivity().getSharedPreferences(
				"gsiot_setting", Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);
		// 查找出本app用户的第一个用户
		appInfo = DataSupport.findFirst(AppInfo.class);

		// Only the first AppInfo row, as returned by findFirst, supplies the account and gateway
		// values.
		username = appInfo.getUsername();

		initViews(view);
		// 给账户赋值
		txt_account.setText(username);

		// 给网关赋值
		String displayname = appInfo.getDisplayname();
		String jid = appInfo.getJid();
		// The gateway label falls back from displayname to jid; if both are empty, the layout's
		// default text stays.
		if (!displayname.equals("")) {
			txt_control.setText(displayname);
		} else if (!jid.equals("")) {
			txt_control.setText(jid);
		}

		List<User> users = DataSupport.where("username=?", username).find(
				User.class);
		// Gesture status reads on only for a non-empty gesture password; with no User row for this
		// username the label is left as laid out.
		if (users.size() > 0) {
			if (users.get(0).getGesturepwd() != null
					&& !users.get(0).getGesturepwd().equals("")) {
				txt_gesture.setText(R.string.event_switch_on);
			} else
				txt_gesture.setText(R.string.event_switch_off);
		}
		return view;
	}

	/**
	 * @Title: initViews
	 * @Description: 初始化控件
	 * @return void 返回类型
	 */
	private void initViews(View view) {
		
		rl_account_mgt = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_account);
		rl_controler_mgt = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_controller);
		rl_user_permission = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_user);
		rl_security_protect = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_protect);
		rl_change_pwd = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_change_pwd);
		rl_trigger_mgt = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_triggers);
		rl_env_mgt = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_environmental);
		rl_device_mgt = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_device);
		rl_order_mgt = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_order);
		rl_change_skin = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_skin);
		rl_invite_friend = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_invite);
		rl_about = (RelativeLayout) view.findViewById(R.id.rl_wm_seting_about);
		rl_report_form = (RelativeLayout) view
				.findViewById(R.id.rl_wm_seting_report_form);

		txt_control = (TextView) view.findViewById(R.id.txt_controller_content);
		txt_gesture = (TextView) view.findViewById(R.id.txt_protect_content);
		txt_account = (TextView) view.findViewById(R.id.txt_account_content);
		logout = (TextView) view.findViewById(R.id.wm_logout);
		
		txt_update_all = (TextView) view.findViewById(R.id.txt_update_all);
		add_device = (ImageView) view.findViewById(R.id.add_device);
		wifiMate = (ImageView) view.findViewById(R.id.wifiMate);
		rl_link = (RelativeLayout) view.findViewById(R.id.rl_wm_link);
		updatePoint = (ImageView) view.findViewById(R.id.img_update_point);
		compare = (TextView) view.findViewById(R.id.compare);
		// compare starts hidden, though it is still given this listener below.
		compare.setVisibility(View.GONE);
		rl_account_mgt.setOnClickListener(this);
		rl_controler_mgt.setOnClickListener(this);
		rl_user_permission.setOnClickListener(this);
		rl_security_protect.setOnClickListener(this);
		rl_change_pwd.setOnClickListener(this);
		rl_trigger_mgt.setOnClickListener(this);
		rl_env_mgt.setOnClickListener(this);
		rl_device_mgt.setOnClickListener(this);
		rl_order_mgt.setOnClickListener(this);
		rl_change_skin.setOnClickListener(this);
		rl_invite_friend.setOnClickListener(this);
		rl_about.setOnClickListener(this);

		rl_report_form.setOnClickListener(this);
		logout.setOnClickListener(this);
		txt_update_all.setOnClickListener(this);
		add_device.setOnClickListener(this);
		wifiMate.setOnClickListener(this);
		rl_link.setOnClickListener(this);
		compare.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// This Intent is shared by the cases that only set a target class; the other cases build
		// their own.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.txt_update_all:
			Intent updateIntent = new Intent(getActivity(), LoadingDataActivity.class);
			updateIntent.putExtra("toupdate", true);
			getActivity().startActivity(updateIntent);
			break;
		case R.id.compare:
			Intent compare = new Intent(getActivity(),
					CompareCaptureActivity.class);
			getActivity().startActivity(compare);
			break;
		case R.id.wifiMate:
			Intent wifiIntent = new Intent(getActivity(),GSNetworkSettingsActivity.class);
			getActivity().startActivity(wifiIntent);
			
			break;
		case R.id.add_device:
			Intent studyTypeIntent = new Intent(getActivity(),StudyTypesActivity.class);
			getActivity().startActivity(studyTypeIntent);
			break;
		case R.id.rl_wm_seting_account:
			// 账户管理
			intent.setClass(getActivity(), AccountManagerActivity.class);
			// The account, controller and protection entries start from the fragment with request
			// codes 111, 101 and 121, so results are delivered to this fragment's
			// onActivityResult; the other entries start from the host activity without a result.
			startActivityForResult(intent,
					111);
			break;
		case R.id.rl_wm_seting_controller:
			// 控制中心管理
			intent.setClass(getActivity(), ChangeControlActivity.class);
			startActivityForResult(intent,
					101);
			break;
		case R.id.rl_wm_seting_user:
			// 用户权限管理
			intent.setClass(getActivity(), UserlistActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.rl_wm_seting_protect:
			// 安全保护
			intent.setClass(getActivity(), SettingGestureActivity.class);
			startActivityForResult(intent,
					121);
			break;
		case R.id.rl_wm_seting_change_pwd:
			// 修改密码
			intent.setClass(getActivity(), ChangeUserPWDActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.rl_wm_seting_triggers:
			// 本地场景
			intent.setClass(getActivity(), TriggersActivity.class);
			intent.putExtra("tag", "watchmen");
			getActivity().startActivity(intent);
			break;
		case R.id.rl_wm_link:
			// 联动管理
			Intent linkIntent = new Intent(getActivity(), LinkageManagementActivity.class);
			getActivity().startActivity(linkIntent);
			break;
		case R.id.rl_wm_seting_environmental:
			// 环境参数
			intent.setClass(getActivity(), VobjsActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.rl_wm_seting_device:
			// 设备管理
			intent.setClass(getActivity(), ManagementActivity.class);
			intent.putExtra("tag", "watchmen");
			getActivity().startActivity(intent);
			break;
		case R.id.rl_wm_seting_order:
			// 命令管理
			intent.setClass(getActivity(), CommandListActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.rl_wm_seting_report_form:
			intent.setClass(getActivity(), ReportFormActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.rl_wm_seting_skin:
			// 换肤
			intent.setClass(getActivity(), SkinActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.rl_wm_seting_invite:
			// 邀请好友
			intent.setClass(getActivity(), FriendActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.rl_wm_seting_about:
			// 关于
			intent.setClass(getActivity(), AboutActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.wm_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.sure_exit);
			builder.setTitle(R.string.dialog_title);
			builder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Logout runs in this order: set safetoexit, blank the password of
							// every User row with this username, blank jid and displayname in the
							// AppInfo row with id 1, send the logout action to IotService, then
							// open LoginActivity.
							gssetting.edit()
									.putBoolean("safetoexit", true).commit();
							ContentValues values = new ContentValues();
							values.put("password", "");
							DataSupport.updateAll(User.class, values,
									"username=?", username);

							ContentValues appinfpValues = new ContentValues();
							appinfpValues.put("jid", "");
							appinfpValues.put("displayname", "");
							DataSupport.update(AppInfo.class, appinfpValues, 1);

							Intent iotservice = new Intent(getActivity(),
									IotService.class);
							iotservice.setAction("cn.fennenia.iot.logout");
							getActivity().startService(iotservice);

							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							getActivity().startActivity(intent);

							// 清除信息
							IotDeviceManager iot = IotDeviceManager
									.getInstance();
							// The IotDeviceManager singleton's device list is emptied in place,
							// and only when it exists.
							if (iot.getDeviceList() != null) {
								iot.getDeviceList().clear();
							}

							// Finishing the host activity leaves the LoginActivity started above
							// in front.
							getActivity().finish();

						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel only closes the dialog; nothing is cleared.
							dialog.dismiss();
						}
					}).create(); // 创建
			builder.show();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// Everything is re-read on each resume, so changes made in the screens opened from here
		// show when the user returns.
		appInfo = DataSupport.findFirst(AppInfo.class);
		username = appInfo.getUsername();

		// 给账户赋值
		txt_account.setText(username);

		// 给网关赋值
		String displayname = appInfo.getDisplayname();
		String jid = appInfo.getJid();

		Controller controller = SqlManager.getcontroller();

		// With a controller, the label takes the first non-empty of displayname, srcName and
		// serialNumber, else jid; for example, empty displayname and srcName with serial S1 shows
		// S1. Without a controller it falls back to AppInfo's displayname, then jid.
		if (controller != null) {
			if (controller.getDisplayname() != null
					&& !controller.getDisplayname().equals("")){
				txt_control.setText(controller.getDisplayname());}
			else if (controller.getSrcName() != null
					&& !controller.getSrcName().equals("")){
				txt_control.setText(controller.getSrcName());}
			else if (controller.getSerialNumber() != null
					&& !controller.getSerialNumber().equals(""))
				txt_control.setText(controller.getSerialNumber());
			else{
				txt_control.setText(controller.getJid());}
		} else if (!displayname.equals("")){
			txt_control.setText(displayname);}
		else if (!jid.equals("")){
			txt_control.setText(jid);}

		List<User> users = DataSupport.where("username=?", username).find(
				User.class);
		if (users.size() > 0) {
			if (users.get(0).getGesturepwd() != null
					&& !users.get(0).getGesturepwd().equals("")) {
				txt_gesture.setText(R.string.event_switch_on);
			} else {
				txt_gesture.setText(R.string.event_switch_off);
			}
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The dot check runs 500 ms after resume; a missing hasUpdate key reads as false
				// and hides the dot.
				if (gssetting.getBoolean("hasUpdate", false)) {
					updatePoint.setVisibility(View.VISIBLE);
				} else {
					updatePoint.setVisibility(View.GONE);
				}
			}
		}, 500);

		super.onResume();
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Created along with the fragment, so posted runnables run on the looper of the thread that
	 * constructed it.
	 */
	Handler handler = new Handler();

}
