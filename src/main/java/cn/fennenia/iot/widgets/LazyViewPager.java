/*
 * Hosts pages from a PagerAdapter as children placed side by side at multiples of the view width,
 * so only the current page is on screen. mItems records each built page's object and position.
 * populate keeps mItems in step with mCurItem and mOffscreenPageLimit by destroying pages outside
 * that window and instantiating missing ones. Page changes come from setCurrentItem, from a swipe
 * handled in the touch methods, or from dataSetChanged; each path ends in populate and
 * requestLayout. Because populate needs a window token, the first pages are built in onMeasure
 * after attachment.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 简化的ViewPager：一次显示一页，默认不预加载左右页（setOffscreenPageLimit 可以为0）。
 * 页面由 PagerAdapter 的 instantiateItem/destroyItem 建立和销毁，isViewFromObject 找到页面对应的子View。
 * 左右滑动超过宽度的六分之一时翻到相邻页（无动画）；setCurrentItem 直接跳页。
 */
public class LazyViewPager extends ViewGroup {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	private static final int DEFAULT_OFFSCREEN_PAGES = 0;

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	/**
	 * Pairs the object returned by instantiateItem with the adapter position it was built for;
	 * dataSetChanged updates the position in place when the adapter reports a move.
	 */
	static class ItemInfo {
		Object object;
		int position;
	}

	private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
	private PagerAdapter mAdapter;
	/**
	 * Index of the page shown; setCurrentItemInternal and dataSetChanged clamp it to 0..count-1,
	 * and never below 0.
	 */
	private int mCurItem;
	private int mOffscreenPageLimit = DEFAULT_OFFSCREEN_PAGES;
	private OnPageChangeListener mOnPageChangeListener;
	private DataSetObserver mObserver;
	// 布局过程中加入的子View用addViewInLayout
	private boolean mInLayout;

	private int mScrollState = SCROLL_STATE_IDLE;
	private int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mIsBeingDragged;

	public LazyViewPager(Context context) {
		this(context, null);
	}

