package com.cynerix.goup.signup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.FirstTimeActivity;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.activity.FirstUseSteps;
import com.cynerix.goup.hosts.Hosts;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test steps shared by the account-screen tests: reach the login screens as the app does, wait, read. */
class AccountScreens {

	/** A new user's start, then the sign-up form with no watch connected: it opens FirstTimeActivity, whose "login" shows LoginMainFragment. */
	static FirstTimeActivity openLogin() throws Exception {
		FirstUseSteps.start();
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		Intent next = shadowOf(signUp).getNextStartedActivity();
		// With no watch connected, sign-up sends the user on to FirstTimeActivity.
		assertEquals(FirstTimeActivity.class.getName(), next.getComponent().getClassName());
		// Built from the forwarded intent so it sees the same extras.
		FirstTimeActivity first = Robolectric.buildActivity(FirstTimeActivity.class, next).setup().get();
		first.findViewById(R.id.button_test).performClick();
		// Runs pending main-thread work so the login fragment is in place before it is returned.
		TestApp.idle();
		return first;
	}

	/** The view id of the fragment shown under tag. */
	static View view(Activity activity, String tag, int id) {
		// Uses the framework fragment manager; a tag with no fragment shown throws a
		// NullPointerException here.
		return activity.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
	}

	static void type(Activity activity, String tag, int id, String text) {
		((TextView) view(activity, tag, id)).setText(text);
	}

	static void click(Activity activity, String tag, int id) {
		view(activity, tag, id).performClick();
		// Idles after the click so work it posts has run before the next step.
		TestApp.idle();
	}

	/** Waits for an alert with the message, and closes it. */
	static void alertShows(final Activity activity, final int message) throws Exception {
		// Polls because the alert can appear only after background work.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && alert.isShowing()
						&& activity.getString(message).equals(shadowOf(alert).getMessage().toString());
			}
		});
		// Dismissed so a later wait for the same message cannot pass on this dialog.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/** Sends a request to a stand-in server as another phone would (an account made elsewhere): POST json, or GET. */
	static void send(String path, String json) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(Hosts.url(path)).openConnection();
		// Setting doOutput turns the request into a POST; with json null it stays a GET.
		if (json != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(json.getBytes("UTF-8"));
		}
		// Reading the response code sends the request; anything but 200 fails the step.
		assertEquals(200, conn.getResponseCode());
	}

	/** Waits for the screen to start the next activity and returns its intent. */
	static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The first intent found is kept, since getNextStartedActivity removes it and a
				// later poll would see null.
				started[0] = started[0] != null ? started[0] : shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}
}
