/*
 * Builds a popup anchored at the bottom that shows a title and a single-choice list. The
 * constructor inflates the layout, binds the caller's adapter and item-click listener to the list,
 * and sends both the ok and cancel buttons to one click listener. The caller therefore tells the
 * two buttons apart by view id and must dismiss the popup itself.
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
 * 底部弹出的联动条件选择框（单元、比较条件）：标题 + 单选列表，
 * 确定 R.id.ok 和取消 R.id.cancel 都交给 listener，由调用方关闭弹框。
 */
public class LinkagePopupDialog extends PopupWindow {

	public LinkagePopupDialog(Context context, View.OnClickListener listener,
			AdapterView.OnItemClickListener itemClick, BaseAdapter adapter, String title) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.linkage_popup_layout, null);
		((TextView) view.findViewById(R.id.pop_title)).setText(title);
		ListView list = (ListView) view.findViewById(R.id.tablist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClick);
		view.findViewById(R.id.ok).setOnClickListener(listener);
		view.findViewById(R.id.cancel).setOnClickListener(listener);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key input, and outside-touchable together with the
		// background set below lets a touch outside the content dismiss it.
		setFocusable(true);
		setOutsideTouchable(true);
		setAnimationStyle(R.style.AnimBottom);
		// The dark, semi-transparent background is also what makes the outside-touch dismissal
		// work.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
