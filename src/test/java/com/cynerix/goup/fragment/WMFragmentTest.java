/*
 * Checks the calorie balance screen using activity, run and food records made for today and
 * yesterday in the app's time zone. Burned calories add activity and run; food is the count times
 * the calories per serving; and the net is food minus burned. The left and right buttons move the
 * day being shown.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.FoodRecordManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.FoodRecord;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WMFragmentTest {


	private static String text(TabActivity tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	// today: 300 kcal of activity and a 150 kcal run against 2 cups of milk (244); yesterday 200 against 500
	@Test
	public void calorieBalanceOfTheDayAndTheWeeks() throws Exception {
		User user = TestApp.signUp();
		TimeZone tz = Session.getInstance().appTimeZone;
		Date today = AndUtils.getNormalizedDate(new Date(), tz);
		Date yesterday = AndUtils.getDateOffsetDay(today, -1, tz);
		ActivityManager.getInstance().addActivityEntry(today, 5000, 3500, 300, 3600, 0, user.userID);
		ActivityManager.getInstance().addActivityEntry(yesterday, 3000, 2000, 200, 1800, 0, user.userID);
		// The run starts one minute after the start of today, so it counts toward today and not
		// yesterday.
		Date run = AndUtils.getDateOffsetMinute(today, 1, tz);
		RunManager.getInstance().addRunEntry(run, AndUtils.getDateOffsetMinute(run, 20, tz), 1, 1200, 0, 3000, 3000, 150,
				90, 110, 0, 0, 0, user.userID);
		FoodRecordManager.getInstance().addFoodRecord(new FoodRecord("3", 2, 122, "cup", today, 0, user.userID));
		FoodRecordManager.getInstance().addFoodRecord(new FoodRecord("6", 1, 500, "slice", yesterday, 3, user.userID));
		TabActivity tab = TestApp.launch();
		TestApp.menu(tab, 8);
		assertEquals("450", text(tab, R.id.burnValueTextView));
		assertEquals("244", text(tab, R.id.foodValueTextView));
		// 244 - (300 + 150) = -206.
		assertEquals("-206", text(tab, R.id.netValueTextView));
		assertEquals("-206", text(tab, R.id.value7TextView));
		// Yesterday: 500 - 200 = 300.
		assertEquals("300", text(tab, R.id.value6TextView));
		// Both totals add the two days: -206 + 300 = 94.
		assertEquals("94", text(tab, R.id.dayTotalValueTextView));
		assertEquals("94", text(tab, R.id.weeklyTotalValueTextView));
		String todayTitle = text(tab, R.id.dateButton);

		tab.findViewById(R.id.leftButton).performClick();
		assertEquals("300", text(tab, R.id.netValueTextView));
		assertEquals("300", text(tab, R.id.value7TextView));
		tab.findViewById(R.id.rightButton).performClick();
		tab.findViewById(R.id.rightButton).performClick();
		// Two right taps after one left tap end on today again, so the date does not move past
		// today.
		assertEquals(todayTitle, text(tab, R.id.dateButton));
		assertEquals("-206", text(tab, R.id.netValueTextView));
	}
}
