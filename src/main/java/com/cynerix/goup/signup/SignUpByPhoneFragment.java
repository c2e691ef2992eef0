/*
 * Phone sign-up screen: the user enters an area code and a phone number, or picks a country from
 * LoginConutryFragment, which can push values back through changeEditText. A TextWatcher on the
 * area-code field keeps the country name label in step with the code. The next button checks both
 * fields, validates the number against the country code, registers registrationManagerListener
 * with the RegistrationManager singleton and starts the phone sign-up. onSignUpByPhone turns
 * results into navigation to ActivationCodeFragment or an error alert. HttpAsyncTask is a second
 * path that requests an activation code directly and reports through the same listener.
 */
package com.cynerix.goup.signup;

import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.i1n.phonenumbers.LoginUtils;
import com.cynerix.goup.R;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class SignUpByPhoneFragment extends BackHandledFragment
{

    private ActivityManager activityManager;
    /**
     * Toggled by each back press, so presses alternate between intercepted and passed on.
     */
    private boolean hadIntercept;// 是否拦截过

    /**
     * Created fresh in setUpButtons; the watcher, the next button and HttpAsyncTask all depend on
     * it, so they must not run before onCreateView.
     */
    private LoginUtils loginUtils;
    private RegistrationManager registrationManager;

    private RelativeLayout relativeLayout;
    private EditText diQuMa;
    private EditText phoneMa;
    private Button nextButton;
    private TextView signUpByEmailTextView;
    private TextView countryNameTextView;

    /**
     * Captured in onCreateView so that onSignUpByPhone can begin transactions without calling
     * getFragmentManager() at callback time.
     */
    private FragmentManager fragmentManager;


    /**
     * Uses add, not replace, so this phone screen stays in the container under the email screen
     * until the back stack pops it.
     */
    private View.OnClickListener signUpByEmailTextViewOnClickListener = new View.OnClickListener()
    {

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v)
        {
            SignUpByEmailFragment fragment = new SignUpByEmailFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.contentFragment, fragment, "signemailTAG");
            fragmentTransaction.addToBackStack("signemailTAG");// 加入回退栈
            fragmentTransaction.commit();

        }
    };



    /**
     * Runs the activation-code request off the UI thread and maps its integer return onto listener
     * results.
     */
    public class HttpAsyncTask extends AsyncTask<Integer, Integer, String>
    {

        @Override
        protected String doInBackground(Integer... params)
        {
            // Only the number is reformatted by LoginUtils; the area code is appended to it as
            // typed.
            String str = loginUtils.returnParsePhoneNumber(phoneMa.getText().toString());

            // The full number is built as "+" + area code + parsed number. With an area code of
            // "44", for example, the string starts "+44".
            int vcode = registrationManager.requestActivationCode("+" + returndiquNumber() + str);

            // A return of 1 counts as success and 0 as unknown error; any other value sends no
            // callback. On success the listener is called and then a second ActivationCodeFragment
            // transaction is committed here.
            if (vcode == 1)
            {
                /**
                 * 如果返回SUCCESS则进入验证码界面
                 * */
            	registrationManagerListener.onSignUpByPhone(RegistrationManager.Result.SUCCESS);
            	ActivationCodeFragment fragment = new ActivationCodeFragment();
    			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    			fragmentTransaction.add(R.id.contentFragment, fragment, "activationTAG");
    			fragmentTransaction.addToBackStack("activationTAG");// 加入回退栈
    			fragmentTransaction.commit();
            }
            else if (vcode == 0)
            {
            	registrationManagerListener.onSignUpByPhone(RegistrationManager.Result.UNKNOWN_ERROR);
            }

            return null;

        }

    }

    /**
     * beforeTextChanged records the length and cursor position, but afterTextChanged relies only
     * on the final text.
     */
    private TextWatcher tw = new TextWatcher()
    {

        int l = 0;
        int location = 0;


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

            l = s.length();
            location = diQuMa.getSelectionStart();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
         * int, int, int)
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        /*
         * (non-Javadoc)
         * 
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(Editable s)
        {

            // Non-empty text is parsed as an integer and mapped to a country name. Cleared text
            // restores the "please select" prompt.
            if (!s.toString().equals(""))
            {
                countryNameTextView.setText(loginUtils.panDuanCodeReturnCountryName(Integer
                        .parseInt(s.toString())));

            }
            else
            {
                countryNameTextView.setText(getResources()
                        .getString(R.string.l2_login_phone_ple_list_sel));
            }



        }
    };

    /**
     * Both fields must be non-empty before the area code is parsed, since the parse and the
     * country-code lookup run only inside that check.
     */
    private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener()
    {

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v)
        {
            if (!phoneMa.getText().toString().equals("")
                    && !diQuMa.getText().toString().equals(""))
            {
                /**
                 * 验证通过跳转到验证码输入界面
                 * */
                if (loginUtils.panDuanPhoneNumber(phoneMa.getText().toString(),
                        loginUtils.returnCountryCode(Integer.parseInt(diQuMa.getText().toString()))))

                {


                    // The listener is set on the singleton before the request is made. The raw
                    // phone text and area code go to the manager, not the reformatted number that
                    // HttpAsyncTask builds.
                    RegistrationManager.getInstance().setListener(registrationManagerListener);
                    registrationManager.signUpByPhoneForManager(phoneMa.getText().toString(), diQuMa.getText().toString());


                }
                else
                {
                    // Uses a literal message, not a string resource like the other branches.
                    Toast.makeText(getActivity(),
                            "phonenumbererro", Toast.LENGTH_LONG).show();
                    
                }
            }
            else
            {
                Toast.makeText(
                        getActivity(),
                        getResources().getString(
                                R.string.l2_login_code_phone_null), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Called from onCreateView after the layout is inflated; it creates registrationManager and
     * loginUtils, which the listeners need.
     */
    private void setUpButtons()
    {

        registrationManager = RegistrationManager.getInstance();
        loginUtils = new LoginUtils();



        relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout1);
        // Tapping the country row opens the country picker.
        relativeLayout.setOnClickListener(relativeLayoutOnClickListener);

        diQuMa = (EditText)findViewById(R.id.diQuMaEditText);
        phoneMa = (EditText)findViewById(R.id.phoneNumberEditText);
        nextButton = (Button)findViewById(R.id.nextButton);
        countryNameTextView = (TextView)findViewById(R.id.countryNameTextView);
        signUpByEmailTextView = (TextView)findViewById(R.id.signUpByEmailTextView);



        signUpByEmailTextView.setOnClickListener(signUpByEmailTextViewOnClickListener);


        diQuMa.setTextColor(Color.BLACK); // 编辑框文本颜色
        phoneMa.setTextColor(Color.BLACK);

        // The watcher is attached after the fields are bound, so its first run sees
        // countryNameTextView already set.
        diQuMa.addTextChangedListener(tw);
        nextButton.setOnClickListener(nextButtonOnClickListener);

    }

    /**
     * setText on diQuMa fires the watcher, which writes a looked-up name first. The next line then
     * overwrites it, so the country_name passed in is what stays shown.
     */
    public void changeEditText(String editText_diquma, String country_name)
    {
        diQuMa.setText(editText_diquma);
        countryNameTextView.setText(country_name);

    }

    public String returnPhoneNumber()
    {
        return phoneMa.getText().toString();
    }

    /**
     * Read by HttpAsyncTask on its worker thread to build the full number.
     */
    public String returndiquNumber()
    {
        return diQuMa.getText().toString();
    }

    
    private View.OnClickListener relativeLayoutOnClickListener = new View.OnClickListener()
    {

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v)
        {
            LoginConutryFragment fragment = new LoginConutryFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Added over this screen, so this fragment and its field values survive while the
            // picker is open.
            fragmentTransaction.add(R.id.contentFragment, fragment, "logincountryTAG");
            fragmentTransaction.addToBackStack("logincountryTAG");// 加入回退栈
            fragmentTransaction.commit();

        }
    };

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DLog.e("BackHandledFragment", "requestCode:" + requestCode);
        DLog.e("BackHandledFragment", "resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    @Override
    public void onDetach()
    {
        super.onDetach();

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.login_phone_resiger, container, false);
        context = getActivity();
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        Button selectButton = (Button)findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        if (listener != null)
        {
            listener.setTabBarVisibility(View.GONE);
        }



        setUpButtons();
        // Must be set before any sign-up result arrives, because the SUCCESS branch of
        // onSignUpByPhone uses it directly.
        fragmentManager = getFragmentManager();


        return view;
    }

    /**
     * Alternates: the first press toasts and returns true, the second clears the flag and returns
     * false, and the third toasts again.
     */
    @Override
    public boolean onBackPressed() {
        if (hadIntercept) {
            hadIntercept = false;
        } else {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.l2_login_clickfromprevious),
                    Toast.LENGTH_SHORT).show();
            hadIntercept = true;

        }

        return hadIntercept;
    }


	/**
	 * Of its callbacks, only onSignUpByPhone acts.
	 */
	public RegistrationManagerListener registrationManagerListener = new RegistrationManagerListener() {

		@Override
		public void onLoginByPhone(RegistrationManager.Result result,
				int userID) {

		}

		@Override
		public void onLoginByEmail(RegistrationManager.Result result,
				int webId, String email, String password) {

		}

		@Override
		public void onSignUpByPhone(RegistrationManager.Result result) {
			// SUCCESS stacks the activation-code screen. The three error results each show an
			// alert and stay on this screen.
			switch (result) {
			case SUCCESS: {
				Log.e("onSignUpByPhoneSUCCESS",  "1SUCCESS");

				ActivationCodeFragment fragment = new ActivationCodeFragment();

				// Uses the captured fragmentManager, so it works only after onCreateView has set
				// that field.
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.contentFragment, fragment, "activationTAG");
				fragmentTransaction.addToBackStack("activationTAG");// 加入回退栈
				fragmentTransaction.commit();

			}
				break;


			case PHONE_HAS_BEEN_USED: {
				Log.e("onSignUpByPhonePHONE_HAS_BEEN_USED",  "1PHONE_HAS_BEEN_USED");

				UIUtils.showAlert(
						R.string.error,
						R.string.a4_phone_has_used_by_another_user,
						context);
			}
				break;

			case UNKNOWN_ERROR: {
				Log.e("onSignUpByPhoneUNKNOWN_ERROR",  "1UNKNOWN_ERROR");

				UIUtils.showAlert(R.string.error,
						R.string.a4_no_user_found, context);
			}
				break;

			case INVALID_ACIVATION_CODE: {

				Log.e("onSignUpByPhoneINVALID_ACIVATION_CODE",  "1INVALID_ACIVATION_CODE");

				UIUtils.showAlert(R.string.error,
						R.string.a4_invalid_activation_code, context);

			}
				break;


			// Any other result is ignored.
			default:
				break;
			}

		}

		@Override
		public void onSignUpByEmail(RegistrationManager.Result result,
				int webId, String email, String password) {

		}

		@Override
		public void onResetPassword(RegistrationManager.Result result) {

		}


	};
    
    
}
