/*
 * Pages a fixed list of prepared views: each view is added to the pager's container when its page
 * is needed, removed when it leaves, and serves as its own page key.
 */
package com.cynerix.goup.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the first-time intro: one View per page.
 */
public class LoginViewPager extends PagerAdapter {

	private List<View> views;

	public LoginViewPager(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself, so identity matches.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
