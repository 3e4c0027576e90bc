/*
 * Lets the user pick a stored scene of type 7 for the current controller and a start date and
 * time, then passes both to PlayBackActivity with an end time of 23:59:59 on that day. onCreate
 * fills the six date and time fields from getTime, which writes the current time minus one hour
 * into the shared times array. The focus handler reuses that array to refill any field left empty,
 * and zero-pads one-digit entries. The device picker reads the list and adapter that loadCamera
 * builds, and its item listener sets scene, which the play button requires. A local sso broadcast
 * shows a non-cancelable dialog whose OK button clears the tracked activities and returns to
 * login.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.SelSceneAdapter;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SelectDeviceDialog;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class VideoPlayBackActivity extends BaseActivity implements
		View.OnFocusChangeListener, View.OnClickListener {

	private EditText year;
	private EditText month;
	private EditText date;
	private EditText hour;
	private EditText minute;
	private EditText second;

	/**
	 * Six slots, in order: year, month (1 to 12), day of month, hour (0 to 23), minute and second.
	 * Every getTime call overwrites all six, and onCreate allocates the array before the first
	 * call.
	 */
	private int[] times;

	private RelativeLayout rl_device;
	private TextView txtdevice;

	private SelSceneAdapter sceneAdapter;
	private List<Scene> mCameraDevices = null;
	private Scene scene;
	private TextView back;
	private Button play;

	private CustomDialog customdialog;
	private MessageReceiver receiver;

	private SelectDeviceDialog selectDialog;
	/**
	 * Position of the chosen entry in mCameraDevices, or -1 before any choice. It is handed to
	 * SelSceneAdapter as the highlighted index.
	 */
	private int devindex = -1;
	/**
	 * True between onPause and onResume. While it is true, onMessage still registers the activity
	 * with ActivitysManager but shows no dialog.
	 */
	private boolean pause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.videoplayback);
		super.onCreate(savedInstanceState);
		initViews();
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		// times has to exist before getTime writes to it. loadCamera builds sceneAdapter before
		// any tap on the device row can need it.
		times = new int[6];
		loadCamera();
		getTime();
		year.setText(times[0] + "");
		// Values below 10 get a leading zero, so 3 becomes "03" and 12 stays "12". The year is
		// shown as is.
		month.setText(((times[1]<10)?("0"+times[1]):(times[1]))+"");
		date.setText(((times[2]<10)?("0"+times[2]):(times[2]))+"");
		hour.setText(((times[3]<10)?("0"+times[3]):(times[3]))+"");
		minute.setText(((times[4]<10)?("0"+times[4]):(times[4]))+"");
		second.setText(((times[5]<10)?("0"+times[5]):(times[5]))+"");

	}

	private void initViews() {
		year = (EditText) findViewById(R.id.year);
		month = (EditText) findViewById(R.id.month);
		date = (EditText) findViewById(R.id.day);
		hour = (EditText) findViewById(R.id.hour);
		minute = (EditText) findViewById(R.id.minute);
		second = (EditText) findViewById(R.id.second);
		rl_device = (RelativeLayout) findViewById(R.id.rl_device);
		txtdevice = (TextView) findViewById(R.id.device_content);
		back = (TextView) findViewById(R.id.back);
		play = (Button) findViewById(R.id.play);

		// The length caps match the format the focus handler writes back: four characters for the
		// year and two for every other field.
		year.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		month.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
		date.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
		hour.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
		minute.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
		second.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });

		year.setOnFocusChangeListener(this);
		month.setOnFocusChangeListener(this);
		date.setOnFocusChangeListener(this);
		hour.setOnFocusChangeListener(this);
		minute.setOnFocusChangeListener(this);
		second.setOnFocusChangeListener(this);

		rl_device.setOnClickListener(this);
		back.setOnClickListener(this);
		play.setOnClickListener(this);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			GSUtil.moveLoginInfo(base_appInfo.getUsername());
			Intent loginintent = new Intent();
			loginintent.setClass(VideoPlayBackActivity.this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		case R.id.hour:
			if (hasFocus) {
				hour.setTextColor(getResources().getColor(R.color.White));
				
			} else {
				// An emptied hour field gets the hour from getTime, which is one hour before now,
				// not the value the field showed before.
				if(hour.length()==0){
					getTime();
					hour.setText(((times[3]<10)?("0" + times[3]):(times[3])) + "");
					hour.setTextColor(getResources().getColor(R.color.Green));
				}
				else if(hour.length()!=0){
					int txthour = Integer.parseInt(hour.getText().toString());
					hour.setText(((txthour < 10) ? ("0" + txthour) : (txthour))
							+ "");
					hour.setTextColor(getResources().getColor(R.color.Green));
				}
				
				
			}
			break;
		case R.id.minute:
			if (hasFocus) {
				minute.setTextColor(getResources().getColor(R.color.White));
			
			} else {
				if(minute.length()==0){
					getTime();
					minute.setText(((times[4]<10)?("0" + times[4]):(times[4])) + "");
					minute.setTextColor(getResources().getColor(R.color.Green));
				}
				else if(minute.length()!=0){
					int txtmin = Integer.parseInt(minute.getText().toString());
					minute.setText(((txtmin < 10) ? ("0" + txtmin) : (txtmin))
							+ "");
					minute.setTextColor(getResources().getColor(R.color.Green));
				}
				
				
			}
			break;
		// The year is refilled only when it is empty. An entered year is neither parsed nor
		// padded.
		case R.id.year:
			if (hasFocus) {
				year.setTextColor(getResources().getColor(R.color.White));
			} else {
				if (year.length() == 0) {
					getTime();
					year.setText(times[0]+"" );
				}
				year.setTextColor(getResources().getColor(R.color.Green));
			}
			break;
		case R.id.month:
			if (hasFocus) {
				month.setTextColor(getResources().getColor(R.color.White));
			} else {
				if(month.length()==0){
					getTime();
					month.setText(((times[1]<10)?("0" + times[1]):(times[1])) + "");
					month.setTextColor(getResources().getColor(R.color.Green));
				}
				else if(month.length()!=0){
					int txtmonth = Integer.parseInt(month.getText().toString());
					month.setText(((txtmonth < 10) ? ("0" + txtmonth)
							: (txtmonth)) + "");
					month.setTextColor(getResources().getColor(R.color.Green));
				}
				
				
			}
			break;
		case R.id.day:
			if (hasFocus) {
				date.setTextColor(getResources().getColor(R.color.White));
			
			} else {

				if(date.length()==0){
					getTime();
					date.setText(((times[2]<10)?("0" + times[2]):(times[2])) + "");
					date.setTextColor(getResources().getColor(R.color.Green));
				}
				else if(date.length()!=0){
					int txtdate = Integer.parseInt(date.getText().toString());
					date.setText(((txtdate < 10) ? ("0" + txtdate) : (txtdate))
							+ "");
					date.setTextColor(getResources().getColor(R.color.Green));
				}
				
			}

			break;
		case R.id.second:
			if (hasFocus) {
				second.setTextColor(getResources().getColor(R.color.White));
				
			} else {
				if(second.length()==0){
					getTime();
					second.setText(((times[5]<10)?("0" + times[5]):(times[5])) + "");
					second.setTextColor(getResources().getColor(R.color.Green));
				}
				else if (second.length() != 0) {
					int txtscd = Integer.parseInt(second.getText().toString());
					second.setText(((txtscd < 10) ? ("0" + txtscd) : (txtscd))
							+ "");
					second.setTextColor(getResources().getColor(R.color.Green));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the clock, steps back one hour, and lets normalize carry the change across day, month
	 * and year boundaries. For example, 00:30 on 1 March becomes 23:30 on the last day of
	 * February. The fields are then copied into times, with the month shifted to start at 1.
	 */
	public void getTime() {

		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		t.hour -= 1;
		t.normalize(false);

		int year = t.year;
		int month = t.month + 1; // Time的月份从0开始
		int date = t.monthDay;
		int hour = t.hour; // 24小时制
		int minute = t.minute;
		int second = t.second;
		times[0] = year;
		times[1] = month;
		times[2] = date;
		times[3] = hour;
		times[4] = minute;
		times[5] = second;

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// OK on the sso dialog sets safetoexit in gssetting. Stored login info is moved only when
		// the dialog shows the loggedinother message. It then opens LoginActivity, closes every
		// tracked activity and this one. customdialog exists only after an sso broadcast has built
		// it.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother)
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			Intent loginintent = new Intent();
			loginintent.setClass(VideoPlayBackActivity.this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		case R.id.rl_device:

			// Once a device has been chosen, this finds the entry whose id equals scene.getMid()
			// and whose type matches, and marks it in the adapter so the dialog opens with it
			// highlighted. If several entries match, the last one wins.
			if (!txtdevice.getText().equals(getText(R.string.Pleaseselect))) {
				for (int i = 0; i < mCameraDevices.size(); i++) {
					if ((mCameraDevices.get(i).getId() == scene.getMid())
							&& (mCameraDevices.get(i).getType() == scene
									.getType())) {
						devindex = i;
						sceneAdapter.setindex(i);
						sceneAdapter.notifyDataSetChanged();
					}

				}
			}
			// Hides the soft keyboard of the focused date field before the dialog slides up from
			// the bottom.
			if (getCurrentFocus() != null)
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
			// sceneAdapter is created only when the list is non-empty, so the dialog is built only
			// in that case; otherwise a toast is shown.
			if (mCameraDevices.size() > 0) {

				selectDialog = new SelectDeviceDialog(this, itemClick,
						sceneAdapter , getString(R.string.select_device));

				selectDialog.showAtLocation(findViewById(R.id.main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

			} else {
				GSUtil.showToast(this, "无可用视频设备", 0, 1, 1);
			}
			break;
		case R.id.play:
			// The chosen device is detected by the label no longer reading the Pleaseselect text.
			// The date goes out as year-month-day from the fields. The start time is joined with
			// dashes and then turned into colons, so 14, 05 and 09 become "14:05:09".
			if (!txtdevice.getText().equals(getText(R.string.Pleaseselect))) {
				String strdate = year.getText().toString() + "-"
						+ month.getText().toString() + "-"
						+ date.getText().toString() ;
				
				String starttime =	hour.getText().toString()+ "-"
						+ minute.getText().toString() + "-" + second.getText().toString();
				
				
				String endtime = "23-59-59";

				Intent intent = new Intent();
				intent.setClass(VideoPlayBackActivity.this,
						PlayBackActivity.class);
				intent.putExtra("scene", scene);
				intent.putExtra("Stime", starttime.replace('-', ':'));
				intent.putExtra("Etime", endtime.replace('-', ':'));
				intent.putExtra("Data", strdate);
				startActivity(intent);

			} else {
				GSUtil.showToast(this, null, R.string.tip_select_device,
						2, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The query result replaces mCameraDevices, holding every Scene whose controller_id is the
	 * current controller's id and whose type is 7. sceneAdapter is built only for a non-empty
	 * result and starts with devindex as its selection.
	 */
	private void loadCamera() {
		if (mCameraDevices == null) {
			mCameraDevices = new ArrayList<Scene>();
		} else {
			mCameraDevices.clear();
		}
		Controller controller = SqlManager.getcontroller();
		mCameraDevices = DataSupport.where("controller_id=? and type =?",
				controller.getId() + "", "7").find(Scene.class);
		if (mCameraDevices.size() != 0) {
			sceneAdapter = new SelSceneAdapter(this, mCameraDevices, devindex);
		}
	}

	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.sso")) {
			ActivitysManager.addActivity(this);
			if (!pause) {
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if (title_resid == 0)
					title_resid = R.string.hints;
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if (msg_resid == 0)
					msg_resid = R.string.loggedinother;
				if (customdialog == null) {
					customdialog = new CustomDialog(this, title_resid,
							msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
	}

	/**
	 * 选择视频设备对话框的点击事件
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		// Records and highlights the tapped position, takes that scene from mCameraDevices, closes
		// the dialog and shows the scene's name. Changing the label is also what unlocks the play
		// button.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			devindex = position;
			sceneAdapter.setindex(position);
			sceneAdapter.notifyDataSetChanged();
			scene = mCameraDevices.get(position);
			selectDialog.dismiss();
			txtdevice.setText(scene.getName());

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		pause = true;
	}

	/**
	 * Unregisters the receiver only once and drops this activity from ActivitysManager before
	 * super.onDestroy runs.
	 */
	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		pause = false;
		super.onResume();
	}

}
