/*
 * Drives the e-mail sign-up, log-in and password-reset screens by their fragment tags against the
 * MembershipServer host, typing and clicking through the AccountScreens helpers. Before each test,
 * setUp starts a fresh membership server and opens the login screen through openLogin. Accounts
 * made outside the app are created by posting straight to the register endpoint.
 */
package com.cynerix.goup.signup;

import static com.cynerix.goup.signup.AccountScreens.click;
import static com.cynerix.goup.TestApp.idle;
import static com.cynerix.goup.signup.AccountScreens.alertShows;
import static com.cynerix.goup.signup.AccountScreens.nextStarted;
import static com.cynerix.goup.signup.AccountScreens.openLogin;
import static com.cynerix.goup.signup.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.FirstTimeActivity;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.hosts.MembershipServer;
import com.cynerix.goup.manager.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** E-mail accounts on the membership API: FirstTimeActivity's login -> LoginMainFragment -> sign up / log in. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {

	/**
	 * Kept so a test can read the reset mails the server recorded.
	 */
	private MembershipServer server;
	private FirstTimeActivity screen;

	@Before
	public void setUp() throws Exception {
		server = MembershipServer.start();
		screen = openLogin();
	}

	/**
	 * Moves from the main fragment to the sign-up fragment and fills the e-mail and both password
	 * fields with the same value, so only the server's answer decides the result.
	 */
	private void register(String email, String password) throws Exception {
		click(screen, "mainTAG", R.id.newUserButton);
		type(screen, "signemailTAG", R.id.emailEditText, email);
		type(screen, "signemailTAG", R.id.pswEditText, password);
		type(screen, "signemailTAG", R.id.pswEditText1, password);
		click(screen, "signemailTAG", R.id.nextButton);
	}

	/**
	 * Expects the e-mail log-in fragment to be showing already; the existingUserButton click
	 * brings it up.
	 */
	private void logIn(String email, String password) {
		type(screen, "loginemailTAG", R.id.emailEditText, email);
		type(screen, "loginemailTAG", R.id.pswEditText, password);
		click(screen, "loginemailTAG", R.id.nextButton);
	}

	@Test
	public void registerOpensTheFormWithTheAccountAndRefusesAUsedEmail() throws Exception {
		register("ann@example.org", "secret1");
		Intent next = nextStarted(screen);
		assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
		SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
		EditText email = (EditText) form.findViewById(R.id.emailEditText);
		assertEquals("ann@example.org", email.getText().toString());
		// The form takes the e-mail from the account and shows it disabled.
		assertFalse(email.isEnabled());
		// The server is fresh for each test, so the first account gets ID 1, which becomes the
		// session's webId.
		assertEquals(1, Session.getInstance().webId);

		// Clicking next again on the still-filled sign-up fragment registers the same e-mail a
		// second time, and the server refuses it.
		click(screen, "signemailTAG", R.id.nextButton);
		alertShows(screen, R.string.s2_email_has_used_by_another_user);
	}

	@Test
	public void logInChecksThePassword() throws Exception {
		AccountScreens.send("/api/register", "{\"email\":\"bob@example.org\",\"password\":\"secret2\"}");
		click(screen, "mainTAG", R.id.existingUserButton);

		// A wrong password brings up the error alert; alertShows dismisses it, so the second
		// attempt starts from the same fragment.
		logIn("bob@example.org", "wrong");
		alertShows(screen, R.string.l2_incorrect_username_or_password);
		logIn("bob@example.org", "secret2");
		Intent next = nextStarted(screen);
		assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("bob@example.org", next.getStringExtra("email"));
		// webID 1 is the only account on this test's server.
		assertEquals(1, next.getIntExtra("webID", -1));
	}

	/**
	 * The reset link opens a dialog whose view is the e-mail field; the positive button sends the
	 * request, and idle runs the work it posts.
	 */
	private void resetPassword(String email) {
		click(screen, "loginemailTAG", R.id.resetPasswordTextView);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void resetPasswordOfAnUnknownEmailShowsTheError() throws Exception {
		AccountScreens.send("/api/register", "{\"email\":\"cy@example.org\",\"password\":\"secret3\"}");
		click(screen, "mainTAG", R.id.existingUserButton);

		resetPassword("nobody@example.org");
		alertShows(screen, R.string.a4_no_user_found);
		resetPassword("cy@example.org");
		// Only the known e-mail produces a reset mail, which the test waits for in the server's
		// list.
		TestApp.waitFor(() -> server.resetMails().contains("cy@example.org"));
	}
}
