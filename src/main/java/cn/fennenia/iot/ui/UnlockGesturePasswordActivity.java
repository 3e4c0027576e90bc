/*
 * Guards the app with the user's stored gesture pattern, in one of two modes chosen by the
 * "close_gesture" extra: confirming the pattern before the gesture lock is cleared, or unlocking
 * the app. The two modes share per-user state in the User table. verifynum holds the remaining
 * tries and is reset to 5. verifytime holds the unix time of the last pause or attempt, and it
 * drives the one-minute relock in onResume and the five-minute reset of failures. A correct
 * pattern resets that state and finishes, while five counted failures call logout. A local
 * "cn.fennenia.iot.sso" broadcast shows a blocking dialog that leads to the login screen.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.App;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.SkinManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.LockPatternView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class UnlockGesturePasswordActivity extends Activity implements
		View.OnClickListener, IBroadcastHandler,
		CustomDialog.LeaveDialogListener {
	private TextView mHeadTextView;
	private LockPatternView mLockPatternView;
	/**
	 * Failures counted by this instance only, separate from the persisted verifynum; reaching 5
	 * logs out, and it returns to 0 when the five-minute window has passed.
	 */
	private int mFailedPatternAttemptsSinceLastTimeout = 0;

	private CountDownTimer mCountdownTimer = null;

	protected List<LockPatternView.Cell> mChosenPattern = null;
	private Animation mShakeAnim;
	private TextView forget, other;
	private Resources resource;
	private SharedPreferences gssetting;
	private MessageReceiver receiver;
	private CustomDialog customdialog;
	private String username;
	/**
	 * nowtime is the unix time of the current attempt; veritytime keeps the last value read from
	 * the table and is left unchanged when the user row is missing.
	 */
	private long veritytime, nowtime;
	/**
	 * close selects the clear-gesture mode; timeout marks an instance started by onResume's
	 * relock, which only needs to finish on success.
	 */
	private boolean close, timeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gssetting = getSharedPreferences("gsiot_setting", MODE_PRIVATE);
		Intent intent = getIntent();
		// Both extras default to false, so a plain launch is the unlock mode.
		close = intent.getBooleanExtra("close_gesture", false);
		timeout = intent.getBooleanExtra("timeout", false);
		if (close) {
			setContentView(R.layout.checkgesturepassword);
			SkinManager mManager = new SkinManager(this);
			mManager.initSkins();
			TextView back = (TextView) findViewById(R.id.back);
			back.setOnClickListener(this);
		} else {
			setContentView(R.layout.unlockgesturepassword);
		}

		initPreviewViews();

		username = SqlManager.getUserName();
		mLockPatternView = (LockPatternView) this
				.findViewById(R.id.gesturepwd_unlock_lockview);
		mLockPatternView
				.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);

		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
		forget = (TextView) findViewById(R.id.forget_gesture);
		other = (TextView) findViewById(R.id.login_other);
		forget.setOnClickListener(this);
		other.setOnClickListener(this);

		mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
		resource = getResources();

		// Registered here and unregistered in onDestroy, so dialogs can only appear while this
		// activity exists.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				filter);
	}

	private View[][] mPreviewViews = new View[3][3];

	/**
	 * Maps the nine preview views row-major, so preview_4 is the centre cell [1][1];
	 * updatePreviewViews indexes by a cell's row and column.
	 */
	private void initPreviewViews() {
		mPreviewViews = new View[3][3];
		mPreviewViews[0][0] = findViewById(R.id.gesturepwd_setting_preview_0);
		mPreviewViews[0][1] = findViewById(R.id.gesturepwd_setting_preview_1);
		mPreviewViews[0][2] = findViewById(R.id.gesturepwd_setting_preview_2);
		mPreviewViews[1][0] = findViewById(R.id.gesturepwd_setting_preview_3);
		mPreviewViews[1][1] = findViewById(R.id.gesturepwd_setting_preview_4);
		mPreviewViews[1][2] = findViewById(R.id.gesturepwd_setting_preview_5);
		mPreviewViews[2][0] = findViewById(R.id.gesturepwd_setting_preview_6);
		mPreviewViews[2][1] = findViewById(R.id.gesturepwd_setting_preview_7);
		mPreviewViews[2][2] = findViewById(R.id.gesturepwd_setting_preview_8);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
		gssetting = null;
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
	}

	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	@Override
	protected void onResume() {
		// Only the clear-gesture mode checks for relock. Because onPause stamps verifytime, the
		// elapsed time runs from the last pause or attempt; for example, a stamp of 1000 and a
		// current time of 1075 give 75 seconds, which is at least 60, so an unlock instance is
		// pushed on top.
		if (close) {
			long verifytime = 0, unixtime = 0;
			String gpwd = "";
			try {
				unixtime = GSUtil.NowUnixTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			List<User> muser = DataSupport.where("username=?", username).find(
					User.class);
			if (muser.size() > 0) {
				if (muser.get(0).getVerifytime() != null)
					verifytime = Long.parseLong(muser.get(0).getVerifytime());
				gpwd = muser.get(0).getGesturepwd();
			}
			// A verifytime of 0 is written after a successful clear, or when the clock read fails,
			// so the relock is skipped in those cases.
			if (verifytime != 0) {
				if (unixtime - verifytime >= 60) {
					if (gpwd != null && !gpwd.equals("")) {
						Intent intent = new Intent(this,
								UnlockGesturePasswordActivity.class);
						intent.putExtra("timeout", true);
						startActivity(intent);
					}
				}
				if (unixtime - verifytime >= 60) {
					// After five minutes away the remaining tries go back to 5, matching the reset
					// in onPatternDetected.
					if (unixtime - verifytime >= 5 * 60) {
						resetnum();
					}
				}
			}
		}
		super.onResume();
	}

	/**
	 * Returns the stored verifynum, or 5 when no row matches the user name.
	 */
	private int gettimes() {
		int times = 5;
		List<User> musers = DataSupport.where("username=?", username).find(
				User.class);
		if (musers.size() > 0) {
			times = musers.get(0).getVerifynum();
		}
		return times;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In unlock mode Back goes to the home screen and consumes the key, so the screen
			// beneath can't be reached without the pattern.
			if (close) {
				finish();
			} else {
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				startActivity(home);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores the given time as verifytime; passing 0 makes onResume skip its relock check.
	 */
	private void updateVT(long time) {
		ContentValues values = new ContentValues();
		values.put("verifytime", time);
		DataSupport.updateAll(User.class, values, "username=?", username);
	}

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			patternInProgress();
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		// If reading the clock fails, nowtime keeps its previous value.
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			try {
				nowtime = GSUtil.NowUnixTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
			if (pattern == null) {
				return;
			}
			if (App.getInstance().getLockPatternUtils()
					.checkPattern(pattern, username)) {
				// In clear mode the entered cells are shown in the preview and the stored lock is
				// removed, and nowtime is zeroed so the later updateVT disables onResume's relock.
				if (close) {
					updatePreviewViews();
					App.getInstance().getLockPatternUtils()
							.clearLock(username);
					nowtime = 0;
				} else {
					mLockPatternView
							.setDisplayMode(LockPatternView.DisplayMode.Correct);
					// Opens the security screen only on a normal unlock; a relock instance just
					// finishes and uncovers the screen it covered.
					if (!timeout) {
						Intent intent = new Intent(
								UnlockGesturePasswordActivity.this,
								SecurityActivity.class);
						startActivity(intent);
					}
					GSUtil.showToast(UnlockGesturePasswordActivity.this, null,
							R.string.unlock_success, 2, 0);
				}
				resetnum();
				updateVT(nowtime);
				finish();
				return;
			} else {
				mLockPatternView
						.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				// Patterns under four cells only show a toast and don't use a try.
				if (pattern.size() < 4) {
					GSUtil.showToast(UnlockGesturePasswordActivity.this, null,
							R.string.lockpattern_recording_incorrect_too_short,
							2, 0);
				} else {
					List<User> users = DataSupport.where("username=?",
							username).find(User.class);
					if (users.size() > 0) {
						if (users.get(0).getVerifytime() != null)
							veritytime = Long.parseLong(users.get(0)
									.getVerifytime());
					}
					// the failure count starts over once the last attempt is older than five minutes
					if (nowtime - veritytime > 5 * 60) {
						resetnum();
						mFailedPatternAttemptsSinceLastTimeout = 0;
					}
					// Each counted failure lowers the stored tries, so 5 becomes 4 and the header
					// reads the error text with 4 and the times text.
					int retry = gettimes();
					if (retry >= 0) {
						++mFailedPatternAttemptsSinceLastTimeout;
						retry--;
						ContentValues values = new ContentValues();
						values.put("verifynum", retry);
						DataSupport.updateAll(User.class, values, "username=?",
								username);
						if (retry == 0) {
							GSUtil.showToast(
									UnlockGesturePasswordActivity.this, null,
									R.string.timesout_tologin, 2, 0);
						}
						mHeadTextView.setText(resource.getText(
								R.string.lockpattern_pwd_error).toString()
								+ retry
								+ resource.getText(R.string.times).toString());
						mHeadTextView
								.setTextColor(UnlockGesturePasswordActivity.this
										.getResources().getColor(
												R.color.sensor_red));
						mHeadTextView.startAnimation(mShakeAnim);
					}

				}
				// Five counted failures in this instance log out. Otherwise the wrong pattern is
				// cleared after 2000 ms, unless a new stroke removes that callback first.
				if (mFailedPatternAttemptsSinceLastTimeout >= 5) {
					logout();
				} else {
					mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
				}
				// Stamping this attempt's time makes it the start of the next five-minute window.
				updateVT(nowtime);
			}
		}

		private void patternInProgress() {
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}
	};

	/**
	 * Disables the pattern view and shows a countdown before input is
	 * accepted again.
	 */
	Runnable attemptLockout = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternView.setEnabled(false);
			// 30001 ms with 1000 ms ticks: the first tick gives 30001/1000 - 1 = 29 seconds. When
			// the count reaches 0, the header goes back to the intro text, and onFinish re-enables
			// input and clears the local failures.
			mCountdownTimer = new CountDownTimer(30001L, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					final int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
					if (secondsRemaining > 0) {
						mHeadTextView.setText(secondsRemaining + getString(R.string.secondtoretry));
					} else {
						mHeadTextView
								.setText(R.string.lockpattern_recording_intro_header);
						mHeadTextView.setTextColor(0xffffffff);
					}
				}

				@Override
				public void onFinish() {
					mLockPatternView.setEnabled(true);
					mFailedPatternAttemptsSinceLastTimeout = 0;
				}
			}.start();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.forget_gesture:
			logout();
			break;
		case R.id.login_other:
			// Switching account asks the service to log out and blanks the jid in the AppInfo row
			// with id 1, but unlike logout it keeps the stored passwords.
			Intent service = new Intent(this, IotService.class);
			service.setAction("cn.fennenia.iot.logout");
			startService(service);
			ContentValues appvalue = new ContentValues();
			appvalue.put("jid", "");
			DataSupport.update(AppInfo.class, appvalue, 1);
			Intent i = new Intent();
			i.setClass(this, LoginActivity.class);
			startActivity(i);
			ActivitysManager.removeAllActivity();
			finish();
			break;
		// Button of the dialog shown by onMessage. Login info is moved only when the message is
		// the logged-in-elsewhere text, the default that onMessage uses.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(username);
			}
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		}
	}

	private void updatePreviewViews() {
		// With no pattern every preview cell is made transparent; otherwise only the entered cells
		// are marked, and the others keep their current background.
		if (mChosenPattern == null) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					mPreviewViews[i][j]
							.setBackgroundResource(R.drawable.trans);
				}
			}
			return;
		}

		Log.i("way", "result = " + mChosenPattern.toString());
		for (LockPatternView.Cell p : mChosenPattern) {
			Log.i("way", "cell.getRow() = " + p.getRow()
					+ ", cell.getColumn() = " + p.getColumn());
			mPreviewViews[p.getRow()][p.getColumn()]
					.setBackgroundResource(R.drawable.gesture_thum_point);
		}
	}

	/**
	 * Clears the stored password and gesture, the jid and the device list, and resets the tries,
	 * so the next start needs a full login; then the activity stack is emptied behind
	 * LoginActivity.
	 */
	private void logout() {
		ContentValues value = new ContentValues();
		value.put("password", "");
		value.put("gesturepwd", "");
		DataSupport.updateAll(User.class, value, "username=?", username);
		ContentValues appvalue = new ContentValues();
		appvalue.put("jid", "");
		DataSupport.update(AppInfo.class, appvalue, 1);
		Intent iotservice = new Intent(this, IotService.class);
		iotservice.setAction("cn.fennenia.iot.logout");
		startService(iotservice);
		finish();
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		IotDeviceManager iot = IotDeviceManager.getInstance();
		if (iot.getDeviceList() != null)
			iot.getDeviceList().clear();
		resetnum();
		ActivitysManager.removeAllActivity();
	}

	/**
	 * Stamps the current time as verifytime; if the clock read fails it writes 0.
	 */
	private void updateVT() {
		long unixtime = 0;
		try {
			unixtime = GSUtil.NowUnixTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("verifytime", unixtime);
		DataSupport.updateAll(User.class, values, "username=?", username);
	}

	@Override
	protected void onPause() {
		// Runs on every pause, so a later onResume measures time away from this moment.
		updateVT();
		super.onPause();
	}

	private void resetnum() {
		ContentValues values = new ContentValues();
		values.put("verifynum", 5);
		DataSupport.updateAll(User.class, values, "username=?", username);
	}

	@Override
	public void onMessage(Intent intent) {

		if (intent.getAction().equals("cn.fennenia.iot.sso")) {
			// Extras left out or set to 0 fall back to the hints title and the logged-in-elsewhere
			// message.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0)
				title_resid = R.string.hints;

			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0)
				msg_resid = R.string.loggedinother;

			// The dialog is built once, so later broadcasts show it again with the first title and
			// message; it can't be cancelled, which leaves its button as the only way out.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid,
						this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

}
