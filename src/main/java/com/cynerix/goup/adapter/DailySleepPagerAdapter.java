package com.cynerix.goup.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cynerix.goup.fragment.graph.DailySleepFragment;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;

import java.util.Date;

/**
 * Sleep pager: noOfItems pages of DailySleepFragment, each showing the 7 days that end on its date. The last page
 * ends on the date set (today at first), each page to the left 7 days earlier.
 */
public class DailySleepPagerAdapter extends FragmentStatePagerAdapter {

	public int noOfItems;

	private Date date = new Date();

	public DailySleepPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		int pageIndex = noOfItems - 1 - position;
		Fragment fragment = new DailySleepFragment();
		Bundle args = new Bundle();
		args.putInt("pageIndex", pageIndex);
		args.putSerializable("date", AndUtils.getDateOffsetDay(date, -7 * pageIndex, Session.getInstance().appTimeZone));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return noOfItems;
	}
}
