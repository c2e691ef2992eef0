package com.cynerix.goup.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cynerix.goup.fragment.graph.DailyFragment;

/**
 * Dashboard day pager: noOfItems days, one DailyFragment each; the last page is today, each page to the left one
 * day earlier.
 */
public class DailyPagerAdapter extends FragmentStatePagerAdapter {

	public int noOfItems;

	public DailyPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		return DailyFragment.newInstance(noOfItems - 1 - position);
	}

	@Override
	public int getCount() {
		return noOfItems;
	}
}
