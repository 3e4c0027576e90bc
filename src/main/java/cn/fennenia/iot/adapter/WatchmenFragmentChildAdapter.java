package cn.fennenia.iot.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Child pages of a Fragment (WatchmenGuardFragment). The fragments go into the parent's child
 * FragmentManager while their page is alive and are removed again when the pager drops the page,
 * so a list refilled with new instances leaves nothing behind.
 */
public class WatchmenFragmentChildAdapter extends PagerAdapter {
	private FragmentManager fm;
	private List<Fragment> fragments;
	private FragmentTransaction transaction = null;

	public WatchmenFragmentChildAdapter(Fragment parent, List<Fragment> fragments) {
		this.fm = parent.getChildFragmentManager();
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (transaction == null) {
			transaction = fm.beginTransaction();
		}
		Fragment fragment = fragments.get(position);
		if (!fragment.isAdded()) {
			// the fragment's view goes into the pager
			transaction.add(container.getId(), fragment);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) {
			transaction = fm.beginTransaction();
		}
		transaction.remove((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public int getItemPosition(Object object) {
		// fragments dropped from the list go away on notifyDataSetChanged
		int index = fragments.indexOf(object);
		return index < 0 ? POSITION_NONE : index;
	}
}
