/*
 * Base screen for the app's activities. On create it loads skins, reads the first AppInfo row and
 * the gsiot_setting preferences, sends a "clear" action to IotService, and builds two dialogs that
 * subclasses can show. It also runs a gesture-lock timer: onPause stores the current time as the
 * user's verifytime, and onResume compares that with the time again. A gap of at least 60 opens
 * UnlockGesturePasswordActivity, and a gap of at least 300 also resets verifynum to 5. The static
 * isActive flag is shared by every subclass and tracks whether the app is in the foreground.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.SkinManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;

import java.text.ParseException;
import java.util.List;

import org.litepal.crud.DataSupport;

public class BaseActivity extends Activity implements IBroadcastHandler, View.OnClickListener, CustomDialog.LeaveDialogListener{
	/**
	 * Static, so all screens share one value: any onResume sets it true, and onStop clears it only
	 * when this package's process is no longer foreground.
	 */
	public static boolean isActive = false;// 程序前后台状态
	AlertDialog dialog;
	AlertDialog errordialog;
	SharedPreferences gssetting;
	public AppInfo base_appInfo;
	protected void onDestroy() {
		// The subclasses shown here declare their own receiver field, which hides this one, so
		// they unregister theirs themselves; this check only covers a receiver stored in this
		// field.
		if (receiver != null)
			localBroadcastManager.unregisterReceiver(receiver);

		super.onDestroy();
	}

	protected MessageReceiver receiver;
	LocalBroadcastManager localBroadcastManager;

	@Override
	public void onMessage(Intent intent) {

	}


	@Override
	public void onClick(View v) {
		// The view with id back sends the same "clear" action to IotService as the Back key does
		// in onKeyDown.
		if (v.getId() == R.id.back) {
			Intent intentS = new Intent(this, IotService.class);
			intentS.setAction("clear");
			startService(intentS);
		}
	}

	/**
	 * 皮肤更改对象
	 */
	private SkinManager mManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mManager=new SkinManager(BaseActivity.this);
		mManager.initSkins();
		base_appInfo = DataSupport.findFirst(AppInfo.class);
		 gssetting = this.getSharedPreferences("gsiot_setting", Context.MODE_PRIVATE);
		Intent intentS = new Intent(this, IotService.class);
		intentS.setAction("clear");
		startService(intentS);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The OK button calls executeAction, which is empty here, so any effect comes from a
		// subclass override; Cancel just closes the dialog.
		dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				executeAction();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
				arg0.dismiss();

			}


		}).create();

		// This error dialog has only an OK button that closes it, and it is placed at the bottom
		// of the window.
		errordialog = new AlertDialog.Builder(this).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
				arg0.dismiss();
			}
		}).create();
		errordialog.getWindow().setGravity(Gravity.BOTTOM);
	}



	public void executeAction() {

	}
	@Override
	protected void onResume() {
		base_appInfo = DataSupport.findFirst(AppInfo.class);
		if (isActive == false) {
			isActive = true;

		}
		this.getSharedPreferences("gsiot_setting", MODE_PRIVATE).getBoolean("haslogin", true);


		String gpwd="";
		long unixtime=0;
		long verifytime=0;
		try {
			// If the time cannot be parsed, unixtime stays 0, so unixtime-verifytime is negative
			// and neither timeout branch runs.
			unixtime=GSUtil.NowUnixTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Only the first User row with the stored username is used; with no row, or a null gesture
		// password, verifytime stays 0 and the checks below are skipped.
		List<User> muser= DataSupport.where("username=?", base_appInfo.getUsername()).find(User.class);
		if(muser.size()>0){
			if(muser.get(0).getGesturepwd()!=null){
				verifytime=Integer.parseInt(muser.get(0).getVerifytime());
				gpwd=muser.get(0).getGesturepwd();
			}
		}

		// Example: verifytime 1000 and now 1100 give a gap of 100, which opens the unlock screen
		// with timeout=true; a gap of 400 also passes the 300 test and writes verifynum 5 for this
		// user. An empty gesture password skips the unlock screen but not the reset.
		if(verifytime!=0){
			if(unixtime-verifytime>=60){
				if (gpwd==null||gpwd.equals("")) {
				}
				else {
					Intent intent = new Intent(BaseActivity.this, UnlockGesturePasswordActivity.class);
					intent.putExtra("timeout",true);
					startActivity(intent);
				}

			}
			if(unixtime-verifytime>=60){
				if(unixtime-verifytime>=300){
					ContentValues values = new ContentValues();
					values.put("verifynum", 5);
					DataSupport.updateAll(User.class, values, "username=?",base_appInfo.getUsername());
				}
			}
		}

		super.onResume();
	}

	/**
	 *
	 *更新时间戳
	 */
	private void updateVT() {
		long unixtime=0;
		try {
			// If parsing fails, 0 is written as the verify time.
			unixtime=GSUtil.NowUnixTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("verifytime", unixtime);
		DataSupport.updateAll(User.class, values, "username=?",base_appInfo.getUsername());
	}

	@Override
	protected void onPause() {
		// The timestamp is written on every pause, so the next onResume measures how long the user
		// was away from any screen built on this class.
		updateVT();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intentS = new Intent(this, IotService.class);
			intentS.setAction("clear");
			startService(intentS);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Walks the running processes and returns true only if one named like this package has
	 * IMPORTANCE_FOREGROUND; a null list gives false.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
		// Another screen of this app may still be in front when this one stops, so isActive is
		// cleared only when the whole process has left the foreground.
		if (!isAppOnForeground()) {
			isActive = false;
			//app 进入后台
		}
		super.onStop();
	}
}
