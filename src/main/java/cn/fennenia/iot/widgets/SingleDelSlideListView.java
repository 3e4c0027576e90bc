/*
 * Adds drag-to-reorder on top of SlideActionListView's swipe-open rows and forwards the
 * isCandelete and onBack hooks to an OnSlideActionListioner. dispatchTouchEvent starts a drag on a
 * press over a row's visible handle, then routes the rest of that gesture to onDragEvent instead
 * of the list. A snapshot of the row follows the finger in dispatchDraw. On release, positionForY
 * picks the target row, moveItem reorders the adapter's data, and only then does Drag.postExec
 * run. Only RelationAdapter and EventsDragAdapter are reordered; any other adapter keeps its
 * order.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.WrapperListAdapter;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.EventsDragAdapter;
import cn.fennenia.iot.adapter.RelationAdapter;
import cn.fennenia.iot.handler.Drag;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.xmpp.IEventThing;

/**
 * 左滑露出操作按钮的ListView，同一时间只开一行（滑动见 SlideActionListView）。
 * 先问 isCandelete(position)，返回false的行不能滑开。有行开着时，点在按钮以外的地方只收起该行并调用onBack()。
 * setdrag 之后，按住行里可见的 R.id.handle 可以上下拖动排序（RelationAdapter、EventsDragAdapter），
 * 位置变了就调用 Drag.postExec()。
 */
public class SingleDelSlideListView extends SlideActionListView {

	private OnSlideActionListioner mOnSlideActionListioner;
	private Drag mDrag;

	// 拖动排序
	private boolean mDragging;
	/**
	 * Drag state: the start position, the row snapshot, the finger's offset within the row (so the
	 * snapshot does not jump) and the current finger y.
	 */
	private int mDragFrom;
	private Bitmap mDragBitmap;
	private float mDragOffsetY;
	private float mDragY;
	private Paint mDragPaint = new Paint();

	public SingleDelSlideListView(Context context) {
		this(context, null);
	}

	public SingleDelSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The snapshot is drawn partly transparent (alpha 180 of 255) so the rows underneath stay
		// visible.
		mDragPaint.setAlpha(180);
	}

	public void setDeleteListioner(OnSlideActionListioner listener) {
		mOnSlideActionListioner = listener;
	}

	public void setdrag(Drag drag) {
		mDrag = drag;
	}

	@Override
	protected boolean isCandelete(int position) {
		// With no listener set, no row can be swiped open.
		return mOnSlideActionListioner != null && mOnSlideActionListioner.isCandelete(position);
	}

	@Override
	protected void onBack() {
		if (mOnSlideActionListioner != null) {
			mOnSlideActionListioner.onBack();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 没有行开着时，按在拖动把手上开始拖动；拖动中的手势不再给滑动和行
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !getScroll() && mDrag != null
				&& startDrag(ev.getX(), ev.getY())) {
			// Consuming the press keeps SlideActionListView and the rows from seeing any part of
			// the drag gesture.
			return true;
		}
		// Every later event of a drag, including the final up or cancel, is handled here and never
		// reaches the list.
		if (mDragging) {
			onDragEvent(ev.getActionMasked(), ev.getY());
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	// 按在可见的拖动把手上时开始拖动
	private boolean startDrag(float x, float y) {
		// The row is found from the touch point, and its handle must be shown, laid out with a
		// nonzero width, and contain the point.
		int position = pointToPosition((int) x, (int) y);
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(R.id.handle);
		if (handle == null || !handle.isShown() || handle.getWidth() == 0) {
			return false;
		}
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		// Converts the handle's own bounds into list coordinates so they can be tested against the
		// touch point.
		offsetDescendantRectToMyCoords(handle, rect);
		if (!rect.contains((int) x, (int) y)) {
			return false;
		}
		// Takes a snapshot of the row as it looks now; stopDrag recycles the bitmap.
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragFrom = position;
		// For example, a touch at y=230 on a row whose top is 200 keeps the snapshot's top 30
		// pixels above the finger.
		mDragOffsetY = y - row.getTop();
		mDragY = y;
		mDragging = true;
		invalidate();
		return true;
	}

	private void onDragEvent(int action, float y) {
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			mDragY = y;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// The drag is stopped before the move, so the snapshot disappears even when no reorder
			// happens.
			stopDrag();
			int to = positionForY(y);
			// postExec runs only when the target differs from the start and moveItem actually
			// moved the data.
			if (to != INVALID_POSITION && to != mDragFrom && moveItem(mDragFrom, to)) {
				if (mDrag != null) {
					mDrag.postExec();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
	}

	// y 所在的行（含其下的分隔线）；在第一行之上取第一行，在最后一行之下取最后一行
	private int positionForY(float y) {
		int count = getChildCount();
		if (count == 0) {
			return INVALID_POSITION;
		}
		if (y < getChildAt(0).getTop()) {
			return getFirstVisiblePosition();
		}
		for (int i = 0; i < count; i++) {
			// The divider below a row counts as part of that row. For example, with rows ending at
			// 100 and 200 and a divider of 2, y=101 maps to the first row and y=150 to the second.
			if (y < getChildAt(i).getBottom() + getDividerHeight()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + count - 1;
	}

	private void stopDrag() {
		mDragging = false;
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}

	// 数据从 from 移到 to，由adapter的remove/insert完成
	private boolean moveItem(int from, int to) {
		Adapter adapter = getAdapter();
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		// A target past the end of the data, such as the footer row, is clamped to the last item;
		// for example with 5 items, to=6 becomes 4.
		if (to >= adapter.getCount()) {
			to = adapter.getCount() - 1;
		}
		if (adapter instanceof RelationAdapter) {
			RelationAdapter relationAdapter = (RelationAdapter) adapter;
			// The item is read before it is removed so it can be reinserted at the target
			// position.
			Device device = (Device) relationAdapter.getItem(from);
			relationAdapter.remove(from);
			relationAdapter.insert(device, to);
			relationAdapter.notifyDataSetChanged();
			return true;
		} else if (adapter instanceof EventsDragAdapter) {
			EventsDragAdapter eventsAdapter = (EventsDragAdapter) adapter;
			IEventThing thing = (IEventThing) eventsAdapter.getItem(from);
			eventsAdapter.remove(from);
			eventsAdapter.insert(thing, to);
			eventsAdapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging && mDragBitmap != null) {
			// The snapshot is drawn over the children at x=0, with its top kept mDragOffsetY above
			// the finger.
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
		}
	}
}
