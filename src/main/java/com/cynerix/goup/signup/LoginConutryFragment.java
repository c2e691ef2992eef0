/*
 * Shows a country list with a letter index bar. Picking a row returns the row's code and name to a
 * phone fragment and removes this fragment. setUpButtons loads the country models into the static
 * listItems, binds them through CountryListAdapter and registers this fragment as the MyLetterView
 * letter listener. Touching a letter calls onTouchingLetterChanged, which uses alphaIndexer to
 * move the list and flashes the letter in an overlay that OverlayThread hides later through the
 * handler. Tapping a row passes the values to SignUpByPhoneFragment or LoginInByPhoneFragment,
 * whichever is found by tag.
 */
package com.cynerix.goup.signup;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.i1n.phonenumbers.CountryListAdapter;
import com.android.i1n.phonenumbers.CountryModel;
import com.android.i1n.phonenumbers.LoginUtils;
import com.cynerix.goup.R;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.login.MyLetterView;
import com.cynerix.goup.util.DLog;

import java.util.List;
import java.util.regex.Pattern;

@SuppressLint("ResourceAsColor")
public class LoginConutryFragment extends BackHandledFragment  implements MyLetterView.OnTouchingLetterChangedListener{
    private ListView personList;
    private TextView overlay;
    private MyLetterView myView;
    /**
     * The runnable and the handler are kept as fields so that removeCallbacks can cancel a pending
     * hide before a new one is posted.
     */
    private OverlayThread overlayThread = new OverlayThread();
    private Handler handler = new Handler() {
    };
    /**
     * Static, so every instance shares it, and the static alphaIndexer reads it. It is replaced
     * each time setUpButtons runs and is null before the first run.
     */
    private static List<CountryModel> listItems;
    private Window window;

    private ActivityManager activityManager;

    private boolean hadIntercept;
    private void setUpButtons() {

        personList = (ListView) findViewById(R.id.lvShow);
        listItems = new LoginUtils().getListCountryModel();
        personList.setAdapter(new CountryListAdapter(context, listItems));
        // Enables the list's built-in text filtering.
        personList.setTextFilterEnabled(true);
        personList.setBackgroundColor(getResources().getColor(R.color.login_bg_color));
        myView = (MyLetterView) findViewById(R.id.myView);
        myView.setOnTouchingLetterChangedListener(this);
        overlay = (TextView) findViewById(R.id.tvLetter);
        // The overlay starts hidden and appears only while letters are being touched.
        overlay.setVisibility(View.INVISIBLE);
        personList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Values are read from the tapped row's own views rather than from listItems, so
                // they match what the adapter displayed.
                TextView countrynameTextView = (TextView) view.findViewById(R.id.countrynameTextView);
                TextView countrycodeTextView = (TextView) view.findViewById(R.id.countrycodeTextView);
                TextView codeTextView = (TextView) view.findViewById(R.id.codeTextView);

                FragmentManager fm = getFragmentManager();

                SignUpByPhoneFragment fragment = (SignUpByPhoneFragment)fm.findFragmentByTag("signphoneTAG");
                LoginInByPhoneFragment fragment1= (LoginInByPhoneFragment)fm.findFragmentByTag("loginphoneTAG");

                // The sign-up fragment is checked first, so if both exist only it receives the
                // pick. If neither exists, the pick is dropped but the list still closes.
                if (fragment != null) {
                    fragment.changeEditText(codeTextView.getText().toString(),countrynameTextView.getText().toString());

                }else if(fragment1 != null) {
                    fragment1.changeEditText(codeTextView.getText().toString(),countrynameTextView.getText().toString());

                }

                // The fragment to remove is found by the tag "logincountryTAG", so this fragment
                // has to be added under that tag for the removal to work.
                LoginConutryFragment conutry=(LoginConutryFragment)fm.findFragmentByTag("logincountryTAG");
                FragmentTransaction transaction= getFragmentManager().beginTransaction();
                transaction.remove(conutry);
                transaction.commit();

            }

        });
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
        // Same order as the email screen: the view field and context are set before setUpButtons
        // looks up views and builds the adapter.
        view = inflater.inflate(R.layout.login_conutry_list, container, false);

        this.context = getActivity();

        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
        if (listener != null)
            listener.setTabBarVisibility(View.GONE);

        setUpButtons();

        return view;
    }
    /**
     * Scrolls the list to the first country whose code starts with the touched letter
     * and shows that letter in the overlay for a short time.
     * @param s the touched letter
     */
    @Override
    public void onTouchingLetterChanged(String s) {
        // alphaIndexer returns a value from 0 up to the list size. When no code matches, it
        // returns the size: for three countries with none starting with "Q", the 3 goes to
        // setSelection.
        int index=alphaIndexer(s);
        if(index>=0){
            index=alphaIndexer(s);
            personList.setSelection(index);
            overlay.setText(s);
            overlay.setVisibility(View.VISIBLE);
            // Cancelling before posting restarts the 1500 ms timer. With touches at 0 and 1000 ms,
            // the overlay hides at 2500 ms, not at 1500.
            handler.removeCallbacks(overlayThread);
            handler.postDelayed(overlayThread, 1500);
        }
    }

    /**
     * Finds the index of the first country whose code starts with the given letter.
     * @param s the letter to look for
     * @return the index, or the list size if none matches
     */
    public static int alphaIndexer(String s) {
        // Linear scan with a case-sensitive startsWith on getCountryCode; the first match wins, so
        // list order decides. An empty string matches index 0, since every string starts with "".
        int i = 0;
        for (; i < listItems.size(); i++) {
            CountryModel personInfo = listItems.get(i);

            String alpha = personInfo.getCountryCode();
            boolean headerBl = alpha.startsWith(s);
            if (headerBl) {
                return i;
            } else {
                continue;
            }
        }
        return i;
    }

    /**
     * A Runnable that the handler runs on its own thread; it starts no thread of its own.
     */
    private class OverlayThread implements Runnable {
        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * get the alpha
     * @param str
     * @return the upper-case first letter, or "#" if it is not a letter
     */
    private String getAlpha(String str) {
        String  sortKey = "#";
        if (str == null) {
            return sortKey;
        }
        if (str.trim().length() == 0) {
            return sortKey;
        }

        char c = str.trim().substring(0, 1).charAt(0);
        Pattern pattern = Pattern.compile("^[A-Za-z]+{1}");
        if (pattern.matcher(c + "").matches()) {
            sortKey = (c + "").toUpperCase();
        }
        return sortKey;
    }

    @Override
    public boolean onBackPressed() {
        // The back press is consumed only while hadIntercept is true; otherwise false is returned
        // and default back handling runs.
        if (hadIntercept) {
            hadIntercept = true;
            return true;
        }
        return hadIntercept;
    }
}
