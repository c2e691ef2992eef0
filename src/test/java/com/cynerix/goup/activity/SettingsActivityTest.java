/*
 * Launches the screen under Robolectric with a BLEService binder registered. It checks the
 * typeface on each setting row and the progress dialog shown at start, clicks both navigation
 * buttons, then destroys the screen and checks the binding list and receiver registry.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.ble.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// The older settings screen: it shows the setting rows in the rounded font, waits for the watch's values
// ("Synchronizing…"; nothing on it fills them), and its buttons go back or on to UserActivity.
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void showsSettingRowsAndNavigates() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
				Robolectric.buildService(BLEService.class).create().get().onBind(null));
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(app, SettingsActivity.class)).setup();
		SettingsActivity activity = controller.get();

		// These are the twelve row ids whose typeface is checked. A row added to the layout is
		// covered only if its id is also added here.
		int[] rows = { R.id.distanceUnitTextView, R.id.syncDateTextView, R.id.syncTimeTextView, R.id.genderTextView,
				R.id.ageTextView, R.id.weightTextView, R.id.heightTextView, R.id.timeToBedTextView,
				R.id.wakeUpTextView, R.id.windowTextView, R.id.sleepHourTextView, R.id.stepsTextView };
		for (int id : rows) {
			TextView row = (TextView) activity.findViewById(id);
			// The shadow typeface keeps the asset path it was created from as its family name, so
			// the row's font is compared by that path.
			assertEquals("fonts/ARLRDBD_0.TTF", shadowOf(row.getTypeface()).getFontDescription().getFamilyName());
		}
		// The latest dialog must be the progress dialog opened during setup. If any other dialog
		// was shown after it, the cast below fails.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.synchronizing), shadowOf((ProgressDialog) dialog).getMessage().toString());

		// getNextStartedActivity reads the intent the shadow recorded on the click, so nothing is
		// actually launched.
		activity.findViewById(R.id.nextButton).performClick();
		assertEquals(UserActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Previous only finishes the activity. The controller still holds it for the destroy step
		// that follows.
		activity.findViewById(R.id.previousButton).performClick();
		assertTrue(activity.isFinishing());

		// once closed, it lets go of the BLE service and of the Bluetooth broadcasts
		controller.destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
	}
}
