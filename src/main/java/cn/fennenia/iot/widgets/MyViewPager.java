/*
 * Adds no behavior to LazyViewPager; both constructors only pass their arguments through, so it
 * pages exactly like its superclass.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 守护页中间的子页面翻页控件（R.id.child_vp），行为同 LazyViewPager。
 */
public class MyViewPager extends LazyViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
