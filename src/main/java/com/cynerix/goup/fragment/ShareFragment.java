/*
 * Lets the user upload to three cloud services, each driven by a singleton manager (StravaManager,
 * RunKeeperManager, UnderArmourManager). A button click uploads at once when the manager already
 * holds credentials. Otherwise it opens WebViewFinishedActivity with an authorize URL and a
 * callback URL, and waits for a result. onActivityResult passes the returned "code" extra to the
 * manager. The manager answers through this fragment's listener, which stores the token and then
 * uploads. Listeners are registered only between onResume and onPause, while a self-reposting
 * runnable refreshes the status labels once a second.
 */
package com.cynerix.goup.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.WebViewFinishedActivity;
import com.cynerix.goup.thirdpartycloud.Cloud;
import com.cynerix.goup.thirdpartycloud.RunKeeperManager;
import com.cynerix.goup.thirdpartycloud.RunKeeperManagerListener;
import com.cynerix.goup.thirdpartycloud.StravaManager;
import com.cynerix.goup.thirdpartycloud.StravaManagerListener;
import com.cynerix.goup.thirdpartycloud.UnderArmourManager;
import com.cynerix.goup.thirdpartycloud.UnderArmourManagerListener;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.text.DateFormat;
import java.util.Date;

public class ShareFragment extends BaseFragment {
	/**
	 * Holds the same text as the callbackURL literal that performUnderArmour puts in its bundle.
	 */
	public static final String url = "uasdk://mmf.oauth/authorization_callback/";
	/**
	 * These request codes tell onActivityResult which sign-in flow has returned, so the three
	 * values must stay distinct.
	 */
	private static int REQUEST_CODE_STRAVA_WEB_VIEW = 100;
	private static int REQUEST_CODE_RUN_KEEPER_WEB_VIEW = 101;
	private static int REQUEST_CODE_UNDER_ARMOUR_WEB_VIEW = 102;
	private Button runButton, stravaButton,underArmourButton;
	private TextView runKeeperUploadTextView, runKeeperDateTextView, stravaUploadTextView, 
			stravaDateTextView, underArmourUploadTextView, underArmourDateTextView;
	/**
	 * Created with no Looper argument, so it binds to the thread that builds the fragment, and
	 * updateRunnable runs there when it touches views.
	 */
	private Handler handler = new Handler();

	/**
	 * Reads the inflated view field directly, so it must run after onCreateView assigns view; all
	 * three buttons share one listener that dispatches on view id.
	 */
	private void setUpButtons() {
		runButton = (Button) view.findViewById(R.id.runKeeperButton);
		runButton.setOnClickListener(buttonOnClickListener);
		stravaButton = (Button) view.findViewById(R.id.stravaButton);
		stravaButton.setOnClickListener(buttonOnClickListener);
		underArmourButton = (Button) view.findViewById(R.id.underArmourButton);
		underArmourButton.setOnClickListener(buttonOnClickListener);
	}
	
	/**
	 * Must run before updateTextViews, which writes to every one of these fields.
	 */
	private void setUpTextViews() {
		runKeeperUploadTextView = (TextView) findViewById(R.id.runKeeperUploadTextView);
		runKeeperDateTextView = (TextView) findViewById(R.id.runKeeperDateTextView);
		stravaUploadTextView = (TextView) findViewById(R.id.stravaUploadTextView);
		stravaDateTextView = (TextView) findViewById(R.id.stravaDateTextView);
		underArmourUploadTextView= (TextView) findViewById(R.id.underArmourUploadTextView);
		underArmourDateTextView= (TextView) findViewById(R.id.underArmourDateTextView);
	}
	
