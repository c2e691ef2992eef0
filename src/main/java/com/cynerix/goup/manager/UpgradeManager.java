/*
 * Streams a file to a device in 20-byte chunks through DeviceManager and reports percentage
 * progress and the final result to a listener. startUpgrade registers a DeviceManager listener and
 * asks the device to accept an upgrade; an accepted reply starts the chunk runnable at offset
 * zero. The runnable reposts itself every 63 ms for up to 15 chunks, then waits for the device's
 * onSendUpgrade callback to resume from bytesSent. At end of file it asks the device to end the
 * upgrade, and that reply is passed to the listener. Cancelling, a refusal or a timeout detaches
 * the DeviceManager listener and returns state to IDLE.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class UpgradeManager {

	public static final String TAG = "UpgradeManager";

	public static enum State {

		IDLE,

		SENDING,
	}

	/**
	 * Becomes SENDING in startUpgrade and goes back to IDLE on cancel, timeout, refusal or the end
	 * reply.
	 */
	public State state;

	// -- Singleton --
	private static UpgradeManager instance;
	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public synchronized static UpgradeManager getInstance() {
		if (instance == null) {
			instance = new UpgradeManager();
		}
		return instance;
	}
	// -- End of Singleton --

	// Initialization
	private Context context;
	public void setUp(Context context) {
		this.context = context;
	}
	// End of Initialization

	// Listener
	private UpgradeManagerListener listener;
	public void setListener(UpgradeManagerListener listener) {
		this.listener = listener;
	}
	// End of Listener

	private File file;
	/**
	 * Byte offset of the next chunk in the file; zero also makes the runnable re-read totalBytes.
	 */
	private int bytesSent = 0; // sent total byte
	private long totalBytes = 0;
	private Handler handler = new Handler();
	/**
	 * Chunks sent in the current batch, capped at 15 before waiting for the device.
	 */
	private int sentCount = 0;

	public void startUpgrade(File file) {
		this.file = file;
		this.bytesSent = 0;
		this.sentCount = 0;

		// request upgrade to device
		this.state = State.SENDING;
		DeviceManager.getInstance().setListener(this.deviceManagerListener);
		DeviceManager.getInstance().requestUpgrade();
	}

	public void cancelUpgrade() {
		// cancel sending process
		this.handler.removeCallbacks(this.upgradeRunnable);
		DeviceManager.getInstance().setListener(null);
		this.state = State.IDLE;
		this.bytesSent = 0;
		this.sentCount = 0;
		this.file = null;
	}

	/**
	 * A nonzero offset lets a resumed batch continue where the previous batch stopped.
	 */
	private void beginSendFile(int offset) {
		this.bytesSent = offset;
		this.sentCount = 0;
		this.handler.post(this.upgradeRunnable);
	}

	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		public void onDeviceTimeout() {
			DeviceManager.getInstance().setListener(null);
			state = State.IDLE;
			if (listener != null) {
				cancelUpgrade();
				listener.onFinish(false);
			}
		}

		public void onRequestUpgrade(boolean response) {
			if (response) {
				beginSendFile(0);
			} else {
				DeviceManager.getInstance().setListener(null);
				state = State.IDLE;
				if (listener != null) {
					listener.onFinish(false);
				}
			}
		}

		// Starts the next batch from the saved offset; it is ignored when no outer listener is
		// set.
		public void onSendUpgrade() {
			if (listener != null) {
				beginSendFile(bytesSent);
			}
		}

		public void onEndUpgrade(boolean success) {
			DeviceManager.getInstance().setListener(null);
			state = State.IDLE;
			if (listener != null) {
				listener.onFinish(success);
			}
		}
	};

	private Runnable upgradeRunnable = new Runnable() {
		public void run() {
			DLog.e(TAG, "run");
			String path = file.toString();

			InputStream input = null;

			try {
				byte[] buffer = new byte[20];
				// The buffer is refilled each run, so on a short final read the unread tail stays
				// 0xFF and the full 20 bytes are still sent.
				Arrays.fill(buffer, (byte) 0xFF);

				input = new FileInputStream(path);

				// the file size is read once, when sending starts
				if (bytesSent == 0) { // bytesSent is 0 on start
					// available() is taken as the file size, read only at the first batch's start.
					totalBytes = (int) input.available();
				}

				// The file is reopened on every run, so it must skip past the bytes already sent.
				input.skip(bytesSent);

				int n = input.read(buffer);
				if (n != -1) { // (file contains more bytes)
					DeviceManager.getInstance().sendUpgrade(buffer);

					bytesSent += n;
					sentCount += 1;
					// For a 400-byte file, after three chunks bytesSent is 60, giving 60*100/400 =
					// 15 percent.
					int percentage = (int) ((bytesSent * 100) / totalBytes);
					if (listener != null) {
						listener.onUpdateProgress(percentage);
					}

					// Process another send
					if (sentCount < 15) {
						// After the 15th chunk the runnable does not repost; sending resumes on
						// onSendUpgrade.
						handler.postDelayed(this, 63);
					}
				} else { // end of file (no more bytes)
					// The result of ending arrives later through onEndUpgrade.
					DeviceManager.getInstance().endUpgrade();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {}
				}
			}
		}
	};

	// -- Async task --
	private class UpgradeTask extends AsyncTask<Object, Object, Pair<User, Boolean>> {

		/**
		 * Reads the whole file in 20-byte chunks on the background thread and always returns null.
		 */
		protected Pair<User, Boolean> doInBackground(Object... params) {
			File file = (File) params[0];

			String path = file.toString();

			InputStream input = null;

			try {
				byte[] buffer = new byte[20];
				int bytesRead = 0;

				input = new FileInputStream(path);

				int fileSize = (int) input.available();

				while (true) {
					int n = input.read(buffer);
					if (n != -1) { // (file contains more bytes)
						bytesRead += n;
						
						// Each chunk is published with the running byte count and the file size
						// for onProgressUpdate on the main thread.
						publishProgress(bytesRead, fileSize, buffer);
		 			} else { // (no more bytes)
		 				break;
		 			}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {}
                }
            }

			return null;
		}

        @Override
        protected void onProgressUpdate(Object... progress) {
            Integer read = (Integer) progress[0];
            Integer total = (Integer) progress[1];
            byte[] buffer = (byte[]) progress[2];
            
            DLog.e(TAG, "read:" + read + "total:" + total);
            DLog.e(TAG, AndUtils.stringFromBytes(buffer));

        	// Device info is updated once per published chunk, only when the session has one.
        	DeviceInfo di = Session.getInstance().deviceInfo;
        	if (di != null) {
            	di.supportUpgrade();
        	}
        }
	}
	// -- End of Async task --
}
