/*
 * Runs the phone registration and password reset screen; the "type" intent extra "forgetpwd" picks
 * reset, and any other value acts as registration. Tapping get-code sends an SMS request with
 * captcha "0", and the server result arrives in OnResult. OnResult turns each (method, code) pair
 * into a numbered message for handle, and handle shows the captcha dialog, the 60 second
 * countdown, toasts, or finishes the activity. The dialog's OK resends the request with the typed
 * captcha and sets hasgetcode, which changes how a later 11017 result is read. The register button
 * checks the fields, then sends RegMobileUser or ResetPWD with the MD5 of the password.
 */
package cn.fennenia.iot.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CodeDialog;
import cn.fennenia.iot.widgets.CodeDialog.LeaveCodeDialogListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * 注册/修改密码页面
 * 
 */
public class RegisterActivity extends BaseActivity implements OnClickListener,
		WebListener, LeaveCodeDialogListener {
	private TextView title;
	private EditText phoneNumber; // 手机号
	private EditText password; // 密码
	private EditText comfirmPassword; // 确认密码
	private EditText verificationCode; // 验证码

	private TextView getCode;
	private TextView back;
	private Button register; // 注册按钮

	private WebService wservice;
	private CodeDialog codeDialog;

	/**
	 * Set true just before a typed captcha is sent; OnResult then reads an 11017 SendSMSCode
	 * result as a wrong captcha (message 6) instead of a request to show the dialog, and sets it
	 * back to false.
	 */
	private boolean hasgetcode = false;

	private String type = "register"; // 修改密码的时候不一样

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register);
		super.onCreate(savedInstanceState);
		initViews();
		// Overwrites the "register" default; only the exact value "forgetpwd" changes titles,
		// hints and request names.
		type = getIntent().getStringExtra("type");
		if (type.equals("forgetpwd")) {
			title.setText("密码重置");
			phoneNumber.setHint("请输入手机号");
			password.setHint("请输入新密码");
			comfirmPassword.setHint("请再次输入新密码");
			register.setText("立 即 重 置");
		}
		wservice = new WebService();
		// Passes this activity, a WebListener, to the service, so its request results come back
		// through OnResult and the other callbacks below.
		wservice.setweb(this);
	}

	/**
	 * 页面初始化控件
	 */
	private void initViews() {
		title = (TextView) findViewById(R.id.title);
		phoneNumber = (EditText) findViewById(R.id.edt_register_number);
		password = (EditText) findViewById(R.id.edt_register_password);
		comfirmPassword = (EditText) findViewById(R.id.edt_register_password_comfirm);
		verificationCode = (EditText) findViewById(R.id.edt_verification_code);
		register = (Button) findViewById(R.id.btn_register);
		getCode = (TextView) findViewById(R.id.txt_getcode);
		back = (TextView) findViewById(R.id.back);

		register.setOnClickListener(this);
		back.setOnClickListener(this);
		getCode.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.txt_getcode:
			if (!GSUtil.isMobileNO(phoneNumber.getText().toString())) {
				GSUtil.showToast(getApplicationContext(), "请输入正确的手机号码",
						Toast.LENGTH_SHORT, 2, 1);
				break;
			}
			// The method name must be set before sendSMS, since sendSMS only builds parameters and
			// the request uses whatever method was set last.
			wservice.setMethod("SendSMSCode");
			// The first request sends captcha "0"; a server answer of 11017 then makes handle open
			// the captcha dialog.
			if (type.equals("forgetpwd"))
				sendSMS("0", "ResetPWD");
			else
				sendSMS("0", "RegMobileUser");

			break;
		case R.id.btn_register:
			String number = phoneNumber.getText().toString();
			String pwd = password.getText().toString();
			String com_pwd = comfirmPassword.getText().toString();
			String code = verificationCode.getText().toString();
			if (number.isEmpty()) {
				GSUtil.showToast(getApplicationContext(), "手机号码不能为空",
						Toast.LENGTH_SHORT, 2, 1);
				break;
			}
			if (!GSUtil.isMobileNO(number)) {
				GSUtil.showToast(getApplicationContext(), "手机号码不正确",
						Toast.LENGTH_SHORT, 2, 1);
				break;
			}
			if (pwd.isEmpty()) {
				GSUtil.showToast(getApplicationContext(), "密码不能为空",
						Toast.LENGTH_SHORT, 2, 1);
				break;
			}
			// An empty confirmation and a mismatch both produce the same "passwords differ"
			// message.
			if (com_pwd.isEmpty() || !pwd.equals(com_pwd)) {
				GSUtil.showToast(getApplicationContext(), "两次输入的密码不同",
						Toast.LENGTH_SHORT, 2, 1);
				break;
			}
			if (code.isEmpty()) {
				GSUtil.showToast(getApplicationContext(), "验证码不能为空",
						Toast.LENGTH_SHORT, 2, 1);
				break;
			}
			if (type.equals("forgetpwd"))
				wservice.setMethod("ResetPWD");
			else
				wservice.setMethod("RegMobileUser");

			// The same parameter set serves both registration and reset; username is left empty
			// and only the MD5 of the password is sent, never the plain text.
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("username", "");
			paramMap.put("mobile", number);
			paramMap.put("smscode", code);
			paramMap.put("newpwd", EncodeHelper.md5(pwd));
			paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
			wservice.request(paramMap);
			break;
		case R.id.codeDialogOK:
			// The typed captcha is lowercased before sending, so "AbC1" goes out as "abc1".
			String inputCode = codeDialog.getInputCode().toLowerCase();
			if (inputCode.equals(""))
				GSUtil.showToast(getApplicationContext(), "请输入验证码",
						Toast.LENGTH_SHORT, 2, 1);
			else {
				hasgetcode = true;
				if (type.equals("forgetpwd"))
					sendSMS(inputCode, "ResetPWD");
				else
					sendSMS(inputCode, "RegMobileUser");
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its ticks no longer update getCode after the activity is
		// destroyed.
		timer.cancel();
	}

	/**
	 * 验证码重新获取倒计时
	 */
	CountDownTimer timer = new CountDownTimer((60 * 1000), 1000) {

		// Runs once a second for 60 seconds; the whole seconds left are shown by integer division,
		// so 59400 ms shows as 59.
		@Override
		public void onTick(long millisUntilFinished) {
			getCode.setTextColor(getResources().getColor(R.color.setlinecolor));
			getCode.setText("重新获取(" + millisUntilFinished / 1000 + ")");
		}

		@Override
		public void onFinish() {
			// getCode is re-enabled only here, or by a wrong captcha (message 6), after message 4
			// disabled it.
			getCode.setEnabled(true);
			getCode.setTextColor(getResources().getColor(R.color.textcolor));
			getCode.setText("获取验证码");
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The dialog is built once, can't be dismissed by back, and is reused later with
				// its input cleared.
				if (codeDialog == null) {
					codeDialog = new CodeDialog(RegisterActivity.this,
							RegisterActivity.this, false);
					codeDialog.setCancelable(false);
				} else
					codeDialog.resetInput();
				codeDialog.show();
				break;
			case 2:
				GSUtil.showToast(RegisterActivity.this, "验证次数上限，明天再试",
						-1, 2, 0);

				break;
			case 3:
				GSUtil.showToast(RegisterActivity.this, "请求过于频繁，请60秒后再试",
						-1, 2, 0);
				break;
			// SMS sent: closes the dialog and locks getCode until the countdown finishes.
			case 4:
				codeDialog.cancel();
				codeDialog.dismiss();
				getCode.setEnabled(false);
				timer.start();
				break;
			case 5:
				GSUtil.showToast(RegisterActivity.this, "该号码已注册，可直接登录",
						-1, 2, 0);
				break;
			// Wrong captcha: clears the input, loads a new captcha image and lets the user ask
			// again.
			case 6:
				if (codeDialog != null)
					codeDialog.resetInput();
				GSUtil.showToast(RegisterActivity.this, "验证码错误",
						-1, 2, 0);
				if (codeDialog != null)
					codeDialog.refreshCode();
				getCode.setEnabled(true);
				break;
			case 7:
				GSUtil.showToast(RegisterActivity.this, "注册成功",
						-1, 2, 0);
				// May be null when the server returned no new account name; result code 111
				// carries it back to the caller.
				String newUser = (String) msg.obj;
				Intent data = new Intent();
				data.putExtra("username", newUser);
				setResult(111, data);
				finish();
				break;
			case 8:
				GSUtil.showToast(RegisterActivity.this, "密码重置成功",
						-1, 2, 0);
				finish();
				break;
			case 9:
				GSUtil.showToast(RegisterActivity.this, "该号码未注册，请检查号码",
						-1, 2, 0);
				break;
			default:
				// Only the fallback branch of OnResult sends an unlisted number (999), and it
				// always puts the Integer result code in obj.
				int code = (Integer) msg.obj;
				GSUtil.showToast(RegisterActivity.this, "失败,错误码：" + code,
						-1, 2, 0);
				break;
			}
		}
	};

	/**
	 * These three callbacks are empty because this screen only uses OnResult.
	 */
	@Override
	public void OnWebJids(String method, List<String> jids) {

	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {

	}

	@Override
	public void OnWebUserState(int mod) {

	}

	@Override
	public void OnResult(String method, int code) {
		// The SendSMSCode branches match method and code exactly; any pair not listed falls
		// through to message 999.
		if (method.equals("SendSMSCode") && code == 11017) {
			if (!hasgetcode) {
				Message msg = new Message();
				msg.what = 1;
				handle.sendMessage(msg);
			} else {
				hasgetcode = false;
				Message msg = new Message();
				msg.what = 6;
				handle.sendMessage(msg);
			}
		} else if (method.equals("SendSMSCode") && code == 11003) {
			Message msg = new Message();
			msg.what = 9;
			handle.sendMessage(msg);
		} else if (method.equals("SendSMSCode") && code == 11013) {
			Message msg = new Message();
			msg.what = 2;
			handle.sendMessage(msg);
		} else if (method.equals("SendSMSCode") && code == 11007) {
			Message msg = new Message();
			msg.what = 3;
			handle.sendMessage(msg);
		} else if (method.equals("SendSMSCode") && code == 0) {
			hasgetcode = false;
			Message msg = new Message();
			msg.what = 4;
			handle.sendMessage(msg);
		} else if (method.equals("SendSMSCode") && code == 11004) {
			Message msg = new Message();
			msg.what = 5;
			handle.sendMessage(msg);
		} else if (method.startsWith("RegMobileUser") && code == 0) {
			String[] parts = method.split("_");
			Message msg = new Message();
			msg.what = 7;
			if (parts.length > 1)// 有新账号返回
				msg.obj = parts[1];
			handle.sendMessage(msg);
		} else if (method.equals("RegMobileUser") && code == 11008) {
			// 此结果不作处理
		} else if (method.equals("ResetPWD") && code == 0) {
			Message msg = new Message();
			msg.what = 8;
			handle.sendMessage(msg);
		} else if (method.startsWith("ResetPWD") && code == 11017) {
			Message msg = new Message();
			msg.what = 6;
			handle.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = 999;
			msg.obj = code;
			handle.sendMessage(msg);
		}
	}

	/**
	 * 从网址加载图片
	 * 
	 * @param strurl 图片地址
	 * @return 图片，失败时为 null
	 */
	public Bitmap getURLimage(String strurl) {
		// Returns null when the address is bad, connecting fails, or the data can't be decoded;
		// exceptions are only printed.
		Bitmap bmp = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL myurl = new URL(strurl);
			conn = (HttpURLConnection) myurl
					.openConnection();
			// The 6 second limit covers only opening the connection; reading the stream has no
			// limit set here.
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();
			is = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed before disconnecting, and each is only touched if it was
			// created.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bmp;
	}

	/**
	 * 发送短信
	 */
	private void sendSMS(String captcha, String purpose) {
		// Sends the mobile number as currently typed, together with the purpose name that selects
		// registration or reset on the server.
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("username", "");
		paramMap.put("purpose", purpose);
		paramMap.put("mobile", phoneNumber.getText().toString());
		paramMap.put("captcha", captcha);
		paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
		wservice.request(paramMap);
	}

}
