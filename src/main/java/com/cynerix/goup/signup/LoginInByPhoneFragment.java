/*
 * Builds the phone-number login screen, with a country-code field, a phone field and a label for
 * the country name. Typing in the code field looks up the country name through LoginUtils and puts
 * it in the label. The next button checks both fields. It then registers this fragment's result
 * listener on the RegistrationManager singleton and asks it to log in by phone. The listener
 * either moves on to the activation-code screen or shows an alert. onCreateView must inflate the
 * layout before setUpButtons runs, because every view lookup reads from that inflated view.
 */
package com.cynerix.goup.signup;

import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.i1n.phonenumbers.LoginUtils;
import com.cynerix.goup.R;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.signup.RegistrationManager.Result;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class LoginInByPhoneFragment extends BackHandledFragment {

	private Button nextButton;
	private EditText diQuMa;
	private EditText phoneMa;
	private TextView countryNameTextView;

	private TextView signUpByEmailTextView, signUpTextView;

	private LoginUtils loginUtils;

	private RelativeLayout relativeLayout;

	private RegistrationManager registrationManager;

	/**
	 * Starts false. The first back press sets it, and it is never cleared, so only that first
	 * press is intercepted for the life of this instance.
	 */
	private boolean hadIntercept;

	private ActivityManager activityManager;

	private OnClickListener signUpByEmailTextViewOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The email login screen replaces this one and goes on the back stack, so pressing
			// back brings this screen back.
			LoginByEmailFragment fragment = new LoginByEmailFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.contentFragment, fragment, "loginemailTAG");
			fragmentTransaction.addToBackStack("loginemailTAG");
			fragmentTransaction.commit();
		}
	};

	private OnClickListener signUpTextViewOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same pattern as the email link: the main login screen replaces this one under its
			// own back-stack tag.
			LoginMainFragment fragment = new LoginMainFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.contentFragment, fragment, "loginmainTAG");
			fragmentTransaction.addToBackStack("loginmainTAG");
			fragmentTransaction.commit();
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		int length = 0, location = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Snapshot of the text length and cursor position taken before each edit of the code
			// field.
			length = s.length();
			location = diQuMa.getSelectionStart();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Non-empty text is parsed as an integer before the lookup: typing "44" passes 44 to
			// panDuanCodeReturnCountryName and shows the name it returns. Clearing the field puts
			// the select-from-list prompt back.
			if (!s.toString().equals("")) {
				LoginUtils loginUtils = new LoginUtils();
				countryNameTextView.setText(loginUtils.panDuanCodeReturnCountryName(Integer.parseInt(s.toString())));
			} else {
				countryNameTextView.setText(getResources().getString(R.string.l2_login_phone_ple_list_sel));
			}
		}
	};

	private OnClickListener nextButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Both fields must hold text; otherwise a toast is shown and no request is sent.
			if (phoneMa.getText().toString().equals("") || diQuMa.getText().toString().equals("")) {
				Toast.makeText(getActivity(), getResources().getString(R.string.l2_login_code_phone_null), Toast.LENGTH_LONG).show();
			} else {
				// The code text is parsed to an int and mapped by returnCountryCode. The result
				// goes to panDuanPhoneNumber along with the typed number, and only a true result
				// lets the login request go out.
				if (loginUtils.panDuanPhoneNumber(phoneMa.getText().toString(), loginUtils.returnCountryCode(Integer.parseInt(diQuMa.getText().toString())))) {

					// The listener is set on the singleton before the request so the login result
					// reaches registrationManagerListener; registrationManager is that same
					// singleton.
					RegistrationManager.getInstance().setListener(registrationManagerListener);
					registrationManager.LoginByPhoneForManager(phoneMa.getText().toString(), diQuMa.getText().toString());

				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.l2_login_phone_erro), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	private OnClickListener relativeLayoutOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Uses add rather than replace, so this screen stays underneath the country picker and
			// its fields are still there when the picker is popped.
			LoginConutryFragment fragment = new LoginConutryFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

			fragmentTransaction.add(R.id.contentFragment, fragment, "logincountryTAG");
			fragmentTransaction.addToBackStack("logincountryTAG");
			fragmentTransaction.commit();

		}
	};

	/**
	 * Looks up views in the inflated layout and wires every listener on this screen.
	 */
	private void setUpButtons() {
		registrationManager = RegistrationManager.getInstance();
		loginUtils = new LoginUtils();

		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		relativeLayout.setOnClickListener(relativeLayoutOnClickListener);

		diQuMa = (EditText) findViewById(R.id.diQuMaEditText);
		phoneMa = (EditText) findViewById(R.id.phoneNumberEditText);

		nextButton = (Button) findViewById(R.id.nextButton);
		countryNameTextView = (TextView) findViewById(R.id.countryNameTextView);

		signUpByEmailTextView = (TextView) findViewById(R.id.signUpByEmailTextView);
		signUpTextView = (TextView) findViewById(R.id.signUpTextView);

		signUpByEmailTextView.setOnClickListener(signUpByEmailTextViewOnClickListener);
		signUpTextView.setOnClickListener(signUpTextViewOnClickListener);
		diQuMa.setTextColor(Color.BLACK);
		phoneMa.setTextColor(Color.BLACK);
		// The watcher is attached only after countryNameTextView is found, because it writes to
		// that label on every edit.
		diQuMa.addTextChangedListener(textWatcher);
		nextButton.setOnClickListener(nextButtonOnClickListener);
	}

	/**
	 * Setting the code fires the text watcher, which writes its own looked-up name into the label.
	 * The next line then overwrites it, so the caller's country_name is what is shown.
	 */
	public void changeEditText(String editText_diquma, String country_name) {
		diQuMa.setText(editText_diquma);
		countryNameTextView.setText(country_name);
	}

	// 获取电话号码
	public String returnPhoneNumber() {
		return phoneMa.getText().toString();
	}

	/**
	 * Returns the raw country-code text, which may be empty.
	 */
	public String returndiquNumber() {
		return diQuMa.getText().toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DLog.e("BackHandledFragment", "requestCode:" + requestCode);
		DLog.e("BackHandledFragment", "resultCode:" + resultCode);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// view and context are inherited fields; view has to be set here first because
		// findViewById and setUpButtons read from it.
		view = inflater.inflate(R.layout.login_phone_login, container, false);

		context = getActivity();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);

		// When a host listener is attached, the tab bar is hidden while this screen is shown.
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}

		setUpButtons();

		return view;
	}

	@Override
	// 重写返回键监听方法
	public boolean onBackPressed() {
		// Returns true with a toast on the first press and false on every later one.
		if (!hadIntercept) {
			Toast.makeText(getActivity(), getResources().getString(R.string.l2_login_clickfromprevious), Toast.LENGTH_SHORT).show();
			hadIntercept = true;
			return true;
		}
		return false;
	}

	/* ---------- registrationManagerListener ---------- */
	protected RegistrationManagerListener registrationManagerListener = new RegistrationManagerListener() {

		@Override
		public void onLoginByPhone(Result result, int userID) {
			// SUCCESS opens ActivationCodeFragment in place of this screen, with a back-stack
			// entry. The three error results each show an alert with their own message, and any
			// other result is ignored.
			switch (result) {
			case PHONE_HAS_BEEN_USED:
				Log.e("onLoginByPhonePHONE_HAS_BEEN_USED", "2" + "PHONE_HAS_BEEN_USED");
				UIUtils.showAlert(R.string.error, R.string.a4_phone_has_used_by_another_user, context);
				break;
			case SUCCESS:
				Log.e("onLoginByPhoneSUCCESS", "2" + "SUCCESS");
				ActivationCodeFragment fragment = new ActivationCodeFragment();
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.contentFragment, fragment, "activationTAG");
				fragmentTransaction.addToBackStack("activationTAG");
				fragmentTransaction.commit();
				break;
			case UNKNOWN_ERROR:
				Log.e("onLoginByPhoneUNKNOWN_ERROR", "2" + "UNKNOWN_ERROR");
				UIUtils.showAlert(R.string.error, R.string.a4_no_user_found, context);
				break;
			case INVALID_ACIVATION_CODE:
				Log.e("onLoginByPhoneINVALID_ACIVATION_CODE", "2" + "INVALID_ACIVATION_CODE");
				UIUtils.showAlert(R.string.error, R.string.a4_invalid_activation_code, context);
				break;

			default:
				break;
			}
		}

		// The remaining callbacks are empty; this screen reacts only to the phone-login result.
		@Override
		public void onResetPassword(Result result) {

		}

		@Override
		public void onSignUpByPhone(Result result) {

		}

		@Override
		public void onLoginByEmail(Result result, int webId, String email, String password) {

		}

		@Override
		public void onSignUpByEmail(Result result, int webId, String email, String password) {

		}
	};
}
