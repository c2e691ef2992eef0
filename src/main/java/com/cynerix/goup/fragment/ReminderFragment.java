/*
 * Lets the user edit up to five reminders in a list and push them to the device. The list is
 * backed by a ReminderAdapter, and the Add and Sync buttons work on ReminderManager's shared
 * reminders list. Sync saves for the session user and calls checkAndMakeConnection with host
 * REMINDER. Once connected, a progress dialog is shown and ReminderManager.sync runs with
 * reminderManagerListener attached. Leaving the screen saves and syncs again when the adapter
 * reports edits.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.cynerix.goup.R;
import com.cynerix.goup.adapter.ReminderAdapter;
import com.cynerix.goup.manager.ReminderManager;
import com.cynerix.goup.manager.ReminderManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Reminder;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.UIUtils;

public class ReminderFragment extends ConnectionFragment {

	private ListView listView;
	private Button addButton;
	private Button syncButton;
	private ReminderAdapter reminderAdapter;
	
	private void setUp(){
		// Set first because setUpListView passes it to ReminderAdapter and the add handler uses it
		// for strings.
		this.context = this.getActivity();
	}

	/*
	 * Button Click Listener
	 */
	private OnClickListener selectButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null){
				listener.onShowMenu();
			}
		}
	};
	
	private OnClickListener addButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Caps the shared list at five entries. With four, a blank fifth is added and the
			// adapter refreshed. With five, an info alert is shown instead.
			if (ReminderManager.getInstance().reminders.size() < 5){
				ReminderManager.getInstance().reminders.add(new Reminder(context.getString(R.string.empty)));
				reminderAdapter.notifyDataSetChanged();
			}else{
				UIUtils.showAlert(R.string.info, R.string.add_reminders_failure, context);
			}
		}
	};
	
	private OnClickListener syncButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			User user = Session.getInstance().user;
			// Nothing happens without a session user. The reminders are saved locally first, and
			// the device sync itself runs in performActionWhenConnectionSuccess.
			if (user != null){
				ReminderManager.getInstance().save(user);
				checkAndMakeConnection(Session.ConnectionHost.REMINDER);
			}
		}
	};

	private void setUpButtons(){
		this.addButton = (Button)this.findViewById(R.id.addButton);
		this.addButton.setOnClickListener(addButtonOnClickListener);
		
		this.syncButton = (Button)this.findViewById(R.id.syncButton);
		this.syncButton.setOnClickListener(syncButtonOnClickListener);
	}
	
	
	private void setUpListView(){
		// Setup list view using ReminderAdapter
		this.listView = (ListView)this.findViewById(R.id.reminderListView);
		this.reminderAdapter = new ReminderAdapter(context);
		this.listView.setAdapter(this.reminderAdapter);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// create view
		view = inflater.inflate(R.layout.sc_reminder, container, false);
		
		// set up
		this.setUp();
		// The list view must be set up after setUp, because the adapter is built with context.
		this.setUpListView();
		this.setUpButtons();
		
		// Tab bar hidden?
		if (listener != null){
			listener.setTabBarVisibility(View.GONE);
		}
		
		// Setup buttons event
		Button selectButton = (Button)this.findViewById(R.id.selectButton);
		selectButton.setOnClickListener(this.selectButtonClickListener);
		
		return this.view;

	}


	@Override
	public void onResume() {
		super.onResume();	
	}


	@Override
	public void onPause() {
		super.onPause();

		// Runs after super.onPause. If the adapter reports edits, the reminders are saved and
		// synced directly. No listener is registered here, so no result is shown to the user.
		if (reminderAdapter.hasChanged){
			User user = Session.getInstance().user;
			if (user != null){
				ReminderManager.getInstance().save(user);
				ReminderManager.getInstance().sync();
			}
		}
	}


	/**
	 * 
	 * REMINDER MANAGER LISTENER
	 * 
	 */
	private ReminderManagerListener reminderManagerListener = new ReminderManagerListener() {
		@Override
		public void onSyncReminder(boolean success) {
			// Closes the synchronizing dialog in both cases and alerts only on failure. It then
			// detaches itself so later syncs do not report here.
			UIUtils.hideDialog();
			
			if (!success){
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
			}
			
			ReminderManager.getInstance().setListener(null);
			
		}
		
	};
	

	/**
	 * After success connection
	 */
	@Override
	public void performActionWhenConnectionSuccess() {
		super.performActionWhenConnectionSuccess();
		
		// Showing dialog (before the sync, which may finish at once)
		UIUtils.showDialog(context, R.string.synchronizing);

		// Register
		// 	Connect framework to manager
		ReminderManager.getInstance().setListener(this.reminderManagerListener);
		// The listener is attached before sync so that a result delivered during the call still
		// reaches it.
		ReminderManager.getInstance().sync();
	}

}
