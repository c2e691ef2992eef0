/*
 * Checks a firmware upgrade from a file on external storage to the simulated watch. The watch is
 * synced first, then the file is chosen from the upgrade list, and a progress dialog tracks the
 * transfer until it closes at 100%. The bytes the watch ends up with are compared with the file
 * padded to a whole number of chunks.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.widget.ListView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Watch;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFragmentTest {


	// the user syncs the watch, then picks band.bin (710 bytes): it goes in 20-byte chunks, the last padded with 0xFF
	@Test
	public void firmwareFileIsSentToTheWatch() throws Exception {
		TestApp.signUp();
		Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		byte[] firmware = new byte[710];
		for (int i = 0; i < firmware.length; i++) {
			// Multiplying by 7 and casting to byte wraps, giving a varied pattern: i = 40 gives
			// 280, which is stored as 24.
			firmware[i] = (byte) (i * 7);
		}
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "band.bin"));
		out.write(firmware);
		out.close();
		TabActivity tab = TestApp.launch();
		tab.findViewById(R.id.syncButton).performClick();
		watch.pump(5000);
		TestApp.menu(tab, 10);
		tab.findViewById(R.id.upgradeButton).performClick();
		ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("band.bin", files.getAdapter().getItem(1));
		shadowOf(files).performItemClick(1);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		watch.pump(1000);
		// The transfer is still running after one second, so the dialog stays up until the further
		// 4000 ms.
		assertTrue(progress.isShowing());
		watch.pump(4000);
		assertEquals("Updating 100%...", shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
		// 710 bytes need 36 chunks of 20, which is 720 bytes, so the last chunk holds 10 file
		// bytes and 10 bytes of 0xFF.
		byte[] sent = Arrays.copyOf(firmware, 720);
		Arrays.fill(sent, 710, 720, (byte) 0xFF);
		assertArrayEquals(sent, watch.firmware());
	}
}
