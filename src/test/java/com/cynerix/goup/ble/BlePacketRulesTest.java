package com.cynerix.goup.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynerix.goup.TestApp;
import com.cynerix.goup.ble.commandhandler.CommandHandler;
import com.cynerix.goup.ble.commandhandler.DeleteDataHandler;
import com.cynerix.goup.ble.commandhandler.GetAllSettingsHandler;
import com.cynerix.goup.ble.commandhandler.LinkHandler;
import com.cynerix.goup.ble.commandhandler.SendUpgradeHandler;
import com.cynerix.goup.ble.commandhandler.StartHeartRateMonitorHandler;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules the watch's answers are read by: which packet ends a command, and what the link answer holds.
@RunWith(RobolectricTestRunner.class)
public class BlePacketRulesTest {

	/** Hands the packets (hex, 20 bytes) to the handler as DeviceManager does; says after which one it finished. */
	private static int feed(CommandHandler handler, String... packets) {
		// Returns the index of the packet after which the handler finished, or -1 if none did.
		// Packets after that one are never fed.
		for (int i = 0; i < packets.length; i++) {
			// Each string needs at least 20 space-separated hex bytes: fewer throws
			// ArrayIndexOutOfBoundsException, and extra bytes are ignored.
			String[] hex = packets[i].split(" ");
			byte[] data = new byte[20];
			for (int k = 0; k < 20; k++) {
				// parseInt gives 0..255; the cast wraps values above 127, e.g. "ee" = 238 becomes
				// -18.
				data[k] = (byte) Integer.parseInt(hex[k], 16);
			}
			// The handler receives both the raw bytes and their string form.
			handler.handleData(data, AndUtils.stringFromBytes(data));
			if (handler.finished) {
				return i;
			}
		}
		return -1;
	}

	@Before
	public void setUp() throws Exception {
		TestApp.freshApp();
		Session.getInstance().setUp(RuntimeEnvironment.getApplication());
	}

	@Test
	public void linkAnswersOfBothModelFormsDescribeTheWatch() {
		Session session = Session.getInstance();
		User user = new User("Ann", "Lee", "ann.link@example.org", "", new Date(0), 40, 60, 170, User.Gender.FEMALE, "");
		user.userID = UserManager.getInstance().addUser(user);
		SettingsManager.getInstance().addSettings(new Settings(), user);
		SettingsManager.getInstance().addCalibration(user);
		session.user = user;
		// model of 8 characters starting with M, version 211, made 2014, serial 1-2-3-4-5
		assertEquals(0, feed(new LinkHandler(), "ee ee 4d 31 35 2d 31 37 36 44 d3 04 0a 14 03 01 02 03 04 05"));
		assertEquals("M15-176D", session.deviceInfo.model);
		assertEquals(211, session.deviceInfo.version);
		assertEquals("1-2-3-4-5", session.deviceInfo.serialNo);
		// model of 7 characters (the M left out), version 16, hr version 2, custom 258, pr 7, 2015-06-01, id 42
		assertEquals(0, feed(new LinkHandler(), "ee ee 31 34 2d 31 33 39 33 10 02 02 01 07 00 0f 06 01 2a 00"));
		DeviceInfo stored = session.deviceInfo;
		assertEquals("M14-1393", stored.model);
		assertEquals(16, stored.version);
		assertEquals("002-00258-00007-150601-00042", stored.serialNo);
		assertEquals("2", stored.hr_version);
		// anything else is not the link answer
		assertEquals(-1, feed(new LinkHandler(), "ee 00 4d 31 35 2d 31 37 36 44 d3 04 0a 14 03 01 02 03 04 05"));
	}

	@Test
	public void allSettingsEndAfterTheModelsNumberOfPackets() {
		String[] packets = { "01 02 03 04 05 06 01 00 01 01 21 b2 48 00 00 00 00 00 ee ee",
				"00 16 1e 06 2d 14 07 1e e0 2e 00 c4 09 01 00 00 00 01 ee ee",
				"00 06 1e 17 00 46 9f 00 00 01 40 1f 00 00 00 00 00 02 ee ee",
				"00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 03 ee ee",
				"00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 04 ee ee" };
		DeviceManager manager = DeviceManager.getInstance();
		// Only DeviceManager's deviceInfo changes between the runs below, so it alone decides how
		// many packets are read.
		manager.deviceInfo = new DeviceInfo("", "Smart Gear", "M14-168", 150, new Date(), "", "");
		// Returned index + 1 is the packet count: M14-168 reads 3, M14-690D 4, M15-267D 5.
		assertEquals(2, feed(new GetAllSettingsHandler(), packets));
		// Checked after the first run; the later runs feed the same packets again.
		assertEquals(12000, Session.getInstance().settings.goalSteps);
		manager.deviceInfo = new DeviceInfo("", "Smart Gear", "M14-690D", 211, new Date(), "", "");
		assertEquals(3, feed(new GetAllSettingsHandler(), packets));
		manager.deviceInfo = new DeviceInfo("", "Smart Gear", "M15-267D", 211, new Date(), "", "");
		assertEquals(4, feed(new GetAllSettingsHandler(), packets));
		// older SOLEUS GO! firmware sends two
		manager.deviceInfo = new DeviceInfo("", "SOLEUS GO!", "M14-168", 120, new Date(), "", "");
		// SOLEUS GO! at version 120 ends after 2 packets, index 1.
		assertEquals(1, feed(new GetAllSettingsHandler(), packets));
		// the transfer starts at packet 00: a stray later packet is not taken
		assertEquals(-1, feed(new GetAllSettingsHandler(), packets[2], packets[3]));
	}

	@Test
	public void answersThatEndOrFailACommand() {
		CommandHandler monitor = new StartHeartRateMonitorHandler();
		// The start command ends only on the second packet, and success reflects that answer.
		assertEquals(1, feed(monitor, "00 58 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00",
				"52 54 48 52 4f 4b 00 00 00 00 00 00 00 00 00 00 00 00 00 00"));
		assertTrue(monitor.success);
		monitor = new StartHeartRateMonitorHandler();
		// A single refusing packet ends the command at once, with success false.
		assertEquals(0, feed(monitor, "52 54 48 52 4e 4f 00 00 00 00 00 00 00 00 00 00 00 00 00 00"));
		assertFalse(monitor.success);
		// delete: only its own echo, not the end of a data transfer
		assertEquals(1, feed(new DeleteDataHandler(), "ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff",
				"00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ff ff fd"));
		// upgrade: the watch asks for more after each 15 chunks with "UBFA"
		assertEquals(-1, feed(new SendUpgradeHandler(), "55 52 45 51 4f 4b 00 00 00 00 00 00 00 00 00 00 00 00 00 00"));
		// The first packet leaves the handler unfinished (-1); only the one fed here ends it, at
		// index 0.
		assertEquals(0, feed(new SendUpgradeHandler(), "55 42 46 41 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"));
	}
}
