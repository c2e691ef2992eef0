/*
 * Callback base class with empty default methods, so a caller overrides only the sync events it
 * needs.
 */
package com.cynerix.goup.gps;

public class TrackRecordManagerListener {

	public TrackRecordManagerListener() {

	}

	public void onTrackDataSync(boolean success) {

	}

	public void onGpsGetBasicDataSync(boolean success) {

	}

	public void onProgressUpdate(int currentRecord, int noOfRecords) {

	}

	public void onDeviceDisconnected() {

	}

}
