/*
 * Implements a 3x3 pattern-entry view. onTouchEvent feeds touch points to detectAndAddHit, which
 * hit-tests each dot, fills in a skipped middle dot and appends to mPattern while marking
 * mPatternDrawLookup; onDraw then renders the connecting path and the dots from those two
 * structures. The two must stay in step, so every addition goes through addCellToPattern and every
 * clear goes through resetPattern. Listener callbacks fire as a gesture starts, grows, ends or is
 * cancelled. The list handed to them is the live mPattern, so its contents change when the next
 * gesture begins.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势密码盘。手指按下后依次划过的点组成手势，抬起时通过 OnPatternListener.onPatternDetected 交出。
 * 划过两点之间的中间点（如 0 到 2 经过 1）会自动补上。setEnabled(false) 或 disableInput() 时不接受输入。
 */
public class LockPatternView extends View {

	private static final int COLOR_NORMAL = 0xffcccccc;
	private static final int COLOR_CORRECT = 0xff3399ff;
	private static final int COLOR_WRONG = 0xffff3333;

	/**
	 * 一个点，row、column 为 0-2。同一位置总是同一个对象。
	 */
	public static class Cell {
		int row;
		int column;

		/**
		 * Cache of all nine cells, built once when the class loads, so of() returns the same
		 * instance for a given position.
		 */
		static Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		public static Cell of(int row, int column) {
			// Rejects any row or column outside 0-2; for example of(3,0) throws instead of
			// indexing past the 3x3 cache.
			if (row < 0 || row > 2 || column < 0 || column > 2) {
				throw new IllegalArgumentException("row and column must be in range 0-2");
			}
			return sCells[row][column];
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/**
	 * 手势的显示方式：Correct 正常（蓝），Wrong 错误（红）。Animate 与 Correct 画法相同。
	 */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener mOnPatternListener;
	/**
	 * Cells of the current gesture in the order they were entered. There are at most nine, because
	 * a cell already set in mPatternDrawLookup is never hit again.
	 */
	private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * Per-cell flag that mirrors membership in mPattern; hit-testing uses it to reject repeats and
	 * onDraw uses it to pick dot colors.
	 */
	private boolean[][] mPatternDrawLookup = new boolean[3][3];
	/**
	 * Last touch point, used as the loose end of the line drawn from the final cell while a
	 * gesture is in progress.
	 */
	private float mInProgressX = -1;
	private float mInProgressY = -1;
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mInputEnabled = true;
	private boolean mPatternInProgress = false;
	private boolean mEnableHapticFeedback = false;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mPath = new Path();
	private float mSquareWidth;
	private float mSquareHeight;
	private float density;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setClickable(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		mEnableHapticFeedback = tactileFeedbackEnabled;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		resetPattern();
	}

	public void disableInput() {
		mInputEnabled = false;
	}

	public void enableInput() {
		mInputEnabled = true;
	}

	private void resetPattern() {
		mPattern.clear();
		clearPatternDrawLookup();
		mPatternDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	private void clearPatternDrawLookup() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPatternDrawLookup[i][j] = false;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 取正方形
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// Takes the smaller side to make a square; if one side measures 0 (for example w=300, h=0)
		// the larger side is used, giving 300x300.
		int size = Math.min(w, h);
		if (size == 0) {
			size = Math.max(w, h);
		}
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Each cell is a third of the padded area; for example width 330 with padding 15 on each
		// side gives 100 per column.
		mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / 3f;
		mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float getCenterXForColumn(int column) {
		// For example, column 1 with paddingLeft 15 and cells 100 wide centers at 15+100+50=165.
		return getPaddingLeft() + column * mSquareWidth + mSquareWidth / 2f;
	}

	private float getCenterYForRow(int row) {
		return getPaddingTop() + row * mSquareHeight + mSquareHeight / 2f;
	}

	// 命中半径为格子边长的 35%
	private Cell checkForNewHit(float x, float y) {
		// For example the radius is 35 for 100-pixel cells. The first dot whose circle contains
		// the point decides the result, so a point on a dot already in the pattern yields null
		// without trying the other dots.
		float radius = Math.min(mSquareWidth, mSquareHeight) * 0.35f;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float dx = x - getCenterXForColumn(j);
				float dy = y - getCenterYForRow(i);
				if (dx * dx + dy * dy <= radius * radius) {
					return mPatternDrawLookup[i][j] ? null : Cell.of(i, j);
				}
			}
		}
		return null;
	}

