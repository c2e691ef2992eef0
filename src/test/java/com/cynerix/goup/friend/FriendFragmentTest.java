/*
 * Runs the friends screen against the FriendFeedServer and Contacts test hosts, reaching each
 * screen through TestApp.menu and fragment tags. One test checks the posts' order, medals,
 * distance and avatar, then the contact picker's selection. A second makes the update list fail
 * with 503 and expects the server alert. A third posts a route whose coordinates are whole
 * numbers.
 */
package com.cynerix.goup.friend;

import static com.cynerix.goup.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Contacts;
import com.cynerix.goup.hosts.FriendFeedServer;
import com.cynerix.goup.hosts.Hosts;
import com.cynerix.goup.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendFragmentTest {

	private TabActivity tab;

	private View screen(String tag) {
		// Idling the main looper first lets pending fragment transactions run, so a fragment added
		// by the previous click can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return tab.getFragmentManager().findFragmentByTag(tag).getView();
	}

	private String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	private int imageRes(View item, int id) {
		// The shadow drawable keeps the resource id it was created from, so medal icons are
		// compared by id.
		return shadowOf(((ImageView) item.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theFeedListsItsUpdatesAndContactsArePicked() throws Exception {
		FriendFeedServer.clear();
		FriendFeedServer.start();
		int bob = FriendFeedServer.addUser("Bob", "Wong", "bob@example.org", "+85261234567", 0, 175, 70);
		int eve = FriendFeedServer.addUser("Eve", "Chan", "eve@example.org", "+85261234568", 1, 160, 52);
		FriendFeedServer.post(bob, 0, "Morning!", null);
		// distance_m 5000 is shown as "5.0", and 5000 / 1000 = 5.0 km.
		FriendFeedServer.post(eve, 1, "Harbour run", new JSONObject("{\"distance_mile\":\"3.11\",\"distance_m\":\"5000\","
				+ "\"path\":\"[[22.2855,114.1577],[22.2901,114.1702]]\"}"));
		FriendFeedServer.post(bob, 2, "7k today", new JSONObject("{\"medal_type\":3}"));
		// Medal type 3 and 6 are expected on the daily 7k and lifetime 100k images.
		FriendFeedServer.post(eve, 3, "100k in all", new JSONObject("{\"medal_type\":6}"));
		Contacts.install();
		Contacts.add("Carol Ho", "+852 6123 0000", "carol@example.org");
		Contacts.add("Dan Ip", "+852 6123 1111", "dan@example.org");
		// The picker still lists Fay even without an e-mail, as the third of three rows.
		Contacts.add("Fay Lo", "+852 6123 2222", null); // a number, no e-mail
		tab = TestApp.start();

		TestApp.menu(tab, 12);
		// The content fragment is swapped after the menu action, so the test polls until it is a
		// FriendFragment.
		waitFor(() -> tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof FriendFragment);
		ListView posts = (ListView) screen("TAG").findViewById(R.id.friendPostsListView);
		assertEquals(4, posts.getAdapter().getCount());
		View[] items = new View[4];
		for (int i = 0; i < 4; i++) {
			// Passing null as convertView makes the adapter build a fresh row for each position,
			// independent of what the list view shows.
			items[i] = posts.getAdapter().getView(i, null, posts);
		}
		// newest first
		assertEquals("Eve Chan", text(items[0], R.id.friendUserNameTextView));
		assertEquals("100k in all", text(items[0], R.id.friendMessageTextView));
		assertEquals(R.drawable.medals_lifetime_100k, imageRes(items[0], R.id.lifeMedalImageView));
		assertEquals(R.drawable.medals_daily_7k, imageRes(items[1], R.id.dailyImageView));
		assertEquals("Harbour run", text(items[2], R.id.friendMessageTextView));
		assertEquals("5.0", text(items[2], R.id.distanceTextViewValues));
		assertEquals("Bob Wong", text(items[3], R.id.friendUserNameTextView));
		assertEquals("Morning!", text(items[3], R.id.friendMessageTextView));
		// Bob's post row must show an avatar drawable.
		assertNotNull(((ImageView) items[3].findViewById(R.id.friendUserImageImageView)).getDrawable());

		// find friends: from the phone's contacts
		tab.getFragmentManager().findFragmentById(R.id.contentFragment).getView().findViewById(R.id.addFriendButton).performClick();
		screen("FriendFindFragmentTAG").findViewById(R.id.addFriendslayout).performClick();
		screen("FriendFindItemFragmentTAG").findViewById(R.id.constactButton).performClick();
		ListView contacts = (ListView) screen("FriendContactFragmentTAG").findViewById(R.id.contactListView);
		assertEquals(3, contacts.getAdapter().getCount());
		View dan = contacts.getAdapter().getView(1, null, contacts);
		assertEquals("Dan Ip", text(dan, R.id.contactItemTextView1));
		assertEquals("dan@example.org", text(dan, R.id.contactItemTextView2));
		assertEquals("Fay Lo", text(contacts.getAdapter().getView(2, null, contacts), R.id.contactItemTextView1));
		// Clicking position 1 checks Dan alone. The rows are built again from the adapter
		// afterwards, because the checked state lives there and not in views fetched earlier.
		contacts.performItemClick(dan, 1, 1);
		assertTrue(((CheckBox) contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.checked)).isChecked());
		assertTrue(!((CheckBox) contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.checked)).isChecked());
		// Select all also checks Carol at row 0, which was unchecked before.
		screen("FriendContactFragmentTAG").findViewById(R.id.contactSelectAllButton).performClick();
		assertTrue(((CheckBox) contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.checked)).isChecked());
	}

	@Test
	public void aFailingFeedShowsTheServerAlert() throws Exception {
		// The update list path answers 503 with an empty body, so loading the feed fails and the
		// screen shows the httpmessage alert.
		Hosts.serve(null, "/friends/list_updates.php", exchange -> Hosts.reply(exchange, 503, "")); // the server is down
		try {
			tab = TestApp.start();
			TestApp.menu(tab, 12);
			waitFor(() -> tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof FriendFragment);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(tab.getString(R.string.httpmessage), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		} finally {
			// Runs in finally, so the feed server is started again even when an assertion above
			// fails.
			FriendFeedServer.start();
		}
	}

	@Test
	public void aRouteAtWholeDegreesIsListed() throws Exception {
		FriendFeedServer.clear();
		FriendFeedServer.start();
		int eve = FriendFeedServer.addUser("Eve", "Chan", "eve@example.org", "+85261234568", 1, 160, 52);
		// a route along the equator: its coordinates are whole numbers in the feed's JSON
		FriendFeedServer.post(eve, 1, "Equator run", new JSONObject("{\"distance_mile\":\"3.11\",\"distance_m\":\"5000\","
				+ "\"path\":\"[[0,32],[0.0449,32]]\"}"));
		tab = TestApp.start();

		TestApp.menu(tab, 12);
		waitFor(() -> tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof FriendFragment);
		ListView posts = (ListView) screen("TAG").findViewById(R.id.friendPostsListView);
		assertEquals(1, posts.getAdapter().getCount());
		View item = posts.getAdapter().getView(0, null, posts);
		assertEquals("Equator run", text(item, R.id.friendMessageTextView));
		// The same distance_m of 5000 gives "5.0" km here too.
		assertEquals("5.0", text(item, R.id.distanceTextViewValues));
	}
}
