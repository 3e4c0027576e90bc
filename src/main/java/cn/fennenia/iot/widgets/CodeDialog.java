/*
 * Dialog for entering a verification code in two modes chosen by flag. With flag true it shows the
 * voice-code row and forwards img_code clicks to the listener. With flag false it hides that row
 * and loads a captcha image on a background thread, reloading it on each tap of the image. The OK
 * button always goes to the listener, and the dialog closes itself only on cancel.
 */
package cn.fennenia.iot.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.ui.RegisterActivity;
import cn.fennenia.iot.util.GSUtil;

/**
 * 输入验证码的对话框。
 * flag 为 true（解绑控制器）：验证码由控制器下发，R.id.img_code 重新获取，交给监听者处理；
 * flag 为 false（注册/找回密码，短信验证码要求图形验证码时）：显示从网站取得的验证码图片，点击图片刷新。
 * 确定按钮 R.id.codeDialogOK 交给 LeaveCodeDialogListener，取消 R.id.btn_cancle 关闭对话框。
 */
public class CodeDialog extends Dialog {

	public interface LeaveCodeDialogListener {
		void onClick(View v);
	}

	/** 图形验证码地址，按设备标识（与 SendSMSCode 的 devtoken 相同）区分 */
	private static final String captchaUrl = "http://api.vendor.example/iot.ashx?method=GetCaptcha&devtoken=";

	private Context context;
	private EditText edt_code;
	private ImageView img_codeRefresh;

	public CodeDialog(Context context, final LeaveCodeDialogListener listener, boolean flag) {
		super(context, R.style.AlertDailog);
		this.context = context;
		setContentView(R.layout.codedialoglayout);
		edt_code = (EditText) findViewById(R.id.edt_code);
		img_codeRefresh = (ImageView) findViewById(R.id.img_codeRefresh);
		View rl_voice_code = findViewById(R.id.rl_voice_code);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		};
		findViewById(R.id.codeDialogOK).setOnClickListener(click);
		findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		if (flag) {
			img_codeRefresh.setVisibility(View.GONE);
			rl_voice_code.setVisibility(View.VISIBLE);
			findViewById(R.id.img_code).setOnClickListener(click);
		} else {
			rl_voice_code.setVisibility(View.GONE);
			img_codeRefresh.setVisibility(View.VISIBLE);
			img_codeRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshCode();
				}
			});
			// The first captcha is requested as soon as the dialog is built.
			refreshCode();
		}
	}

	public String getInputCode() {
		return edt_code.getText().toString();
	}

	public void resetInput() {
		edt_code.setText("");
	}

	/**
	 * 重新取图形验证码（注册页面）
	 */
	public void refreshCode() {
		// A new request is made on each call, each on its own thread; the image shown is whichever
		// reply arrives last.
		final String url = captchaUrl + GSUtil.getUniversalID(context);
		new Thread() {
			@Override
			public void run() {
				// The loader is a RegisterActivity method, so in this mode the context given to
				// the constructor must be a RegisterActivity, as this cast requires.
				final Bitmap bmp = ((RegisterActivity) context).getURLimage(url);
				// post hands the bitmap back to the view's UI thread, where views may be changed.
				img_codeRefresh.post(new Runnable() {
					@Override
					public void run() {
						img_codeRefresh.setImageBitmap(bmp);
					}
				});
			}
		}.start();
	}
}
