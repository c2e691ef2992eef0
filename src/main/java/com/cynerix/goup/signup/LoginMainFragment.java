/*
 * Shows the first login screen, with a new-user button that opens email sign-up and an
 * existing-user button that opens email login. Each button adds its screen on top of this one with
 * a back-stack entry, so pressing back returns here. The first back press on this screen is
 * intercepted with a toast, and later presses are not.
 */
package com.cynerix.goup.signup;

import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.cynerix.goup.R;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.util.DLog;

public class LoginMainFragment extends BackHandledFragment {

	private Button existingUserButton;
	private Button newUserButton;

	/**
	 * False until the first back press and never reset afterwards.
	 */
	private boolean hadIntercept;

	private ActivityManager activityManager;
	
	private OnClickListener newUserButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Added rather than replaced, so this screen's view stays below the sign-up screen
			// until the back stack pops it.
			SignUpByEmailFragment fragment = new SignUpByEmailFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.contentFragment, fragment, "signemailTAG");
			fragmentTransaction.addToBackStack("signemailTAG");
			fragmentTransaction.commit();
		}
	};

	private OnClickListener existingUserButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens email login the same way, under its own tag.
			LoginByEmailFragment fragment = new LoginByEmailFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.contentFragment, fragment, "loginemailTAG");
			fragmentTransaction.addToBackStack("loginemailTAG");
			fragmentTransaction.commit();
		}
	};

	/**
	 * Needs the layout inflated first; onCreateView calls it last.
	 */
	private void setUpButtons() {
		newUserButton = (Button) findViewById(R.id.newUserButton);
		existingUserButton = (Button) findViewById(R.id.existingUserButton);
		
		newUserButton.setOnClickListener(newUserButtonOnClickListener);
		existingUserButton.setOnClickListener(existingUserButtonOnClickListener);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DLog.e("BackHandledFragment", "requestCode:" + requestCode);
		DLog.e("BackHandledFragment", "resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inherited view and context are set before any lookup, since findViewById reads from
		// view.
		view = inflater.inflate(R.layout.login_main, container, false);
		
		context = getActivity();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		
		// When a host listener is attached, the tab bar is hidden.
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}
		
		setUpButtons();

		return view;
	}
	
	@Override
	// 重写返回键监听方法
	public boolean onBackPressed() {
		// Shows a toast and returns true once; every later press returns false.
		if (!hadIntercept) {
			Toast.makeText(getActivity(), getResources().getString(R.string.l2_login_clickfromprevious), Toast.LENGTH_SHORT).show();
			hadIntercept = true;
			return true;
		}
		return false;
	}

}
