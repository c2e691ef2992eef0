/*
 * Checks that a sync started from the home screen's button makes WeatherService send the phone's
 * network position to the WeatherServer host and pass the matching place's condition to the watch.
 * Two places are registered, so the result shows that the position chose the place.
 */
package com.cynerix.goup.service;

import static com.cynerix.goup.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.PhoneGps;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.hosts.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

	@Test
	public void afterASyncTheWeatherOfThePositionGoesToTheWatch() throws Exception {
		WeatherServer.start();
		WeatherServer.place(2165352, 22.28, 114.16); // Hong Kong: partly cloudy (YQL code 30), 27 C
		WeatherServer.condition(2165352, 30, 27);
		WeatherServer.place(2459115, 40.71, -74.01); // New York: showers (12), 8 C
		WeatherServer.condition(2459115, 12, 8);
		Application app = RuntimeEnvironment.getApplication();
		TestApp.signUp();
		final Watch watch = Watch.install(app);
		// This position lies close to the first place registered, so that place's weather is the
		// one expected.
		PhoneGps.networkPosition(app, 22.2855, 114.1577);

		TabActivity tab = TestApp.launch();
		TestApp.startedService(WeatherService.class); // the home screen starts it and binds to it
		tab.findViewById(R.id.syncButton).performClick();
		// The watch is pumped inside the wait so its exchange with the app can progress while the
		// test polls.
		waitFor(() -> {
			watch.pump(100);
			return watch.weather() != null;
		});
		assertEquals("22.2855,114.1577", WeatherServer.positions.get(WeatherServer.positions.size() - 1));
		// The watch gets its own condition code, 2 here rather than the server's 30, together with
		// the temperature 27.
		assertArrayEquals(new int[] { 2, 27 }, watch.weather());
	}
}
