/*
 * Adapts a plain ListView to PullToRefreshBase. The base asks isReadyForPullDown and
 * isReadyForPullUp whether the list sits at its top or bottom edge. When scroll loading is
 * enabled, a footer LoadingLayout and this class acting as scroll listener call
 * notifyPullUpToRefresh once the list comes to rest at its end. The footer's state guards against
 * overlapping loads: it becomes REFRESHING when a load starts, returns to RESET in
 * onPullUpRefreshComplete or setHasMoreData(true), and NO_MORE_DATA blocks any further load.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.fennenia.iot.util.ILoadingLayout;
import cn.fennenia.iot.util.PullToRefreshBase;

/**
 * 可下拉刷新的ListView。setScrollLoadEnabled(true) 时在列表末尾加一个加载尾部，滑到底自动回调 onPullUpToRefresh。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	private LoadingLayout mLoadMoreFooterLayout;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView list = getRefreshableView();
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter, no data or no laid-out rows counts as being at the edge, so
		// pulling still works when it is empty.
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		// The list is at the top only when position 0 is visible and not scrolled up under the top
		// padding.
		return list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView list = getRefreshableView();
		ListAdapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		// The list is at the bottom only when the adapter's last position is visible and its
		// bottom lies within the padded height.
		return list.getLastVisiblePosition() == adapter.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		super.setScrollLoadEnabled(scrollLoadEnabled);
		ListView list = getRefreshableView();
		if (scrollLoadEnabled) {
			// The footer is created once and reused; passing false for isSelectable keeps it from
			// acting as a selectable item.
			if (mLoadMoreFooterLayout == null) {
				mLoadMoreFooterLayout = new LoadingLayout(getContext(), false);
				list.addFooterView(mLoadMoreFooterLayout, null, false);
			}
			// When disabled, the footer is removed but this class stays the scroll listener;
			// onScrollStateChanged then does nothing because the flag and footer checks fail.
			list.setOnScrollListener(this);
		} else if (mLoadMoreFooterLayout != null) {
			list.removeFooterView(mLoadMoreFooterLayout);
			mLoadMoreFooterLayout = null;
		}
	}

	@Override
	public void setHasMoreData(boolean hasMoreData) {
		super.setHasMoreData(hasMoreData);
		if (mLoadMoreFooterLayout != null) {
			mLoadMoreFooterLayout.setState(hasMoreData ? ILoadingLayout.State.RESET
					: ILoadingLayout.State.NO_MORE_DATA);
		}
	}

	@Override
	public void onPullUpRefreshComplete() {
		super.onPullUpRefreshComplete();
		if (mLoadMoreFooterLayout != null
				&& mLoadMoreFooterLayout.getState() == ILoadingLayout.State.REFRESHING) {
			mLoadMoreFooterLayout.setState(ILoadingLayout.State.RESET);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A load fires only when scrolling comes to rest with the last position visible, a load is
		// not already running and more data is possible. getCount includes the footer, so 20 rows
		// plus the footer give a count of 21 and the load fires when position 20 is visible.
		if (isScrollLoadEnabled() && mLoadMoreFooterLayout != null
				&& mLoadMoreFooterLayout.getState() != ILoadingLayout.State.REFRESHING
				&& mLoadMoreFooterLayout.getState() != ILoadingLayout.State.NO_MORE_DATA
				&& scrollState == SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			mLoadMoreFooterLayout.setState(ILoadingLayout.State.REFRESHING);
			notifyPullUpToRefresh();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
