/*
 * Builds a side-menu fragment whose rows open the app's settings and management screens, and whose
 * exit row logs the user out. onCreateView inflates the layout, caches the rows and labels, and
 * sends every click to onClick, which switches on the view id. onResume reads the first AppInfo
 * row to refresh the account, controlled-target and gesture labels. It also stores username, which
 * the exit confirmation later uses to clear that user's saved password. onActivityResult refreshes
 * the controlled-target label when the chooser opened from the menu returns.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.IotDeviceManager;

import java.util.List;

import org.litepal.crud.DataSupport;

public class RightMenuActivity extends Fragment implements View.OnClickListener {
	private RelativeLayout rl_user, rl_control, rl_device, rl_skin, rl_friend,
			rl_about, rl_account, rl_gesture, rl_manager, rl_changepwd;
	private RelativeLayout rl_trigger, rl_scene, rl_customCommand, rl_linkage, rl_report;
	private TextView txt_account, txt_control, txt_gesture, txt_foreground;
	private LinearLayout exit;
	/**
	 * Opened in onCreateView; the exit confirmation writes the safetoexit flag here.
	 */
	private SharedPreferences gssetting;
	/**
	 * Set in onResume from AppInfo, so it stays null until the fragment has resumed once; the
	 * logout step matches User rows against it.
	 */
	private String username;
	private AppInfo appInfo;

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		gssetting = getActivity().getSharedPreferences("gsiot_setting",
				android.content.Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.layout_rightmenu, null);
		rl_user = (RelativeLayout) view.findViewById(R.id.menu_user);
		rl_control = (RelativeLayout) view.findViewById(R.id.menu_nowcontrol);
		rl_device = (RelativeLayout) view.findViewById(R.id.menu_device);
		rl_skin = (RelativeLayout) view.findViewById(R.id.menu_skin);
		rl_friend = (RelativeLayout) view.findViewById(R.id.menu_friend);
		rl_about = (RelativeLayout) view.findViewById(R.id.menu_about);
		rl_account = (RelativeLayout) view.findViewById(R.id.rl_account);
		rl_gesture = (RelativeLayout) view.findViewById(R.id.rl_gesture);
		rl_manager = (RelativeLayout) view.findViewById(R.id.rl_manager);
		rl_changepwd = (RelativeLayout) view.findViewById(R.id.rl_changepwd);
		rl_trigger = (RelativeLayout) view.findViewById(R.id.menu_trigger);
		rl_scene = (RelativeLayout) view.findViewById(R.id.menu_scene);
		rl_customCommand = (RelativeLayout) view.findViewById(R.id.menu_custom_command);
		rl_linkage = (RelativeLayout) view.findViewById(R.id.menu_linkage);
		rl_report = (RelativeLayout) view.findViewById(R.id.menu_report);
		txt_account = (TextView) view.findViewById(R.id.menu_account);
		txt_control = (TextView) view.findViewById(R.id.menu_control);
		txt_foreground = (TextView) view.findViewById(R.id.menu_foreground);
		txt_gesture = (TextView) view.findViewById(R.id.menu_gesture);
		exit = (LinearLayout) view.findViewById(R.id.menu_exit);
		// Only these views get the listener, so onClick only sees their ids; txt_account,
		// txt_control and txt_gesture are display-only here.
		rl_user.setOnClickListener(this);
		rl_control.setOnClickListener(this);
		rl_device.setOnClickListener(this);
		rl_skin.setOnClickListener(this);
		rl_friend.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		txt_foreground.setOnClickListener(this);
		exit.setOnClickListener(this);
		rl_account.setOnClickListener(this);
		rl_gesture.setOnClickListener(this);
		rl_manager.setOnClickListener(this);
		rl_changepwd.setOnClickListener(this);
		rl_trigger.setOnClickListener(this);
		rl_scene.setOnClickListener(this);
		rl_customCommand.setOnClickListener(this);
		rl_linkage.setOnClickListener(this);
		rl_report.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Each case builds an explicit Intent for one screen; ids that reach default do nothing.
		switch (v.getId()) {
		case R.id.rl_account:
			Intent am_intent = new Intent(getActivity(),
					AccountManagerActivity.class);
			startActivity(am_intent);
			break;
		case R.id.menu_nowcontrol:
			Intent controlintent = new Intent(getActivity(),
					ChangeControlActivity.class);
			// The only screen opened for a result; request code 100 is never checked in
			// onActivityResult, which reacts to result code 101 alone.
			startActivityForResult(controlintent, 100);
			break;
		case R.id.menu_user:
			Intent userintent = new Intent(getActivity(),
					UserlistActivity.class);
			startActivity(userintent);
			break;
		case R.id.rl_gesture:
			Intent intent = new Intent(getActivity(),
					SettingGestureActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_changepwd:
			Intent changepwdintent = new Intent(getActivity(),
					ChangeUserPWDActivity.class);
			startActivity(changepwdintent);
			break;
		case R.id.menu_trigger:
			Intent triggerIntent = new Intent(getActivity(),
					TriggersActivity.class);
			startActivity(triggerIntent);
			break;
		case R.id.menu_scene:
			Intent sceneIntent = new Intent(getActivity(), VobjsActivity.class);
			startActivity(sceneIntent);
			break;
		case R.id.menu_device:
			Intent deviceintent = new Intent(getActivity(),
					ManagementActivity.class);
			deviceintent.putExtra("tag", "index");
			startActivity(deviceintent);
			break;
		case R.id.menu_custom_command:
			Intent customCommandIntent = new Intent(getActivity(), CommandListActivity.class);
			startActivity(customCommandIntent);
			break;
		case R.id.menu_linkage:
			Intent linkageIntent = new Intent(getActivity(), LinkageManagementActivity.class);
			startActivity(linkageIntent);
			break;
		case R.id.menu_report:
			Intent reportIntent = new Intent(getActivity(), ReportFormActivity.class);
			startActivity(reportIntent);
			break;
		case R.id.menu_skin:
			Intent skinintent = new Intent(getActivity(), SkinActivity.class);
			startActivity(skinintent);
			break;
		case R.id.menu_friend:
			Intent friendintent = new Intent(getActivity(), FriendActivity.class);
			startActivity(friendintent);
			break;
		case R.id.menu_about:
			Intent aboutintent = new Intent(getActivity(), AboutActivity.class);
			startActivity(aboutintent);
			break;
		case R.id.menu_foreground:
			Intent updateIntent = new Intent(getActivity(), LoadingDataActivity.class);
			updateIntent.putExtra("toupdate",true);
			startActivity(updateIntent);
			break;
		case R.id.menu_exit:
			// Logout happens only after the user confirms in this dialog; the negative button just
			// dismisses it.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.sure_exit);
			builder.setTitle(R.string.dialog_title);
			builder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// commit() writes synchronously, so the flag is stored before the host
							// activity is finished below.
							gssetting.edit()
									.putBoolean("safetoexit", true)
									.commit();
							ContentValues values = new ContentValues();
							// Only the password is blanked; the User row and its username stay,
							// matched by the username cached in onResume.
							values.put("password", "");
							DataSupport.updateAll(User.class, values,
									"username=?", username);
							ContentValues appinfpValues = new ContentValues();
							appinfpValues.put("jid", "");
							appinfpValues.put("displayname", "");
							// Blanks jid and displayname on the AppInfo row with id 1, while
							// onResume reads whichever row findFirst returns.
							DataSupport.update(AppInfo.class, appinfpValues, 1L);
							Intent intent = new Intent(getActivity(),
									IotService.class);
							// The logout request reaches IotService as an action string through
							// startService.
							intent.setAction("cn.fennenia.iot.logout");
							getActivity().startService(intent);
							// finish() only schedules the host's teardown, so getActivity() can
							// still be used to start LoginActivity next.
							getActivity().finish();
							Intent intent1 = new Intent();
							intent1.setClass(getActivity(), LoginActivity.class);
							getActivity().startActivity(intent1);
							IotDeviceManager iot = IotDeviceManager
									.getInstance();
							// The shared device list is emptied in place, so any holder of the
							// same list instance sees it empty; a null list is skipped.
							if (iot.getDeviceList() != null) {
								iot.getDeviceList().clear();
							}
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			builder.show();

			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 101 is handled, whatever the request code. The display name wins over
		// the jid: displayname "" and jid "x" shows "x", and if both are empty the label keeps its
		// previous text.
		if (resultCode == 101) {
			String displayname = data.getStringExtra("displayname");
			String jid = data.getStringExtra("jid");
			if (!displayname.equals("")) {
				txt_control.setText(displayname);
			} else {
				if (!jid.equals("")) {
					txt_control.setText(jid);
				}
			}
		}
	}

	@Override
	public void onResume() {
		// Re-read on every resume so changes saved while another screen was in front show when the
		// menu returns.
		appInfo = DataSupport.findFirst(AppInfo.class);
		username = appInfo.getUsername();
		txt_account.setText(username);
		String displayname = appInfo.getDisplayname();
		String jid = appInfo.getJid();
		if (!displayname.equals("")) {
			txt_control.setText(displayname);
		} else if (!jid.equals("")) {
			txt_control.setText(jid);
		}
		// The gesture label reads on when the first User row with this username has a non-empty
		// gesturepwd, and off when it is null or empty; with no matching row the label is left as
		// it was.
		List<User> users = DataSupport.where("username=?", username).find(
				User.class);

		if (users.size() > 0) {
			if (users.get(0).getGesturepwd() == null
					|| users.get(0).getGesturepwd().equals("")) {
				txt_gesture.setText(R.string.event_switch_off);
			} else {
				txt_gesture.setText(R.string.event_switch_on);
			}
		}
		super.onResume();
	}
}