	/**
	 * For each service, builds the upper-cased "last upload" label, a space and the date in the
	 * default locale's MEDIUM format; it adds the upper-cased "uploading" text plus "..." only
	 * while the state is UPLOADING.
	 */
	protected void updateTextViews() {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String lastUpload = context.getString(R.string.t1_last_upload);
		lastUpload = lastUpload.toUpperCase();
		String uploading = context.getString(R.string.t1_uploading);
		uploading = uploading.toUpperCase();
		Date date;
		Cloud.State state;
		
		date = RunKeeperManager.getInstance().getLastSyncDate();
		// A null date clears the text but leaves the visibility as it was.
		if (date != null) {
			runKeeperDateTextView.setVisibility(View.VISIBLE);
			runKeeperDateTextView.setText(lastUpload + " " + dateFormat.format(date));
		} else {
			runKeeperDateTextView.setText("");
		}			
		state = RunKeeperManager.getInstance().getState();
		if (state == Cloud.State.UPLOADING) {
			runKeeperUploadTextView.setText(uploading + "...");
		} else {
			runKeeperUploadTextView.setText("");
		}

		date = StravaManager.getInstance().getLastSyncDate();
		if (date != null) {
			stravaDateTextView.setVisibility(View.VISIBLE);
			stravaDateTextView.setText(lastUpload + " " + dateFormat.format(date));
		} else {
			stravaDateTextView.setText("");
		}
		state = StravaManager.getInstance().getState();
		if (state == Cloud.State.UPLOADING) {
			stravaUploadTextView.setText(uploading + "...");
		} else {
			stravaUploadTextView.setText("");
		}
		date =  UnderArmourManager.getInstance().getLastSyncDate(0);
		if (date != null) {
		    underArmourDateTextView.setVisibility(View.VISIBLE);
			underArmourDateTextView.setText(lastUpload + " " + dateFormat.format(date));
		} else {
		    underArmourDateTextView.setText("");
		}
		// This service has a third case: UPLOADING and ERROR hide the date with INVISIBLE, which
		// keeps its layout space. Any other state makes it VISIBLE, even when the date text was
		// just cleared.
		state = UnderArmourManager.getInstance().getState();
		if (state == Cloud.State.UPLOADING) {
			underArmourUploadTextView.setText(uploading + "...");
			underArmourDateTextView.setVisibility(View.INVISIBLE);	
		} else if(state == Cloud.State.ERROR ){
			underArmourUploadTextView.setText("ERROR");
			underArmourDateTextView.setVisibility(View.INVISIBLE);	
		}else {
			underArmourUploadTextView.setText("");
			underArmourDateTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Ids not listed here fall through and do nothing.
	 */
	private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.runKeeperButton:
				performRunKeeper();
				break;
			case R.id.stravaButton:
				performStrava();
				break;
			case R.id.underArmourButton:
				performUnderArmour();
				break;
			}
		}
	};
	
	/**
	 * Reposts itself every 1000 ms, so the labels poll manager state each second; the chain ends
	 * only when onPause calls removeCallbacks.
	 */
	private Runnable updateRunnable = new Runnable() {
		
		@Override
		public void run() {
			updateTextViews();
			handler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Completes the Strava flow started in performStrava. A failed upload uses the upload_failure
	 * string, while the other two listeners use t1_upload_failure.
	 */
	private StravaManagerListener stravaManagerListener = new StravaManagerListener() {
		
		@Override
		public void onUploaded(boolean success) {
			if (success) {
				UIUtils.showAlert(R.string.info, R.string.t1_upload_complete, context);
			} else {
				UIUtils.showAlert(R.string.error, R.string.upload_failure, context);
			}
		}

		@Override
		public void onAccessTokenRetrieved(String accessToken) {
			// The token is stored before upload is called, so the upload runs with the token just
			// retrieved.
			StravaManager.getInstance().setAccessToken(accessToken);
			StravaManager.getInstance().upload();
			DLog.e(TAG,"onAccessTokenRetrieved");
		}
	};
	
	
	/**
	 * Same flow as the Strava listener, for RunKeeperManager.
	 */
	private RunKeeperManagerListener runKeeperManagerListener = new RunKeeperManagerListener() {
		@Override
		public void onUploaded(boolean success) {
			if (success) {
				UIUtils.showAlert(R.string.info, R.string.t1_upload_complete, context);
			} else {
				UIUtils.showAlert(R.string.error, R.string.t1_upload_failure, context);
			}
		}

		@Override
		public void onAccessTokenRetrieved(String accessToken) {
			RunKeeperManager.getInstance().setAccessToken(accessToken);
			RunKeeperManager.getInstance().upload();
		}
	};
	
	/**
	 * Same flow as the Strava listener, for UnderArmourManager.
	 */
	private UnderArmourManagerListener underArmourManagerListener = new UnderArmourManagerListener() {
		
		@Override
		public void onUploaded(boolean success) {
			if (success) {
				UIUtils.showAlert(R.string.info, R.string.t1_upload_complete, context);
			} else {
				UIUtils.showAlert(R.string.error, R.string.t1_upload_failure, context);
			}
		}

		@Override
		public void onAccessTokenRetrieved(String accessToken) {
			UnderArmourManager.getInstance().setAccessToken(accessToken);
			UnderArmourManager.getInstance().upload();
			DLog.e(TAG,"onAccessTokenRetrieved");
		}
	};
	
	/**
	 * Each known request code maps to its manager. On RESULT_OK the "code" extra goes to
	 * retrieveAccessToken, whose answer arrives in the listener's onAccessTokenRetrieved. Any
	 * other result code shows the upload-failure alert. Unknown request codes get no handling here
	 * beyond the super call.
	 */
	public void onActivityResult(int requestCode, int resultCode,Intent data) { 
		DLog.e(TAG, "requestCode:" + requestCode);
		DLog.e(TAG, "resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_STRAVA_WEB_VIEW) {
			if (resultCode == Activity.RESULT_OK) {
				String code = data.getStringExtra("code");
				DLog.e(TAG, "" + code);
				StravaManager.getInstance().retrieveAccessToken(code); 
			} else{
				UIUtils.showAlert(R.string.error, R.string.upload_failure, context);
			}
		} else if(requestCode == REQUEST_CODE_RUN_KEEPER_WEB_VIEW) {
			if (resultCode == Activity.RESULT_OK) {
				String code = data.getStringExtra("code");
				DLog.e(TAG, "" + code);
				RunKeeperManager.getInstance().retrieveAccessToken(code); 
			} else{
				UIUtils.showAlert(R.string.error, R.string.upload_failure, context);
			}
		} else if (requestCode == REQUEST_CODE_UNDER_ARMOUR_WEB_VIEW){
			DLog.e(TAG, "REQUEST_CODE_UNDER_ARMOUR_WEB_VIEW(AAAAA)");
			if (resultCode  == Activity.RESULT_OK){
				DLog.e(TAG, "REQUEST_CODE_UNDER_ARMOUR_WEB_VIEW(BBBBB)");
				String code = data.getStringExtra("code");
				DLog.e(TAG, "code: " + code);
				UnderArmourManager.getInstance().retrieveAccessToken(code);				
			}else {
				UIUtils.showAlert(R.string.error, R.string.upload_failure, context);
				DLog.e(TAG, "REQUEST_CODE_UNDER_ARMOUR_WEB_VIEW(CCCCC)");
			}
			
		}
		
	} 
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The managers are singletons shared across the app, so this fragment claims their single
		// listener slot only while it is resumed.
		StravaManager.getInstance().setListener(stravaManagerListener);
		RunKeeperManager.getInstance().setListener(runKeeperManagerListener);
		UnderArmourManager.getInstance().setListener(underArmourManagerListener);	
		// Starts the one-second polling loop right away.
		handler.post(updateRunnable);
	}
	
	@Override
	public void onPause() {
		// Clearing the listeners keeps upload callbacks from showing alerts against this paused
		// fragment's context.
		StravaManager.getInstance().setListener(null);
		RunKeeperManager.getInstance().setListener(null);
		UnderArmourManager.getInstance().setListener(null);
		handler.removeCallbacks(updateRunnable);
		super.onPause();
	}
		
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public void onDestroy(){
		DLog.e(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// view and context are set first because setUpButtons, setUpTextViews and updateTextViews
		// all depend on them.
		view = inflater.inflate(R.layout.sc_share, container, false);
	    context = getActivity();
		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}
		setUpTitle();
		setUpButtons();
		setUpTextViews();
		// This fills the labels once before the first polling tick, which comes only in onResume.
		updateTextViews();
		updateTitle();
		return view;
	}
	
	/*操作strava*/
	private void performStrava(){
		// When no token is stored, the upload waits until the web sign-in returns through
		// onActivityResult and the listener.
		boolean hasAccessToken = StravaManager.getInstance().hasAccessToken();
		if (hasAccessToken) {
			StravaManager.getInstance().upload();
		} else {
			String url = StravaManager.getInstance().getAuthorizeUrl();
			Intent it = new Intent(getActivity(),WebViewFinishedActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("callbackURL", "http://www.myregistereddomain.com");
			it.putExtras(bundle);
			// The result returns with REQUEST_CODE_STRAVA_WEB_VIEW, which onActivityResult
			// handles.
			startActivityForResult(it, REQUEST_CODE_STRAVA_WEB_VIEW);
		}
	}
	
	private void performRunKeeper(){
		boolean hasAccessToken = RunKeeperManager.getInstance().hasAccessToken();
		if (hasAccessToken) {
			RunKeeperManager.getInstance().upload();
		} else {
			DLog.e(TAG, "performRunKeeper");
			String url = RunKeeperManager.getAuthorizeUrl();
			Intent it = new Intent(getActivity(),WebViewFinishedActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("callbackURL", "http://www.callback-site.example");
			it.putExtras(bundle);
			// The result returns with REQUEST_CODE_RUN_KEEPER_WEB_VIEW.
			startActivityForResult(it, REQUEST_CODE_RUN_KEEPER_WEB_VIEW);
		}
		
	}
	/**
	 * Unlike the other two, this calls setUp and initializeUa on every click before checking. It
	 * reads sign-in state from the manager's ua field through isAuthenticated, not from
	 * hasAccessToken.
	 */
	private void performUnderArmour(){	
		DLog.e(TAG, "performUnderArmour(AAAAA)");
		UnderArmourManager.getInstance().setUp(context);
		UnderArmourManager.getInstance().initializeUa();
		if (UnderArmourManager.getInstance().ua.isAuthenticated()) {	
		UnderArmourManager.getInstance().upload();
			DLog.e(TAG, "performUnderArmour(BBBBB)");	
		} else {
			 String url = UnderArmourManager.getInstance().getAuthorizeUrl(); 
			 Intent it = new Intent(getActivity(),WebViewFinishedActivity.class);
			 Bundle bundle = new Bundle();
			 bundle.putString("url",url); 
			 bundle.putString("callbackURL","uasdk://mmf.oauth/authorization_callback/");
			 it.putExtras(bundle);
			 // The result returns with REQUEST_CODE_UNDER_ARMOUR_WEB_VIEW.
			 startActivityForResult(it, REQUEST_CODE_UNDER_ARMOUR_WEB_VIEW);
			 DLog.e(TAG, "performUnderArmour(CCCCC)");
		}
		
	}
}
