// Stand-in for jfeinstein10's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib, not served by any
// registry): com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A content view above a left menu and a right (secondary) menu. Showing a menu makes it visible and
 * moves the content aside by the menu width (the behind width, or the own width less the behind
 * offset); a touch on the moved content shows the content again. No sliding animation or swipe:
 * the canvas transformers and the fade are drawn with percentOpen 0 (closed) or 1 (open).
 */
public class SlidingMenu extends RelativeLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** Changes the canvas of the menu or the content before it is drawn. */
	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final Panel mMenu;
	private final Panel mSecondary;
	private final Panel mAbove;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mBehindWidth = -1;
	private int mAboveOffset;
	private float mBehindScrollScale = 0.33f;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private CanvasTransformer mBehindTransformer;
	private CanvasTransformer mAboveTransformer;
	/** LEFT or RIGHT while that menu shows, -1 while the content shows */
	private int mShowing = -1;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new Panel(context, true);
		mSecondary = new Panel(context, true);
		mAbove = new Panel(context, false);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		addView(mMenu, lp);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		addView(mSecondary, lp);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mMenu.setVisibility(GONE);
		mSecondary.setVisibility(GONE);
	}

	/** The content (SlidingFragmentActivity's content view). */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	/** The left menu (SlidingFragmentActivity's behind view). */
	public void setMenu(int res) {
		mMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, mMenu, true);
	}

	public void setSecondaryMenu(int res) {
		mSecondary.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, mSecondary, true);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		mBehindWidth = -1;
		requestLayout();
	}

	public void setAboveOffsetRes(int resId) {
		mAboveOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		requestLayout();
	}

	public void setBehindScrollScale(float f) {
		mBehindScrollScale = f;
	}

	public void setFadeEnabled(boolean b) {
		mFadeEnabled = b;
	}

	public void setFadeDegree(float f) {
		mFadeDegree = f;
	}

	public void setBehindCanvasTransformer(CanvasTransformer t) {
		mBehindTransformer = t;
	}

	public void setAboveCanvasTransformer(CanvasTransformer t) {
		mAboveTransformer = t;
	}

	/** Shows the content if a menu shows, else the left menu. */
	public void toggle() {
		show(mShowing >= 0 ? -1 : LEFT);
	}

	public void showSecondaryMenu() {
		show(RIGHT);
	}

	private void show(int which) {
		mShowing = which;
		mMenu.setVisibility(which == LEFT ? VISIBLE : GONE);
		mSecondary.setVisibility(which == RIGHT ? VISIBLE : GONE);
		requestLayout();
		mMenu.invalidate();
		mSecondary.invalidate();
		mAbove.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = mBehindWidth > 0 ? mBehindWidth : MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset;
		mMenu.getLayoutParams().width = width;
		mSecondary.getLayoutParams().width = width;
		mAbove.setTranslationX(mShowing == LEFT ? width : mShowing == RIGHT ? -width : 0);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** Holder of the content or of a menu. */
	private class Panel extends FrameLayout {

		private final boolean mBehind;

		Panel(Context context, boolean behind) {
			super(context);
			mBehind = behind;
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			float percentOpen = mShowing >= 0 ? 1f : 0f;
			CanvasTransformer t = mBehind ? mBehindTransformer : mAboveTransformer;
			if (t != null) {
				canvas.save();
				t.transformCanvas(canvas, percentOpen);
				super.dispatchDraw(canvas);
				canvas.restore();
			} else {
				super.dispatchDraw(canvas);
			}
			if (mBehind && mFadeEnabled) {
				int alpha = (int) (mFadeDegree * (1 - percentOpen) * 255);
				if (alpha > 0) {
					canvas.drawColor(Color.argb(alpha, 0, 0, 0));
				}
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return !mBehind && mShowing >= 0;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (!mBehind && mShowing >= 0) {
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					show(-1);
				}
				return true;
			}
			return super.onTouchEvent(ev);
		}
	}
}
