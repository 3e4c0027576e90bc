/*
 * Uses the same bottom popup setup as DeleteDialog, but the title is a device name string. Two
 * action buttons share one caller listener, which tells them apart by the clicked view's id.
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
 * 底部弹出的设备操作框：标题为 name，两个按钮 R.id.deleteDevice、R.id.hideDevice 交给 listener
 * （各页面自行决定其含义），取消按钮关闭弹框。
 */
public class DeviceDeleteDialog extends PopupWindow {

	public DeviceDeleteDialog(Context context, View.OnClickListener listener, String name) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.device_delete_dialog, null);
		((TextView) view.findViewById(R.id.dialogTitle)).setText(name);
		view.findViewById(R.id.deleteDevice).setOnClickListener(listener);
		// Both buttons get the same listener, so v.getId() is the only way to know which one was
		// pressed.
		view.findViewById(R.id.hideDevice).setOnClickListener(listener);
		view.findViewById(R.id.pop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only cancel dismisses here; neither action button closes the popup.
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setAnimationStyle(R.style.AnimBottom);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
