/*
 * Shows the second step of finding friends. Its previous button reuses the inherited
 * backPreClickListener. The contact button adds a FriendContactFragment into the contentFragment
 * container on top of this one and records that on the back stack. As with FriendFindFragment,
 * view and context are assigned in onCreateView before any control is looked up.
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

import com.cynerix.goup.R;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.util.DLog;

public class FriendFindItemFragment extends BackHandledFragment{
	public static final String TAG = "FriendFindItemFragment";
	private ActivityManager activityManager;
	
	private boolean hadIntercept;
	
	
	
	public FriendFindItemFragment(){ 
		 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DLog.e(TAG, "onCreateView");
	
		// The view must be inflated before findViewById is called, and it is returned at the end.
		view = inflater.inflate(R.layout.sc_friend_find_item, container, false);
		
		context = getActivity();
		
		activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);	
		
		
		Button preButton=(Button)this.findViewById(R.id.previousButton);
		preButton.setOnClickListener(backPreClickListener);
		
		Button constactButton = (Button) findViewById(R.id.constactButton);
		constactButton.setOnClickListener(constactButtonClickListener);
		
	
	  
		return view;	
	}
	
	/**
	 * 联系人查找
	 */
	
	protected OnClickListener constactButtonClickListener=new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			
			
			FriendContactFragment fragment = new FriendContactFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			// The same string is used as the fragment tag and the back stack name, so both can be
			// looked up by one value.
			fragmentTransaction.add(R.id.contentFragment, fragment, "FriendContactFragmentTAG");
			fragmentTransaction.addToBackStack("FriendContactFragmentTAG");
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
		// Returns true unconditionally, whatever the state of the stack.
		return true;
	}

	

}
