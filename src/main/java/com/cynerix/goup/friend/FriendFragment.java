/*
 * Runs the friend screen, in which three tab layouts switch the content area and an add button
 * opens the friend search screen over the main content. A JSON string passed in the arguments is
 * shown first in a posts fragment. Meanwhile, a background thread fetches a fresh string from the
 * friends list-updates URL into jsonString. Later clicks on the first tab build a new posts
 * fragment from whatever jsonString holds at that moment, which is either the argument or the
 * fetched result.
 */
package com.cynerix.goup.friend;

import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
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
import com.cynerix.goup.util.JsonUtils;
import com.cynerix.goup.util.ServerUrls;

public class FriendFragment extends BackHandledFragment {
	public static final String TAG = "FriendFragment";
	
	private ActivityManager activityManager;
	private boolean hadIntercept;
	
	public boolean isFirst = false;
	
	/**
	 * Written by the fetch thread and read on the UI thread by the tab listener; volatile makes
	 * the thread's write visible there.
	 */
	private volatile String  jsonString = "";
	
	/**
	 * Built once, when the fragment is constructed, from the friends server base plus a fixed
	 * path.
	 */
	public String urlString =ServerUrls.friends() + "/list_updates.php";
	
	private RelativeLayout r1;
	private RelativeLayout r2;
	private RelativeLayout r3;
	
	public FriendFragment(){ 
		 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DLog.e(TAG, "onCreateView");
		
		view = inflater.inflate(R.layout.sc_friend, container, false);
		
		context = getActivity();
		
		activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);	
		
		Button selectButton = (Button) findViewById(R.id.selectButton);
		Button addFriendButton = (Button) findViewById(R.id.addFriendButton);
		
		selectButton.setOnClickListener(selectButtonClickListener);
		addFriendButton.setOnClickListener(addFriendButtonClickListener);
		
		r1 = (RelativeLayout)findViewById(R.id.onelayout);
		r2 = (RelativeLayout)findViewById(R.id.twolayout);
		r3 = (RelativeLayout)findViewById(R.id.thrlayout);
		// Tags 0, 1 and 2 are the keys that the shared tab listener casts to Integer and switches
		// on.
		r1.setTag(0);
		r2.setTag(1);
		r3.setTag(2);
		
		// Requires arguments with a jsonString entry. The thread started next overwrites this
		// value when its request returns, and it reads context, which is set above before the
		// thread starts.
		jsonString = getArguments().getString("jsonString");
		new Thread(runnble).start();
		
		r1.setOnClickListener(rativeLaoutButtonOnClickListener);
		
		r2.setOnClickListener(rativeLaoutButtonOnClickListener);
		
		r3.setOnClickListener(rativeLaoutButtonOnClickListener);
		if(listener != null)
			{listener.setTabBarVisibility(8);}
		// Shows the posts tab with the original argument, not with the fetched value.
		initFriendFragment();
	  
		return view;	
	}
	
	/*
	 * 初始化friendFragment
	 */
    public void initFriendFragment(){
    	r1.setSelected(true);
    	r2.setSelected(false);
    	r3.setSelected(false);
		FriendPostsFragment friendPostsFragment = new FriendPostsFragment();
		Bundle bundle = new Bundle();
		// Reads the argument again, so this first posts page uses the passed-in string even if the
		// fetch thread has already finished.
		bundle.putString("jsonString", this.getArguments().getString("jsonString"));
		friendPostsFragment.setArguments(bundle);
		Fragment fragment = friendPostsFragment;
		if (fragment != null) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.friendContentFragment, fragment, "TAG");
			fragmentTransaction.commit();
		}
    }
	
	/**
	 * 导航栏的按钮
	 */
	private void setUpButtons()
	{
		// Removes the click listener that onCreateView put on the select button.
		Button selectButton = (Button)findViewById(R.id.selectButton);
		
		selectButton.setOnClickListener(null);
	}
	
	@Override
	public void onResume() {
		DLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}
	
	
	protected OnClickListener rativeLaoutButtonOnClickListener  =new OnClickListener()
	{

		@Override
	
		public void onClick(View v) {
			Fragment fragment = null;
			// Only tag 0 creates a fragment; tags 1 and 2 just move the selection highlight and
			// leave the content area as it is.
			int tag = (Integer) v.getTag();
			switch(tag)
			{
				case 0:
					fragment = new FriendPostsFragment();
					r1.setSelected(true);
					r2.setSelected(false);
					r3.setSelected(false);
					Bundle bundle = new Bundle();
					bundle.putString("jsonString", jsonString);
					fragment.setArguments(bundle);
					
					break;
				
				case 1:
					r1.setSelected(false);
					r2.setSelected(true);
					r3.setSelected(false);
					break;
				case 2:
					r1.setSelected(false);
					r2.setSelected(false);
					r3.setSelected(true);
					break;
			  default:
					break;
			}
			if (fragment != null) {
				// Pops every back-stack entry before replacing the content, so a search screen
				// added by the add button is removed first.
				getFragmentManager().popBackStackImmediate(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
	
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.friendContentFragment, fragment,
						"TAG");
				fragmentTransaction.commit();
			}

			
		}
	};
	
	
	/**
	 * 进入好友查找
	 */
	
	protected OnClickListener addFriendButtonClickListener=new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			Toast.makeText(context, "ssssss", Toast.LENGTH_LONG).show();
			// Clears the back stack, then adds the search fragment on top of contentFragment and
			// records the transaction under its tag, so one back press removes it.
			getFragmentManager().popBackStackImmediate(null,
					android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FriendFindFragment fragment = new FriendFindFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.contentFragment, fragment, "FriendFindFragmentTAG");
			fragmentTransaction.addToBackStack("FriendFindFragmentTAG");
			fragmentTransaction.commit();
		}
	};
	
	public Runnable runnble = new Runnable(){
		@Override
		public void run() {
			// Runs on the thread started in onCreateView; the blocking HTTP call replaces
			// jsonString with its result.
			jsonString = JsonUtils.returnHttpResult(urlString,context);			
		}
	};
	
}
