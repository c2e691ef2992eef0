/*
 * Collects an email and a password typed twice, checks them, and hands the sign-up to the shared
 * RegistrationManager singleton. onCreateView inflates the layout and calls setUpButtons, which
 * binds the fields and wires the two click listeners. The next button registers
 * registrationManagerListener with the manager and then starts the email sign-up. The outcome
 * comes back through onSignUpByEmail: success opens SignUpActivity for a result, and the other
 * outcomes show an alert or are only logged. The phone link swaps this screen for
 * SignUpByPhoneFragment on the back stack.
 */
package com.cynerix.goup.signup;

import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class SignUpByEmailFragment extends BackHandledFragment
{

    private ActivityManager activityManager;
    /**
     * Set by the first back press, and never cleared in this class, so only that first press is
     * intercepted.
     */
    private boolean hadIntercept;// 是否拦截过

    private EditText emailEditText;
    private EditText pswEditText;
    private EditText pswEditText1;
    private TextView signUpByPhoneTextView;
    private Button nextButton;
    

    /**
     * Taken from RegistrationManager.getInstance() in setUpButtons, so it is null until
     * onCreateView has run.
     */
    private RegistrationManager registrationManager;


    /**
     * Checks run in order: all three fields non-empty, then email format, then the two passwords
     * equal. Each failure shows its own message and stops, so no request is sent until every check
     * passes.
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
            if (!emailEditText.getText().toString().equals("") && !pswEditText.getText().toString().equals("")
                    && !pswEditText1.getText().toString().equals(""))
            {
                if (registrationManager.emailValidation(emailEditText.getText().toString()))
                {
                    if (pswEditText.getText().toString().equals(pswEditText1.getText().toString()))
                    {
                    	 // The listener is set on the singleton just before the request, so this
                    	 // fragment's onSignUpByEmail is the one registered when the call is made.
                    	 RegistrationManager.getInstance().setListener(registrationManagerListener);
                         registrationManager.signUpByEmailForManager(emailEditText.getText().toString(), pswEditText.getText().toString());


                    }
                    else
                    {
                        UIUtils.showAlert(R.string.error, R.string.s2_password_not_match, getActivity());
                    }
                }
                else
                {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(
                                    R.string.l2_login_email_erro), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.l2_login_psw_email_null),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Uses replace rather than add, so this email screen leaves the container and returns when the
     * back stack is popped.
     */
    private View.OnClickListener signUpByPhoneTextViewOnClickListener = new View.OnClickListener()
    {

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v)
        {
            SignUpByPhoneFragment fragment = new SignUpByPhoneFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.contentFragment, fragment, "signphoneTAG");
            fragmentTransaction.addToBackStack("signphoneTAG");// 加入回退栈
            fragmentTransaction.commit();

        }
    };

    /**
     * Called from onCreateView only after the layout has been inflated into view, because the
     * lookups below need it.
     */
    private void setUpButtons()
    {

        registrationManager = RegistrationManager.getInstance();

        signUpByPhoneTextView = (TextView)findViewById(R.id.signUpByPhoneTextView);
        emailEditText = (EditText)findViewById(R.id.emailEditText);
        pswEditText = (EditText)findViewById(R.id.pswEditText);
        pswEditText1 = (EditText)findViewById(R.id.pswEditText1);
        nextButton = (Button)findViewById(R.id.nextButton);


        signUpByPhoneTextView.setOnClickListener(signUpByPhoneTextViewOnClickListener);
        nextButton.setOnClickListener(nextButtonOnClickListener);

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only logs the codes, including the 103 sent by the success branch, and then defers to
        // the base class.
        DLog.e("BackHandledFragment", "requestCode:" + requestCode);
        DLog.e("BackHandledFragment", "resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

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

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Fills the view and context fields inherited from BackHandledFragment, which setUpButtons
    	// and the listener callbacks read later.
    	view = inflater.inflate(R.layout.login_email_resiger, container, false);
        context = getActivity();
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        Button selectButton = (Button)findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        // listener may be null, so the tab bar is hidden only when one is attached.
        if (listener != null)
        {
            listener.setTabBarVisibility(View.GONE);
        }
      
        
        setUpButtons();
        
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // The first press shows a hint and returns true. Every later press returns false, because
        // hadIntercept stays true.
        if (!hadIntercept)
        {
            Toast.makeText(getActivity(),
            		getResources().getString(R.string.l2_login_clickfromprevious),
                    Toast.LENGTH_SHORT).show();
            
            hadIntercept = true;
            return true;
            
        }
        
        return false;

    }
    

	/**
	 * Of its callbacks, only onSignUpByEmail acts; the others are empty because this screen starts
	 * only email sign-ups.
	 */
	protected RegistrationManagerListener registrationManagerListener = new RegistrationManagerListener()
	{

		@Override
		public void onSignUpByEmail(RegistrationManager.Result result,
				int webId, String email, String password) {

			switch (result) {
			case SUCCESS: {
				Log.e("onSignUpByEmailSUCCESS",  "2SUCCESS");

				// NO_HISTORY keeps SignUpActivity off the activity stack once the user leaves it.
				// The email and web id from the result travel as extras.
				Intent intent = new Intent(context, SignUpActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("email", email);
				intent.putExtra("webID", webId);
				SignUpByEmailFragment.this.startActivityForResult(intent, 103);
			}
				break;


			case EMAIL_HAS_BEEN_USED:
			{
				Log.e("onSignUpByEmailEMAIL_HAS_BEEN_USED",  "2EMAIL_HAS_BEEN_USED");
				UIUtils.showAlert(R.string.error,
						R.string.s2_email_has_used_by_another_user, context);
			}
				break;
			case UNKNOWN_ERROR: {
				Log.e("onSignUpByEmailUNKNOWN_ERROR",  "2UNKNOWN_ERROR");
				UIUtils.showAlert(R.string.error,
						R.string.a4_no_user_found, context);
			}
				break;

			// This outcome is only logged and shows the user nothing.
			case INVALID_ACIVATION_CODE: {
				Log.e("onSignUpByEmailINVALID_ACIVATION_CODE",  "2INVALID_ACIVATION_CODE");


			}
				break;


			// Any other result is ignored.
			default:
				break;
			}

		}


		@Override
		public void onLoginByPhone(RegistrationManager.Result result, int userID) {

		}

		@Override
		public void onLoginByEmail(RegistrationManager.Result result, int webId,
				String email, String password) {

		}

		@Override
		public void onSignUpByPhone(RegistrationManager.Result result) {

		}

		@Override
		public void onResetPassword(RegistrationManager.Result result) {

		}



	};
    
   
}
