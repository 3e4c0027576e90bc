/*
 * Builds a popup anchored at the bottom with a list bound to the caller's adapter and item-click
 * listener. What happens when an item is chosen, including any dismissal, is left to that
 * listener. The cancel button always dismisses the popup.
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

import cn.fennenia.iot.R;

/**
 * 底部弹出的单选列表（权限、布防方式、网络类型、加密方式等），选中由 itemClick 处理并关闭弹框；
 * 取消按钮关闭弹框，再通知 listener（可为 null）。
 */
public class PermissionDialog extends PopupWindow {

	public PermissionDialog(Context context, final View.OnClickListener listener,
			AdapterView.OnItemClickListener itemClick, BaseAdapter adapter) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.permissiondialog, null);
		ListView list = (ListView) view.findViewById(R.id.pms_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClick);
		// Cancel dismisses the popup first and only then forwards the click, so listener may be
		// null.
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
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
