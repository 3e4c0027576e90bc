/*
 * Lets the user add a new voice command or rename or delete an existing one for the current
 * controller, entering the name by keyboard or by press-and-hold speech recognition. onCreate
 * reads the "cmd" and "isadd" extras, and the mode decides whether OK inserts a Command or updates
 * the stored one. Recognition results and volume levels come back through the handler to
 * handleMsg. lock and unlock swap the input filter on the text field, so voice mode freezes the
 * text and edit mode frees it. A local broadcast can raise a non-cancelable dialog whose button
 * sends the user to LoginActivity.
 */
package cn.fennenia.iot.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.ChineseLetter;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.MessageStatusRecogListener;
import cn.fennenia.iot.util.MyRecognizer;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.util.StatusRecogListener;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

/**
 * 
 * 添加和编辑语音命令
 * 
 *
 */
public class AddCommandActivity extends BaseActivity implements View.OnClickListener {

	private TextView title;
	private TextView back;
	private TextView ok;
	private EditText content;

	/**
	 * 编辑添加模式
	 */
	private TextView speakinput;
	/**
	 * Voice and edit mode tabs: the active tab gets a blue background and White text, the other
	 * gets textcolor.
	 */
	private TextView editinput;
	/**
	 * Recording panel; onTouchEvent only starts recognition while it is visible, so its visibility
	 * also marks voice mode.
	 */
	private LinearLayout bottom;

	/**
	 * Shows a prompt under the text in voice mode and is hidden when edit mode is entered.
	 */
	private TextView hint;
	private int blue, White;

	/**
	 * 点长按录音
	 */
	protected MyRecognizer myRecognizer;

	int ret = 0;

	/**
	 * 长按弹出框
	 */
	private LinearLayout rccmd_popup;
	/**
	 * 长按按钮
	 */
	private TextView rcdbtn;

