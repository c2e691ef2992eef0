/*
 * Runs the email-and-password login screen. onCreateView inflates the layout and calls
 * setUpButtons, which binds the fields and wires four click listeners. The next button checks the
 * fields, registers registrationManagerListener on the RegistrationManager singleton and sends the
 * credentials. The result comes back through onLoginByEmail, which opens SignUpActivity on success
 * or shows an alert. The reset-password link opens a dialog whose address goes to
 * resetEmailPassword, with the answer arriving in onResetPassword on the same listener, while the
 * two other links swap this fragment for the phone-login or main-login fragment on the back stack.
 */
package com.cynerix.goup.signup;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class LoginByEmailFragment extends BackHandledFragment {

    private TextView loginByPhoneTextView;
    private TextView signUpTextView;
    private EditText emailEditText;
    private EditText pswEditText;
    private Button nextButton;
    /**
     * Cached RegistrationManager singleton, set in setUpButtons; it stays null until onCreateView
     * has run.
     */
    private RegistrationManager registrationManager;

    private ActivityManager activityManager;

    private TextView resetPasswordTextView;
    /**
     * Set by the first back press; the shown code never clears it, so only one back press per
     * instance is intercepted.
     */
    private boolean hadIntercept;

    private void setUpButtons() {

        // The singleton is fetched here, during onCreateView, so the field is ready before any
        // next-button click reads it.
        registrationManager = RegistrationManager.getInstance();

        loginByPhoneTextView = (TextView) findViewById(R.id.loginByPhoneTextView);
        signUpTextView       = (TextView) findViewById(R.id.signUpTextView);
        emailEditText        = (EditText) findViewById(R.id.emailEditText);
        pswEditText          = (EditText) findViewById(R.id.pswEditText);
        nextButton           = (Button) findViewById(R.id.nextButton);
        resetPasswordTextView = (TextView) findViewById(R.id.resetPasswordTextView);

        loginByPhoneTextView.setOnClickListener(loginByPhoneTextViewOnClickListener);
        signUpTextView.setOnClickListener(signUpTextViewOnClickListener);
        nextButton.setOnClickListener(nextButtonOnClickListener);
        resetPasswordTextView.setOnClickListener(resetPasswordTextViewOnClickListener);


    }
    private TextView.OnClickListener resetPasswordTextViewOnClickListener = new TextView.OnClickListener(){

        @Override
        public void onClick(View v) {
            emailPopUp();        }
    };


    /**
     * Kept as a field because the dialog's button listeners, which run after emailPopUp has
     * returned, use it to hide the keyboard.
     */
    private InputMethodManager imm ;
    private void emailPopUp(){
        DLog.e("BackHandledFragment", "emailPopUp");

        final EditText dialogInput = new EditText(context);
        dialogInput.setInputType(32);

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);


        String msg = context.getString(R.string.l2_email );
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setView(dialogInput);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which){

                // The keyboard is forced open after the dialog is shown, so each button hides it;
                // otherwise it would stay up after the dialog closes.
                imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
                if(!dialogInput.getText().toString().trim().isEmpty()) {
                    String email = dialogInput.getText().toString().trim();
                    // The listener is registered just before the request so that onResetPassword
                    // is delivered to this fragment.
                    RegistrationManager.getInstance().setListener(registrationManagerListener);
                    RegistrationManager.getInstance().resetEmailPassword(email);
                }
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
                    }
                });


        // Show the AlertDialog

        builder.create();
        builder.show();
        // Focus moves to the dialog's field and the keyboard is forced open; a SHOW_FORCED
        // keyboard stays until it is hidden explicitly, which both buttons do.
        dialogInput.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    private TextView.OnClickListener loginByPhoneTextViewOnClickListener = new TextView.OnClickListener(){

        @Override
        public void onClick(View v) {

                LoginInByPhoneFragment Fragment=new LoginInByPhoneFragment();
                FragmentTransaction transaction= getFragmentManager().beginTransaction();
                // LoginConutryFragment looks up the tag "loginphoneTAG" to hand back the chosen
                // country, so the tag must stay the same in both places.
                transaction.replace(R.id.contentFragment, Fragment,"loginphoneTAG");
                // Putting the transaction on the back stack lets back return to this email screen.
                transaction.addToBackStack("loginphoneTAG");
                transaction.commit();

        }
    };

    private TextView.OnClickListener signUpTextViewOnClickListener = new TextView.OnClickListener(){

        @Override
        public void onClick(View v) {

            LoginMainFragment login3edit=new LoginMainFragment();
            FragmentTransaction transaction= getFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFragment, login3edit,"loginmainTAG");
            transaction.addToBackStack("loginmainTAG");
            transaction.commit();

        }
    };

    private Button.OnClickListener nextButtonOnClickListener = new Button.OnClickListener(){

        @Override
        public void onClick(View v) {

            registrationManager.setListener(registrationManagerListener);

           // The empty check compares the raw text without trimming, so a field holding only
           // spaces passes on to emailValidation and the login call.
           if((emailEditText.getText().toString().equals("")) || (pswEditText.getText().toString().equals("")))
              {
                  Toast.makeText(getActivity(), getResources().getString(R.string.l2_login_psw_email_null), Toast.LENGTH_LONG).show();

                  }else

            {
                // Only an address accepted by emailValidation is sent; both field values go to
                // loginByEmailForManager unchanged.
                if (registrationManager.emailValidation(emailEditText.getText().toString())) {

                    RegistrationManager.getInstance().setListener(registrationManagerListener);
                    registrationManager.loginByEmailForManager(emailEditText.getText().toString(), pswEditText.getText().toString());

                }else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.l2_login_email_erro), Toast.LENGTH_LONG).show();
                }

            }

        }
    };

    /**
     * One listener instance serves both the login and the reset flows; only onResetPassword and
     * onLoginByEmail do anything.
     */
    public RegistrationManagerListener registrationManagerListener = new RegistrationManagerListener() {
        @Override
        public void onResetPassword(RegistrationManager.Result result) {
            // Only INVALID_EMAIL produces an alert; every other reset result passes silently.
            if (result == RegistrationManager.Result.INVALID_EMAIL)
                UIUtils.showAlert(R.string.error, R.string.a4_no_user_found, getActivity());
        }

        @Override
        public void onSignUpByEmail(RegistrationManager.Result result, int webId, String email, String password) {

        }

        @Override
        public void onLoginByEmail(RegistrationManager.Result result, int userID, String email, String password) {
                // Results other than the three listed cases fall through the switch and do
                // nothing.
                switch (result) {
                    case SUCCESS:
                        Log.e("onLoginByEmail" + "SUCCESS", "2" + "SUCCESS");
                        Intent intent = new Intent(context, SignUpActivity.class);
                        // FLAG_ACTIVITY_NO_HISTORY keeps SignUpActivity out of the activity
                        // history, so it is finished as soon as the user leaves it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra("email", email);
                        intent.putExtra("webID", userID);
                        startActivityForResult(intent, 103);
                        break;

                    case INCORRECT_EMAIL_OR_PASSWORD:
                        Log.e("onLoginByEmail" + "INCORRECT_USERNAME_OR_PASSWORD", "2" + "INCORRECT_USERNAME_OR_PASSWORD");
                        UIUtils.showAlert(R.string.error,R.string.l2_incorrect_username_or_password,getActivity());
                        break;

                    // This case only logs; the user sees no message.
                    case INVALID_EMAIL:
                        Log.e("onLoginByEmail" + "INVALID_EMAIL", "2" + "INVALID_EMAIL");
                        break;

                }
        }

        @Override
        public void onSignUpByPhone(RegistrationManager.Result result) {

        }

        @Override
        public void onLoginByPhone(RegistrationManager.Result result, int userID) {

        }

        };



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the started activity is only logged here and then passed to the
        // superclass.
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
           // The inflated layout is stored in the inherited view field before the lookups below.
           // Context is set before setUpButtons, because emailPopUp and onLoginByEmail both use
           // it.
           view = inflater.inflate(R.layout.login_email_login, container, false);

           this.context = getActivity();

           activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
           Button selectButton = (Button) findViewById(R.id.selectButton);
           selectButton.setOnClickListener(selectButtonClickListener);
           // The tab bar is hidden only when a listener is attached.
           if (listener != null)
               listener.setTabBarVisibility(View.GONE);

           setUpButtons();

           return view;
       }

    @Override
    public boolean onBackPressed() {
        // The first back press shows a toast and consumes the event by returning true. Later
        // presses return false, so default back handling proceeds.
        if (!hadIntercept) {
            Toast.makeText(getActivity(),getResources().getString(R.string.l2_login_clickfromprevious),0).show();
            hadIntercept = true;
            return true;
        }
        return false;
    }
}
