/*
 * Fills in the add-schedule form through its date, time and type pickers. It then checks both the
 * stored schedule row and the list row shown afterwards. Each helper taps a field, idles, sets the
 * dialog that opened and accepts it, so every field is set along the path a user takes.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

	private TabActivity tab;

	private void tap(int id) {
		tab.findViewById(id).performClick();
		TestApp.idle();
	}

	private void date(int id, int year, int month, int day) {
		tap(id);
		((DatePickerDialog) TestApp.dialog()).updateDate(year, month, day);
		TestApp.ok();
	}

	private void time(int id, int hour, int minute) {
		tap(id);
		((TimePickerDialog) TestApp.dialog()).updateTime(hour, minute);
		TestApp.ok();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void addAScheduleWithDatesTimesTypeReminderAndDescription() throws Exception {
		tab = TestApp.start();
		TestApp.menu(tab, 5);
		tap(R.id.nextButton);
		assertTrue(tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof ScheduleAddFragment);
		// DatePickerDialog months count from 0, so month 2 is stored as March: 2030-03-04.
		date(R.id.startDateValuesTextView, 2030, 2, 4);
		time(R.id.startTimeValuesTextView, 14, 20);
		date(R.id.endDateValuesTextView, 2030, 2, 5);
		// The end falls on the next day, so the stored end comes after the start across midnight.
		time(R.id.endTimeValuesTextView, 9, 5);
		tap(R.id.typeValuesTextView);
		// Type item 1 is stored as schedule_type 1 and shown as event.
		TestApp.pick(1);
		tap(R.id.mToggleButton); // no reminder
		((EditText) tab.findViewById(R.id.descriptionValuesTextView)).setText("Dentist");
		assertEquals("14:20", ((TextView) tab.findViewById(R.id.startTimeValuesTextView)).getText().toString());
		tap(R.id.addTextView);

		assertTrue(tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof ScheduleFragment);
		// schedule_name_length is 7, the length of Dentist. reminder is 0 because the toggle was
		// turned off.
		assertEquals("2030-03-04 14:20:00,2030-03-05 09:05:00,1,0,7,Dentist", TestApp.row("select start_time, end_time, "
				+ "schedule_type, reminder, schedule_name_length, schedule_name from schedule"));
		ListView list = (ListView) tab.findViewById(R.id.listView);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals(1, list.getCount());
		assertEquals("Dentist | 2030-03-04 14:20 - 2030-03-05 09:05 | event | Reminder: Off", text(row, R.id.scheduleDescriptionTextView)
				+ " | " + text(row, R.id.scheduleTimeTextView) + " | " + text(row, R.id.scheduleTypeTextView) + " | "
				+ text(row, R.id.scheduleReminderTextView));
	}
}
