package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.hosts.Watch;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps of a new user's first use, shared by the first-use and account tests. */
public class FirstUseSteps {

	/** The launcher of a new user: returns the screen it opens (the first-time screen). */
	public static Intent start() throws Exception {
		// A fresh app has no stored user, so StartActivity opens the first-time screen.
		TestApp.freshApp();
		Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(NewFirstTimeActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** "I have one": scan, "device found" -> yes, pick the watch from the list; it connects and links. */
	public static void iHaveOne(NewFirstTimeActivity screen, Watch watch) {
		screen.findViewById(R.id.iHaveButton).performClick();
		// Runs the scan long enough for the "device found" dialog that the next line confirms.
		watch.pump(3100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Smart Gear", list.getListView().getAdapter().getItem(0).toString());
		// Item 0 is the watch, as the assertion above has just checked.
		shadowOf(list).clickOnItem(0);
		watch.pump(1500);
		watch.pump(100);
	}
}
