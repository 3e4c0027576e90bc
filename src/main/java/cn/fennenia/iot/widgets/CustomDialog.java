/*
 * Shows a styled dialog whose title and message come from string resource ids. The OK button's
 * click goes through this class to the caller's LeaveDialogListener. The message id is kept so
 * callers can tell which prompt is on screen.
 */
package cn.fennenia.iot.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.fennenia.iot.R;

/**
 * 通用提示框（多为"账号在别处登录"）：标题和内容取自字符串资源，确定按钮 R.id.btn_ok 的点击交给 LeaveDialogListener。
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

	public interface LeaveDialogListener {
		void onClick(View v);
	}

	private int message;
	private LeaveDialogListener listener;

	public CustomDialog(Context context, int title, int message, LeaveDialogListener listener) {
		super(context, R.style.CustomDialog);
		this.message = message;
		this.listener = listener;
		setContentView(R.layout.customdialoglayout);
		((TextView) findViewById(R.id.dialogtitle)).setText(title);
		((TextView) findViewById(R.id.dialogmessage)).setText(message);
		// The dialog registers itself only on the OK button, so onClick below sees nothing but OK
		// clicks and passes them on unchanged.
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	/**
	 * 内容的字符串资源 id，调用方据此判断是否为 R.string.loggedinother
	 */
	public int getMessage() {
		return message;
	}

	@Override
	public void onClick(View v) {
		listener.onClick(v);
	}
}
