/*
 * Builds a BLEService, registers its binder with the shadow application, and drives the screen
 * through setup and then pause, stop and destroy. It reads the shadow's binding list and receiver
 * registry before and after teardown.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.cynerix.goup.ble.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The prototype's sync screen binds the BLE service and listens to Bluetooth when it shows; closed, it lets both go.
@RunWith(RobolectricTestRunner.class)
public class LoadValueTest {

	@Test
	public void letsGoOfTheServiceAndBroadcastsWhenClosed() {
		Application app = RuntimeEnvironment.getApplication();
		// The binder from a freshly created BLEService is registered for that component, so a bind
		// request from the screen is answered with it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
				Robolectric.buildService(BLEService.class).create().get().onBind(null));
		ActivityController<LoadValue> controller = Robolectric.buildActivity(LoadValue.class,
				new Intent(app, LoadValue.class)).setup();
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));

		// Teardown runs in normal lifecycle order. If any of these callbacks skips the unbind or
		// the unregister, one of the checks below fails.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
	}
}
