/*
 * Places a subclass-supplied view between a header and a footer LoadingLayout and turns drags past
 * its top or bottom edge into pull-to-refresh and pull-to-load gestures. onMeasure hides the
 * header and footer with negative top and bottom padding equal to their heights, so scrolling this
 * container reveals them. onInterceptTouchEvent fixes a pull mode once the finger passes the touch
 * slop while the inner view is at that edge. onTouchEvent then scrolls the container and drives
 * the header or footer state, and on release past the threshold it sets REFRESHING and calls the
 * listener. The container stays scrolled open until the matching complete method runs.
 */
package cn.fennenia.iot.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fennenia.iot.R;

/**
 * 下拉刷新/上拉加载的容器：竖直排列 头部、可刷新的View（T）、尾部，头尾用负的上下内边距藏在外面。
 * 在T的顶端继续下拉时整体下移露出头部，拉过头部高度后松手进入刷新并回调 onPullDownToRefresh，
 * 调用者完成后调 onPullDownRefreshComplete 收回。上拉加载（setPullLoadEnabled）同理用尾部。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Called on release past the threshold; the caller must later call onPullDownRefreshComplete
	 * or onPullUpRefreshComplete, or the container stays scrolled open and no new pull can start.
	 */
	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	// 手指移动距离与拉出距离之比
	private static final float OFFSET_RADIO = 2.5f;

	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private T mRefreshableView;

	/**
	 * Minimum travel before a drag counts as a pull, so taps and small jitters still reach the
	 * inner view.
	 */
	private int mTouchSlop;
	/**
	 * mDownY anchors the slop test for the whole gesture; mLastY is the previous position, used
	 * for step-by-step scrolling.
	 */
	private float mDownY, mLastY;
	// 0 没有拉动，1 下拉，-1 上拉
	private int mPullMode;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		// Called from this constructor, before any subclass constructor body runs, so the
		// subclass's own fields are not yet set here.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 lets the inner view fill the space the header and footer leave.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 建立可刷新的View（在父类构造函数中调用）
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * T 已到顶，可以下拉
	 */
	protected abstract boolean isReadyForPullDown();

	/**
	 * T 已到底，可以上拉
	 */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	public boolean isPullLoadEnabled() {
		return mPullLoadEnabled;
	}

	/**
	 * 滑到底自动加载，由子类实现
	 */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	/**
	 * When false, the footer sits in NO_MORE_DATA; pulls then still scroll but never reach
	 * RELEASE_TO_REFRESH, so no load is triggered.
	 */
	public void setHasMoreData(boolean hasMoreData) {
		mFooterLayout.setState(hasMoreData ? ILoadingLayout.State.RESET
				: ILoadingLayout.State.NO_MORE_DATA);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLayout.setLastUpdatedLabel(label);
	}

	public void onPullDownRefreshComplete() {
		// Acts only while a refresh is running, so an early or repeated call does nothing.
		if (mHeaderLayout.getState() == ILoadingLayout.State.REFRESHING) {
			mHeaderLayout.setState(ILoadingLayout.State.RESET);
			scrollTo(0, 0);
		}
	}

	public void onPullUpRefreshComplete() {
		if (mFooterLayout.getState() == ILoadingLayout.State.REFRESHING) {
			mFooterLayout.setState(ILoadingLayout.State.RESET);
			scrollTo(0, 0);
		}
	}

	/**
	 * Protected so subclasses can raise the same pull-up callback themselves.
	 */
	protected void notifyPullUpToRefresh() {
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 头尾藏在上下内边距之外
		int top = -mHeaderLayout.getContentSize();
		int bottom = -mFooterLayout.getContentSize();
		// Padding is changed only when a height changed, and a second measure pass follows so the
		// children use the new padding. Example: a header 60px high gives top padding -60, so at
		// scrollY 0 the header sits just above the visible area.
		if (getPaddingTop() != top || getPaddingBottom() != bottom) {
			setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * While either end is refreshing, no new pull can begin.
	 */
	private boolean isRefreshing() {
		return mHeaderLayout.getState() == ILoadingLayout.State.REFRESHING
				|| mFooterLayout.getState() == ILoadingLayout.State.REFRESHING;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		// A new gesture clears the mode; the inner view still receives this down event because
		// nothing is intercepted yet.
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mLastY = mDownY;
			mPullMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// The mode is chosen once per gesture from the total travel since the down event.
			// Example: with a slop of 16px, a finger 20px below mDownY while the inner view is at
			// its top starts a pull-down.
			if (mPullMode == 0 && !isRefreshing()) {
				float dy = ev.getY() - mDownY;
				if (dy > mTouchSlop && isReadyForPullDown()) {
					mPullMode = 1;
				} else if (dy < -mTouchSlop && mPullLoadEnabled && isReadyForPullUp()) {
					mPullMode = -1;
				}
				// Kept current until the mode is set, so the first scroll step counts only travel
				// after the decision and the slop distance is not applied.
				mLastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPullMode = 0;
			break;
		}
		// Returning true takes the rest of the gesture from the inner view, and the later events
		// go to onTouchEvent.
		return mPullMode != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches not claimed as a pull are left unhandled.
		if (mPullMode == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Finger travel is divided by OFFSET_RADIO; a negative scrollY reveals the header and
			// a positive one the footer. Example: moving 50px down gives delta 20, so scrollY goes
			// from 0 to -20.
			float delta = (ev.getY() - mLastY) / OFFSET_RADIO;
			mLastY = ev.getY();
			int scrollY = (int) (getScrollY() - delta);
			if (mPullMode == 1) {
				// Clamping at 0 stops a pull-down from reversing far enough to uncover the footer.
				scrollTo(0, Math.min(0, scrollY));
				// Release is armed once the revealed distance passes the header height. Example: a
				// 60px header needs scrollY below -60, which takes more than 150px of finger
				// travel.
				mHeaderLayout.setState(-getScrollY() > mHeaderLayout.getContentSize()
						? ILoadingLayout.State.RELEASE_TO_REFRESH
						: ILoadingLayout.State.PULL_TO_REFRESH);
			} else {
				scrollTo(0, Math.max(0, scrollY));
				if (mFooterLayout.getState() != ILoadingLayout.State.NO_MORE_DATA) {
					mFooterLayout.setState(getScrollY() > mFooterLayout.getContentSize()
							? ILoadingLayout.State.RELEASE_TO_REFRESH
							: ILoadingLayout.State.PULL_TO_REFRESH);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPullMode == 1) {
				if (mHeaderLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
					mHeaderLayout.setState(ILoadingLayout.State.REFRESHING);
					// The container stays open by exactly the header height, so the progress bar
					// shows while refreshing.
					scrollTo(0, -mHeaderLayout.getContentSize());
					if (mRefreshListener != null) {
						mRefreshListener.onPullDownToRefresh(this);
					}
				} else {
					mHeaderLayout.setState(ILoadingLayout.State.RESET);
					scrollTo(0, 0);
				}
			} else {
				if (mFooterLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
					mFooterLayout.setState(ILoadingLayout.State.REFRESHING);
					scrollTo(0, mFooterLayout.getContentSize());
					notifyPullUpToRefresh();
				} else {
					if (mFooterLayout.getState() != ILoadingLayout.State.NO_MORE_DATA) {
						mFooterLayout.setState(ILoadingLayout.State.RESET);
					}
					scrollTo(0, 0);
				}
			}
			// Ends this pull; the next gesture must be claimed again in onInterceptTouchEvent.
			mPullMode = 0;
			return true;
		}
		// Other actions, such as extra pointers, are consumed while a pull is active.
		return true;
	}

	/**
	 * 头部（layout pull_to_refresh_header）或尾部（layout pull_to_load_footer），按状态换提示文字。
	 */
	protected static class LoadingLayout extends FrameLayout implements ILoadingLayout {

		private boolean mHeader;
		/**
		 * Starts as NONE so the constructor's setState(RESET) is not skipped by the same-state
		 * check.
		 */
		private State mState = State.NONE;
		private TextView mHintView;
		private TextView mTimeView;
		private ImageView mArrowView;
		private ProgressBar mProgressBar;

		public LoadingLayout(Context context, boolean header) {
			super(context);
			mHeader = header;
			if (header) {
				LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, true);
				mHintView = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
				mTimeView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
				mArrowView = (ImageView) findViewById(R.id.pull_to_refresh_header_arrow);
				mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_header_progressbar);
			} else {
				LayoutInflater.from(context).inflate(R.layout.pull_to_load_footer, this, true);
				mHintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
				mProgressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
			}
			setState(State.RESET);
		}

		public void setLastUpdatedLabel(CharSequence label) {
			if (mTimeView != null) {
				mTimeView.setText(label);
				// An empty label hides the time view but keeps its space.
				mTimeView.setVisibility(TextUtils.isEmpty(label) ? View.INVISIBLE : View.VISIBLE);
			}
		}

		@Override
		public int getContentSize() {
			// This is the measured height, so it is 0 until the first measure pass.
			return getMeasuredHeight();
		}

		@Override
		public State getState() {
			return mState;
		}

		@Override
		public void setState(State state) {
			// The same state, sent on every move event, returns early without touching any view.
			if (mState == state) {
				return;
			}
			mState = state;
			mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.INVISIBLE);
			if (mArrowView != null) {
				mArrowView.setVisibility(state == State.REFRESHING ? View.INVISIBLE : View.VISIBLE);
				// The arrow is flipped 180 degrees only while a release would start a refresh.
				mArrowView.setRotation(state == State.RELEASE_TO_REFRESH ? 180 : 0);
			}
			switch (state) {
			case RELEASE_TO_REFRESH:
				mHintView.setText(mHeader ? R.string.pull_to_refresh_header_hint_ready
						: R.string.pull_to_refresh_footer_hint_ready);
				break;
			case REFRESHING:
			case LOADING:
				mHintView.setText(R.string.pull_to_refresh_header_hint_loading);
				break;
			case NO_MORE_DATA:
				mHintView.setText(R.string.pull_to_refresh_no_more_data);
				break;
			// Every other state, including RESET and PULL_TO_REFRESH, shows the normal hint.
			default:
				mHintView.setText(mHeader ? R.string.pull_to_refresh_header_hint_normal
						: R.string.pull_to_refresh_header_hint_normal2);
				break;
			}
		}

		@Override
		public void onPull(float scale) {
			// 提示随状态变化，不随拉动比例变化
		}
	}
}
