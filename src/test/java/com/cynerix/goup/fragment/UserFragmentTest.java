/*
 * Tests the user list and profile screens with two users on the phone: the signed-up current user
 * and Bob, who is added through the managers with his own settings and calibration rows. The setup
 * opens the user list and populates its rows so the tests can tap Bob in row 1. One test switches
 * to Bob and edits his name and photo through dialogs and a camera result. The other deletes him
 * with a long press.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.MediaScanner;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

	private TabActivity tab;
	private User bob;
	private ListView list;

	// Ann (signed up, current) and Bob, a second user of the phone; the user list open
	@Before
	public void openTheUsers() throws Exception {
		TestApp.signUp();
		bob = new User("Bob", "Ray", "bob@example.org", "", new Date(0), 40, 80, 180, User.Gender.MALE, "");
		bob.userID = UserManager.getInstance().addUser(bob);
		// Bob gets the same settings and calibration rows that a signed-up user has.
		SettingsManager.getInstance().addSettings(new Settings(), bob);
		SettingsManager.getInstance().addCalibration(bob);
		tab = TestApp.launch();
		TestApp.menu(tab, 2);
		list = (ListView) tab.findViewById(R.id.listView);
		shadowOf(list).populateItems();
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private void type(String value) {
		((EditText) TestApp.dialogView()).setText(value);
		TestApp.ok();
	}

	@Test
	public void tappingAUserSwitchesToTheirProfileWhereNameAndPhotoAreSet() throws Exception {
		list.performItemClick(list.getChildAt(1), 1, 1);
		TestApp.idle();
		assertEquals(bob.userID, Session.getInstance().user.userID);
		// With weight 80 and height 180, 80 / 1.8² = 24.7, which shows as 25.
		assertEquals("Bob Ray 25", text(R.id.nameTextView) + " " + text(R.id.userBMITextView));

		tab.findViewById(R.id.nameTextView).performClick();
		// The name dialog is followed by a second one: the first text sets the first name, and the
		// second sets the last name.
		type("Rob");
		type("Roy");
		assertEquals("Rob Roy", text(R.id.nameTextView));
		assertEquals("Rob,Roy", TestApp.row("select first_name, last_name from user where user_id=" + bob.userID));

		MediaScanner.install();
		tab.findViewById(R.id.takePhotoButton).performClick();
		Intent camera = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file, and the test writes a 40 × 30 JPEG there as a
		// camera would.
		File shot = new File(((Uri) camera.getExtras().get("output")).getPath());
		shot.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(shot);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(tab).receiveResult(camera, Activity.RESULT_OK, null);
		TestApp.idle();
		// Handling the result moves the shot into the app's files directory as user_<id>.jpg, and
		// the original is gone.
		assertFalse(shot.exists());
		assertTrue(new File(tab.getFilesDir(), "user_" + bob.userID + ".jpg").exists());
		Bitmap shown = ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.imageViewTopBackground)).getDrawable()).getBitmap();
		assertEquals("40x30", shown.getWidth() + "x" + shown.getHeight());
	}

	@Test
	public void longPressDeletesAUserAfterConfirmation() throws Exception {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		TestApp.idle();
		TestApp.ok();
		assertEquals(1, list.getCount());
		assertEquals("1", TestApp.row("select count(*) from user"));
		// row gives an empty string when no row matches, so Bob's settings were deleted along with
		// him.
		assertEquals("", TestApp.row("select * from settings where user_id=" + bob.userID));
	}
}
