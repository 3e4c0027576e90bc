/*
 * Handles swipe-to-open rows for a ListView. dispatchTouchEvent records each gesture and
 * shouldStartSlide decides whether it is a leftward horizontal swipe. Once startSlide accepts the
 * row, onTouchEvent scrolls it by the finger's offset and snaps it open or closed on release. The
 * open row, its position and its button width are remembered so a later press outside its buttons
 * closes it and is swallowed. layoutChildren and handleDataChanged close the row when views are
 * recycled or the data changes. Subclasses supply isCandelete to allow a row to open and onBack to
 * hear about taps that closed one.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;

/**
 * DelSlideListView 与 SingleDelSlideListView 共用的左滑部分：左滑露出操作按钮，同一时间只开一行。
 * 行的根布局为横向LinearLayout：第一个子View宽度match_parent，其后的操作按钮（action1、action2等）用固定宽度，
 * 排在行宽之外；左滑时整行scrollTo露出按钮，按钮的点击由adapter处理。
 * 先问子类的 isCandelete(position)，返回false的行不能滑开。有行开着时，点在按钮以外的地方只收起该行并调用onBack()。
 * getScroll() 告诉调用者当前是否有行开着（返回键先收起该行）。
 */
abstract class SlideActionListView extends ListView {

	private ListViewonSingleTapUpListenner mSingleTapUpListenner;

	private int mTouchSlop;
	/**
	 * Press point and row of the current gesture, fixed at ACTION_DOWN and used for every slide
	 * decision until the next press.
	 */
	private float mDownX, mDownY;
	private int mDownPosition = INVALID_POSITION;
	// 本次手势已移动超过touchSlop
	private boolean mMoved;
	// 本次手势是上下滚动，不再滑开行
	private boolean mVertical;
	// 本次手势被吃掉（收起已开的行）
	private boolean mSwallow;

	// 正在滑动的行
	private View mSlideRow;
	private boolean mSliding;
	private int mSlideWidth;
	// 已滑开的行
	private View mOpenRow;
	private int mOpenPosition = INVALID_POSITION;
	private int mOpenWidth;

	SlideActionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// 行能否滑开，问子类的监听
	protected abstract boolean isCandelete(int position);

	// 点在按钮以外收起了开着的行
	protected abstract void onBack();

	public void setSingleTapUpListenner(ListViewonSingleTapUpListenner listener) {
		mSingleTapUpListenner = listener;
	}

	/**
	 * 收起已滑开的行
	 */
	public void deleteItem() {
		if (mOpenRow != null) {
			mOpenRow.scrollTo(0, 0);
		}
		mOpenRow = null;
		mOpenPosition = INVALID_POSITION;
	}

