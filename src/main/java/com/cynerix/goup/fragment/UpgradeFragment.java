/*
 * Inflates the upgrade screen, hides the tab bar through the parent listener and wires the upgrade
 * button. That button opens a file picker limited to names ending in .bin. Picking a file
 * registers this fragment's progress listener on the shared UpgradeManager, starts the upgrade
 * with that file and shows a dialog. Progress callbacks rewrite the dialog text, and the finish
 * callback closes it and detaches the listener.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.UpgradeManager;
import com.cynerix.goup.manager.UpgradeManagerListener;
import com.cynerix.goup.ui.FileDialog;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.io.File;

public class UpgradeFragment extends BaseFragment {
	private String mChosenFile;
	private File mPath = new File(Environment.getExternalStorageDirectory() + "//yourdir//");
	private static final String FTYPE = ".txt";    
	private static final int DIALOG_LOAD_FILE = 1000;
	
	private Button upgradeButton;
	private FileDialog fileDialog ;
	/**
	 * Registered only after a file is picked; it reads the context field, so onCreateView must
	 * have run first.
	 */
	private UpgradeManagerListener upgradeManagerListener = new UpgradeManagerListener() {
		
		@Override
		public void onFinish(boolean success) {
			// Runs on success and failure alike; clearing the listener stops later callbacks from
			// updating a closed dialog.
			UIUtils.hideDialog();
			UpgradeManager.getInstance().setListener(null);
		}

		@Override
		public void onUpdateProgress(int progress) {
			String string = context.getString(R.string.u2_upgrading_for_percentage);
			String dotDotDotString = context.getString(R.string.dot_dot_dot);
			// For progress 42 this shows the upgrading string, a space, "42%" and then the dot
			// string.
			UIUtils.updateDialog(string + " "+progress+"%" + dotDotDotString);
		}
	};
	
	/**
	 * Needs view to be inflated already, so onCreateView calls it after inflate.
	 */
	private void setUpButtons() {
		upgradeButton = (Button) view.findViewById(R.id.upgradeButton);
		upgradeButton.setOnClickListener(upgradeOnClickListener);
	}
	
	//Upgrade Button event
	private View.OnClickListener upgradeOnClickListener = new View.OnClickListener() {
		@Override 
	       public void onClick(View v) { 
				DLog.e(TAG, "onClick");
	       File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
	       fileDialog = new FileDialog(getActivity(), mPath);
	           fileDialog.setFileEndsWith(".bin");
	           fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
	           public void fileSelected(File file) {
	               Log.d(getClass().getName(), "selected file " + file.toString());
				// The listener is set before startUpgrade so early progress or finish callbacks
				// are not missed.
				UpgradeManager.getInstance().setListener(upgradeManagerListener);
				UpgradeManager.getInstance().startUpgrade(file);
				UIUtils.showDialog(context,  R.string.u2_upgrading);
	           }
	       });
	       fileDialog.showDialog();
	   }
	};

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sc_upgrade, container, false);
	    // Stored here because the listener callbacks read it later.
	    context = getActivity();
		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}
		setUpButtons();
		return view;
	}
}
