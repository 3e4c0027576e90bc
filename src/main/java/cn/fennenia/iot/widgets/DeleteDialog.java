/*
 * Inflates a full-width bottom popup that shows a message from a string resource. The delete
 * button goes to the caller's listener, and cancel dismisses the popup itself.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fennenia.iot.R;

/**
 * 底部弹出的删除确认框：提示文字为 msgResId，删除按钮 R.id.pop_delete 交给 listener，取消按钮关闭弹框。
 */
public class DeleteDialog extends PopupWindow {

	public DeleteDialog(Context context, View.OnClickListener listener, int msgResId) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.deletedialog, null);
		((TextView) view.findViewById(R.id.del_msg)).setText(msgResId);
		// This code never dismisses on delete, so closing the popup after a delete is up to the
		// listener.
		view.findViewById(R.id.pop_delete).setOnClickListener(listener);
		view.findViewById(R.id.pop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable, together with the background set below, let a tap
		// outside or the back key close the popup.
		setFocusable(true);
		setOutsideTouchable(true);
		setAnimationStyle(R.style.AnimBottom);
		// 半透明背景，点击弹框外关闭
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
