/*
 * The start (README): runs the app from its launcher, StartActivity, in Robolectric (the Android host here), with the
 * stand-ins of stubs/hosts in place: the maker's servers and the third-party services on 127.0.0.1, the phone's
 * contacts, the watch and the strap. It prints what the screen shows (texts, fields and buttons with their ids, an
 * open dialog, a toast), then clicks in turn what -Dclick=a,b,... names and prints the screen after each click:
 * a view id, or the text of a button, menu or list entry; "back" is the back key; id=text types text into a field.
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dclick=iDontHaveButton,selectButton,Settings
 * -Dwait=ms is how long the app runs after each step (its own clock; 6000 unless given).
 */
package com.cynerix.goup.hosts;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {

	private Application app;
	private ActivityController<? extends Activity> controller;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final Set<Intent> started = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private int toasts = 0;

	@Test
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		MembershipServer.start();
		FriendsServer.start();
		FriendFeedServer.start();
		SyncServer.start();
		WeatherServer.start();
		GeocoderServer.start();
		StravaServer.start();
		RunKeeperServer.start();
		UnderArmourServer.start();
		// the online manual's site (a web view loads nothing here)
		System.setProperty("goup.url.manual", Hosts.url("/manual"));
		Contacts.install();
		MediaScanner.install();
		// the phone's alarm sound, which CallMonitorService loads
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// the phone's network position, and the weather there
		WeatherServer.place(2165352, 22.28, 114.16);
		WeatherServer.condition(2165352, 30, 27);
		PhoneGps.networkPosition(app, 22.2855, 114.1577);
		// the watch, with what it counted in this hour and a sleep before it
		Watch watch = Watch.install(app);
		Date hour = new Date(System.currentTimeMillis() / 3600000 * 3600000);
		watch.holdActivity(hour, 1200, 900, 60, 15);
		watch.holdSleep(new Date(hour.getTime() - 9 * 3600000), 30, 1, 0, 0, 1, 0, 0, 1, 1, 2, 0, 0, 1, 1, 0, 1, 2);
		Strap.install(app);
		// a firmware file on the phone, for the upgrade screen's file dialog
		Files.write(new File(Environment.getExternalStorageDirectory(), "firmware.bin").toPath(), new byte[2000]);

		controller = Robolectric.buildActivity(StartActivity.class).setup();
		settle();
		print();
		for (String name : System.getProperty("click", "").split(",")) {
			if (name.trim().length() > 0) {
				System.out.println("> " + name.trim());
				click(name.trim());
				settle();
				print();
			}
		}
	}

	// runs the app for -Dwait ms of its time (its threads get a quarter of that in real time), and follows what it opens
	private void settle() throws Exception {
		long wait = Long.getLong("wait", 6000);
		for (long t = 0; t < wait; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
			follow();
		}
	}

	// opens the activities and starts the services the app asked for, as Android would
	private void follow() throws ClassNotFoundException {
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// the watch's and the strap's stand-ins run the GATT clients
			if (started.add(intent) && !service.getSimpleName().startsWith("BluetoothClientService")) {
				if (!services.containsKey(service)) {
					services.put(service, Robolectric.buildService(service, intent).create());
				}
				services.get(service).withIntent(intent).startCommand(0, started.size());
			}
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				System.out.println("  (the app asks the phone for: " + intent + ")");
				continue;
			}
			ActivityController<? extends Activity> previous = controller;
			previous.pause();
			controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			previous.stop();
			if (previous.get().isFinishing()) {
				previous.destroy();
			}
		}
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	// the dialog on top, else the activity's screen
	private List<View> screen() {
		List<View> views = new ArrayList<View>();
		shown(dialog() != null ? dialog().getWindow().getDecorView() : controller.get().getWindow().getDecorView(), views);
		return views;
	}

	private void shown(View view, List<View> views) {
		if (view.getVisibility() == View.VISIBLE) {
			views.add(view);
			if (view instanceof ViewGroup && items(view) == null) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					shown(((ViewGroup) view).getChildAt(i), views);
				}
			}
		}
	}

	// the entries of a list of texts (a menu, a dialog's choices), all of them, shown or scrolled away
	private List<String> items(View view) {
		if (!(view instanceof AdapterView) || ((AdapterView<?>) view).getAdapter() == null) {
			return null;
		}
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < ((AdapterView<?>) view).getCount(); i++) {
			Object item = ((AdapterView<?>) view).getItemAtPosition(i);
			if (!(item instanceof CharSequence)) {
				return null;
			}
			items.add(item.toString());
		}
		return items;
	}

	private void click(String name) {
		if (name.equals("back") && dialog() != null) {
			dialog().onBackPressed();
			return;
		} else if (name.equals("back")) {
			controller.get().onBackPressed();
			return;
		}
		for (View view : screen()) {
			if (name.startsWith(id(view) + "=") && view instanceof TextView && id(view).length() > 0) {
				((TextView) view).setText(name.substring(name.indexOf('=') + 1));
				return;
			}
			List<String> items = items(view);
			if (items != null && items.contains(name)) {
				int position = items.indexOf(name);
				((AdapterView<?>) view).performItemClick(null, position, ((AdapterView<?>) view).getItemIdAtPosition(position));
				return;
			}
			if (name.equals(id(view)) || view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
				view.performClick();
				return;
			}
		}
		System.out.println("  (nothing called " + name + " on this screen)");
	}

	// the shown texts, fields and buttons, lists of texts, and other clickable views that have an id
	private void print() {
		Activity activity = controller.get();
		Fragment screen = activity.getFragmentManager().findFragmentById(R.id.contentFragment);
		System.out.println("== " + activity.getClass().getSimpleName() + (screen != null ? ": " + screen.getClass().getSimpleName() : "")
				+ (activity.isFinishing() ? " (closed)" : "") + (dialog() != null ? ", dialog:" : ""));
		for (View view : screen()) {
			String id = id(view);
			if (items(view) != null) {
				System.out.println("  " + view.getClass().getSimpleName() + " " + id + " " + items(view));
			} else if (view instanceof TextView) {
				CharSequence text = ((TextView) view).getText();
				if (text.length() > 0 || view.isClickable() || view.isFocusable()) {
					System.out.println("  " + view.getClass().getSimpleName() + " " + id + " \"" + text.toString().replace("\n", "\\n") + "\"");
				}
			} else if (view.isClickable() && id.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + " " + id);
			}
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private String id(View view) {
		try {
			return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}
}
