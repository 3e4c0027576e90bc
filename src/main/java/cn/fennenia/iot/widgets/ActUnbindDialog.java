/*
 * Dialog with one code field and three buttons. Scan and unbind both go to the caller's
 * LeaveDialogListener, which receives the clicked view so it can tell them apart. The caller reads
 * or fills the field through getInputCode and setInput.
 */
package cn.fennenia.iot.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import cn.fennenia.iot.R;

/**
 * 解绑控制器前输入（或扫码填入）激活码的对话框。
 * 扫码 R.id.scan 和解绑 R.id.btn_delete 交给 LeaveDialogListener，取消 R.id.btn_cancle 关闭对话框。
 */
public class ActUnbindDialog extends Dialog {

	public interface LeaveDialogListener {
		void onClick(View v);
	}

	private EditText edt_code;

	public ActUnbindDialog(Context context, final LeaveDialogListener listener) {
		super(context, R.style.AlertDailog);
		setContentView(R.layout.unbind_dialog_layout);
		edt_code = (EditText) findViewById(R.id.edt_code);
		// The shared listener passes the view on unchanged; the dialog does not close on these
		// buttons, so the caller decides when to dismiss.
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		};
		findViewById(R.id.scan).setOnClickListener(click);
		findViewById(R.id.btn_delete).setOnClickListener(click);
		findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public String getInputCode() {
		// Returns the raw text, which may be empty; it is neither trimmed nor checked.
		return edt_code.getText().toString();
	}

	/**
	 * 扫码得到的激活码填入输入框
	 */
	public void setInput(String code) {
		edt_code.setText(code);
	}

	public void resetInput() {
		edt_code.setText("");
	}
}
