/*
 * Creates a gesture password by asking for the same pattern twice. The listener stores the first
 * drawing of four or more cells and marks it on the 3x3 preview. The second drawing is compared
 * with it cell by cell and in order. On a match, the pattern is saved for the current user through
 * the app's lock pattern utils, verifynum is reset to 5 in that user's User row, and the screen
 * closes. Retry throws away the first drawing. A "cn.fennenia.iot.sso" broadcast shows a
 * non-cancelable dialog whose OK button leads to the login screen.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.App;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.LockPatternView;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 创建手势密码：画两次相同的图案（至少4个点）后保存。The first drawing is kept in
 * mChosenPattern and shown in the 3x3 preview; the second must match it cell by cell.
 */
public class CreatPatternPassword extends BaseActivity implements View.OnClickListener {
	private TextView back, retry;
	private TextView mHeadTextView;
	private LockPatternView mLockPatternView;
	/**
	 * First drawing, null until one of 4 or more cells is drawn.
	 */
	protected List<LockPatternView.Cell> mChosenPattern = null;
	private View[][] mPreviewViews = new View[3][3];
	private Animation mShakeAnim;
	private ColorStateList headColor;
	private String username;
	private CustomDialog customdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_gesturepassword);
		super.onCreate(savedInstanceState);
		username = SqlManager.getUserName();
		back = (TextView) findViewById(R.id.back);
		retry = (TextView) findViewById(R.id.retry);
		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_create_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);
		back.setOnClickListener(this);
		retry.setOnClickListener(this);
		retry.setVisibility(View.GONE);
		initPreviewViews();
		headColor = mHeadTextView.getTextColors();
		mHeadTextView.setText(R.string.lockpattern_recording_intro_header);
		mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);

		// receiver and localBroadcastManager are inherited fields; the receiver is unregistered in
		// onDestroy.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		// Registered so ActivitysManager.removeAllActivity can close this screen too; it is
		// removed again in onDestroy.
		ActivitysManager.addActivity(this);
	}

	/**
	 * Row-major 3x3 grid, as in UnlockGesturePasswordActivity.
	 */
	private void initPreviewViews() {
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

	/**
	 * Posted by showWrong with a 2 s delay; removed again on a new start, on clear, on retry and
	 * on destroy.
	 */
	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			// A new drawing started within the 2 s cancels the pending clear, so the clear does
			// not wipe the new drawing.
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			mHeadTextView.setText(R.string.lockpattern_recording_inprogress);
			mHeadTextView.setTextColor(headColor);
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			// For example, a 3-cell drawing only shows the too-short hint and leaves
			// mChosenPattern as it was, whichever step the user is on.
			if (pattern.size() < 4) {
				showWrong(R.string.lockpattern_recording_incorrect_too_short);
				return;
			}
			if (mChosenPattern == null) {
				// 第一次：记下图案，请用户再画一次
				mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
				updatePreviewViews();
				mHeadTextView.setText(R.string.lockpattern_need_to_confirm);
				mHeadTextView.setTextColor(headColor);
				retry.setVisibility(View.VISIBLE);
				mLockPatternView.clearPattern();
			} else if (samePattern(mChosenPattern, pattern)) {
				// 第二次一致：保存
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
				// mChosenPattern equals the current drawing here, because samePattern returned
				// true.
				App.getInstance().getLockPatternUtils().saveLockPattern(mChosenPattern, username);
				ContentValues values = new ContentValues();
				// Resets verifynum to 5 on every User row with this username.
				values.put("verifynum", 5);
				DataSupport.updateAll(User.class, values, "username=?", username);
				GSUtil.showToast(CreatPatternPassword.this, null, R.string.CreatPatternPassword_suc, 2, 0);
				finish();
			} else {
				// mChosenPattern is kept after a mismatch, so the user can try the second drawing
				// again; only retry starts over.
				showWrong(R.string.lockpattern_need_to_unlock_wrong);
			}
		}
	};

	/**
	 * Red shaking hint; the wrong drawing is cleared after 2 s unless a new one starts first.
	 */
	private void showWrong(int resid) {
		mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		mHeadTextView.setText(resid);
		mHeadTextView.setTextColor(getResources().getColor(R.color.sensor_red));
		mHeadTextView.startAnimation(mShakeAnim);
		mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
	}

	/**
	 * Order counts. For example, (0,0),(0,1) against (0,1),(0,0) fails at index 0, even though
	 * both use the same cells.
	 */
	private boolean samePattern(List<LockPatternView.Cell> a, List<LockPatternView.Cell> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i).getRow() != b.get(i).getRow() || a.get(i).getColumn() != b.get(i).getColumn()) {
				return false;
			}
		}
		return true;
	}

	private void updatePreviewViews() {
		// All nine cells are cleared first, so a null mChosenPattern after retry leaves an empty
		// preview.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPreviewViews[i][j].setBackgroundResource(R.drawable.trans);
			}
		}
		if (mChosenPattern == null) {
			return;
		}
		for (LockPatternView.Cell p : mChosenPattern) {
			// A cell's row and column, each from 0 to 2, index the preview grid directly.
			mPreviewViews[p.getRow()][p.getColumn()].setBackgroundResource(R.drawable.gesture_thum_point);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.retry:
			// 重新绘制：丢掉第一次的图案
			mChosenPattern = null;
			updatePreviewViews();
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			mLockPatternView.clearPattern();
			mHeadTextView.setText(R.string.lockpattern_recording_intro_header);
			mHeadTextView.setTextColor(headColor);
			retry.setVisibility(View.GONE);
			break;
		case R.id.btn_ok:
			// btn_ok is the OK button of customdialog, which was built with this activity as its
			// listener. Login info is removed only for the "logged in elsewhere" message. Then the
			// login screen starts and every tracked activity is closed.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(CreatPatternPassword.this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.sso")) {
			// A value of 0 means the extra is missing, and the default title or message is used
			// instead.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0)
				title_resid = R.string.hints;
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0)
				msg_resid = R.string.loggedinother;

			// The dialog is built once; later broadcasts show it again with its first title and
			// message.
			if (null == customdialog) {
				customdialog = new CustomDialog(this, title_resid,
						msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a pending clear so it cannot run on the view after destroy.
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
		if (null != receiver) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}
}
