/*
 * Shows the schedule list taken from the ScheduleManager singleton, opens an add-schedule screen
 * on top of it, and reloads the list when a broadcast with a set action arrives. The broadcast
 * receiver is registered in onCreateView and unregistered in onDestroyView. It posts a reload
 * runnable to a Handler, so the list is rebuilt from the message queue of the thread that created
 * the fragment rather than inside onReceive. The first Back press is consumed and shows a toast;
 * later presses are left to the caller.
 */
package com.cynerix.goup.fragment;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.cynerix.goup.R;
import com.cynerix.goup.adapter.ScheduleListAdapter;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.manager.ScheduleManager;
import com.cynerix.goup.model.ScheduleInfo;
import com.cynerix.goup.util.DLog;

import java.util.List;

public class ScheduleFragment extends BackHandledFragment {
	public static final String TAG = "ScheduleFragment";
	private Button nextButton;
	private Button syncButton;
	private ListView listView;

	private ScheduleListAdapter mScheduleListAdapter;
	private List<ScheduleInfo> list;

	private boolean hadIntercept;
	/**
	 * Action string used both by the intent filter and by the check in onReceive; broadcasts with
	 * any other action do nothing here.
	 */
	private static final String BROADCAST_UPDATEADTER = "android.update.adter";


	private void setUpButtons() {
		nextButton = (Button) findViewById(R.id.nextButton);
		syncButton = (Button) findViewById(R.id.syncButton);

		nextButton.setOnClickListener(nextButtonOnClickListener);
		syncButton.setOnClickListener(syncButtonOnClickListener);
	}
	
	/**
	 * Adds the new fragment over the contentFragment container instead of replacing it, so this
	 * list stays underneath; the back stack entry lets Back remove it again.
	 */
	private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			ScheduleAddFragment fragment = new ScheduleAddFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(R.id.contentFragment, fragment,
					"ScheduleAddFragmentTAG");
			fragmentTransaction.addToBackStack("ScheduleAddFragmentTAG");
			fragmentTransaction.commit();
		}
	};

	private View.OnClickListener syncButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	public BroadcastReceiver updateAdterBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DLog.e(TAG, "syncDataBroadcastReceiver(A)");
			// Reload is posted to handlerUpdate instead of run here, so the list and adapter are
			// touched from the handler's thread.
			if (BROADCAST_UPDATEADTER.equals(action)) {
				DLog.e(TAG, "syncDataBroadcastReceiver(B)");
				handlerUpdate.post(updateScreenRunnable);
			}
		}
	};

	private Handler handlerUpdate = new Handler();

	/**
	 * Reloads the list data and refreshes the adapter.
	 */
	private Runnable updateScreenRunnable = new Runnable() {

		@Override
		public void run() {
			DLog.e(TAG, "updateScreenRunnable(A)");
			updateListViewData();
			mScheduleListAdapter.notifyDataSetChanged();
			// Drops any copies of this runnable still queued, so a burst of broadcasts already
			// posted leads to a single reload.
			handlerUpdate.removeCallbacks(updateScreenRunnable);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// view and context must be set first: findViewById and updateListViewData, which passes
		// context to the adapter, run just after.
		view = inflater.inflate(R.layout.sc_schedule_list, container, false);
		context = getActivity();
		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		updateListViewData();
		if (listener != null)
			listener.setTabBarVisibility(View.GONE);
		// Registered once for each created view; onDestroyView undoes it, so the two calls must
		// stay paired.
		context.registerReceiver(updateAdterBroadcastReceiver,
				makeIntentFilter());
		setUpButtons();
		setUpTitle();
		updateTitle();
		return view;
	}

	

	/**
	 * Each call fetches the current list and attaches a brand new adapter to the list view, so the
	 * shown rows always match the manager's data at that moment.
	 */
	public void updateListViewData() {
		list = ScheduleManager.getInstance().getScheduleListData();
		mScheduleListAdapter = new ScheduleListAdapter(context, list);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(mScheduleListAdapter);
	}

	private static IntentFilter makeIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_UPDATEADTER);
		return intentFilter;
	}

	@Override
	public boolean onBackPressed() {
		boolean handling = false;
		DLog.e(TAG, "onBackPressed");
		// hadIntercept starts false, so the first press returns true and is handled here; it is
		// set true and never cleared in this class, so every later press returns false.
		if (!hadIntercept) {
			Toast.makeText(getActivity(),getResources().getString(R.string.l2_login_clickfromprevious), Toast.LENGTH_SHORT).show();
			hadIntercept = true;
			handling = true;
		}
		return handling;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DLog.e(TAG, "requestCode:" + requestCode);
		DLog.e(TAG, "resultCode:" + resultCode);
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
		DLog.e(TAG, "onResume");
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
	public void onDestroyView() {
		// Unregistering and clearing pending reloads before the view is gone stops a queued
		// runnable from reaching the list view afterwards.
		context.unregisterReceiver(updateAdterBroadcastReceiver);
		handlerUpdate.removeCallbacks(updateScreenRunnable);
		super.onDestroyView();
	}

}
