/*
 * Draws the image through a matrix made of two parts. A base matrix fits the drawable inside the
 * view and centres it, and a supplementary matrix holds the user's zoom and pan. Every change goes
 * through applyMatrix, which combines them, corrects the translation so the image stays centred or
 * covers the view, and hands the result to ImageView. onTouchEvent feeds each event to a scale
 * detector for pinch zoom and to a gesture detector for taps and scrolling. The scroll handler
 * decides whether the parent may intercept.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import cn.fennenia.iot.handler.OnZoomImageViewFinish;

/**
 * 可缩放的图片：图片先按比例适应控件并居中；双指缩放（1-4倍），双击在原大和2倍之间切换，
 * 放大后单指拖动（到边时交还给外层的ViewPager翻页）；单击调用 OnZoomImageViewFinish.onFinishActivity()。
 */
public class ZoomImageView extends ImageView {

	/**
	 * This limit applies to the supplementary scale, relative to the fitted size, not to the
	 * drawable's pixel size.
	 */
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private OnZoomImageViewFinish mFinishListener;
	/**
	 * Fit-and-centre transform, rebuilt whenever the drawable or the view size changes.
	 */
	private Matrix mBaseMatrix = new Matrix();
	/**
	 * User zoom and pan, applied after the base transform; a scale of 1 means the fitted size.
	 */
	private Matrix mSuppMatrix = new Matrix();
	/**
	 * Product of the two matrices, recomputed in applyMatrix and passed to setImageMatrix.
	 */
	private Matrix mDrawMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale so no array is allocated on each touch.
	 */
	private float[] mValues = new float[9];
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// The factor is clamped so the resulting scale stays between 1 and MAX_SCALE. At
				// scale 3.5, a factor of 1.5 would reach 5.25, so the factor becomes 4/3.5 and the
				// scale ends at exactly 4.
				if (scale * factor < 1f) {
					factor = 1f / scale;
				} else if (scale * factor > MAX_SCALE) {
					factor = MAX_SCALE / scale;
				}
				// Scaling around the focus point keeps the spot between the fingers still;
				// applyMatrix then re-centres the image or pulls back its edges.
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The confirmed callback waits out the double-tap timeout, so a double tap zooms
				// without also calling the finish listener.
				if (mFinishListener != null) {
					mFinishListener.onFinishActivity();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above the fitted size resets to it; otherwise the image doubles around
				// the tapped point.
				if (getScale() > 1f) {
					mSuppMatrix.reset();
				} else {
					mSuppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				applyMatrix();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// No panning happens while pinching or at the fitted size; returning false leaves
				// the scroll unconsumed.
				if (mScaleDetector.isInProgress() || getScale() <= 1f) {
					return false;
				}
				RectF rect = getDisplayRect();
				// 已经到左右边缘，交给外层翻页
				boolean atEdge = rect != null
						&& ((distanceX < 0 && rect.left >= 0) || (distanceX > 0 && rect.right <= getWidth()));
				// Away from the edge, the parent is kept from intercepting; at the edge it is
				// released. So when distanceX is negative (finger moving right) and the left edge
				// is already visible, the parent can take the swipe.
				getParent().requestDisallowInterceptTouchEvent(!atEdge);
				// Scroll distances are the previous position minus the current one, so they are
				// negated to move the image with the finger.
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	/**
	 * With no listener set, a single tap does nothing.
	 */
	public void setFinishListioner(OnZoomImageViewFinish listener) {
		mFinishListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView 的构造函数里设置 src 时本类字段还没初始化
		if (mSuppMatrix == null) {
			return;
		}
		// A new drawable starts at the fitted size with no pan.
		mSuppMatrix.reset();
		updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The base fit depends on the view size, so it is rebuilt on every size change.
		updateBaseMatrix();
	}

	// 适应控件大小并居中
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		mBaseMatrix.reset();
		// Before layout the view size is zero, and drawables with no intrinsic size report -1. In
		// both cases the base stays the identity matrix.
		if (d != null && viewWidth > 0 && viewHeight > 0
				&& d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, viewWidth, viewHeight);
			// CENTER keeps the aspect ratio. A 2000x1000 image in a 1000x1000 view scales by 0.5
			// to 1000x500 and moves down by 250.
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private float getScale() {
		// Scaling is always uniform, so the X scale of the supplementary matrix is the zoom level;
		// translation does not affect it.
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		// Mapping the intrinsic bounds through the drawing matrix gives where the image currently
		// lies on screen.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.mapRect(rect);
		return rect;
	}

	// 限制平移：图片比控件小时居中，大时不露出空白
	private void applyMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		// postConcat applies the supplementary matrix after the base, so user zoom and pan work in
		// view coordinates.
		mDrawMatrix.postConcat(mSuppMatrix);
		RectF rect = getDisplayRect();
		if (rect != null) {
			float dx = 0, dy = 0;
			int w = getWidth();
			int h = getHeight();
			// If the image is narrower than the view, it is centred: width 800 in a 1000-wide view
			// at left 50 gives dx 50, moving left to 100. If it is wider, any gap at the left or
			// right edge is closed.
			if (rect.width() <= w) {
				dx = (w - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < w) {
				dx = w - rect.right;
			}
			if (rect.height() <= h) {
				dy = (h - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < h) {
				dy = h - rect.bottom;
			}
			// The correction is folded into the supplementary matrix so the next gesture starts
			// from the corrected position. The drawing matrix is then rebuilt from it.
			mSuppMatrix.postTranslate(dx, dy);
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
		}
		setImageMatrix(mDrawMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While zoomed, the parent is blocked from the first down event onwards, so it cannot
		// claim the drag before onScroll checks the edges.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getScale() > 1f) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Both detectors see every event, and returning true keeps the rest of the gesture coming
		// to this view.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
