/*
 * Stand-in for the Cynerix watch (the wristband), which can't be had here: a Bluetooth LE device (see Peripheral)
 * named "Smart Gear" that answers the app's 20-byte packets from its own state: the days, sleeps, runs and GPS
 * tracks it holds, its settings, strides, user name, reminders, heart rate, battery and model. It also sends what a
 * watch sends by itself: find-my-phone, the weather request, its start/stop/save buttons, GPS positions.
 *
 *   Watch watch = Watch.install(context);          // model M14-690D; Watch.install(context, "M15-176D") is the GPS watch
 *   watch.holdActivity(hour, steps, meters, calories, activeMinutes);  // what it counted in that hour
 *   watch.holdSleep(start, minutesPerValue, 1, 0, 0, 2, ...);          // sleep stages: 0 deep, 1 light, 2 awake
 *   watch.holdRun(start, steps, meters, calories, speeds...);          // the speed of each minute, in 0.1 km/h
 *   watch.holdTrack(start, seconds, new double[] {lat, lon, kmh, bpm}, ...);  // GPS points of that run
 *   watch.setBattery(80); watch.setHeartRate(72); watch.setWorkout(steps, meters, calories, kmh); watch.setSilent(true);
 *   watch.pressFind(true); watch.askWeather(); watch.pressWorkout(Watch.START); watch.sendPosition(lat, lon, kmh);
 *   watch.pump(ms);                                // runs the main looper for ms: the watch answers on it
 *   watch.settings(k), strides(), userName(), vibration(), heartRateZones(), reminder(id), event(id), firmware(),
 *   weather(), alerts(), isExercising()            // what the app wrote to it
 * DeviceManager scans, connects, links and syncs it as the app does.
 */
