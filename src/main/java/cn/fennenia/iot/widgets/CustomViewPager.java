/*
 * Wraps LazyViewPager with a noScroll flag; while it is set, both touch hooks return false, so no
 * swipe can start a page change.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以禁止左右滑动的 LazyViewPager（setNoScroll(true) 后只能用 setCurrentItem 换页）。
 */
public class CustomViewPager extends LazyViewPager {

	private boolean noScroll = false;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (noScroll) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not intercepting also leaves the whole touch stream to the child pages.
		if (noScroll) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
