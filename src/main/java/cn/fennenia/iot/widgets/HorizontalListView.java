/*
 * Lays out every adapter item side by side on each layout pass. Horizontal scrolling is faked by
 * shifting all children left by mScrollX, which is clamped to mMaxScrollX, derived from the total
 * content width. A GestureDetector fed from dispatchTouchEvent updates mScrollX on drags and turns
 * single taps into item clicks by hit-testing the children. Adapter changes trigger a new layout
 * through the observer, and invalidation or a new adapter also resets the scroll to zero.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向排列的列表：所有项从左到右排开（项数少，全部建出来），内容比控件宽时可以左右拖动，
 * 点一项时回调 OnItemClickListener。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	// 内容向左滚过的距离
	private int mScrollX;
	/**
	 * Largest valid mScrollX, recomputed in onLayout; it is 0 when the content fits.
	 */
	private int mMaxScrollX;
	private GestureDetector mGesture;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mScrollX = 0;
			removeAllViewsInLayout();
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mScrollX = 0;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * 把第 position 项滚到左边
	 */
	@Override
	public void setSelection(int position) {
		View child = getChildAt(position);
		if (child != null) {
			// The child index equals the adapter position because onLayout adds every item in
			// order. Example: child left 150, mScrollX 40 and padding 10 give 180, which is then
			// clamped to mMaxScrollX.
			mScrollX = Math.max(0, Math.min(mMaxScrollX, child.getLeft() + mScrollX - getPaddingLeft()));
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				|| mAdapter == null || mAdapter.getCount() == 0) {
			// An exact height spec or an empty adapter takes the standard size without consulting
			// any item.
			height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		} else {
			// 高度取第一项的高度
			View child = mAdapter.getView(0, getChildAt(0), this);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = resolveSize(child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(),
					heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are rebuilt on every pass: the current ones are collected, detached, and
		// offered back to getView as convert views.
		super.onLayout(changed, left, top, right, bottom);
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		int childHeight = bottom - top - getPaddingTop() - getPaddingBottom();
		int contentWidth = 0;
		int count = mAdapter.getCount();
		for (int position = 0; position < count; position++) {
			// Reuse is by index, so each position gets back the view it had on the last pass.
			View convert = position < old.size() ? old.get(position) : null;
			View child = mAdapter.getView(position, convert, this);
			LayoutParams lp = getItemLayoutParams(child);
			addViewInLayout(child, -1, lp, true);
			int widthSpec = lp.width >= 0
					? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec = lp.height >= 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(Math.max(0, childHeight),
							lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			child.measure(widthSpec, heightSpec);
			contentWidth += child.getMeasuredWidth();
		}
		int visibleWidth = right - left - getPaddingLeft() - getPaddingRight();
		// Example: three items of 120 (360 in all) in a 300-wide visible area give mMaxScrollX 60;
		// content that fits gives 0.
		mMaxScrollX = Math.max(0, contentWidth - visibleWidth);
		mScrollX = Math.max(0, Math.min(mMaxScrollX, mScrollX));
		// Children start at the left padding, shifted left by the scroll amount, so items scrolled
		// out of view get a negative x.
		int x = getPaddingLeft() - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	private LayoutParams getItemLayoutParams(View child) {
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		return lp;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Every event goes both to the children and to the gesture detector, so children still get
		// touches while the list scrolls.
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down is required for the detector to report the later scroll and
			// tap events.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is positive when the finger moves left; that raises mScrollX and moves the
			// content left.
			int newScrollX = Math.max(0, Math.min(mMaxScrollX, mScrollX + (int) distanceX));
			if (newScrollX != mScrollX) {
				mScrollX = newScrollX;
				// Once content actually moves, the parent is asked not to intercept the rest of
				// the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				requestLayout();
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Rect rect = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(rect);
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					// The child index is passed as the position, matching the order in which
					// onLayout added the items.
					performItemClick(child, i, mAdapter.getItemId(i));
					break;
				}
			}
			return true;
		}
	};
}