	/**
	 * The layout is set before super.onCreate and initViews runs after it, so all later lookups
	 * find their views.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_addcommand);
		super.onCreate(savedInstanceState);
		initViews();
		Intent intent = getIntent();
		// In add mode this may be absent; only the edit and delete paths read command.
		command = (Command) intent.getParcelableExtra("cmd");
		// A missing "isadd" extra means add mode.
		isadd = intent.getBooleanExtra("isadd", true);
		// Built as username + "_" + jid and passed to SqlManager.DOvoicePY after each save or
		// rename.
		owner = base_appInfo.getUsername() + "_" + base_appInfo.getJid();
		controller = SqlManager.getcontroller();
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		// Pairs with the unregister in onDestroy; matching broadcasts arrive in onMessage.
		localBroadcastManager.registerReceiver(receiver, filter);
		// The listener posts recognizer events to handler, which is created with the activity
		// before onCreate runs.
		StatusRecogListener listener = new MessageStatusRecogListener(handler);
		myRecognizer = new MyRecognizer(this, listener);
		White = getResources().getColor(R.color.White);
		blue = getResources().getColor(R.color.blue);
		textcolor = getResources().getColor(R.color.solid_color);

		if (isadd) {
			content.setText("");
			title.setText(R.string.add_command);
			GSUtil.showkeyboard(this);
		} else {
			title.setText(R.string.edit_command);
			delete.setVisibility(View.VISIBLE);
			content.setText(command.getOrdername());
		}
		// Puts the cursor after any preset name.
		content.setSelection(content.length());
	}

	private void initViews() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		ok = (TextView) findViewById(R.id.ok);
		speakinput = (TextView) findViewById(R.id.speak_input);
		editinput = (TextView) findViewById(R.id.edit_input);
		bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		content = (EditText) findViewById(R.id.command);
		hint = (TextView) findViewById(R.id.speak_hint);
		rcdbtn = (TextView) findViewById(R.id.voice_btn);
		rccmd_popup = (LinearLayout) findViewById(R.id.rccmd_popup);
		discern = (LinearLayout) findViewById(R.id.ll_discern);
		delete = (Button) findViewById(R.id.delete);

		content.setOnClickListener(this);
		back.setOnClickListener(this);
		ok.setOnClickListener(this);
		editinput.setOnClickListener(this);
		speakinput.setOnClickListener(this);
		delete.setOnClickListener(this);

		rcdbtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the press unconsumed, so it can reach the activity's
				// onTouchEvent, which starts and stops recording.
				return false;
			}
		});

	};

	/**
	 * Drives press-and-hold recording: a press starts recognition, and a release anywhere stops it
	 * and hides the popup.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int[] location = new int[2];
		rcdbtn.getLocationInWindow(location);
		int btn_rc_Y = location[1];
		int btn_rc_X = location[0];

		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& bottom.getVisibility() == View.VISIBLE) {

			// 在语音按钮区域按下时开始识别
			if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {
				Map<String, Object> params;
				// Cancels any session still running before a new one starts, so two recordings
				// never overlap.
				myRecognizer.cancel();
				params = new LinkedHashMap<String, Object>();
				params.put("pid", 1536);
				params.put("decoder", 0);
				params.put("vad", "touch");
				params.put("vad.endpoint-timeout", 0); // 不开启长语音
				params.put("accept-audio-data", false);// 不需要录音数据回调
				params.put("accept-audio-volume", true);// 需要语音音量数据回调
				params.put("sound_start",
						R.raw.bdspeech_recognition_start); // 设置提示音
				params.put("sound_end",
						R.raw.bdspeech_speech_end);
				params.put("sound_error",
						R.raw.bdspeech_recognition_error);
				myRecognizer.start(params);
				rccmd_popup.setVisibility(View.VISIBLE);
				discern.setVisibility(View.GONE);
				rcdbtn.setBackgroundResource(R.drawable.shape_speak_btn_hover);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			myRecognizer.stop();
			rccmd_popup.setVisibility(View.GONE);
			rcdbtn.setBackgroundResource(R.drawable.shape_speak_btn);
		} else {
			// Other actions, such as moves, are only printed.
			System.err.println(event.getAction());
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Runs on the main thread, so handleMsg may touch views directly.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			handleMsg(msg);
		};
	};

	protected void handleMsg(Message msg) {
		if (msg.what == 6) {// 识别结果
			rccmd_popup.setVisibility(View.GONE);
			discern.setVisibility(View.GONE);
			// setText passes through the input filters, and the lock filter turns any insert into
			// "". The field is unlocked first so the result can be written, then locked again to
			// keep voice mode read-only.
			if (msg.obj.toString().length() > 0) {
				unlock();
				String Result = msg.obj.toString();
				content.setText(GSUtil.removeAllSpace(Result));
				content.setGravity(Gravity.TOP);
				hint.setText(R.string.unsatisfy);
				hint.setTextColor(blue);
				hint.setVisibility(View.VISIBLE);
				lock();
			}
		} else if (msg.what == 1001) {// 音量
			// Shown as a 0–3 bar meter: 0 hides all bars, 1–10 shows one, 11–20 two, 21–30 three.
			// For example, 15 shows volume_1 and volume_2. Values below 0 or above 30 leave the
			// bars as they were.
			final int volume = msg.arg1;
			ImageView volume1 = (ImageView) findViewById(R.id.volume_1);
			ImageView volume2 = (ImageView) findViewById(R.id.volume_2);
			ImageView volume3 = (ImageView) findViewById(R.id.volume_3);
			if (volume == 0) {
				volume1.setVisibility(View.INVISIBLE);
				volume2.setVisibility(View.INVISIBLE);
				volume3.setVisibility(View.INVISIBLE);
			} else if (volume > 0 && volume <= 10) {
				volume1.setVisibility(View.VISIBLE);
				volume2.setVisibility(View.INVISIBLE);
				volume3.setVisibility(View.INVISIBLE);
			} else if (volume > 10 && volume <= 20) {
				volume1.setVisibility(View.VISIBLE);
				volume2.setVisibility(View.VISIBLE);
				volume3.setVisibility(View.INVISIBLE);
			} else if (volume > 20 && volume <= 30) {
				volume1.setVisibility(View.VISIBLE);
				volume2.setVisibility(View.VISIBLE);
				volume3.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.delete:
			// OnClick is the confirm handler; it deletes the command and closes the screen.
			deletedialog = new DeleteDialog(this, OnClick, R.string.delete_dialog_msg);
			deletedialog.showAtLocation(findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.ok:
			// Spaces are removed before the name is checked, stored or compared, so " a b " and
			// "ab" count as the same name.
			String context = GSUtil.removeAllSpace(content.getText().toString());
			if (context.length() > 0) {
				String SubPY, section;
				// SubPY comes from changecount then getFirstLetter on the name; section is the
				// first character of getFirstLetter applied to replacenum's output.
				String s = ChineseLetter.changecount(context);
				SubPY = ChineseLetter.getFirstLetter(s);
				String nocount = ChineseLetter.replacenum(context);
				s = ChineseLetter.getFirstLetter(nocount);
				section = s.substring(0, 1);
				if (isadd) {
					// A name must be unique per controller; on a match the user is offered to open
					// the existing command, and break skips finish so the screen stays open.
					List<Command> cmd_set = DataSupport.where(
							"ordername=? and controller_id=?", context,
							controller.getId() + "").find(Command.class);
					if (cmd_set.size() > 0) {
						dialog(context,
								getString(R.string.tip_command_exist));
						break;
					} else {
						Command cmd = new Command();
						// New commands are stored with effective set to 1.
						cmd.setEffective(1);
						cmd.setOrdername(context);
						cmd.setSection(section);

						cmd.setController(controller);
						cmd.setSubpy(SubPY);
						cmd.saveThrows();
						SqlManager.DOvoicePY(owner, null, null, null, null,
								null, cmd);
						Intent intent = new Intent(this,
								VoiceCommandControlsActivity.class);
						// After saving, the next screen receives the new name under "order".
						intent.putExtra("order", context);
						startActivity(intent);
					}
				} else {
					// An unchanged name writes nothing, and the screen just closes.
					if (context.equals(command.getOrdername())) {

						Log.d("ordername", "no edit");
					} else {
						List<Command> cmd_set = DataSupport.where(
								"ordername=? and controller_id=?", context,
								controller.getId() + "").find(Command.class);
						if (cmd_set.size() > 0) {
							dialog(context,
									getString(R.string.tip_command_exist));
							break;
						} else {
							ContentValues values = new ContentValues();
							values.put("ordername", context);
							values.put("subpy", SubPY);
							values.put("section", section);
							// Rows are matched by the old name and controller id, so the rename
							// applies only within this controller.
							DataSupport
									.updateAll(
											Command.class,
											values,
											"ordername=? and controller_id=?",
											command.getOrdername(),
											controller.getId() + "");
							// The row is reloaded by id so DOvoicePY gets the updated name, subpy
							// and section instead of the stale copy.
							command = DataSupport.find(Command.class,
									command.getId());
							SqlManager.DOvoicePY(owner, null, null, null, null,
									null, command);
						}
					}
				}
				finish();
			} else {
				// An empty or all-space name shows a hint, and the screen stays open.
				GSUtil.showToast(getApplicationContext(), null,
						R.string.tip_check_order, 2, 0);
			}

			break;
		// btn_ok belongs to the CustomDialog raised in onMessage, which gets this activity as its
		// click listener.
		case R.id.btn_ok:
			// safetoexit is stored before the activity stack is cleared.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			// Login info is moved only when the dialog shows the loggedinother message.
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			// Every tracked activity is removed so that only LoginActivity is left.
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		case R.id.edit_input:
			EditInputModle();
			break;
		case R.id.speak_input:
			speakinput.setBackgroundResource(R.drawable.right_shape_blue);
			editinput.setBackgroundResource(R.drawable.left_shape_white);
			speakinput.setTextColor(White);
			editinput.setTextColor(textcolor);
			// Delete is hidden in voice mode and shown again when edit mode returns.
			if (!isadd) {
				delete.setVisibility(View.GONE);
			}
			bottom.setVisibility(View.VISIBLE);
			// An empty field centers its hint; otherwise the speak_usebtn hint appears below the
			// text.
			if (content.length() == 0) {
				content.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				hint.setText(R.string.speak_usebtn);
				hint.setTextColor(getResources().getColor(R.color.world_color));
				hint.setVisibility(View.VISIBLE);
			}
			content.setCursorVisible(false);
			content.setHint(R.string.speak_usebtn);
			// Locks the field and hides the keyboard so typing cannot change the text in voice
			// mode.
			lock();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.command:
			// Tapping the text field returns to edit mode, the same steps as EditInputModle but
			// without forcing the keyboard open.
			unlock();
			speakinput.setBackgroundResource(R.drawable.right_shape_white);
			editinput.setBackgroundResource(R.drawable.left_shape_blue);
			speakinput.setTextColor(textcolor);
			editinput.setTextColor(White);
			if (!isadd) {
				delete.setVisibility(View.VISIBLE);
			}
			if (bottom.getVisibility() == View.VISIBLE) {
				bottom.setVisibility(View.GONE);
				hint.setVisibility(View.GONE);
			}
			content.setCursorVisible(true);
			content.setSelection(content.length());
			content.setGravity(Gravity.TOP);
			content.setHint(R.string.input_command);
			break;

		default:
			break;
		}
	}

	/**
	 * 语音输入模式下禁止键盘输入
	 */
	private void lock() {
		// Freezes the text: inserts (non-empty source) become "", and deletes (empty source) put
		// back the removed slice dest[dstart,dend), so every edit is undone.
		content.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				return source.length() < 1 ? dest.subSequence(dstart, dend)
						: "";
			}
		} });
	}

	private void unlock() {
		content.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Returning null accepts each edit unchanged, which undoes the lock.
				return null;
			}
		} });
	}

	/**
	 * Switches to keyboard entry: unlocks the field, highlights the edit tab, hides the recording
	 * panel and hint, and opens the keyboard only in add mode.
	 */
	private void EditInputModle() {
		unlock();
		speakinput.setBackgroundResource(R.drawable.right_shape_white);
		editinput.setBackgroundResource(R.drawable.left_shape_blue);
		speakinput.setTextColor(textcolor);
		editinput.setTextColor(White);
		if (!isadd) {
			delete.setVisibility(View.VISIBLE);
		} else {
			GSUtil.showkeyboard(this);
		}
		if (bottom.getVisibility() == View.VISIBLE) {
			bottom.setVisibility(View.GONE);
			hint.setVisibility(View.GONE);
		}
		content.setCursorVisible(true);
		content.setSelection(content.length());
		content.setGravity(Gravity.TOP);
		content.setHint(R.string.input_command);
	}

	/**
	 * Shown when a name already exists: "sure" opens that command's screen with spaces removed
	 * from the name and closes this one, and "cancel" only closes the dialog.
	 */
	protected void dialog(final String order, String title) {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(title);
		builder.setTitle(R.string.dialog_title);
		builder.setPositiveButton(R.string.sure,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AddCommandActivity.this,
								VoiceCommandControlsActivity.class);
						intent.putExtra("order", GSUtil.removeAllSpace(order));
						startActivity(intent);
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		builder.show();
	}

	private String owner;
	private Command command;
	private Controller controller;
	private boolean isadd;
	private Button delete;
	private LinearLayout discern;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean dispatchTouchEvent;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (GSUtil.isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				content.requestFocus();
			}
			dispatchTouchEvent = super.dispatchTouchEvent(ev);
		} else {
			// Other events go to the window first and reach onTouchEvent only if no view used
			// them, which is how a release outside the button still stops recording.
			dispatchTouchEvent = getWindow().superDispatchTouchEvent(ev) ? true
					: onTouchEvent(ev);
		}
		return dispatchTouchEvent;
	}

	private MessageReceiver receiver;
	private CustomDialog customdialog;

	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.sso")) {
			// A missing or 0 resource id falls back to R.string.hints for the title and
			// R.string.loggedinother for the message.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// The dialog is built once and reused, so later broadcasts show the title and message
			// of the first one.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid,
						this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}

	}

	private DeleteDialog deletedialog;

	// 为弹出窗口实现监听类
	private View.OnClickListener OnClick = new View.OnClickListener() {

		// Deletes every row with the command's current name for this controller, then closes the
		// dialog and the screen.
		public void onClick(View v) {
			DataSupport
					.deleteAll(
							Command.class,
							"ordername=? and controller_id=?",
							command.getOrdername(),
							controller.getId() + "");
			deletedialog.dismiss();
			finish();
		}
	};
	private int textcolor;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered only once, and nulled so a second call skips it.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		if (myRecognizer != null) {
			// Any running session is cancelled before the recognizer is released.
			myRecognizer.cancel();
			myRecognizer.release();
		}
		ActivitysManager.removeActivity(this);
	}
}
