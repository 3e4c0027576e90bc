/*
 * Detects the soft keyboard by watching each global layout of a root view. The root height is
 * compared with the visible window frame, and only changes between the open and closed states are
 * reported to the registered listeners. The helper registers itself in the constructor and has no
 * way to unregister.
 */
package cn.fennenia.iot.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * 监听软键盘的弹出和收起：根视图每次全局布局时，比较根视图高度与窗口可见区域高度，
 * 差值超过根视图高度的四分之一就认为键盘已弹出。
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface SoftKeyboardStateListener {
		void onSoftKeyboardOpened(int keyboardHeightInPx);

		void onSoftKeyboardClosed();
	}

	private final List<SoftKeyboardStateListener> listeners = new LinkedList<SoftKeyboardStateListener>();
	private final View activityRootView;
	/**
	 * Starts false, so a keyboard that is already open is reported on the first layout.
	 */
	private boolean isSoftKeyboardOpened;

	public SoftKeyboardStateHelper(View activityRootView) {
		this.activityRootView = activityRootView;
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		// r 为窗口中没有被键盘等挡住的区域
		activityRootView.getWindowVisibleDisplayFrame(r);
		int rootHeight = activityRootView.getRootView().getHeight();
		// Example: a root of 1920px and a visible frame 1000px high give a difference of 920,
		// which is above 480. That counts as open, and 920 is passed as the keyboard height.
		int heightDiff = rootHeight - (r.bottom - r.top);
		// Only a change of state notifies, so repeated layouts with the keyboard open do not send
		// onSoftKeyboardOpened again.
		if (!isSoftKeyboardOpened && heightDiff > rootHeight / 4) {
			isSoftKeyboardOpened = true;
			notifyOnSoftKeyboardOpened(heightDiff);
		} else if (isSoftKeyboardOpened && heightDiff <= rootHeight / 4) {
			isSoftKeyboardOpened = false;
			notifyOnSoftKeyboardClosed();
		}
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
		// Duplicates and nulls are accepted; nulls are skipped when notifying.
		listeners.add(listener);
	}

	private void notifyOnSoftKeyboardOpened(int keyboardHeightInPx) {
		for (SoftKeyboardStateListener listener : listeners) {
			if (listener != null) {
				listener.onSoftKeyboardOpened(keyboardHeightInPx);
			}
		}
	}

	private void notifyOnSoftKeyboardClosed() {
		for (SoftKeyboardStateListener listener : listeners) {
			if (listener != null) {
				listener.onSoftKeyboardClosed();
			}
		}
	}
}
