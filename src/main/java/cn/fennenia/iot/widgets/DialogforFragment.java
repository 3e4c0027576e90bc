/*
 * Builds a bottom popup with a title, a list filled by the caller's adapter and a cancel button.
 * Item taps go to the caller's listener. The popup width is copied from the fragment's root view.
 */
package cn.fennenia.iot.widgets;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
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
 * 与 SelectDeviceDialog 相同的选择框，但由 Fragment 创建（横屏视频的语音面板），宽度与该 Fragment 的界面相同，
 * 调用方把它显示在右下角。
 */
public class DialogforFragment extends PopupWindow {

	public DialogforFragment(Fragment fragment, AdapterView.OnItemClickListener itemClick,
			BaseAdapter adapter, String title) {
		super(fragment.getActivity());
		View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.selectdialog, null);
		((TextView) view.findViewById(R.id.pop_title)).setText(title);
		ListView list = (ListView) view.findViewById(R.id.tablist);
		list.setAdapter(adapter);
		// An item tap goes only to the listener; the popup does not dismiss itself.
		list.setOnItemClickListener(itemClick);
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		// The width is read once, here, so fragment.getView() must already exist and be laid out
		// when the constructor runs.
		setWidth(fragment.getView().getWidth());
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setAnimationStyle(R.style.AnimBottom);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
