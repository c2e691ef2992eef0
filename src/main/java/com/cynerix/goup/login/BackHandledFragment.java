package com.cynerix.goup.login;

import android.view.View;

import com.cynerix.goup.fragment.BaseFragment;

/**
 * A screen that is asked first when the back key is pressed.
 */
public abstract class BackHandledFragment extends BaseFragment {

	// "previous" buttons: go back one screen without asking onBackPressed
	protected View.OnClickListener backPreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getFragmentManager().popBackStack();
		}
	};

	/**
	 * @return true if the fragment consumed the back key
	 */
	public abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		// tell the host that this fragment gets the back key
		if (getActivity() instanceof BackHandledInterface) {
			((BackHandledInterface) getActivity()).setSelectedFragment(this);
		}
	}
}
