package com.cynerix.goup.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cynerix.goup.fragment.graph.DaySleepFragment;

/**
 * Day sleep timeline pager: as the dashboard's day pager, with one DaySleepFragment a day.
 */
public class DaySleepPagerAdapter extends DailyPagerAdapter {

	public DaySleepPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return DaySleepFragment.newInstance(noOfItems - 1 - position);
	}
}
