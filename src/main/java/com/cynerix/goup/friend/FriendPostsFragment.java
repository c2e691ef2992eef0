/*
 * Lists friend updates in a ListView. In onCreateView it parses the fragment argument "jsonString"
 * into FriendInfo objects through JsonUtils and binds them with a FriendListAdapter. The runnble
 * field does a separate fetch: it requests urlString through JsonUtils.returnHttpResult and parses
 * the result into friendData again. StrictMode is relaxed on the calling thread before any of this
 * work runs.
 */
package com.cynerix.goup.friend;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cynerix.goup.R;
import com.cynerix.goup.adapter.FriendListAdapter;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.model.FriendInfo;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.JsonUtils;
import com.cynerix.goup.util.ServerUrls;

import java.util.ArrayList;

public class FriendPostsFragment extends BackHandledFragment {
	public static final String TAG = "FriendPostsFragment";
	
	private ActivityManager activityManager;
	private FriendListAdapter friendListAdapter;
	private ListView friendPostsListView;
	
	private boolean hadIntercept;
	
	private ArrayList<FriendInfo> friendData;
	
	private String  jsonResult = "";
	
	/**
	 * Built once, when the fragment instance is created, from the ServerUrls.friends() base plus a
	 * fixed path.
	 */
	public String urlString =ServerUrls.friends() + "/list_updates.php";
	
	public Runnable runnble = new Runnable(){
		@Override
		public void run() {
			// Reassigns friendData to a new list and leaves the list already held by
			// friendListAdapter unchanged.
			friendData = (ArrayList<FriendInfo>)JsonUtils.jsonToArrayListOfFriendInfo(JsonUtils.returnHttpResult(urlString,context),context);
		}
	};
	
	public FriendPostsFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DLog.e(TAG, "onCreateView");	
		view = inflater.inflate(R.layout.sc_friend_posts, container, false);
		
		// permitAll turns off StrictMode checks for the current thread, so blocking calls made on
		// it are not flagged. The check skips API level 9 and below.
		if (android.os.Build.VERSION.SDK_INT > 9) {
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

	        StrictMode.setThreadPolicy(policy);

	    }
	
		context = getActivity();
		
		Bundle bundle = this.getArguments();
		
		activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);	
		//朋友圈信息列表
		friendData  = new ArrayList<FriendInfo>();
		
		// Needs arguments holding "jsonString". If no arguments were set, getArguments returns
		// null and this call throws a NullPointerException.
		friendData = (ArrayList<FriendInfo>)JsonUtils.jsonToArrayListOfFriendInfo(bundle.getString("jsonString"),context);
		
		// The adapter receives the list parsed just above.
		friendListAdapter= new FriendListAdapter(context,friendData);
		friendPostsListView = (ListView) findViewById(R.id.friendPostsListView);
		
		//绑定朋友圈适配器
		friendPostsListView.setAdapter(friendListAdapter);
		
		return view;	
	}

	@Override
	public void onStart() {
		super.onStart();
		DLog.e(TAG, "onStart");
	
	}
	
	@Override
	public void onResume() {
		DLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	public boolean onBackPressed() {
		// Always returns true, for any state of this fragment.
		return true;
	}	

}
