/*
 * Takes an activation code typed by the user and sends it, with a phone number, to the shared
 * RegistrationManager singleton. It finds which flow it serves by looking up the sign-up or login
 * phone fragment by tag. The reply comes back through registrationManagerListener, which on
 * success opens SignUpActivity with request code 103 and otherwise shows an error alert.
 * onCreateView must run setUpButtons before any click, because the click listener relies on the
 * views, loginUtils and registrationManager that it sets. The first back press is swallowed and
 * shows a toast.
 */
package com.cynerix.goup.signup;

import android.app.ActivityManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.i1n.phonenumbers.LoginUtils;
import com.cynerix.goup.R;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class ActivationCodeFragment extends BackHandledFragment{
	
	private RegistrationManager registrationManager;
	private EditText codeEditText;
	private Button nextButton;
	private ActivityManager activityManager;
	/**
	 * Set true after the first back press shows the toast and never reset, so every later back
	 * press is passed on.
	 */
	private boolean hadIntercept;
	private FragmentManager fragmentManager;
	private LoginUtils loginUtils;
	/**
	 * Built in the click handler and read only by onLoginByPhone, which sends it as the "phone"
	 * extra.
	 */
	private String phone;
	private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           // Empty text shows a toast and sends nothing; text made only of spaces is not equal to
           // "" and is still sent.
           if (codeEditText.getText().toString().equals("")) {
				Toast.makeText(getActivity(),"code is null", Toast.LENGTH_LONG).show();
			}
			else {

				
				FragmentManager fragmentManager = getFragmentManager();
				SignUpByPhoneFragment signphoneF = (SignUpByPhoneFragment)fragmentManager.findFragmentByTag("signphoneTAG");
				LoginInByPhoneFragment loginphoneF = (LoginInByPhoneFragment)fragmentManager.findFragmentByTag("loginphoneTAG");
					
					
				String message="";
				String phoneNumber="";
				String diquNumber="";
				String code = codeEditText.getText().toString();
			
				
				RegistrationManager.getInstance().setListener(registrationManagerListener);
				// The sign-up fragment wins when both tags are present; the login fragment is read
				// only when no sign-up fragment is found.
				if (signphoneF!=null) {
					phoneNumber = signphoneF.returnPhoneNumber();
					diquNumber = signphoneF.returndiquNumber();
					// "0" marks the sign-up flow and "1" the login flow; it is passed as the first
					// argument of activationCodeForManager.
					message="0";
				}
				else {
					phoneNumber = loginphoneF.returnPhoneNumber();
					diquNumber = loginphoneF.returndiquNumber();
					message="1";
				}
				// Prefix plus parsed number: if diquNumber is "86" and the parsed number is
				// "1380000", phone becomes "861380000". The manager still receives the unparsed
				// phoneNumber and diquNumber separately.
				phone = diquNumber + loginUtils.returnParsePhoneNumber(phoneNumber);
				registrationManager.activationCodeForManager(message,phoneNumber, diquNumber,code);
			}
        }
	};
	
	/**
	 * Only the two phone callbacks do anything; the email and password-reset callbacks are left
	 * empty.
	 */
	public RegistrationManagerListener registrationManagerListener = new RegistrationManagerListener() {
		@Override
		public void onSignUpByEmail(RegistrationManager.Result result, int userID, String email, String password) {
		}

		@Override
		public void onSignUpByPhone(RegistrationManager.Result result) {
			switch (result) {
			case SUCCESS: 
			    Log.e("onSignUpByPhoneSUCCESS","1SUCCESS");
				Intent intent = new Intent(context, SignUpActivity.class);
				// With FLAG_ACTIVITY_NO_HISTORY, SignUpActivity is dropped from the back stack
				// once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivityForResult(intent, 103);
				
					break;	
			case UNKNOWN_ERROR:
				{
					Log.e("onSignUpByPhoneUNKNOWN_ERROR","1UNKNOWN_ERROR");
					// UNKNOWN_ERROR is shown to the user as the no-user-found message.
					UIUtils.showAlert(R.string.error, R.string.a4_no_user_found, context);
					break;
				}
			case PHONE_HAS_BEEN_USED:
				{
					Log.e("onSignUpByPhonePHONE_HAS_BEEN_USED","1PHONE_HAS_BEEN_USED");
					UIUtils.showAlert(R.string.error, R.string.a4_phone_has_used_by_another_user,context);
					break;
				}
			case INVALID_ACIVATION_CODE:
			{
				Log.e("onSignUpByPhoneINVALID_ACIVATION_CODE","1INVALID_ACIVATION_CODE");
				UIUtils.showAlert(R.string.error, R.string.a4_invalid_activation_code,context);
				break;
			}
				
			// Any other result is ignored with no feedback to the user.
			default:
				break;
			}
		
		}

		@Override
		public void onLoginByEmail(RegistrationManager.Result result, int userID, String email, String password) {

		}

		@Override
		public void onLoginByPhone(RegistrationManager.Result result, int userID) {
			switch (result) {
			case SUCCESS: {
				Intent intent = new Intent(context, SignUpActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// Unlike sign-up success, login success passes the combined phone string to
				// SignUpActivity.
				intent.putExtra("phone", phone);
				startActivityForResult(intent, 103);
				Log.e("onLoginByPhoneSUCCESS","2SUCCESS");
				
				break;
			}
				case UNKNOWN_ERROR:
				{
					Log.e("onLoginByPhoneUNKNOWN_ERROR","2UNKNOWN_ERROR");
					UIUtils.showAlert(R.string.error, R.string.a4_no_user_found, context);
					break;
				}
				case INVALID_ACIVATION_CODE:
				{
					Log.e("onLoginByPhoneINVALID_ACIVATION_CODE","2INVALID_ACIVATION_CODE");
					UIUtils.showAlert(R.string.error, R.string.a4_invalid_activation_code,context);
					break;
				}
			default:
				break;
			}

		}

		@Override
		public void onResetPassword(RegistrationManager.Result result) {
			
		}
	};
	private void setUpButtons(){
		loginUtils=new LoginUtils();
		nextButton = (Button) findViewById(R.id.nextButton);
		codeEditText = (EditText) findViewById(R.id.codeEditText);
		nextButton.setOnClickListener(nextButtonOnClickListener);

		registrationManager = RegistrationManager.getInstance();
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	// Only logs the request and result codes, then defers to the base class.
	 	DLog.e("BackHandledFragment", "requestCode:"+requestCode);
	    DLog.e("BackHandledFragment", "resultCode:"+resultCode);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.login_phone_code, container, false);
		// context is kept for the listener callbacks, which use it to build intents and show
		// alerts.
		context = getActivity();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		
		// listener may be null, in which case the tab bar is left as it is.
		if(listener != null)
		{
			listener.setTabBarVisibility(View.GONE);
		}
		
		setUpButtons();
		
		return view;
	}
	
	@Override
	public boolean onBackPressed(){
		// Returning true consumes the first press; later presses return false so the default back
		// handling runs.
		if(!hadIntercept){
			Toast.makeText(getActivity(), getResources().getString(R.string.l2_login_clickfromprevious), Toast.LENGTH_SHORT).show();
			hadIntercept = true;
			return true;
		}else{
			return false;
		}
	}

}