	private Cell detectAndAddHit(float x, float y) {
		Cell cell = checkForNewHit(x, y);
		if (cell == null) {
			return null;
		}
		// 跳过的中间点（同行、同列或对角相隔一格）一并加入
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			// A middle cell exists only when the row and column each differ by 0 or 2. Both
			// differing by 0 cannot happen, because the new cell is never already in the pattern.
			// From (0,0) to (2,2) the middle is (1,1); from (0,0) to (1,2) dRow is 1, so no middle
			// is added.
			if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
				int middleRow = last.row + dRow / 2;
				int middleColumn = last.column + dColumn / 2;
				// The middle cell is added before the new cell so the path order follows the
				// finger; a middle cell already used is not added again.
				if (!mPatternDrawLookup[middleRow][middleColumn]) {
					addCellToPattern(Cell.of(middleRow, middleColumn));
				}
			}
		}
		addCellToPattern(cell);
		if (mEnableHapticFeedback) {
			// These flags request the haptic pulse even when the view or system setting has
			// haptics turned off.
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
							| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
		return cell;
	}

	private void addCellToPattern(Cell cell) {
		mPatternDrawLookup[cell.row][cell.column] = true;
		mPattern.add(cell);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternCellAdded(mPattern);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every press starts a fresh pattern, dropping any cells and any Wrong display left
			// from the previous gesture.
			resetPattern();
			if (detectAndAddHit(x, y) != null) {
				mPatternInProgress = true;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternStart();
				}
			} else if (mPatternInProgress) {
				mPatternInProgress = false;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternCleared();
				}
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Points batched into this event are replayed first, so a fast swipe does not skip
			// dots that lie between samples.
			for (int i = 0; i < event.getHistorySize(); i++) {
				handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			handleMove(x, y);
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// A release with no cells hit reports nothing. Otherwise the pattern stays on screen
			// until the next press or clearPattern, and clearing mPatternInProgress stops onDraw
			// from extending the line to the finger.
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternDetected(mPattern);
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel wipes the pattern only if a gesture had started; a cancel after a press
			// that missed every dot leaves everything as it is.
			if (mPatternInProgress) {
				mPatternInProgress = false;
				resetPattern();
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternCleared();
				}
			}
			return true;
		}
		return false;
	}

	private void handleMove(float x, float y) {
		int before = mPattern.size();
		Cell hit = detectAndAddHit(x, y);
		// When the press itself missed every dot, the first cell hit during the move fires
		// onPatternStart here. With an empty pattern no middle cell can be added first.
		if (hit != null && before == 0) {
			mPatternInProgress = true;
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternStart();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only Wrong switches to red; Animate is drawn in the same color as Correct.
		int color = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
		float cellSize = Math.min(mSquareWidth, mSquareHeight);
		float outerRadius = cellSize * 0.3f;
		float dotRadius = cellSize * 0.1f;

		// 连线
		if (!mPattern.isEmpty()) {
			mPath.reset();
			for (int i = 0; i < mPattern.size(); i++) {
				Cell cell = mPattern.get(i);
				float cx = getCenterXForColumn(cell.column);
				float cy = getCenterYForRow(cell.row);
				if (i == 0) {
					mPath.moveTo(cx, cy);
				} else {
					mPath.lineTo(cx, cy);
				}
			}
			// While a gesture is in progress the path continues from the last cell to the finger.
			if (mPatternInProgress) {
				mPath.lineTo(mInProgressX, mInProgressY);
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3 * density);
			mPaint.setColor(color);
			// The line is drawn translucent and the alpha is then restored, because the same paint
			// draws the dots below.
			mPaint.setAlpha(160);
			canvas.drawPath(mPath, mPaint);
			mPaint.setAlpha(255);
		}

		// 圆圈：选中的点画实心圆点和彩色外圈
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float cx = getCenterXForColumn(j);
				float cy = getCenterYForRow(i);
				boolean selected = mPatternDrawLookup[i][j];
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(2 * density);
				mPaint.setColor(selected ? color : COLOR_NORMAL);
				canvas.drawCircle(cx, cy, outerRadius, mPaint);
				if (selected) {
					mPaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(cx, cy, dotRadius, mPaint);
				}
			}
		}
	}
}
