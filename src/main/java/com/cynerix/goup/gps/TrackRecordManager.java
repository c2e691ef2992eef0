/*
 * Syncs GPS lap tracks from the connected device into the run database. syncTrackRecord registers
 * a device listener and asks for basic lap records. onGpsGetBasic queues the records not yet
 * stored, and each track is then requested one at a time through processNextPendingRecord, with
 * onGetTrackRecord moving on to the next. Raw track bytes come back through parseData, which
 * decodes the points, matches the lap to a run and stores sampled speed, heart rate and location
 * strings. syncIndex drives the requests while myIndex tracks which queued record the next
 * parseData call belongs to, so responses must arrive in request order.
 */
package com.cynerix.goup.gps;

import android.content.Context;

import com.cynerix.goup.manager.CurrentWorkoutManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.BasicLapRecord;
import com.cynerix.goup.model.GpsTrackPoint;
import com.cynerix.goup.model.TrackData;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackRecordManager {

	private static TrackRecordManager instance;
	public  final String TAG = getClass().getSimpleName();
	/**
	 * Index into pendingBasicLapRecords of the record now being requested; only onGetTrackRecord
	 * advances it.
	 */
	private int syncIndex = 0;
	private int steps = 0;
	/**
	 * Timeouts retried so far; it is reset only when basic data arrives, so the three retries are
	 * shared by the whole sync.
	 */
	private int retry = 0;
	private Context context;
	private TrackRecordManagerListener listener;
	/**
	 * Laps from the device with no stored track yet; created in syncTrackRecord and read by both
	 * the request path and the parse path.
	 */
	private List<BasicLapRecord> pendingBasicLapRecords;


	public static synchronized TrackRecordManager getInstance() {
		if (instance == null) {
			instance = new TrackRecordManager();
		}
		return instance;
	}

	public void setUp(Context context) {
		this.context = context;
	}

	public void setListener(TrackRecordManagerListener listener) {
		this.listener = listener;
	}
	/**
	 * Index of the queued record that the next parseData call decodes; reset to 0 along with
	 * syncIndex and advanced once per parsed track.
	 */
	int myIndex = -1;
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onGpsGetBasic(boolean success) {
			DLog.e(TAG, "onGpsGetBasic:" + success);

			List<BasicLapRecord> records =Session.getInstance().handleBasicData();
			DLog.e(TAG, "new records :" + records);
			for(BasicLapRecord record:records){

				DLog.e(TAG, "start time:" + record.getStartDateTime());
				DLog.e(TAG, "end time:" + record.getEndDateTime());
				DLog.e(TAG, "file name:" + record.getFileName());
				DLog.e(TAG, "record:" + record.getFileID());
				DLog.e(TAG, "hasDBRecord:" +hasDBRecord(record));
				// A record is queued only while the list exists and hasDBRecord finds no stored
				// track for it.
				if(pendingBasicLapRecords!=null && !hasDBRecord(record)){
					pendingBasicLapRecords.add(record);
					DLog.e(TAG, "pendingBasicLapRecords: " + pendingBasicLapRecords.size());
				}

			}
			// All counters are reset before the request chain starts; if nothing is queued, the
			// sync is reported as finished at once.
			myIndex = 0;
			syncIndex = 0;
			retry = 0;
			if (!processNextPendingRecord()) {
				if (listener != null) {
					listener.onTrackDataSync(true);
				}
			}

		}


		@Override
		public void onGetTrackRecord(boolean success) {
			// Moves to the next queued record whatever the success flag says, then requests that
			// record or reports completion.
			syncIndex++;
			DLog.e(TAG, "syncIndex(AAAAA): " + syncIndex);
			if (!processNextPendingRecord()) {
				if (listener != null) {
					listener.onTrackDataSync(true);
				}
			}
		}

		@Override
		public void onDeviceTimeout() {
			// The first three timeouts resend the request for the current record, since syncIndex
			// is unchanged; the fourth timeout reports failure.
			if (retry < 3) {
				if (!processNextPendingRecord()) {
					if (listener != null) {
						listener.onTrackDataSync(true);
					}
				}
				retry++;
			} 
			else {
				if (listener != null) {
					listener.onTrackDataSync(false);
				}
			}

		}

		@Override
		public void onDeviceDisconected() {
			DLog.e(TAG, "onDeviceDisconected");
			if (listener != null) {
				listener.onDeviceDisconnected();
			}			
		}

	};


	public void syncTrackRecord() {
		DLog.e(TAG, "syncTrackRecord!!!!!!");
		// The listener is set before the request so the basic-data callback reaches this manager;
		// the queue is created after the request call, and onGpsGetBasic collects records only
		// while the queue is non-null.
		DeviceManager.getInstance().setListener(deviceManagerListener);
		DeviceManager.getInstance().getGpsRecordBasic();
		pendingBasicLapRecords = new ArrayList<BasicLapRecord>();
	}


	/**
	 * Builds the 20-byte track request. Bytes 15 and 16 carry the low 8 bits of step and of the
	 * file id, bytes 17 to 19 are a fixed tail, and all other bytes are zero, so a step of 300 is
	 * sent as 44.
	 */
	public void getTrackWithBasicLapRecord(BasicLapRecord basicLapRecord) {

		int fileNo = basicLapRecord.getFileID();
		int trackPoints = basicLapRecord.trackPoint;
		int step = CurrentWorkoutManager.getInstance(context).getStepWithTrackPointsAndExerciseTime(trackPoints, basicLapRecord.getExerciseTime());
		byte[] b = new byte[20];
		b[17] = (byte) 0xfa;
		b[18] = (byte) 0xaa;
		b[19] = (byte) 0xaa;
		b[15] = (byte) (step & 0x000000ff);
		b[16] = (byte) (fileNo & 0x000000ff);
		DeviceManager.getInstance().getTrackRecord(b);
	}

	/**
	 * A lap counts as stored when it has no track points, or when track data at its start time
	 * exists with run id -1 or with a non-empty file name.
	 */
	private boolean hasDBRecord(BasicLapRecord basicLapRecord) {

		boolean hasRecord = false;
		if (basicLapRecord.getTrackPoint() == 0) {
			hasRecord = true;
		} else {
			TrackData trackData = RunManager.getInstance().getTrackData(basicLapRecord.getStartDateTime());
			DLog.e(TAG, "hasDBRecord(AAAAA)"+basicLapRecord.getStartDateTime());
			if (trackData != null && trackData.runId != -1 && !trackData.fileName.equals("")) {
				DLog.e(TAG, "received track data file name :" + trackData.fileName);
				hasRecord = true;
			} 
			else if (trackData != null && trackData.runId == -1) {
				hasRecord = true;
			}
		}
		return hasRecord;
	}

	public boolean processNextPendingRecord() {
		boolean success = false;
		// hasRecord is fixed to false, so each call reports progress, requests the record at
		// syncIndex and stops; it returns false only once every queued record has been requested.
		while (syncIndex < pendingBasicLapRecords.size()) {
			boolean hasRecord = false;

			DLog.e(TAG, "syncIndex:" + syncIndex +" hasRecord:" + hasRecord);
			if (listener != null) {
				listener.onProgressUpdate(syncIndex, pendingBasicLapRecords.size());
			}
			if (!hasRecord) {
				getTrackWithBasicLapRecord(pendingBasicLapRecords.get(syncIndex));
				success = true;
				break;
			} 
			else {
				syncIndex++;
				DLog.e(TAG, "syncIndex(BBBBB): " + syncIndex);
			}
		}
		return success;
	}


	/**
	 * Decodes a track response laid out as 20-byte rows taken in pairs: an even row gives its
	 * first 16 bytes and the odd row after it gives all 20, making a 36-byte point buffer.
	 */
	public void parseData(byte[] b) {
		DLog.e(TAG, "parseData thread: " + Thread.currentThread().getName());

		int row = 0;
		int aa = 8;
		int bb = 9;
		List<GpsTrackPoint> trackPoints = new ArrayList<GpsTrackPoint>();
		List<Byte> oneTrackData = new ArrayList<Byte>();
		int i;
		for (i = 0; i < b.length; i++) {
			int indexInRow = i % 20;
			int dataRow = row % 2;
			if (dataRow == 0 && indexInRow == 0) {
				oneTrackData = new ArrayList<Byte>();
			}
			// the last four bytes of each even row are not part of the track point
			if (dataRow == 0 && (indexInRow == 16 || indexInRow == 17 || indexInRow == 18 || indexInRow == 19)) {
			} 
			else {
				oneTrackData.add(b[i]);
			}

			// A pair is complete at the last byte of an odd row. It is decoded only when row + 6
			// equals aa or bb, which then both advance by 6; tracing this, rows 3, 9 and 15 match,
			// so every third pair after the first is kept.
			if (dataRow == 1 && indexInRow == 19) {
				byte[] theTrackData = AndUtils.toByteArray(oneTrackData);
				if (row > 1) {
					if ((row + 6) == aa || (row + 6) == bb) {
						DLog.e(TAG, "pendingBasicLapRecords.get(syncIndex)AAAAA: " +myIndex);

						BasicLapRecord record = pendingBasicLapRecords.get(myIndex);
						// Point times are derived from the lap's start time, and invalid points
						// are dropped.
						GpsTrackPoint gpsTrackPoint = new GpsTrackPoint().getGpsTrackPoint(theTrackData, record.getStartDateTime());
						DLog.e(TAG, "gpsTrackPoint:" + gpsTrackPoint.pointTime + " isValid:" + gpsTrackPoint.valid);
						if (gpsTrackPoint.valid) {
							if (gpsTrackPoint.location != null) {
								DLog.e(TAG, "gpsTrackPoint x:" + gpsTrackPoint.location.getLatitude() + " y:" +gpsTrackPoint.location.getLongitude());
							}
							trackPoints.add(gpsTrackPoint);
						}
						aa += 6;
						bb += 6;
					}
				}
			}
			// The row counter advances after every 20th byte, at indexes 19, 39 and so on.
			if ((i - 19) % 20 == 0) {
				row++;
			}
		}
		DLog.e(TAG, "pendingBasicLapRecords.get(syncIndex)BBBBB: " +myIndex);

		// The lap is read at myIndex before the increment, which pairs this response with the
		// matching request.
		BasicLapRecord record = pendingBasicLapRecords.get(myIndex);
		if(myIndex < pendingBasicLapRecords.size()){
			myIndex++;	
		}

		if (record != null) {

			DLog.e(TAG, "record != null");

			int offset = 5;
			int runID = RunManager.getInstance().getRunIDByOffset(record.getStartDateTime(), offset);
			DLog.e(TAG, "run id: " + runID);

			// With no matching run (-1), nothing is stored for this lap.
			if (runID != -1) {

				StringBuilder heartRateString = new StringBuilder();
				StringBuilder speedString = new StringBuilder();
				StringBuilder locationString = new StringBuilder();

				// Decoded points are staged in RunManager so the loop below can look them up by
				// timestamp.
				RunManager.getInstance().addTempTrackPoints(trackPoints);


				DLog.e(TAG, "manage database :" + Thread.currentThread().getName() + "run id: " + runID);


				int step  = 5;
				Date endTime = record.getEndDateTime();
				DLog.e(TAG, "Start time: " + record.getStartDateTime());
				DLog.e(TAG, "End time: " + endTime);

				Date startTime = record.getStartDateTime();
				i = 0;
				// Takes a sample every 5 seconds from the start up to, but not including, the end.
				// A 12-second lap yields samples at 0, 5 and 10 seconds, so each string gets three
				// comma-separated values. At most 10000 samples are written.
				while(startTime.compareTo(endTime) < 0){	

					GpsTrackPoint trackPoint = RunManager.getInstance().getTempTrackPoint(startTime);
					if (i > 0) {
						heartRateString.append(",");
						speedString.append(",");
						locationString.append(",");
					}

					heartRateString.append(trackPoint.heartRate);

					speedString.append(String.format(Locale.US, "%.2f", trackPoint.speed));
					if (trackPoint.location != null) {
						String latitudeString = String.format(Locale.US, "%.6f", (double) trackPoint.location.getLatitude());
						String longitudeString = String.format(Locale.US, "%.6f", (double) trackPoint.location.getLongitude());
						DLog.e(TAG, "latitudeString:" + latitudeString);
						DLog.e(TAG, "longitudeString:" + longitudeString);
						locationString.append(latitudeString+","+longitudeString);
					} 
					else {
						// With no location a lone comma is written, which leaves empty latitude
						// and longitude fields so the string keeps two fields per sample.
						locationString.append(",");
					}
					i++;
					DLog.e(TAG, "record i: " + i+  "record id: " + record.getFileID());
					
					startTime = AndUtils.getDateOffsetSecond(startTime,step,Session.getInstance().appTimeZone);
					if(i > 9999)break;
				}


				DLog.e(TAG, "locationString length: " + locationString.toString().length());
				DLog.e(TAG, "word size: " + locationString.toString().split(",").length);
				DLog.e(TAG, "add track data");
				// The 5 here matches the 5-second step used to build the strings.
				RunManager.getInstance().addTrackData(runID, 5, speedString.toString(), heartRateString.toString(), locationString.toString(), record.getFileName());

			}
		}
	}
}
