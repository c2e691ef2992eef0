/*
 * Takes the reminder screen through adding, editing, removing and syncing reminders. It checks the
 * list rows, the bytes and names the simulated watch receives, and the reminder table. tapRow1
 * works on the list's second row, so the list field must be set before it is called; time() opens
 * a row's time picker through it, sets the time and accepts. Another user's reminder, inserted up
 * front, must survive unchanged.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.hosts.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderFragmentTest {

	private TabActivity tab;
	/**
	 * Set inside the test once reminders exist; tapRow1 reads it.
	 */
	private ListView list;

	private void sync(Watch watch) {
		tab.findViewById(R.id.syncButton).performClick();
		for (int i = 0; i < 30; i++) {
			watch.pump(100);
		}
		// The sync dialog must be closed after 3000 ms of pumping, even when there is nothing to
		// send.
		assertFalse(TestApp.dialog().isShowing());
	}

	// a button of the second reminder's row
	private void tapRow1(int button) {
		// getChildAt only returns rows after populateItems builds them from the adapter, so this
		// is redone before each tap because edits change the rows.
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(button).performClick();
		TestApp.idle();
	}

	private void time(int button, int hour, int minute) {
		tapRow1(button);
		((TimePickerDialog) TestApp.dialog()).updateTime(hour, minute);
		TestApp.ok();
	}

	@Test
	public void addEditRemoveUpToFiveRemindersAndSyncThem() throws Exception {
		int user = TestApp.signUp().userID;
		// another user's reminder on the phone
		GoUpDB.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("insert into reminder(event_id, user_id, name) values (0, 99, 'Walk')");
		Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		tab = TestApp.launch();
		TestApp.menu(tab, 4);
		sync(watch); // nothing to sync yet

		for (int i = 0; i < 6; i++) {
			tab.findViewById(R.id.addButton).performClick();
			TestApp.idle();
		}
		// The sixth add is refused with the failure dialog, so the list holds five reminders.
		assertEquals(tab.getString(R.string.add_reminders_failure), shadowOf(TestApp.dialog()).getMessage().toString());
		list = (ListView) tab.findViewById(R.id.reminderListView);
		assertEquals(5, list.getCount());
		tapRow1(R.id.editEventNameButton);
		((EditText) TestApp.dialogView()).setText("Pills");
		TestApp.ok();
		time(R.id.editStartTimeButton, 8, 30);
		time(R.id.editEndTimeButton, 20, 0);
		time(R.id.editAlarmTimeButton, 9, 15);
		time(R.id.editIntervalTimeButton, 2, 0);
		tapRow1(R.id.checkBox0); // repeat
		tapRow1(R.id.checkBox7); // not on Sundays
		// Removing row 0 moves the edited second reminder up to row 0 and leaves four.
		list.getChildAt(0).findViewById(R.id.removeButton).performClick();
		shadowOf(list).populateItems();
		View first = list.getChildAt(0);
		assertEquals(4, list.getCount());
		assertEquals("Pills 08:30 20:00 09:15 02:00", ((TextView) first.findViewById(R.id.eventNameTextView)).getText() + " "
				+ ((TextView) first.findViewById(R.id.startTimeTextView)).getText() + " "
				+ ((TextView) first.findViewById(R.id.endTimeTextView)).getText() + " "
				+ ((TextView) first.findViewById(R.id.alarmTimeTextView)).getText() + " "
				+ ((TextView) first.findViewById(R.id.intervalTimeTextView)).getText());

		sync(watch);
		assertArrayEquals(new byte[] {8, 30, 20, 0, 9, 15, 2, 0, 1}, watch.reminder(0));
		assertEquals("Pills", watch.event(0));
		// Four reminders reach the watch: slot 3 exists with an empty name, and slot 4 is null.
		assertEquals("", watch.event(3));
		assertNull(watch.reminder(4));
		assertEquals("4", TestApp.row("select count(*) from reminder where user_id = " + user));
		assertEquals("Pills,1,0", TestApp.row("select name, repeat, sunday from reminder where event_id = 0 and user_id = " + user));
		assertEquals("Walk", TestApp.row("select name from reminder where user_id = 99"));
	}
}