	public LazyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			mAdapter.startUpdate(this);
			// Old pages are destroyed through the old adapter, inside an update batch, before the
			// new adapter is attached.
			for (ItemInfo ii : mItems) {
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
			mAdapter.finishUpdate(this);
			mItems.clear();
			removeAllViews();
			mCurItem = 0;
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			// One observer is reused across adapters; both a change and an invalidation lead to
			// dataSetChanged.
			if (mObserver == null) {
				mObserver = new DataSetObserver() {
					@Override
					public void onChanged() {
						dataSetChanged();
					}

					@Override
					public void onInvalidated() {
						dataSetChanged();
					}
				};
			}
			mAdapter.registerDataSetObserver(mObserver);
			populate();
		}
		requestLayout();
	}

	public PagerAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	public void setOffscreenPageLimit(int limit) {
		// A negative limit is treated as 0; an unchanged limit skips the repopulate.
		if (limit < 0) {
			limit = 0;
		}
		if (limit != mOffscreenPageLimit) {
			mOffscreenPageLimit = limit;
			populate();
		}
	}

	public int getOffscreenPageLimit() {
		return mOffscreenPageLimit;
	}

	public void setCurrentItem(int item) {
		setCurrentItemInternal(item);
	}

	/**
	 * 不做滑动动画，smoothScroll 只为与 ViewPager 同形
	 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		setCurrentItemInternal(item);
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	private void setCurrentItemInternal(int item) {
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			return;
		}
		if (item < 0) {
			item = 0;
		} else if (item >= mAdapter.getCount()) {
			item = mAdapter.getCount() - 1;
		}
		// Selecting the current page again returns early unless no pages exist yet, so a first
		// call still builds them without firing onPageSelected.
		if (item == mCurItem && !mItems.isEmpty()) {
			return;
		}
		boolean dispatchSelected = item != mCurItem;
		mCurItem = item;
		populate();
		requestLayout();
		if (mOnPageChangeListener != null) {
			if (dispatchSelected) {
				mOnPageChangeListener.onPageSelected(item);
			}
			// onPageScrolled is sent with zero offset even when the page did not change.
			mOnPageChangeListener.onPageScrolled(item, 0, 0);
		}
	}

	/**
	 * Asks the adapter for each live page's new position. POSITION_UNCHANGED keeps the page,
	 * POSITION_NONE destroys it, and any other value moves it, carrying mCurItem along if the
	 * current page moved. Example: the current page at 2 reported at 4 makes mCurItem 4, then
	 * clamped to count-1.
	 */
	private void dataSetChanged() {
		int count = mAdapter.getCount();
		int newCurrItem = mCurItem;
		boolean updating = false;
		for (int i = 0; i < mItems.size(); i++) {
			ItemInfo ii = mItems.get(i);
			int newPos = mAdapter.getItemPosition(ii.object);
			if (newPos == PagerAdapter.POSITION_UNCHANGED) {
				continue;
			}
			if (!updating) {
				mAdapter.startUpdate(this);
				updating = true;
			}
			if (newPos == PagerAdapter.POSITION_NONE) {
				mItems.remove(i);
				// Removing by index while iterating needs i--, or the next entry would be skipped.
				i--;
				mAdapter.destroyItem(this, ii.position, ii.object);
			} else if (ii.position != newPos) {
				if (ii.position == mCurItem) {
					newCurrItem = newPos;
				}
				ii.position = newPos;
			}
		}
		if (updating) {
			mAdapter.finishUpdate(this);
		}
		if (newCurrItem >= count) {
			newCurrItem = count - 1;
		}
		// With an empty adapter count-1 is -1, so the max keeps mCurItem at 0.
		mCurItem = Math.max(0, newCurrItem);
		populate();
		requestLayout();
	}

	/**
	 * 建立当前页（及 offscreenPageLimit 范围内的页），销毁范围外的页。
	 * 未挂到窗口时先不做，等 onMeasure 再做。
	 */
	void populate() {
		if (mAdapter == null || getWindowToken() == null) {
			return;
		}
		mAdapter.startUpdate(this);
		int count = mAdapter.getCount();
		// Example: mCurItem 3, limit 1 and count 10 give pages 2..4; with the default limit 0,
		// only page 3 exists.
		int start = Math.max(0, mCurItem - mOffscreenPageLimit);
		int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
		for (int i = 0; i < mItems.size(); i++) {
			ItemInfo ii = mItems.get(i);
			if (ii.position < start || ii.position > end) {
				mItems.remove(i);
				i--;
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
		}
		for (int position = start; position <= end; position++) {
			if (infoForPosition(position) == null) {
				ItemInfo ii = new ItemInfo();
				ii.position = position;
				ii.object = mAdapter.instantiateItem(this, position);
				mItems.add(ii);
			}
		}
		ItemInfo cur = infoForPosition(mCurItem);
		// Set after the pages are created, so the current page's object is found whenever it
		// exists.
		mAdapter.setPrimaryItem(this, mCurItem, cur != null ? cur.object : null);
		mAdapter.finishUpdate(this);
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : mItems) {
			if (ii.position == position) {
				return ii;
			}
		}
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : mItems) {
			// Children are matched to pages through isViewFromObject, because instantiateItem may
			// return any object.
			if (mAdapter.isViewFromObject(child, ii.object)) {
				return ii;
			}
		}
		return null;
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		// Pages that the adapter adds during populate in onMeasure go in through addViewInLayout,
		// so no fresh layout request is made mid-measure.
		if (mInLayout) {
			addViewInLayout(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A layout pass after attachment lets onMeasure run populate now that a window token
		// exists.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		mInLayout = true;
		populate();
		mInLayout = false;
		int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(widthSpec, heightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE || mAdapter == null) {
				continue;
			}
			ItemInfo ii = infoForChild(child);
			// 其他页排在当前页左右，落在可见范围之外
			int offset = ii == null ? 0 : (ii.position - mCurItem) * width;
			int left = getPaddingLeft() + offset;
			int top = getPaddingTop();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Interception starts only after checkStartDrag sees a horizontal drag, so taps and
		// vertical moves stay with the pages.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages the view declines the gesture at down, so the later events go elsewhere.
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				checkStartDrag(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				float dx = ev.getX() - mDownX;
				// Example: width 1080 gives a threshold of 180 px (integer division). A leftward
				// swipe (negative dx) goes to the next page and a rightward one to the previous,
				// clamped at both ends.
				if (Math.abs(dx) > getWidth() / 6) {
					setCurrentItemInternal(dx < 0 ? mCurItem + 1 : mCurItem - 1);
				}
				setScrollState(SCROLL_STATE_IDLE);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				setScrollState(SCROLL_STATE_IDLE);
			}
			break;
		}
		return true;
	}

	// 横向移动超过 touchSlop 且大于纵向移动时开始拖动
	private void checkStartDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		if (dx > mTouchSlop && dx > dy) {
			mIsBeingDragged = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			setScrollState(SCROLL_STATE_DRAGGING);
		}
	}

	private void setScrollState(int state) {
		// The listener hears only real state transitions.
		if (mScrollState == state) {
			return;
		}
		mScrollState = state;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(state);
		}
	}
}