	/**
	 * 是否有行滑开着
	 */
	public boolean getScroll() {
		return mOpenRow != null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		float x = ev.getX();
		float y = ev.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = x;
			mDownY = y;
			mDownPosition = pointToPosition((int) x, (int) y);
			mMoved = false;
			mVertical = false;
			mSwallow = false;
			mSliding = false;
			// A press anywhere except the open row's buttons closes that row. mSwallow then makes
			// the rest of the gesture do nothing, so the tap does not also click a row.
			if (mOpenRow != null && !isInOpenActions(x, y)) {
				deleteItem();
				onBack();
				mSwallow = true;
			}
		}
		if (mSwallow) {
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && !mMoved
				&& (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
			mMoved = true;
		}
		// A release that never passed the touch slop counts as a single tap; a slide sets mMoved,
		// so swipes never report one.
		if (action == MotionEvent.ACTION_UP && !mMoved && !mSliding
				&& mSingleTapUpListenner != null) {
			mSingleTapUpListenner.onSingleTapUp();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 行里的子View接住了按下时，横向滑动在这里截下来
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && shouldStartSlide(ev)) {
			// Returning true takes the gesture away from the child that caught the press; the
			// framework then sends that child ACTION_CANCEL.
			return startSlide();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (!mSliding && action == MotionEvent.ACTION_MOVE && shouldStartSlide(ev) && startSlide()) {
			// When the list itself handled the press, a cancel copy resets ListView's own press
			// and scroll tracking before the row starts sliding.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (mSliding) {
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// The offset from the press is clamped to 0..button width. For example, a press at
				// 400 with the finger now at 250 and buttons 120 wide gives dx=150, scrolled to
				// 120.
				int dx = (int) (mDownX - ev.getX());
				mSlideRow.scrollTo(Math.max(0, Math.min(mSlideWidth, dx)), 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mSliding = false;
				// Past half the button width the row snaps open, otherwise it closes; with 120
				// wide buttons, 61 opens and 60 closes.
				if (mSlideRow.getScrollX() > mSlideWidth / 2) {
					mSlideRow.scrollTo(mSlideWidth, 0);
					mOpenRow = mSlideRow;
					mOpenPosition = mDownPosition;
					mOpenWidth = mSlideWidth;
				} else {
					mSlideRow.scrollTo(0, 0);
				}
				mSlideRow = null;
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	// 左滑且横向位移大于纵向；先出现上下移动的手势不再滑开
	private boolean shouldStartSlide(MotionEvent ev) {
		// Once a gesture is judged vertical, or while a row is already open, it never starts a
		// slide.
		if (mSliding || mVertical || mOpenRow != null) {
			return false;
		}
		float dx = mDownX - ev.getX();
		float dy = Math.abs(ev.getY() - mDownY);
		// Vertical wins ties, so dy=20 and dx=20 with a slop of 8 is vertical. For a slide, dx
		// must also exceed the slop.
		if (dy > mTouchSlop && dy >= Math.abs(dx)) {
			mVertical = true;
			return false;
		}
		return dx > mTouchSlop && dx > dy;
	}

	private boolean startSlide() {
		if (mDownPosition == INVALID_POSITION || !isCandelete(mDownPosition)) {
			return false;
		}
		View row = getChildAt(mDownPosition - getFirstVisiblePosition());
		int width = getActionWidth(row);
		if (width <= 0) {
			return false;
		}
		mSlideRow = row;
		mSlideWidth = width;
		mSliding = true;
		mMoved = true;
		return true;
	}

	// 行中排在行宽之外的部分（操作按钮）的宽度
	private int getActionWidth(View row) {
		if (!(row instanceof ViewGroup)) {
			return 0;
		}
		ViewGroup group = (ViewGroup) row;
		int right = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				right = Math.max(right, child.getRight());
			}
		}
		// Width of the children reaching past the row. For example, a row 1080 wide whose last
		// button ends at 1320 with no padding gives 240; a result of 0 or less means there is
		// nothing to reveal.
		return right + group.getPaddingRight() - group.getWidth();
	}

	private boolean isInOpenActions(float x, float y) {
		// The buttons are taken as the rightmost mOpenWidth pixels of the open row, because
		// scrollTo does not change the row's left and right in list coordinates.
		return y >= mOpenRow.getTop() && y < mOpenRow.getBottom()
				&& x >= mOpenRow.getRight() - mOpenWidth;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// 行被复用到别的位置时收起
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Recycled views keep their scroll offset, so any scrolled row that is neither sliding
			// nor the open row at its own position is reset.
			if (child.getScrollX() != 0 && child != mSlideRow
					&& !(child == mOpenRow && getFirstVisiblePosition() + i == mOpenPosition)) {
				child.scrollTo(0, 0);
			}
		}
		// If the open row was reset above or is no longer a child of the list, the open state is
		// dropped as well.
		if (mOpenRow != null && (mOpenRow.getScrollX() == 0 || mOpenRow.getParent() != this)) {
			deleteItem();
		}
	}

	@Override
	protected void handleDataChanged() {
		super.handleDataChanged();
		// 数据变了，行会重新绑定，收起已开的行
		deleteItem();
	}
}
