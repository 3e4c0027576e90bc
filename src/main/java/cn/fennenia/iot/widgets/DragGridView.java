/*
 * Adds drag-and-drop reordering to a GridView. dispatchTouchEvent records the down cell and
 * decides when a drag starts. startDrag snapshots that cell into a bitmap and hides the cell, and
 * dispatchDraw paints the bitmap under the finger. On release, the adapter is asked to move its
 * data and refresh. While a drag is active, events are consumed here and never reach GridView's
 * own handling.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

import cn.fennenia.iot.adapter.DragAdapter;
import cn.fennenia.iot.adapter.KeysAdapter;

/**
 * 可拖动排序的GridView。DRAG_BY_LONG_CLICK 模式长按一项后拖动，DRAG_WHEN_TOUCH 模式按下移动就拖动；
 * 松手时落在哪一项上，就调用adapter的 onDataModelMove(原位置, 新位置) 再刷新。
 * 末尾 setFootNoPositionChangeItemCount 个项（如“添加”格）不能拖，也不能被放到。
 */
public class DragGridView extends GridView {

	public static final int DRAG_WHEN_TOUCH = 0;
	public static final int DRAG_BY_LONG_CLICK = 1;

	private int mDragModel = DRAG_WHEN_TOUCH;
	private int mFootNoPositionChangeItemCount = 0;

	private int mTouchSlop;
	private float mDownX, mDownY;
	private int mDownPosition = INVALID_POSITION;
	private boolean mDragging;
	private Bitmap mDragBitmap;
	/**
	 * Finger offset inside the dragged cell at the down event, so the bitmap stays under the same
	 * spot of the finger.
	 */
	private float mOffsetX, mOffsetY;
	private float mDragX, mDragY;
	private View mDragView;
	private Paint mPaint = new Paint();

	private Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPaint.setAlpha(180);
	}

	public void setDragModel(int model) {
		mDragModel = model;
	}

	public void setFootNoPositionChangeItemCount(int count) {
		mFootNoPositionChangeItemCount = count;
	}

	// 可拖动/可放置的位置
	private boolean isMovable(int position) {
		// Example: 10 items with a foot count of 1 allow positions 0 to 8; position 9 and
		// INVALID_POSITION are refused.
		return position != INVALID_POSITION && getAdapter() != null
				&& position < getAdapter().getCount() - mFootNoPositionChangeItemCount;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDragX = x;
			mDragY = y;
			mDownPosition = pointToPosition((int) x, (int) y);
			if (mDragModel == DRAG_BY_LONG_CLICK && isMovable(mDownPosition)) {
				// The long press fires only if neither a move past touch slop nor up/cancel
				// removes the callback first.
				postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mDragX = x;
			mDragY = y;
			if (!mDragging) {
				boolean moved = Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop;
				if (moved) {
					removeCallbacks(mLongPress);
					// In touch mode the drag starts on the first move past slop, using the cell
					// found at down, not the one under the finger now.
					if (mDragModel == DRAG_WHEN_TOUCH && isMovable(mDownPosition)) {
						startDrag();
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPress);
			break;
		}
		if (mDragging) {
			onDragEvent(ev);
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startDrag() {
		// The child index is the position minus the first visible position; a cell scrolled off
		// screen has no child, and then no drag starts.
		View item = getChildAt(mDownPosition - getFirstVisiblePosition());
		if (item == null) {
			return;
		}
		// 让GridView放弃这次点击、长按和滚动
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		// The parent is then asked not to intercept, so an enclosing scroller cannot take over the
		// gesture.
		getParent().requestDisallowInterceptTouchEvent(true);

		mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(mDragBitmap));
		mOffsetX = mDownX - item.getLeft();
		mOffsetY = mDownY - item.getTop();
		mDragView = item;
		item.setVisibility(View.INVISIBLE);
		mDragging = true;
		invalidate();
	}

	private void onDragEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Dropping on the same cell, a footer cell or empty space leaves the data unchanged.
			// The cell still reappears because stopDrag runs first.
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			stopDrag();
			if (isMovable(to) && to != mDownPosition) {
				moveItem(mDownPosition, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
	}

	private void stopDrag() {
		mDragging = false;
		if (mDragView != null) {
			mDragView.setVisibility(View.VISIBLE);
			mDragView = null;
		}
		if (mDragBitmap != null) {
			// The bitmap is created fresh for every drag and recycled when it ends.
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}

	private void moveItem(int from, int to) {
		ListAdapter adapter = getAdapter();
		// Only DragAdapter and KeysAdapter are reordered; with any other adapter the drag ends and
		// nothing moves.
		if (adapter instanceof DragAdapter) {
			((DragAdapter) adapter).onDataModelMove(from, to);
			((DragAdapter) adapter).notifyDataSetChanged();
		} else if (adapter instanceof KeysAdapter) {
			((KeysAdapter) adapter).onDataModelMove(from, to);
			((KeysAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging && mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mDragX - mOffsetX, mDragY - mOffsetY, mPaint);
		}
	}
}
