/*
 * Adapts SlideActionListView's two hooks to an OnDeleteListioner supplied from outside: the swipe
 * permission check and the collapse callback are both forwarded to it.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.util.AttributeSet;

import cn.fennenia.iot.handler.OnDeleteListioner;

/**
 * 左滑露出操作按钮的ListView，同一时间只开一行（滑动见 SlideActionListView）。
 * 先问 isCandelete(position)，返回false的行不能滑开。有行开着时，点在按钮以外的地方只收起该行并调用onBack()。
 * getScroll() 告诉调用者当前是否有行开着（返回键先收起该行）。
 */
public class DelSlideListView extends SlideActionListView {

	private OnDeleteListioner mOnDeleteListioner;

	public DelSlideListView(Context context) {
		this(context, null);
	}

	public DelSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDeleteListioner(OnDeleteListioner listener) {
		mOnDeleteListioner = listener;
	}

	@Override
	protected boolean isCandelete(int position) {
		// With no listener set, every row counts as not swipeable.
		return mOnDeleteListioner != null && mOnDeleteListioner.isCandelete(position);
	}

	@Override
	protected void onBack() {
		// Without a listener, the collapse notification is simply dropped.
		if (mOnDeleteListioner != null) {
			mOnDeleteListioner.onBack();
		}
	}
}
