/*
 * Full-screen PopupWindow that inflates the wake-up help layout over a dimmed background and
 * dismisses itself when the tip_ok view is clicked; the caller still has to show it.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.fennenia.iot.R;

/**
 * 语音唤醒页面的帮助提示（居中弹出），R.id.tip_ok 关闭。
 */
public class WakeupTipFragment extends PopupWindow {

	public WakeupTipFragment(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.wakeup_help, null);
		view.findViewById(R.id.tip_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Being focusable with a background drawable set lets the popup take key input, so the
		// back key can dismiss it.
		setFocusable(true);
		// Translucent black that dims the screen behind the help content.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
