package cn.fennenia.iot.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a list of fragments. The caller may empty or refill the list and call
 * notifyDataSetChanged: pages whose fragment left the list are dropped and removed from the
 * FragmentManager, and new fragment instances get their own tags.
 */
public class FragAdapter extends FragmentPagerAdapter {
	private FragmentManager fm;
	private List<Fragment> fragments;

	public FragAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fm = fm;
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public long getItemId(int position) {
		// the tag follows the instance, so a rebuilt list does not get the old fragments back
		return System.identityHashCode(fragments.get(position));
	}

	@Override
	public int getItemPosition(Object object) {
		int index = fragments.indexOf(object);
		return index < 0 ? POSITION_NONE : index;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (fragments.contains(object)) {
			super.destroyItem(container, position, object);
		} else {
			// no longer in the list: remove it instead of keeping it detached
			fm.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
		}
	}
}
