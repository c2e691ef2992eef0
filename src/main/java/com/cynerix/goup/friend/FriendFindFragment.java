/*
 * Displays the friend-finding screen and wires its two controls. Tapping the add-friends row shows
 * a toast, then adds a FriendFindItemFragment into the contentFragment container and records that
 * on the back stack. The previous button gets the backPreClickListener inherited from
 * BackHandledFragment. The click listener reads the context set in onCreateView, so it relies on
 * that method having run first.
 */
package com.cynerix.goup.friend;

import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cynerix.goup.R;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.util.DLog;

public class FriendFindFragment extends BackHandledFragment {
	public static final String TAG = "FriendFragment";
	private ActivityManager activityManager;
	
	private boolean hadIntercept;
	
	
	
	public FriendFindFragment(){ 
		 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DLog.e(TAG, "onCreateView");
	
		// The inherited view field is set before the findViewById lookups below and is what this
		// method returns.
		view = inflater.inflate(R.layout.sc_friend_find, container, false);
		
		// The add-friends listener's Toast reads this context.
		context = getActivity();
		
		activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);	
		
		
		RelativeLayout addFriendslayout=(RelativeLayout)findViewById(R.id.addFriendslayout);
		Button preButton = (Button) findViewById(R.id.previousButton);
		
		addFriendslayout.setOnClickListener(addFriendslayoutClickListener);
		preButton.setOnClickListener(backPreClickListener);
	  
		return view;	
	}
	
	/**
	 * 导航栏的按钮
	 */
	private void setUpButtons()
	{
		Button selectButton = (Button)findViewById(R.id.selectButton);
		
		// Passing null removes any click listener already set on selectButton.
		selectButton.setOnClickListener(null);
	}
	
	/**
	 * 进入好友查找
	 */
	
	protected OnClickListener addFriendslayoutClickListener=new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			
			Toast.makeText(context, "aaaaaaa", Toast.LENGTH_LONG).show();
			
			FriendFindItemFragment fragment = new FriendFindItemFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			// add rather than replace keeps this fragment in the container under the new one, and
			// the back stack entry lets back navigation pop it again.
			fragmentTransaction.add(R.id.contentFragment, fragment, "FriendFindItemFragmentTAG");
			fragmentTransaction.addToBackStack("FriendFindItemFragmentTAG");
			fragmentTransaction.commit();
		}
	};
	
	@Override
	public void onResume() {
		DLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	public boolean onBackPressed() {
		// Always returns true; the base class decides what that means.
		return true;
	}

}
