/*
 * Drives the heart-rate strap screen end to end: a simulated strap is installed with a set rate,
 * the screen is switched to Pair mode, discovery is run and confirmed, and the strap is picked
 * from the device list. The test then checks the shown name and beat rate before and after the
 * rate changes. Time on the strap only moves when the test pumps it, so a pump sits between each
 * user action and the check that needs the strap's answer.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Strap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HrmSFragmentTest {


	private static String text(TabActivity tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	// pair mode: discover the strap, pick it, its heart rate shows live; stop disconnects
	@Test
	public void pairedStrapShowsLiveHeartRate() throws Exception {
		TabActivity tab = TestApp.start();
		Strap strap = Strap.install(RuntimeEnvironment.getApplication());
		strap.setHeartRate(128);
		// Menu entry 9 is the screen whose mode, discover and stop controls are used below.
		TestApp.menu(tab, 9);
		tab.findViewById(R.id.modeTextView).performClick();
		assertEquals("Pair", text(tab, R.id.modeTextView));
		tab.findViewById(R.id.discoverTextView).performClick();
		strap.pump(3500);
		AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
		found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Smart HRM", devices.getListView().getAdapter().getItem(0).toString());
		shadowOf(devices.getListView()).performItemClick(0);
		strap.pump(3000);
		assertEquals("Smart HRM", text(tab, R.id.deviceName));
		assertEquals("128", text(tab, R.id.realHrmTextView));
		// The rate changes after the strap is connected, so 131 appearing one second later shows
		// the value is read live and not only once at pairing.
		strap.setHeartRate(131);
		strap.pump(1000);
		assertEquals("131", text(tab, R.id.realHrmTextView));

		tab.findViewById(R.id.stopTextView).performClick();
		strap.pump(2000);
		assertEquals("--", text(tab, R.id.deviceName));
		assertEquals("--", text(tab, R.id.realHrmTextView));
		assertFalse(strap.isConnected());
	}
}
