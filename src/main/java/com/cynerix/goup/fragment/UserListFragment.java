/*
 * Lists every stored user and lets the user switch the active profile or delete one. setUpUserList
 * loads each user by id through UserManager into a UserListAdapter, which is given the session
 * settings or a default Settings when none are loaded. A tap makes the chosen user the session
 * user, disconnecting the device if the user changed, then replaces the content with UserFragment.
 * A long press stores the row's tag and shows a shared confirm dialog whose Yes handler deletes
 * that row through the adapter; setUpPromptBuilder must run before any long press.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.cynerix.goup.R;
import com.cynerix.goup.adapter.UserListAdapter;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends BaseFragment implements AdapterView.OnItemClickListener{

	private ListView userListView;
	private static final String TAG = "UserListFragment";
	private AlertDialog.Builder     builder;
	private UserListAdapter.TagView tagViewOnLongClick;
	private UserListAdapter         la;
	private List<Integer>           userIdList;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		view = inflater.inflate(R.layout.sc_user_list, container, false);

		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);

		if (listener != null)
			listener.setTabBarVisibility(View.GONE);
		
		setUpTitle();
		setUpUserList();
		setUpPromptBuilder();
				
		updateTitle();
		return view;
	}
	
    private void updateTextViews() {
		
		
		updateTitle();
	}

	private void setUpUserList() {

		userListView = (ListView) findViewById(R.id.listView);
		// Users are loaded one by one in the order of the returned ids, so list rows follow that
		// order.
		userIdList   = UserManager.getInstance().getAllUserIDs();
		List<User> newlist = new ArrayList<User>();
		for (int i=0; i<userIdList.size(); i++)
		{
			User temp_user = UserManager.getInstance().loadUser(userIdList.get(i));
			newlist.add(temp_user);
		}
	    // The adapter and both listeners are attached only when context is set; otherwise the list
	    // stays empty.
	    if (context != null) {
	    	
	    	Settings settings = Session.getInstance().settings;
	    	if (settings == null) {
	    		settings = new Settings();
	    	}
	    	la = new UserListAdapter(context,
					newlist, settings);
	    	
	    	DLog.e("DLog", "Adapter count:"+la.getCount());
	    	
	        userListView.setAdapter(la);
	    	userListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick (AdapterView<?> parent, View v, 
				int position, long id)
			{
				// The tag is kept in a field because the confirm dialog's OK listener runs later
				// and needs the row's position.
				tagViewOnLongClick= (UserListAdapter.TagView) v.getTag();
				DLog.e("DLog", "onItemLongClickListener... " + tagViewOnLongClick.getName());
				promptDeleteDialog();
				return true;
			   }
	    	});
	    	
	    	userListView.setOnItemClickListener(this);
	    	
	    	DLog.e(TAG, "userlistview selected index:"+userListView.getSelectedItemPosition()
	
	    			+", count:"+userListView.getAdapter().getCount()+"\ncheck mode:"+userListView.getChoiceMode());
        }
	}

	
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (listener != null)
				listener.onShowMenu();
		}
	};

	private DialogInterface.OnClickListener popUpOKClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {
		
			UserListAdapter temp = (UserListAdapter) userListView.getAdapter();
			// Removes the row at the position recorded by the last long press.
			temp.deleteItem(tagViewOnLongClick.getPosition());
		}	
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        User user = (User) userListView.getItemAtPosition(position);
		
        DLog.e(TAG, "user id:"+user.userID+", user name:"+user.firstName + " " + user.lastName);
        
        
        // The device is disconnected only when a different user is picked; with no current user,
        // nothing is disconnected.
        User currentUser = Session.getInstance().user;
        
        // switching to another user drops the connected device
        if(currentUser != null)
        {
        	if(currentUser.userID!=user.userID)
        	{
        		DeviceManager.getInstance().disconnectCurrentDevice();
        	}
        }
        
        if (user!=null)
        {
        	// Stores the chosen id as the preferred user, then reloads the session so UserFragment
        	// reads the new user.
        	Session.getInstance().setPreferenceUserID(user.userID);
        	Session.getInstance().loadUser();
        }
        
        // A new UserFragment keeps isFirst false, so its Next button is hidden and renaming is
        // allowed.
        Fragment fragment = new UserFragment();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.contentFragment, fragment);
		transaction.commit();
	}
	
	/**
	 * Checks the row whose user matches the session user; returns early when the list is empty or
	 * no user is loaded.
	 */
	private void resetPosition()
	{
		BaseAdapter adapter = (BaseAdapter) userListView.getAdapter();
		User user = Session.getInstance().user;
	    if (adapter.getCount() <=0 ||	user == null)
	    {
	    	return;
	    }
	    
	    for (int i=0; i<adapter.getCount(); i++)
		{
			User temp = (User) adapter.getItem(i);
			if (temp.userID == user.userID)
			{
				userListView.clearFocus();
				userListView.setItemChecked(i, true);
				adapter.notifyDataSetChanged();
				DLog.e(TAG, "index "+i+" should be selected, actually selected index:"+userListView.getSelectedItemPosition());
			}
		}
		
	}
    private void setUpPromptBuilder()
    {
    	builder = new AlertDialog.Builder(getActivity());
		// Yes deletes through popUpOKClickListener; No has no listener and only dismisses the
		// dialog.
		builder.setPositiveButton(R.string.popup_yes, popUpOKClickListener)
				.setNegativeButton(R.string.popup_no, null);
    }
    
	private void promptDeleteDialog() {

		// The message is reset on every show, since the same builder serves every long press.
		builder.setMessage(getResources().getText(R.string.really_to_delete)+ " "+ tagViewOnLongClick.getName() + " ?");
		builder.show();
		
	}

}