package com.cynerix.goup.hosts;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.bluetooth.BluetoothClientService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Watch extends Peripheral {

	public static final int STOP = 0, START = 1, SAVE = 2;
	private static final int VERSION = 211;
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String model;
	private final BluetoothGattCharacteristic normalRead, activityData, heartRateChar, battery;
	private int heartRate = 72;
	private boolean silent = false;
	private boolean monitoring = false;

	// held data: days by yymmdd (24 hours x steps, meters, calories, active minutes), sleeps, runs
	private final TreeMap<Integer, int[][]> days = new TreeMap<Integer, int[][]>();
	private final List<Sleep> sleeps = new ArrayList<Sleep>();
	private final List<Run> runs = new ArrayList<Run>();

	// what the app set: settings blocks (payload of "SET" k), strides, name, ...
	private final byte[][] settings = new byte[5][16];
	private int walkStride = 70, runStride = 95;
	private String userName = "";
	private byte[] vibration, zones;
	private final Map<Integer, byte[]> reminders = new TreeMap<Integer, byte[]>();
	private final Map<Integer, String> events = new TreeMap<Integer, String>();
	private final List<String> alerts = new ArrayList<String>();
	private int[] weather;
	private ByteArrayOutputStream alert, firmware;
	private int alertLength, alertKind, chunks;

	// the exercise running on the watch, and its counters
	private Date exerciseStart, exerciseEnd;
	private boolean exercising = false;
	private int workoutSteps, workoutMeters, workoutCalories, workoutSpeed;

	private static class Sleep {
		Date start;
		int interval;
		int[] stages;
	}

	private static class Run {
		Date start;
		int steps, meters, calories;
		int[] speeds;
		int seconds;
		double[][] track;
	}

	public static Watch install(Context context) {
		return install(context, "M14-690D");
	}

	public static Watch install(Context context, String model) {
		return new Watch(context, model);
	}

	private Watch(Context context, String model) {
		super(context, "D0:39:72:A1:10:01", "Smart Gear", BluetoothClientService.class);
		this.model = model;
		int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
		BluetoothGattService normal = addService(BLEService.NORMAL_COMM_SERVICE_UUID);
		addCharacteristic(normal, BLEService.NORMAL_WRITE_CHAR_UUID, write);
		normalRead = addCharacteristic(normal, BLEService.NORMAL_READ_CHAR_UUID, notify);
		addCharacteristic(normal, BLEService.TELEPHONE_CHAR_UUID, write);
		activityData = addCharacteristic(normal, BLEService.ACTIVITY_DATA_CHAR_UUID, notify);
		battery = addCharacteristic(addService(BLEService.BATT_SERVICE_UUID), BLEService.BATT_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ | notify);
		battery.setValue(new byte[] { 90 });
		addCharacteristic(addService(BLEService.IMMEDIATE_ALERT_SERVICE_UUID), BLEService.ALERT_LEVEL_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		addCharacteristic(addService(BLEService.DEVICE_INFO_SERVICE_UUID), BLEService.MODEL_NUMBER_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ).setValue(model.getBytes(ASCII));
		heartRateChar = addCharacteristic(addService(BLEService.HRM_SERVICE_UUID), BLEService.HRM_CHAR_UUID, notify);
		// its own settings: 24 h, km, male, 33 years, 178 cm, 72 kg; to bed 22:30, up 6:45, window 20 min,
		// sleep goal 7:30, 12000 steps, 2500 kcal, idle alert after 1 h; distance goal 8 km
		int[] t = fields(new Date());
		settings[0] = new byte[] { (byte) t[5], (byte) t[4], (byte) t[3], (byte) t[2], (byte) t[1], (byte) t[0], 1, 0, 1,
				1, 33, (byte) 178, 72, 0, 0, 0 };
		settings[1] = new byte[] { 0, 22, 30, 6, 45, 20, 7, 30, (byte) 0xE0, 0x2E, 0, (byte) 0xC4, 0x09, 1, 0, 0 };
		settings[2] = new byte[] { 0, 6, 30, 23, 0, 70, (byte) 159, 0, 0, 1, 0x40, 0x1F, 0, 0, 0, 0 };
	}

	// ---- held state ----

	public void holdActivity(Date hour, int steps, int meters, int calories, int activeMinutes) {
		int[] t = fields(hour);
		int key = t[5] * 10000 + t[4] * 100 + t[3];
		if (!days.containsKey(key)) {
			days.put(key, new int[24][4]);
		}
		int[] h = days.get(key)[t[2]];
		h[0] += steps;
		h[1] += meters;
		h[2] += calories;
		h[3] += activeMinutes;
	}

	public void holdSleep(Date start, int minutesPerValue, int... stages) {
		Sleep sleep = new Sleep();
		sleep.start = start;
		sleep.interval = minutesPerValue;
		sleep.stages = stages;
		sleeps.add(sleep);
	}

	public void holdRun(Date start, int steps, int meters, int calories, int... speeds) {
		Run run = new Run();
		run.start = start;
		run.steps = steps;
		run.meters = meters;
		run.calories = calories;
		run.speeds = speeds;
		runs.add(run);
	}

	/** GPS points {latitude, longitude, km/h, bpm} every `seconds` of the run held with the same start. */
	public void holdTrack(Date start, int seconds, double[]... points) {
		for (Run run : runs) {
			if (run.start.equals(start)) {
				run.seconds = seconds;
				run.track = points;
			}
		}
	}

	public void setBattery(int level) {
		battery.setValue(new byte[] { (byte) level });
	}

	public void setHeartRate(int bpm) {
		heartRate = bpm;
	}

	/** The counters of the exercise running on the watch. */
	public void setWorkout(int steps, int meters, int calories, double kmh) {
		workoutSteps = steps;
		workoutMeters = meters;
		workoutCalories = calories;
		workoutSpeed = (int) Math.round(kmh * 10);
	}

	/** A silent watch stays connected and answers nothing. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	// ---- what the watch sends by itself ----

	public void pressFind(boolean on) {
		send(tag("FIND", on ? 1 : 0));
	}

	public void askWeather() {
		send(tag("WEATHER"));
	}

	/** Its exercise buttons: START, STOP or SAVE. */
	public void pressWorkout(int code) {
		byte[] p = new byte[20];
		p[17] = (byte) code;
		p[18] = (byte) 0xC0;
		p[19] = (byte) 0xBC;
		send(p);
	}

	/** The live GPS position and speed of a GPS workout. */
	public void sendPosition(double latitude, double longitude, double kmh) {
		byte[] p = new byte[20];
		position(p, latitude, longitude, kmh);
		p[18] = (byte) 0xA5;
		p[19] = (byte) 0xB0;
		send(p);
	}

	// ---- what the app wrote ----

	public byte[] settings(int k) {
		return settings[k].clone();
	}

	public int[] strides() {
		return new int[] { walkStride, runStride };
	}

	public String userName() {
		return userName;
	}

	public byte[] vibration() {
		return vibration;
	}

	public byte[] heartRateZones() {
		return zones;
	}

	/** Reminder id: start h m, end h m, alarm h m, interval h m, repeat bits. */
	public byte[] reminder(int id) {
		return reminders.get(id);
	}

	public String event(int id) {
		return events.get(id);
	}

	public byte[] firmware() {
		return firmware != null ? firmware.toByteArray() : null;
	}

	/** {type, temperature} of the last weather the app sent. */
	public int[] weather() {
		return weather;
	}

	/** Calls, messages and notifications shown on the watch, as "CALL:text" or "MSG:text"; "CALL END" when a call ends. */
	public List<String> alerts() {
		return alerts;
	}

	public boolean isExercising() {
		return exercising;
	}

	/** Whether it still holds days, sleeps or runs (the app clears them with "clear device data" and "reset"). */
	public boolean holdsData() {
		return !days.isEmpty() || !sleeps.isEmpty() || !runs.isEmpty();
	}

	// ---- answers ----

	@Override
	protected void onDisconnected() {
		monitoring = false;
	}

	@Override
	protected void onWrite(UUID uuid, byte[] p) {
		if (silent) {
			return;
		}
		if (BLEService.TELEPHONE_CHAR_UUID.equals(uuid)) {
			onAlert(p);
			return;
		}
		if (!BLEService.NORMAL_WRITE_CHAR_UUID.equals(uuid)) {
			return;
		}
		if (firmware != null && chunks >= 0) {
			upgrade(p);
			return;
		}
		String tag = new String(p, 0, 7, ASCII);
		if ((p[0] & 0xff) == 0xEE && (p[1] & 0xff) == 0xEE) {
			send(link());
		} else if (tag.startsWith("SET") && (p[19] & 0xff) == 0xFF) {
			System.arraycopy(p, 3, settings[p[18] % 5], 0, 15);
			send(p);
		} else if (tag.startsWith("SHRZ")) {
			zones = Arrays.copyOfRange(p, 4, 11);
			send(tag("SHRZOK"));
		} else if (tag.startsWith("REGU")) {
			if (p[4] != 0 && p[5] != 0) {
				walkStride = p[4] & 0xff;
				runStride = p[5] & 0xff;
			}
			byte[] a = tag("REGU");
			a[6] = (byte) walkStride;
			a[7] = (byte) runStride;
			send(a);
		} else if (tag.startsWith("NAME")) {
			userName = new String(p, 4, Math.min(p[19], 15), UTF8);
			send(p);
		} else if (tag.startsWith("SDVC")) {
			vibration = p.clone();
			send(p);
		} else if (tag.startsWith("REMI")) {
			reminders.put((int) p[4], Arrays.copyOfRange(p, 5, 14));
			send(tag("REMIOK"));
		} else if (tag.startsWith("ADDE")) {
			events.put((int) p[4], new String(p, 6, p[5], Charset.forName("GB2312")));
			send(tag("ADDEOK"));
		} else if (tag.startsWith("RTHR")) {
			send(tag("RTHROK"));
			monitoring = true;
			beat();
		} else if (tag.startsWith("OPHR")) {
			monitoring = false;
			send(tag("OPHROK"));
		} else if (tag.equals("GETACTI")) {
			send(tag("GETACTI"));
			notifyClient(activityData, activity());
		} else if (tag.startsWith("UREQ")) {
			firmware = new ByteArrayOutputStream();
			chunks = 0;
			send(tag("UREQOK"));
		} else if (tag.startsWith("END")) {
			send(p);
			handler.post(new Runnable() {
				@Override
				public void run() {
					disconnect();
				}
			});
		} else if ((p[17] & 0xff) == 0xFF && (p[18] & 0xff) == 0xFF && (p[19] & 0xff) == 0xFD) {
			days.clear();
			sleeps.clear();
			runs.clear();
			send(p);
		} else if ((p[18] & 0xff) == 0xB0 && (p[19] & 0xff) == 0xBB) {
			exercise(p);
		} else if ((p[18] & 0xff) == 0xAA && (p[19] & 0xff) == 0xAA && (p[17] & 0xff) == 0xFD) {
			sendBasics();
		} else if ((p[18] & 0xff) == 0xAA && (p[19] & 0xff) == 0xAA && (p[17] & 0xff) == 0xFA) {
			sendTrack(p[16] & 0xff, Math.max(1, p[15] & 0xff));
		} else if ((p[18] & 0xff) == 0xEE && (p[19] & 0xff) == 0xEE) {
			for (int k = 0; k < 4; k++) {
				byte[] a = new byte[20];
				System.arraycopy(settings[k], 0, a, 0, 16);
				a[17] = (byte) k;
				a[18] = a[19] = (byte) 0xEE;
				send(a);
			}
		} else if ((p[19] & 0xff) == 0xFA) {
			sendDays(p[5] * 10000 + p[6] * 100 + p[7]);
		} else if ((p[19] & 0xff) == 0xFC) {
			sendSleeps(p[5] * 10000 + p[6] * 100 + p[7]);
		} else if ((p[19] & 0xff) == 0xFB) {
			sendRuns(p[3] * 10000 + p[4] * 100 + p[5]);
		}
	}

	private byte[] link() {
		byte[] p = new byte[20];
		p[0] = p[1] = (byte) 0xEE;
		System.arraycopy(String.format("%-8s", model).getBytes(ASCII), 0, p, 2, 8);
		p[10] = (byte) VERSION;
		p[11] = 4; // made 2014-10-20, week 3
		p[12] = 10;
		p[13] = 20;
		p[14] = 3;
		String[] mac = device.getAddress().split(":");
		for (int i = 0; i < 5; i++) {
			p[15 + i] = (byte) Integer.parseInt(mac[i + 1], 16);
		}
		return p;
	}

	private void sendDays(int from) {
		for (Map.Entry<Integer, int[][]> day : days.tailMap(from).entrySet()) {
			int[][] hours = day.getValue();
			int[] sum = new int[4];
			for (int[] h : hours) {
				for (int i = 0; i < 4; i++) {
					sum[i] += h[i];
				}
			}
			int key = day.getKey();
			byte[] p = new byte[20];
			p[0] = (byte) (key % 100);
			p[1] = (byte) (key / 100 % 100);
			p[2] = (byte) (key / 10000);
			le(p, 3, sum[0], 3);
			le(p, 6, sum[1], 3);
			le(p, 9, sum[2], 3);
			p[12] = 0x0c;
			p[13] = (byte) (sum[3] % 60);
			p[14] = (byte) (sum[3] / 60);
			p[19] = (byte) 0xFA;
			send(p);
			for (int i = 0; i < 24; i += 2) {
				p = new byte[20];
				for (int j = 0; j < 2; j++) {
					le(p, 9 * j, hours[i + j][0], 2);
					le(p, 9 * j + 2, hours[i + j][1], 4);
					le(p, 9 * j + 6, hours[i + j][2], 2);
					p[9 * j + 8] = (byte) (i + j);
				}
				p[18] = (byte) (i / 2 + 1);
				p[19] = (byte) 0xFA;
				send(p);
			}
		}
		send(end());
	}

	private void sendSleeps(int from) {
		for (Sleep sleep : sleeps) {
			int[] s = fields(sleep.start);
			if (s[5] * 10000 + s[4] * 100 + s[3] < from) {
				continue;
			}
			int minutes = sleep.stages.length * sleep.interval;
			int[] e = fields(new Date(sleep.start.getTime() + minutes * 60000L));
			int packets = (sleep.stages.length + 15) / 16;
			int[] time = new int[3];
			for (int stage : sleep.stages) {
				time[stage] += sleep.interval;
			}
			byte[] p = new byte[20];
			for (int i = 0; i < 5; i++) {
				p[i] = (byte) s[1 + i];
				p[5 + i] = (byte) e[1 + i];
			}
			le(p, 11, packets, 2);
			p[13] = (byte) sleep.interval;
			p[19] = (byte) 0xFC;
			send(p);
			int goal = settings[1][6] * 60 + settings[1][7];
			int[] header = { time[0] + time[1], time[0], time[1], time[2], goal };
			p = new byte[20];
			for (int i = 0; i < 5; i++) {
				p[2 * i] = (byte) (header[i] % 60);
				p[2 * i + 1] = (byte) (header[i] / 60);
			}
			p[18] = 1;
			p[19] = (byte) 0xFC;
			send(p);
			for (int k = 0; k < packets; k++) {
				p = new byte[20];
				for (int i = 0; i < 16; i++) {
					p[i] = (byte) (16 * k + i < sleep.stages.length ? sleep.stages[16 * k + i] : 26);
				}
				p[16] = 26;
				p[18] = (byte) (k + 2);
				p[19] = (byte) 0xFC;
				send(p);
			}
		}
		send(end());
	}

	private void sendRuns(int from) {
		int no = 0;
		for (Run run : runs) {
			no++;
			int[] s = fields(run.start);
			if (s[5] * 10000 + s[4] * 100 + s[3] < from) {
				continue;
			}
			int seconds = run.speeds.length * 60;
			int[] e = fields(new Date(run.start.getTime() + seconds * 1000L));
			byte[] p = new byte[20];
			for (int i = 0; i < 6; i++) {
				p[i] = (byte) s[i];
				p[6 + i] = (byte) e[i];
			}
			p[15] = (byte) no;
			p[19] = (byte) 0xFB;
			send(p);
			p = new byte[20];
			p[0] = (byte) (seconds / 3600);
			p[1] = (byte) (seconds / 60 % 60);
			le(p, 9, run.steps, 4);
			le(p, 13, run.meters, 4);
			p[18] = 1;
			p[19] = (byte) 0xFB;
			send(p);
			p = new byte[20];
			le(p, 0, run.calories, 4);
			le(p, 4, average(run.speeds), 2);
			le(p, 6, max(run.speeds), 2);
			int packets = (run.speeds.length + 15) / 16;
			p[8] = (byte) packets;
			p[9] = 1;
			p[18] = 2;
			p[19] = (byte) 0xFB;
			send(p);
			for (int k = 0; k < packets; k++) {
				p = new byte[20];
				for (int i = 0; i < 16; i++) {
					p[i] = (byte) (16 * k + i < run.speeds.length ? run.speeds[16 * k + i] : 0x1a);
				}
				p[18] = (byte) (k + 3);
				p[19] = (byte) 0xFB;
				send(p);
			}
		}
		send(end());
	}

	// the GPS records list: 4 rows per run with a track (FD), then 5 x 20 FF
	private void sendBasics() {
		int no = 0;
		for (Run run : runs) {
			if (run.track == null) {
				continue;
			}
			no++;
			int[] s = fields(run.start);
			int seconds = run.speeds.length * 60;
			int[] e = fields(new Date(run.start.getTime() + seconds * 1000L));
			int maxHr = 0, hr = 0;
			for (double[] point : run.track) {
				maxHr = Math.max(maxHr, (int) point[3]);
				hr += (int) point[3];
			}
			byte[] basic = new byte[36];
			for (int i = 0; i < 6; i++) {
				basic[i] = (byte) s[i];
			}
			be(basic, 8, max(run.speeds), 2);
			be(basic, 10, average(run.speeds), 2);
			be(basic, 14, run.track.length, 2);
			System.arraycopy(String.format("R%06d", no).getBytes(ASCII), 0, basic, 18, 7);
			basic[25] = (byte) (hr / run.track.length);
			basic[26] = (byte) e[1];
			basic[27] = (byte) e[2];
			basic[34] = (byte) no;
			byte[] last = new byte[36];
			last[0] = (byte) (seconds / 3600);
			last[1] = (byte) (seconds / 60 % 60);
			be(last, 4, run.meters * 100, 4);
			be(last, 8, run.calories * 10000, 4);
			last[22] = (byte) maxHr;
			for (byte[] half : new byte[][] { basic, last }) {
				byte[] p = Arrays.copyOf(half, 20);
				Arrays.fill(p, 16, 20, (byte) 0);
				p[19] = (byte) 0xFD;
				send(p);
				p = Arrays.copyOfRange(half, 16, 36);
				p[19] = (byte) 0xFD;
				send(p);
			}
		}
		for (int i = 0; i < 5; i++) {
			send(end());
		}
	}

	// track file no: every step-th point as rows 2 and 3 of a group of six (FA), then 5 x 20 FF
	private void sendTrack(int fileNo, int step) {
		int no = 0;
		for (Run run : runs) {
			if (run.track != null && ++no == fileNo) {
				for (int i = 0; i < run.track.length; i += step) {
					double[] point = run.track[i];
					byte[] data = new byte[20];
					position(data, point[0], point[1], point[2]);
					data[13] = (byte) point[3];
					int offset = i * run.seconds;
					data[14] = (byte) (offset / 3600);
					data[15] = (byte) (offset / 60 % 60);
					data[16] = (byte) (offset % 60);
					for (int row = 0; row < 6; row++) {
						byte[] p = new byte[20];
						if (row == 2) {
							System.arraycopy(data, 0, p, 0, 16);
						} else if (row == 3) {
							p[0] = data[16];
						}
						p[19] = (byte) 0xFA;
						send(p);
					}
				}
			}
		}
		for (int i = 0; i < 5; i++) {
			send(end());
		}
	}

	// start (01), stop (00) or save (02) with the time s m h d M yy; echoed
	private void exercise(byte[] p) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000 + p[5], p[4] - 1, p[3], p[2], p[1], p[0]);
		if (p[17] == START && !exercising) {
			exercising = true;
			exerciseStart = c.getTime();
			monitoring = true; // the exercise measures the heart rate, until the app stops the monitor (OPHR)
			beat();
		} else if (p[17] == STOP && exercising) {
			exercising = false;
			exerciseEnd = c.getTime();
		} else if (p[17] == SAVE && exerciseStart != null && exerciseEnd != null) {
			int minutes = (int) Math.max(1, (exerciseEnd.getTime() - exerciseStart.getTime()) / 60000);
			int[] speeds = new int[minutes];
			Arrays.fill(speeds, workoutSpeed);
			holdRun(exerciseStart, workoutSteps, workoutMeters, workoutCalories, speeds);
			exerciseStart = null;
			exerciseEnd = null;
		}
		send(p);
	}

	// a heart beat (while monitoring) and the exercise counters (while exercising), every second
	private final Runnable beat = new Runnable() {
		@Override
		public void run() {
			if (monitoring) {
				notifyClient(heartRateChar, new byte[] { 0, (byte) heartRate });
			}
			if (exercising) {
				notifyClient(activityData, activity());
			}
			if (monitoring || exercising) {
				beat();
			}
		}
	};

	private void beat() {
		handler.removeCallbacks(beat);
		handler.postDelayed(beat, 1000);
	}

	private byte[] activity() {
		byte[] p = new byte[20];
		p[5] = (byte) workoutSpeed;
		be(p, 6, workoutMeters, 2);
		be(p, 8, workoutCalories, 2);
		be(p, 10, workoutSteps, 2);
		p[12] = (byte) workoutSpeed;
		p[13] = (byte) workoutSpeed;
		p[14] = (byte) heartRate;
		return p;
	}

	private void upgrade(byte[] p) {
		if (Arrays.equals(p, tag("UEND"))) {
			chunks = -1;
			send(end());
		} else {
			firmware.write(p, 0, p.length);
			if (++chunks % 15 == 0) {
				send(tag("UBFA"));
			}
		}
	}

	// calls (B5 length text .. B4), messages (A5 length text .. A4), weather (D5 type temperature .. D4)
	private void onAlert(byte[] p) {
		int first = p[0] & 0xff;
		if (alert != null) {
			alert.write(p, 0, Math.min(20, alertLength - alert.size()));
		} else if (first == 0xB5 || first == 0xA5) {
			alertKind = first;
			alertLength = p[1] & 0xff;
			alert = new ByteArrayOutputStream();
			alert.write(p, 2, Math.min(18, alertLength));
		} else if (first == 0xD5) {
			weather = new int[] { p[1], p[2] };
			return;
		} else if (new String(p, 0, 17, ASCII).equals("INCOMING CALL END")) {
			alerts.add("CALL END");
			return;
		} else if (new String(p, 0, 5, ASCII).equals("RESET")) {
			days.clear();
			sleeps.clear();
			runs.clear();
			return;
		} else {
			return;
		}
		if (alert.size() >= alertLength) {
			alerts.add((alertKind == 0xB5 ? "CALL:" : "MSG:") + new String(alert.toByteArray(), UTF8));
			alert = null;
		}
	}

	// ---- packets ----

	private void send(final byte[] packet) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyClient(normalRead, packet);
			}
		});
	}

	private static byte[] tag(String tag, int... values) {
		byte[] p = Arrays.copyOf(tag.getBytes(ASCII), 20);
		for (int i = 0; i < values.length; i++) {
			p[tag.length() + i] = (byte) values[i];
		}
		return p;
	}

	private static byte[] end() {
		byte[] p = new byte[20];
		Arrays.fill(p, (byte) 0xFF);
		return p;
	}

	// [0..3] latitude BCD degrees, minutes, 1/100, 1/10000 minute, [4] N/S, [5..9] longitude (hundreds first),
	// [10] E/W, [11..12] speed in 0.1 km/h
	private static void position(byte[] p, double latitude, double longitude, double kmh) {
		int lat = (int) Math.round(Math.abs(latitude) * 600000); // 1/10000 minutes
		int lon = (int) Math.round(Math.abs(longitude) * 600000);
		p[0] = bcd(lat / 600000);
		p[1] = bcd(lat % 600000 / 10000);
		p[2] = bcd(lat % 10000 / 100);
		p[3] = bcd(lat % 100);
		p[4] = (byte) (latitude < 0 ? 'S' : 'N');
		p[5] = bcd(lon / 600000 / 100);
		p[6] = bcd(lon / 600000 % 100);
		p[7] = bcd(lon % 600000 / 10000);
		p[8] = bcd(lon % 10000 / 100);
		p[9] = bcd(lon % 100);
		p[10] = (byte) (longitude < 0 ? 'W' : 'E');
		be(p, 11, (int) Math.round(kmh * 10), 2);
	}

	private static byte bcd(int value) {
		return (byte) ((value / 10) << 4 | value % 10);
	}

	private static void le(byte[] p, int at, int value, int n) {
		for (int i = 0; i < n; i++) {
			p[at + i] = (byte) (value >> (8 * i));
		}
	}

	private static void be(byte[] p, int at, int value, int n) {
		for (int i = 0; i < n; i++) {
			p[at + n - 1 - i] = (byte) (value >> (8 * i));
		}
	}

	private static int average(int[] values) {
		int sum = 0;
		for (int v : values) {
			sum += v;
		}
		return values.length > 0 ? sum / values.length : 0;
	}

	private static int max(int[] values) {
		int max = 0;
		for (int v : values) {
			max = Math.max(max, v);
		}
		return max;
	}

	// {s, m, h, d, M, yy} in the phone's time zone
	private static int[] fields(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new int[] { c.get(Calendar.SECOND), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) - 2000 };
	}
}
