/*
 * Builds a popup anchored at the bottom with a title and a list bound to the caller's adapter and
 * item-click listener. Passing a null listener leaves the items without a click action. The only
 * dismissal the popup wires itself is the cancel button, plus outside touches.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fennenia.iot.R;

/**
 * 底部弹出的选择框（选择设备/单元/操作/语音匹配结果）：标题 + 列表，选中由 itemClick 处理（可为 null），
 * 取消按钮关闭弹框。
 */
public class SelectDeviceDialog extends PopupWindow {

	public SelectDeviceDialog(Context context, AdapterView.OnItemClickListener itemClick,
			BaseAdapter adapter, String title) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.selectdialog, null);
		((TextView) view.findViewById(R.id.pop_title)).setText(title);
		ListView list = (ListView) view.findViewById(R.id.tablist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClick);
		// Cancel only dismisses the popup and has no callback, so the caller is not told that the
		// popup was closed this way.
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setAnimationStyle(R.style.AnimBottom);
		// A dark, semi-transparent background; a background is what lets outside touches dismiss
		// the popup.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
