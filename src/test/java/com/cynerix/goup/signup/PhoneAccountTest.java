/*
 * Drives phone sign-up and log-in against the FriendsServer host under a UK locale. The country is
 * either picked from the A-Z list or typed as a dialling code, the number is typed in its national
 * form, and the activation code the server recorded is entered. PHONE is the form the server keys
 * on: the dialling code joined to the national number without its leading 0. The tests check the
 * server and the next intent against it.
 */
package com.cynerix.goup.signup;

import static com.cynerix.goup.signup.AccountScreens.alertShows;
import static com.cynerix.goup.signup.AccountScreens.click;
import static com.cynerix.goup.TestApp.idle;
import static com.cynerix.goup.signup.AccountScreens.nextStarted;
import static com.cynerix.goup.signup.AccountScreens.openLogin;
import static com.cynerix.goup.signup.AccountScreens.type;
import static com.cynerix.goup.signup.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.FirstTimeActivity;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.hosts.FriendsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Phone accounts on the PHP server: a UK phone, its number typed as people there write it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class PhoneAccountTest {

	// the number as the server gets it: dialling code and national number
	private static final String PHONE = "447400123456";

	/**
	 * Kept so a test can read the activation code sent to a number and check that the user was
	 * created.
	 */
	private FriendsServer server;
	private FirstTimeActivity screen;

	@Before
	public void setUp() throws Exception {
		server = FriendsServer.start();
		screen = openLogin();
	}

	/**
	 * Types a code into the activation fragment and submits it.
	 */
	private void enterCode(String code) {
		type(screen, "activationTAG", R.id.codeEditText, code);
		click(screen, "activationTAG", R.id.nextButton);
	}

	@Test
	public void signUpWithACountryFromTheListAndTheCodeSent() throws Exception {
		click(screen, "mainTAG", R.id.newUserButton);
		click(screen, "signemailTAG", R.id.signUpByPhoneTextView);
		click(screen, "signphoneTAG", R.id.relativeLayout1);
		// the A-Z bar: G, then United Kingdom (GB) in the list
		View letters = view(screen, "logincountryTAG", R.id.myView);
		// The touch point treats the bar as 26 equal letter bands; 6.5 / 26 of the height is the
		// middle of the seventh band, G.
		float y = letters.getHeight() * 6.5f / 26;
		long now = SystemClock.uptimeMillis();
		letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
		ListView list = (ListView) view(screen, "logincountryTAG", R.id.lvShow);
		// Touching the letter selects a row; the loop then walks down until the country code reads
		// GB, and it has no end bound, so GB must lie at or below that row.
		int row = list.getSelectedItemPosition();
		View item = list.getAdapter().getView(row, null, list);
		while (!((TextView) item.findViewById(R.id.countrycodeTextView)).getText().toString().equals("GB")) {
			item = list.getAdapter().getView(++row, null, list);
		}
		list.performItemClick(item, row, row);
		idle();
		// Picking the country fills the dialling-code field with 44.
		assertEquals("44", ((TextView) view(screen, "signphoneTAG", R.id.diQuMaEditText)).getText().toString());

		type(screen, "signphoneTAG", R.id.phoneNumberEditText, "07400 123456");
		click(screen, "signphoneTAG", R.id.nextButton);
		TestApp.waitFor(() -> screen.getFragmentManager().findFragmentByTag("activationTAG") != null);
		String code = server.code(PHONE);
		// The wrong code is chosen to differ from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		enterCode(code.equals("000000") ? "111111" : "000000");
		alertShows(screen, R.string.a4_invalid_activation_code);
		enterCode(code);
		Intent next = nextStarted(screen);
		assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
		// The server holds a user for the full number only after the right code.
		assertTrue(server.hasPhoneUser(PHONE));
	}

	@Test
	public void logInWithTheCodeSent() throws Exception {
		// The account is made directly on the server, by requesting a code and creating the user
		// with it, before the app logs in.
		AccountScreens.send("/friends/request_activation_code.php?phone=" + PHONE, null);
		AccountScreens.send("/friends/create_user_by_phone.php?phone=" + PHONE + "&code=" + server.code(PHONE), null);
		click(screen, "mainTAG", R.id.existingUserButton);
		click(screen, "loginemailTAG", R.id.loginByPhoneTextView);
		// Here the dialling code is typed rather than picked, and the national number with its
		// leading 0 must still reach the intent as PHONE.
		type(screen, "loginphoneTAG", R.id.diQuMaEditText, "44");
		type(screen, "loginphoneTAG", R.id.phoneNumberEditText, "07400 123456");
		click(screen, "loginphoneTAG", R.id.nextButton);
		TestApp.waitFor(() -> screen.getFragmentManager().findFragmentByTag("activationTAG") != null);
		enterCode(server.code(PHONE));
		Intent next = nextStarted(screen);
		assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PHONE, next.getStringExtra("phone"));
	}
}
