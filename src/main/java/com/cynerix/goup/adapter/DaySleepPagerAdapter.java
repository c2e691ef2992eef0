package com.cynerix.goup.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cynerix.goup.fragment.graph.DaySleepFragment;

/**
 * Day sleep timeline pager: noOfItems days, one DaySleepFragment each; the last page is today.
 */
public class DaySleepPagerAdapter extends FragmentStatePagerAdapter {

	public int noOfItems;

	public DaySleepPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		return DaySleepFragment.newInstance(noOfItems - 1 - position);
	}

	@Override
	public int getCount() {
		return noOfItems;
	}
}
