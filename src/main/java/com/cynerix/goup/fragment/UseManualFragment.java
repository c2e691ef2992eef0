/*
 * Shows a device manual page in a WebView, using the model from Session's deviceInfo when one is
 * set. A progress dialog shows while the page loads. A load error opens an alert whose button
 * launches the system settings screen. The select button's background depends on whether a
 * fragment tagged "TAG" exists in the fragment manager.
 */
package com.cynerix.goup.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.cynerix.goup.R;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.ServerUrls;

public class UseManualFragment extends BackHandledFragment {
	private ProgressDialog dialog = null;
	private WebView webView = null;	
	private Button selectButton;
	private AlertDialog alertDialog;
	private String model = "";
	/**
	 * Default address without a model query; onCreateView replaces it when deviceInfo is present.
	 */
	private String url = ServerUrls.manual() + "/manuals/find.php";
	
	private Fragment fragment;
	
	private ActivityManager activityManager;
	
	
	public void onActivityResult(int requestCode, int resultCode,Intent data) { 
		DLog.e("BackHandledFragment", "requestCode:" + requestCode);
		DLog.e("BackHandledFragment", "resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
	} 
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sc_frist_time_use_manual, container, false);
	    context = getActivity();
	    
	    activityManager =  (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		
	    Button bt =(Button)findViewById(R.id.selectButton);
		alertDialog = new AlertDialog.Builder(context).create();
		selectButton = (Button) findViewById(R.id.selectButton);
	
		// A fragment found under the tag "TAG" gives the btn_select background; otherwise the
		// button shows btn_user_previous.
		fragment = getFragmentManager().findFragmentByTag("TAG");
		if(fragment != null){
			selectButton.setBackgroundResource(R.drawable.btn_select);
		}else{
			selectButton.setBackgroundResource(R.drawable.btn_user_previous);
		}
			
	
		selectButton.setOnClickListener(selectButtonClickListener);
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}
		webView = (WebView) findViewById(R.id.webView1);
		// JavaScript is turned on for the manual page, and utf-8 is set as its default text
		// encoding.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");

		if (webView != null) {		
			DeviceInfo  deviceInfo = Session.getInstance().deviceInfo;
			// With model "X1", the url becomes ServerUrls.manual() + "/manuals/find.php?model=X1";
			// with no deviceInfo, the default address is loaded.
			if(deviceInfo != null) {
				   model=  deviceInfo.model;
				   url = ServerUrls.manual() + "/manuals/find.php" + "?model=" + model;
			} 
			loadUrl(url);		
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					
					// Reuses the single AlertDialog created in onCreateView, so repeated errors
					// reconfigure and show the same dialog.
					alertDialog.setTitle(getResources().getString(R.string.l1_pager_title_text));
					alertDialog.setMessage(getResources().getString(R.string.l1_pager_miao_text));
					alertDialog.setButton(getResources().getString(R.string.l1_pager_ok_text),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("android.settings.SETTINGS");
							startActivity(intent);
						}
					});
					alertDialog.show();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the WebView load followed links itself instead of
					// handing them to another app.
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Dismisses the progress dialog that loadUrl opened for this load.
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
		}
		
		return view;
		
	}
	
	
	/*加载url	*/
	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
			// Each call opens a new ProgressDialog and stores it in dialog, so onPageFinished
			// dismisses the one opened most recently.
			dialog = ProgressDialog.show(context, null, getResources().getString(R.string.l1_pager_text));
		}
	}
	
	@Override
	public void onDestroy(){
		DLog.e("BackHandledFragment", "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		// Returns false on every back press, so this fragment never consumes it.
		return false;
	}
	
	
}
