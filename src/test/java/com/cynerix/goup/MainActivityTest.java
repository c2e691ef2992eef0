package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cynerix.goup.ble.BLEService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// The first BLE prototype: three swipe pages and a sync icon that first asks for Bluetooth.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * MainActivity binds to BLEService, so the real service's binder is registered first and
	 * answers that bind.
	 */
	@Test
	public void showsThreePagesAndAsksForBluetooth() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
				Robolectric.buildService(BLEService.class).create().get().onBind(null));
		// With Bluetooth off, the sync icon asks to enable it instead of syncing, which the last
		// assertion depends on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
				.setup().get();
		ViewFlipper pages = (ViewFlipper) activity.findViewById(R.id.menu_viewflipper);
		assertEquals(3, pages.getChildCount());

		// sleep page: hours and minutes slept, sleep goal, wake-ups
		assertEquals(0, pages.getDisplayedChild());
		// The value fields start without numbers: blank slots of spaces stand before each unit, so
		// these strings follow the layout's default texts.
		assertEquals("    " + " h  " + "    " + " m", text(activity, R.id.menu_you_slept_TextView));
		assertEquals("    " + " %", text(activity, R.id.menu_sleep_goal_TextView));
		assertEquals("   " + " times", text(activity, R.id.menu_wake_up_TextView));

		// a swipe to the left shows the activity page, another one the battery and heart rate page
		swipeLeft(activity);
		assertEquals(1, pages.getDisplayedChild());
		assertEquals("    " + " mi", text(activity, R.id.menu2_distance_mi_TextView));
		assertEquals("   " + " cal", text(activity, R.id.menu2_total_burn_TextView));
		swipeLeft(activity);
		assertEquals(2, pages.getDisplayedChild());
		assertNotNull(((ImageView) activity.findViewById(R.id.menu3_bg_ImageView)).getDrawable());
		// battery and heart rate fields, filled when the watch sends values
		assertEquals(pages.getCurrentView(), activity.findViewById(R.id.BatteryStatus).getParent().getParent());
		assertEquals(pages.getCurrentView(), activity.findViewById(R.id.HeartRateValue).getParent().getParent());

		// the sync icon asks to turn Bluetooth on
		activity.findViewById(R.id.menu_sync_icon_ImageView).performClick();
		// The enable request is started for a result; this call takes it off Robolectric's
		// recorded list.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// a fling from right to left in the middle of the screen
	private static void swipeLeft(MainActivity activity) {
		View root = activity.getWindow().getDecorView();
		// The fling runs at mid-height with x at 80%, then 50%, then 20% of the width, over 20 ms:
		// a leftward swipe.
		float y = root.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() * 0.8f, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, root.getWidth() * 0.5f, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, root.getWidth() * 0.2f, y, 0));
		// Lets the work posted by the gesture run before the next page is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
