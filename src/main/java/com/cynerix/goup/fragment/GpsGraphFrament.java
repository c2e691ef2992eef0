/*
 * Runs a workout screen that records heart rate from a paired device and position fixes from the
 * location service, and shows them as live figures, a route on a map and a two-axis chart. The
 * start and lap buttons drive a small state machine (idle, started, awaiting reset or save). While
 * a run is started, a one-second timer counts exercise and lap seconds, and each location fix
 * appends to the speed, pace and distance lists. Each heart-rate packet appends to the heart-rate
 * list. Every chart refresh rebuilds the dataset from these shared lists. Saving samples the lists
 * into comma-separated strings for RunManager, then reset() clears all run state.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynerix.goup.R;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.HostLocationManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GpsGraphFrament extends BaseFragment {
	public static final String TAG = "GPSFragment";

	private static final String MAP_FRAGMENT_TAG = "map";

	/**
	 * Selects the visible panel: MAP shows the map, and every other value, NONE included, shows
	 * the chart; BOTH plots heart rate together with speed or pace.
	 */
	private enum GPS_VIEW_MODE {
		GPS_VIEW_MODE_MAP, GPS_VIEW_MODE_SPEED, GPS_VIEW_MODE_PACE, GPS_VIEW_MODE_HEART_RATE, GPS_VIEW_MODE_BOTH, GPS_VIEW_MODE_NONE
	};

	private enum GPS_VIEW_SUB_MODE {
		GPS_VIEW_SUB_MODE_SPEED, GPS_VIEW_SUB_MODE_PACE
	};

	/**
	 * Transitions shown here: IDLE goes to START through startExecise (start button or first
	 * heart-rate packet), START goes to RESET through the start button, and RESET opens the
	 * save/reset dialog, whose choices return to IDLE. STOP and LAP are handled in the switches,
	 * but nothing shown assigns them.
	 */
	private enum RUN_MODE {
		RUN_MODE_IDLE, RUN_MODE_START, RUN_MODE_STOP, RUN_MODE_LAP, RUN_MODE_RESET
	};

	private GPS_VIEW_MODE mainViewMode = GPS_VIEW_MODE.GPS_VIEW_MODE_MAP;
	private GPS_VIEW_SUB_MODE subViewMode = GPS_VIEW_SUB_MODE.GPS_VIEW_SUB_MODE_SPEED;

	private ScrollView mScrollView;
	private RelativeLayout graphViewLayout;
	private RelativeLayout graphContentLayout;
	private RelativeLayout gpsMapLayout;
	private CustomMapFragment mapFragment;
	private GoogleMap map;

	private LocationManager locationManager;
	private Timer timer;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the fragment, so the
	 * timer thread's messages make updateTimeTextView run there rather than on the timer thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateTimeTextView();
		}
	};

	private TextView heartRateTextView, maxHeartRateTextView, avgHeartRateTextView, lapLabelTextView, lapValueTextView, exerciseTimeValueTextView,
			avgSpeedValueTextView, maxSpeedValueTextView, speedValueTextView, startTimeValueTextView, endTimeValueTextView, distValueTextView,
			caloriesBurnedTextView;
	private Button startButton, lapButton;

	/**
	 * Floor for the top of the speed/pace axis: updateRenderer never sets axis 0 lower than 5.
	 */
	private final double MIN_MAX_Y = 5;
	/**
	 * Starting top of the heart-rate axis (axis 1).
	 */
	private final double MIN_MAX_Y_2 = 120;
	/**
	 * maxX is the chart's x extent. Heart-rate points use their sample index as x, and speed
	 * points use index times secondsToUpdateGPS. It grows by intervalToAdd each time the data
	 * reaches it, and xTimeInterval is the spacing between x-label candidates.
	 */
	private Integer maxX = 480, maxY2 = 120, xTimeInterval = 60, intervalToAdd = 480, sumHr = 0;

	private boolean isMiles;

	private boolean isSpeed = true;
	private List<Button> buttons = new ArrayList<Button>();
	/**
	 * View toggles changed only by buttonsClickListener. firstClick makes the first chart-button
	 * press also switch heart rate on.
	 */
	private boolean speedOn = false, paceOn = false, heartRateOn = false, mapOn = true, firstClick = true;

	/**
	 * secondsToUpdateGPS serves both as the minimum time between requested location updates and as
	 * the x step between speed samples on the chart.
	 */
	private Integer heartRate = 0, maxHeartRate = 0, avgHeartRate = 0, secondsToUpdateGPS = 5, currentLap = 0;

	/**
	 * Seconds counters incremented on the timer thread and read by the handler to format the
	 * clocks.
	 */
	private long exerciseTime, lapTime;

	private RUN_MODE runMode = RUN_MODE.RUN_MODE_IDLE;

	private Date startTime, endTime;

	/**
	 * One entry per accepted heart-rate packet.
	 */
	private List<Integer> hrAry = new ArrayList<Integer>();
	/**
	 * paceAry, speedAry and distAry each get one entry per location fix, so equal indexes refer to
	 * the same fix.
	 */
	private List<Double> paceAry = new ArrayList<Double>(), speedAry = new ArrayList<Double>(), distAry = new ArrayList<Double>();
	private List<LocationRecord> locationAry = new ArrayList<LocationRecord>();
	/**
	 * Completed lap lengths in seconds.
	 */
	private List<Integer> lapAry = new ArrayList<Integer>();

	/**
	 * Running sums let each average be recomputed as sum / list size without rescanning. oldCB
	 * holds the highest calorie figure shown so far.
	 */
	private double avgSpeed = 0, maxSpeed = 0, sumSpeed = 0, avgPace = 0, maxPace = 0, sumPace = 0, sumDist = 0, caloriesBurned = 0, oldCB = 0;

	/**
	 * The route line currently on the map. drawLine removes it and replaces it on every redraw.
	 */
	private Polyline polyline;

	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};
	/**
	 * Does nothing without a session user. In START it closes a lap, and in RESET it asks whether
	 * to save or discard the run.
	 */
	private View.OnClickListener lapListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (Session.getInstance().user != null) {
				switch (runMode) {
				case RUN_MODE_START:
					// The user click lap button
					lapAry.add((int) lapTime);
					lapTime = 0;
					// startExecise sets currentLap to 1, so the first lap press shows "Lap 2". For
					// example, lapTime 95 stores 95 and restarts the lap clock at 0.
					currentLap++;
					lapLabelTextView.setText(getResources().getText(R.string.Lap) + " " + String.valueOf(currentLap));

					break;

				case RUN_MODE_LAP:
					runMode = RUN_MODE.RUN_MODE_START;
					break;
				case RUN_MODE_RESET:
					resetPopUp();
					break;
				default:
					break;
				}
			}
		}
	};
	/**
	 * Does nothing without a session user. From IDLE it starts a run, and from START it stops
	 * location updates and the timer, records the end time and relabels the lap button as
	 * reset/save.
	 */
	private View.OnClickListener startListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (Session.getInstance().user != null) {
				switch (runMode) {
				case RUN_MODE_IDLE:
					startExecise();
					break;
				case RUN_MODE_START:
					turnOnGPS(false);
					// Timer.cancel leaves this Timer unable to take new tasks, and reset()
					// installs a fresh Timer before the next run.
					startUpdateTime(false);
					runMode = RUN_MODE.RUN_MODE_RESET;
					startButton.setText(getResources().getText(R.string.S_T_A_R_T));
					lapButton.setText(getResources().getText(R.string.RESET_SAVE));

					// "hh" is a 12-hour clock with no AM/PM marker.
					SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
					endTime = new Date();
					endTimeValueTextView.setText(dateFormat.format(endTime));

					break;
				case RUN_MODE_STOP:
					turnOnGPS(true);
					startUpdateTime(true);
					runMode = RUN_MODE.RUN_MODE_START;
					startButton.setText(getResources().getText(R.string.S_T_O_P));
					lapButton.setText(getResources().getText(R.string.L_A_P));
					break;
				default:
					break;
				}
			}
		}
	};

	private View.OnClickListener buttonsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tags 0–3 are set in setUpButtons and match the button order in the buttons list.
			int tag = (Integer) v.getTag(); // 0:map, 1:speed, 2:pace, 3:hr

			switch (tag) {
			case 0:
				mapOn = true;
				break;
			case 1:
				// The user click speed button

				subViewMode = GPS_VIEW_SUB_MODE.GPS_VIEW_SUB_MODE_SPEED;
				isSpeed = true;

				// The first speed press enables speed and heart rate together, which gives BOTH.
				// Later presses toggle speed and turn pace off, so at most one of the two is
				// plotted.
				if (firstClick) {
					mapOn = false;
					speedOn = true;
					paceOn = false;
					heartRateOn = true;
					firstClick = false;
				} else {
					// Coming from the map, the press only leaves the map and enables speed, and it
					// keeps whatever heart-rate flag was already set.
					if (mapOn) {
						mapOn = false;
						speedOn = true;
					} else {
						speedOn = !speedOn;
						paceOn = false;
					}
				}

				break;
			case 2:
				// The user click pace button

				subViewMode = GPS_VIEW_SUB_MODE.GPS_VIEW_SUB_MODE_PACE;
				isSpeed = false;

				if (firstClick) {
					mapOn = false;
					speedOn = false;
					paceOn = true;
					heartRateOn = true;
					firstClick = false;
				} else {
					if (mapOn) {
						mapOn = false;
						paceOn = true;
					} else {
						paceOn = !paceOn;
						speedOn = false;
					}

				}

				break;
			case 3:
				// The user click heart rate button

				if (firstClick) {
					mapOn = false;
					speedOn = true;
					paceOn = false;
					heartRateOn = true;
					firstClick = false;
				} else {
					if (mapOn) {
						mapOn = false;
						heartRateOn = true;
					} else {
						heartRateOn = (heartRateOn == true) ? false : true;
					}
				}
				break;
			default:
				break;
			}

			// Example: after a first speed press, heart rate and speed are on, giving BOTH. A
			// heart-rate press then gives SPEED, and another speed press gives NONE.
			if (mapOn) {
				mainViewMode = GPS_VIEW_MODE.GPS_VIEW_MODE_MAP;
			} else if (heartRateOn && (speedOn || paceOn)) {
				mainViewMode = GPS_VIEW_MODE.GPS_VIEW_MODE_BOTH;
			} else if (heartRateOn && (speedOn || paceOn) == false) {
				mainViewMode = GPS_VIEW_MODE.GPS_VIEW_MODE_HEART_RATE;
			} else if ((speedOn || paceOn) && heartRateOn == false) {

				mainViewMode = (subViewMode == GPS_VIEW_SUB_MODE.GPS_VIEW_SUB_MODE_SPEED) ? GPS_VIEW_MODE.GPS_VIEW_MODE_SPEED : GPS_VIEW_MODE.GPS_VIEW_MODE_PACE;
			} else {
				mainViewMode = GPS_VIEW_MODE.GPS_VIEW_MODE_NONE;
			}

			// Refreshes highlights, labels and units, numbers, panel visibility and the chart, all
			// from the flags just set.
			updateButtons();
			updateSpeedTextView();
			updateSpeedValueTextView();
			updateLayout();
			updateGraph();
		}
	};

	/**
	 * Heart-rate samples are recorded only in START. In IDLE the first packet also starts the
	 * exercise, and in any other mode packets are only logged.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onUpdateHRM(boolean success, BluetoothDevice device, byte[] rawData) {
			DLog.e(TAG, "did update hrm on time:" + new Date());
			// The rate is read from the byte at index 1, so at least two bytes are required.
			if (rawData.length >= 2) {
				DLog.e(TAG, "rate:" + rawData[1]);
				// Java bytes are signed, so masking maps the value into 0..255; for example, byte
				// -96 becomes 160.
				int hr = (rawData[1] & 0xFF);
				if (runMode == RUN_MODE.RUN_MODE_START) {
					heartRate = hr;
					updateHeartRate();
					updateGraph();
					updateHeartRateTextView();
				} else if (runMode == RUN_MODE.RUN_MODE_IDLE) {
					// startExecise changes nothing without a session user, but the sample is still
					// recorded and shown after it.
					startExecise();
					heartRate = hr;
					updateHeartRate();
					updateGraph();
					updateHeartRateTextView();
				}
			} else {
				DLog.e(TAG, "update hrm error");
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sc_gps, container, false);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		// setUp looks views up in the just-inflated layout, so it must run after inflation.
		setUp();
		return view;
	}

	private void setUp() {
		// The application context is used for the location service, toasts and the chart view.
		context = getActivity().getApplicationContext();

		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}

		graphViewLayout = (RelativeLayout) findViewById(R.id.graphLayout);
		graphContentLayout = (RelativeLayout) findViewById(R.id.graphContentLayout);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		timer = new Timer();

		// Distance stays in kilometres unless settings exist and choose miles.
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
				isMiles = true;
			}
		}

		// Views and the chart are built before updateTitle and before any listener can call the
		// update methods.
		setUpTextView();
		setUpGraphView();
		setUpMap();
		setUpButtons();
		updateTitle();
	}

	private void setUpTextView() {
		heartRateTextView = (TextView) findViewById(R.id.heartRateValueTextView);
		maxHeartRateTextView = (TextView) findViewById(R.id.maxHeartRateValueTextView);
		avgHeartRateTextView = (TextView) findViewById(R.id.avgHeartRateValueTextView);
		lapLabelTextView = (TextView) findViewById(R.id.lapLabelTextView);
		lapLabelTextView.setText(getResources().getText(R.string.Lap) + " 1");
		exerciseTimeValueTextView = (TextView) findViewById(R.id.exerciseValueTextView);
		lapValueTextView = (TextView) findViewById(R.id.lapValueTextView);
		startTimeValueTextView = (TextView) findViewById(R.id.startTimeValueTextView);
		startTimeValueTextView.setText("--/--/--  00:00:00");
		endTimeValueTextView = (TextView) findViewById(R.id.endTimeValueTextView);

		speedValueTextView = (TextView) findViewById(R.id.speedValueTextView);
		avgSpeedValueTextView = (TextView) findViewById(R.id.avgSpeedValueTextView);
		maxSpeedValueTextView = (TextView) findViewById(R.id.maxSpeedValueTextView);
		distValueTextView = (TextView) findViewById(R.id.distValueTextView);
		caloriesBurnedTextView = (TextView) findViewById(R.id.caloriesBurnValueTextView);
	}

	private XYMultipleSeriesRenderer multiRenderer;
	private GraphicalView lineChart;
	private XYMultipleSeriesDataset dataset;

	/**
	 * Builds a two-axis chart, with speed or pace on axis 0 (green) and heart rate on axis 1
	 * (yellow). Each series is seeded with a (0,0) point so the chart has something to draw.
	 */
	private void setUpGraphView() {
		String speedStr = isSpeed ? "Speed" : "Pace";

		// Creating the heart rate series (second y axis) and the speed series
		XYSeries hrSeries = new XYSeries("Heart Rate", 1);
		XYSeries speedSeries = new XYSeries(speedStr, 0);
		// Adding data to Speed and Heart Rate Series
		hrSeries.add(0, 0);
		speedSeries.add(0, 0);

		// Creating a dataset to hold each series
		dataset = new XYMultipleSeriesDataset();
		// Adding Speed Series to the dataset
		dataset.addSeries(speedSeries);
		// Adding Heart Rate Series to dataset
		dataset.addSeries(hrSeries);

		// Creating XYSeriesRenderer to customize speedSeries
		XYSeriesRenderer incomeRenderer = new XYSeriesRenderer();
		incomeRenderer.setColor(Color.GREEN);
		incomeRenderer.setPointStyle(PointStyle.POINT);
		incomeRenderer.setFillPoints(true);
		incomeRenderer.setLineWidth(3);
		incomeRenderer.setDisplayChartValues(false);

		// Creating XYSeriesRenderer to customize hrSeries
		XYSeriesRenderer expenseRenderer = new XYSeriesRenderer();
		expenseRenderer.setColor(Color.YELLOW);
		expenseRenderer.setPointStyle(PointStyle.POINT);
		expenseRenderer.setFillPoints(true);
		expenseRenderer.setLineWidth(3);
		expenseRenderer.setDisplayChartValues(false);

		// The argument 2 gives the renderer two independent y scales.
		multiRenderer = new XYMultipleSeriesRenderer(2);
		multiRenderer.setXLabels(0);
		multiRenderer.setChartTitle("");
		multiRenderer.setXTitle("");
		multiRenderer.setYTitle("");
		multiRenderer.setZoomButtonsVisible(false);
		multiRenderer.setZoomEnabled(false);
		multiRenderer.setPanEnabled(false);
		multiRenderer.setXLabelsAlign(Paint.Align.CENTER);
		multiRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
		multiRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
		multiRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
		multiRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
		multiRenderer.setYLabelsColor(0, Color.GREEN);
		multiRenderer.setYLabelsColor(1, Color.YELLOW);
		multiRenderer.setGridColor(Color.WHITE, 0);
		multiRenderer.setGridColor(Color.WHITE, 1);
		multiRenderer.setBackgroundColor(Color.BLACK);
		multiRenderer.setShowGrid(true);

		multiRenderer.setLabelsTextSize(24);
		multiRenderer.setLegendTextSize(22);
		// Margins are given as top, left, bottom, right.
		multiRenderer.setMargins(new int[] { 40, 50, 40, 50 });

		multiRenderer.setFitLegend(true);
		multiRenderer.setRange(new double[] { 0, maxX, 0, MIN_MAX_Y });

		// With maxX 480 and step 60, i runs 0,60,…,480 and num runs 0..8. A label is added when
		// 480 - num is even, that is, num 0,2,4,6,8 at x 0,120,240,360,480.
		for (int i = 0; i <= maxX; i += xTimeInterval) {
			int num = i / xTimeInterval;
			if ((maxX - num) % 2 == 0) {
				multiRenderer.addXTextLabel(i, "00:0" + num);
			}
		}

		multiRenderer.setYAxisMin(0, 1);
		multiRenderer.setYAxisMax(MIN_MAX_Y_2, 1);

		// Note: The order of adding dataseries to dataset and renderers to multipleRenderer
		// should be same
		multiRenderer.addSeriesRenderer(incomeRenderer);
		multiRenderer.addSeriesRenderer(expenseRenderer);

		// A smoothness of 0 is passed to the cubic line chart.
		lineChart = ChartFactory.getCubeLineChartView(context, dataset, multiRenderer, 0);

		lineChart.setBackgroundColor(Color.BLACK);
		graphContentLayout.addView(lineChart, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * true starts location requests and false removes the location listener.
	 */
	private void turnOnGPS(boolean toTurnOn) {
		if (toTurnOn) {
			checkGPSSettings();
			startGetLocation();

		} else {
			locationManager.removeUpdates(locationListener);
		}
	}

	private void checkGPSSettings() {

	}

	/**
	 * Prefers the GPS provider. Otherwise it asks for the best enabled provider with fine accuracy
	 * and low power, and it returns without registering anything if there is none. The last known
	 * location is only logged.
	 */
	private void startGetLocation() {
		DLog.e(TAG, "startGetLocation()");

		String locationProvider = "";

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (gpsEnable) {
			locationProvider = LocationManager.GPS_PROVIDER;
			Toast.makeText(context, R.string.GPS_trun_on, Toast.LENGTH_SHORT).show();
		} else {

			Toast.makeText(context, R.string.Please_turn_on_GPS, Toast.LENGTH_SHORT).show();

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			locationProvider = locationManager.getBestProvider(criteria, true);
			if (locationProvider == null) {
				return;
			}
		}

		Location location = locationManager.getLastKnownLocation(locationProvider);

		if (location != null) {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			DLog.e(TAG, "last location: la:" + latitude + ", lo:" + longitude);
		} else {
			DLog.e(TAG, "there have not location....");
		}

		locationManager.addGpsStatusListener(gpsListener);
		
		// For example, 5 s becomes 5000 ms. Updates are requested no more often than this and only
		// after a 1 m move.
		int minTime = secondsToUpdateGPS * 1000;
		float minDistance = 1;

		locationManager.requestLocationUpdates(locationProvider, minTime, minDistance, locationListener);
	}

	/**
	 * Fetches the map again if it was not ready earlier, then centres it at zoom 17, using
	 * HostLocationManager's X as latitude and Y as longitude.
	 */
	private void setUpCurrentLocation() {
		if (map == null) {
			map = mapFragment.getMap();
		}

		if (map != null) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			double la = HostLocationManager.getInstance().getX();
			double lo = HostLocationManager.getInstance().getY();
			LatLng curLoc = new LatLng(la, lo);

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(curLoc, 17));
		}

		DLog.e(TAG, "map:" + map);
	}

	/**
	 * Adds the map as a fragment inside gpsMapLayout. The touch callback stops the scroll view
	 * from taking map gestures. The map may still be null right after the commit, so
	 * setUpCurrentLocation and startExecise fetch it again.
	 */
	private void setUpMap() {
		gpsMapLayout = (RelativeLayout) findViewById(R.id.gpsMapLayout);
		mapFragment = new CustomMapFragment();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.add(gpsMapLayout.getId(), mapFragment, MAP_FRAGMENT_TAG);
		fragmentTransaction.commit();

		mapFragment.setListener(new CustomMapFragment.OnTouchListener() {

			@Override
			public void onTouch() {
				mScrollView.requestDisallowInterceptTouchEvent(true);
			}
		});

		map = mapFragment.getMap();

		if (map != null) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			double la = HostLocationManager.getInstance().getX();
			double lo = HostLocationManager.getInstance().getY();
			LatLng curLoc = new LatLng(la, lo);

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(curLoc, 17));
		}
	}

	private void setUpButtons() {
		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		Button mapButton = (Button) findViewById(R.id.groupButton0);
		// Starts highlighted, matching the initial mainViewMode of MAP.
		mapButton.setSelected(true);
		mapButton.setTag(0);
		Button speedButton = (Button) findViewById(R.id.groupButton1);
		speedButton.setTag(1);
		Button paceButton = (Button) findViewById(R.id.groupButton2);
		paceButton.setTag(2);
		Button heartRateButton = (Button) findViewById(R.id.groupButton3);
		heartRateButton.setTag(3);

		mapButton.setOnClickListener(buttonsClickListener);
		speedButton.setOnClickListener(buttonsClickListener);
		paceButton.setOnClickListener(buttonsClickListener);
		heartRateButton.setOnClickListener(buttonsClickListener);

		// The list order map, speed, pace, heart rate must match the tags, because updateButtons
		// indexes this list directly.
		buttons.add(mapButton);
		buttons.add(speedButton);
		buttons.add(paceButton);
		buttons.add(heartRateButton);

		startButton = (Button) findViewById(R.id.startButton);
		lapButton = (Button) findViewById(R.id.lapButton);
		startButton.setTag(0);
		lapButton.setTag(1);

		startButton.setOnClickListener(startListener);
		lapButton.setOnClickListener(lapListener);

	}

	private void update() {
		updateButtons();
		updateGraph();
		updateLayout();
	}

	/**
	 * Clears every highlight and then selects by mode. BOTH lights heart rate plus speed or pace,
	 * and NONE leaves all of them unselected.
	 */
	private void updateButtons() {
		for (Button button : buttons) {
			button.setSelected(false);
		}
		switch (mainViewMode) {
		case GPS_VIEW_MODE_MAP:
			buttons.get(0).setSelected(true);
			break;
		case GPS_VIEW_MODE_SPEED:
			buttons.get(1).setSelected(true);
			break;
		case GPS_VIEW_MODE_PACE:
			buttons.get(2).setSelected(true);
			break;
		case GPS_VIEW_MODE_HEART_RATE:
			buttons.get(3).setSelected(true);
			break;
		case GPS_VIEW_MODE_BOTH:
			buttons.get(3).setSelected(true);
			if (subViewMode == GPS_VIEW_SUB_MODE.GPS_VIEW_SUB_MODE_SPEED) {
				buttons.get(1).setSelected(true);
			} else {
				buttons.get(2).setSelected(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Restores the x extent to 480, the axis tops to their starting values and the starting
	 * labels, on a dataset seeded with (0,0) points.
	 */
	private void resetGraph() {
		maxX = intervalToAdd;
		String speedStr = isSpeed ? "Speed" : "Pace";

		// Recreating the Speed and Heart Rate Series
		dataset.clear();
		XYSeries hrSeries = new XYSeries("Heart Rate", 1);
		XYSeries speedSeries = new XYSeries(speedStr);
		// Adding data to Speed and Heart Rate Series
		hrSeries.add(0, 0);
		speedSeries.add(0, 0);

		dataset.addSeries(speedSeries);
		dataset.addSeries(1, hrSeries);

		multiRenderer.setYAxisMax(MIN_MAX_Y, 0);
		multiRenderer.setYAxisMax(MIN_MAX_Y_2, 1);

		multiRenderer.setXAxisMax(maxX);

		multiRenderer.clearXTextLabels();
		for (int i = 0; i <= maxX; i += xTimeInterval) {
			int num = i / xTimeInterval;
			if ((maxX - num) % 2 == 0) {
				multiRenderer.addXTextLabel(i, "00:0" + num);
			}
		}

		lineChart.repaint();
		DLog.e(TAG, "graph reseted");
	}

	/**
	 * The dataset is rebuilt from scratch on every call, so the cost grows with the length of the
	 * run.
	 */
	private void updateGraph() {
		updateDataset();
		updateRenderer();
		lineChart.repaint();
	}

	/**
	 * Heart-rate x is the packet index, while speed x is index × secondsToUpdateGPS; for example,
	 * speed sample 3 is plotted at x 15. A series whose flag is off stays empty unless its list is
	 * empty, in which case it gets the (0,0) point.
	 */
	private void updateDataset() {
		String speedStr = isSpeed ? "Speed" : "Pace";

		dataset.clear();

		XYSeries hrSeries = new XYSeries("Heart Rate", 1);
		XYSeries speedSeries = new XYSeries(speedStr);

		if (heartRateOn)
			for (int i = 0; i < hrAry.size(); i++) {
				hrSeries.add(i, hrAry.get(i));
			}

		if (speedOn || paceOn)
			for (int i = 0; i < speedAry.size(); i++) {
				int intervale = 0 + secondsToUpdateGPS;

				double speed = (double) speedAry.get(i);

				// Pace is read at the same index, which is valid because updateLocation appends to
				// both lists together.
				if (!isSpeed) {
					speed = (double) paceAry.get(i);
				}
				if (isMiles)
					speed = AndUtils.kmCovertToMile((float) speed);
				speedSeries.add(i * intervale, speed);
			}

		if (speedAry.size() == 0) {
			speedSeries.add(0, 0);
		}

		if (hrAry.size() == 0) {
			hrSeries.add(0, 0);
		}

		dataset.addSeries(speedSeries);
		// Adding at index 1 keeps heart rate on the second scale, matching the yellow renderer.
		dataset.addSeries(1, hrSeries);
	}

	private void updateRenderer() {

		// The heart-rate axis top only ever rises here. For example, a peak of 165 sets it to 165,
		// and values at or below 120 leave it unchanged.
		int newMax = hrAry.size() > 0 ? Collections.max(hrAry) : 0;
		if (newMax > maxY2) {
			maxY2 = newMax;
			multiRenderer.setYAxisMax(maxY2, 1);
		}

		double maxY = speedAry.size() > 0 ? Collections.max(speedAry) : 0;

		if (!isSpeed) {
			maxY = paceAry.size() > 0 ? Collections.max(paceAry) : 0;
		}

		if (isMiles)
			maxY = AndUtils.kmCovertToMile((float) maxY);

		// Example: a largest speed of 12.4 sets the top to 12.4, while 3.0 keeps the top at 5.
		if (maxY > MIN_MAX_Y) {
			multiRenderer.setYAxisMax(maxY, 0);
		} else {
			multiRenderer.setYAxisMax(MIN_MAX_Y, 0);
		}

		// Example: 96 speed samples × 5 = 480 ≥ 480, so maxX becomes 960. Then p1 = 4, p2 = 8, p3
		// = 12 and p4 = 16, and labels go at num 0, 4, 8, 12 and 16.
		if (hrAry.size() >= maxX || speedAry.size() * secondsToUpdateGPS >= maxX) {

			// Stops growing before maxX + 480 would pass Integer.MAX_VALUE.
			if (maxX > Integer.MAX_VALUE - intervalToAdd)
				return;

			int oldMax = maxX;
			maxX += intervalToAdd;
			int p1 = maxX / 4 / xTimeInterval;
			int p2 = maxX / 2 / xTimeInterval;
			int p3 = (maxX * 3 / 4) / xTimeInterval;
			int p4 = maxX / xTimeInterval;
			DLog.e(TAG, "update max x, old:" + oldMax + " new:" + maxX);

			multiRenderer.setXAxisMax(maxX);

			multiRenderer.clearXTextLabels();

			// Label only the start, the quarters and the end of the x axis
			for (int i = 0; i <= maxX; i += xTimeInterval) {
				int num = i / xTimeInterval;

				if (num == 0 || num == p1 || num == p2 || num == p3 || num == p4) {
					// num is split into num / 60 and its remainder; for example, num 75 gives
					// "01:15".
					int hr = num / 60;
					int min = num - hr * 60;

					multiRenderer.addXTextLabel(i, String.format("%02d:%02d", hr, min));
				}
			}

		}

	}

	/**
	 * The average uses integer division, so a sum of 301 over 2 samples shows 150.
	 */
	private void updateHeartRate() {
		if (heartRate > maxHeartRate) {
			maxHeartRate = heartRate;
		}
		hrAry.add(heartRate);

		sumHr += heartRate;

		avgHeartRate = sumHr / hrAry.size();
	}

	/**
	 * Sets labels and units for speed or pace first, and then, in miles mode, replaces the unit
	 * labels.
	 */
	private void updateSpeedTextView() {
		TextView speedLabTmp = (TextView) findViewById(R.id.speedLabelTextView);
		TextView avgSpeedLabTmp = (TextView) findViewById(R.id.avgSpeedLabelTextView);
		TextView maxSpeedLabTmp = (TextView) findViewById(R.id.maxSpeedLabelTextView);

		TextView speedUnitLabTmp = (TextView) findViewById(R.id.speedUnitTextView);
		TextView avgSpeedUnitLabTmp = (TextView) findViewById(R.id.avgSpeedUnitTextView);
		TextView maxSpeedUnitLabTmp = (TextView) findViewById(R.id.maxSpeedUnitTextView);

		if (isSpeed) {
			speedLabTmp.setText(getResources().getString(R.string.speed));
			avgSpeedLabTmp.setText(getResources().getString(R.string.Average_Speed));
			maxSpeedLabTmp.setText(getResources().getString(R.string.Max_Speed));
			speedUnitLabTmp.setText(getResources().getString(R.string.km_hr_in_lower));
			avgSpeedUnitLabTmp.setText(getResources().getString(R.string.km_hr_in_lower));
			maxSpeedUnitLabTmp.setText(getResources().getString(R.string.km_hr_in_lower));
		} else {
			speedLabTmp.setText(getResources().getString(R.string.pace));
			avgSpeedLabTmp.setText(getResources().getString(R.string.Average_Pace));
			maxSpeedLabTmp.setText(getResources().getString(R.string.Max_Pace));
			speedUnitLabTmp.setText(getResources().getString(R.string.min_km_in_lower));
			avgSpeedUnitLabTmp.setText(getResources().getString(R.string.min_km_in_lower));
			maxSpeedUnitLabTmp.setText(getResources().getString(R.string.min_km_in_lower));
		}

		if (isMiles) {
			if (isSpeed) {
				speedUnitLabTmp.setText(getResources().getString(R.string.hr_mi));
				avgSpeedUnitLabTmp.setText(getResources().getString(R.string.hr_mi));
				maxSpeedUnitLabTmp.setText(getResources().getString(R.string.hr_mi));
			} else {
				speedUnitLabTmp.setText(getResources().getString(R.string.mi_hr_in_lower));
				avgSpeedUnitLabTmp.setText(getResources().getString(R.string.mi_hr_in_lower));
				maxSpeedUnitLabTmp.setText(getResources().getString(R.string.mi_hr_in_lower));
			}

		}
	}

	private void updateSpeedValueTextView() {
		// The current value is the newest sample, or 0 before the first fix.
		double speedValue = speedAry.size() > 0 ? speedAry.get(speedAry.size() - 1) : 0;
		double maxSpeedValue = maxSpeed;
		double avgSpeedValue = avgSpeed;
		double dist = sumDist;

		if (!isSpeed) {
			// Pace uses speedAry's last index, which is valid because both lists always have equal
			// length.
			speedValue = speedAry.size() > 0 ? paceAry.get(speedAry.size() - 1) : 0;
			maxSpeedValue = maxPace;
			avgSpeedValue = avgPace;
		}

		if (isMiles) {
			if (isSpeed) {
				speedValue = AndUtils.kmCovertToMile((float) speedValue);
				maxSpeedValue = AndUtils.kmCovertToMile((float) maxSpeedValue);
				avgSpeedValue = AndUtils.kmCovertToMile((float) avgSpeedValue);
			} else {
				// Pace is divided by the converted length of 1 km rather than passed through the
				// conversion directly.
				speedValue = speedValue / AndUtils.kmCovertToMile(1f);
				maxSpeedValue = maxSpeedValue / AndUtils.kmCovertToMile(1f);
				avgSpeedValue = avgSpeedValue / AndUtils.kmCovertToMile(1f);
			}
			dist = AndUtils.kmCovertToMile((float) dist);
		}

		speedValueTextView.setText(String.format("%.1f", speedValue));
		maxSpeedValueTextView.setText(String.format("%.1f", maxSpeedValue));
		avgSpeedValueTextView.setText(String.format("%.1f", avgSpeedValue));

		distValueTextView.setText(String.format("%.2f", dist));

	}

	private Location oldLocation;
	private Location newLocation;

	/**
	 * Each fix is recorded, the route is redrawn, and then distance, speed and pace are derived
	 * from it. Fixes arrive only between startGetLocation and removeUpdates.
	 */
	private void updateLocation(Location location) {
		if (location != null) {
			LocationRecord lr = new LocationRecord(location, new Date());

			locationAry.add(lr);

			// The previous fix must be moved into oldLocation before newLocation is overwritten,
			// so the distance is measured between consecutive fixes.
			oldLocation = newLocation;
			newLocation = location;

			drawLine();

			double dist = AndUtils.calDistBetweenTwoLocation(oldLocation, newLocation);
			sumDist += dist;
			distAry.add(dist);

			// Location speed is in m/s, so 2.5 m/s becomes 9.0 km/h.
			double speed = location.getSpeed() * 3.6; // in km/hr
			speedAry.add(speed);
			sumSpeed += speed;
			if (speed > maxSpeed)
				maxSpeed = speed;
			avgSpeed = sumSpeed / speedAry.size();

			// Readings below 0.1 km/h store a pace of 0 instead of going through
			// paceFromSpeedInDouble.
			double pace = speed >= 0.1 ? AndUtils.paceFromSpeedInDouble(speed) : 0;

			paceAry.add(pace);
			sumPace += pace;
			if (pace > maxPace)
				maxPace = pace;
			avgPace = sumPace / paceAry.size();

			updateSpeedValueTextView();
			updateGraph();

			Toast.makeText(context, String.format("dist:%.2f", dist).toString(), Toast.LENGTH_SHORT).show();

		} else {
			DLog.e(TAG, "updateLocation() get location = null");
		}
	}

	/**
	 * Only fixes are acted on; provider and status callbacks are ignored.
	 */
	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			updateLocation(location);

		}
	};
	/**
	 * Logs GPS status events and shows a toast for start, stop and first fix.
	 */
	private GpsStatus.Listener gpsListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				DLog.e(TAG, "GPS_EVENT_STARTED");
				Toast.makeText(context, "GPS_EVENT_STARTED", Toast.LENGTH_SHORT).show();
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				DLog.e(TAG, "GPS_EVENT_STOPPED");
				Toast.makeText(context, "GPS_EVENT_STOPPED", Toast.LENGTH_SHORT).show();
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				DLog.e(TAG, "GPS_EVENT_FIRST_FIX");
				Toast.makeText(context, "GPS_EVENT_FIRST_FIX", Toast.LENGTH_SHORT).show();
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				DLog.e(TAG, "GPS_EVENT_SATELLITE_STATUS");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Heart rate is kept at every 20th sample, and a comma follows only if another kept sample is
	 * at least 20 ahead. For example, 45 samples keep indices 0, 20 and 40 and give "a,b,c".
	 */
	private void saveData() {
		User user = Session.getInstance().user;
		String hr_record = "";
		String speed_recore = "";

		if (user != null) {

			// hr

			for (int i = 0; i < hrAry.size(); i++) {
				if (i % 20 == 0) {
					hr_record += hrAry.get(i);
					if (i < hrAry.size() - 20) {
						hr_record += ",";
					}
				}
			}

			// speed

			for (int i = 0; i < speedAry.size(); i++) {
				// With 5 s updates, every 12th speed sample (one per minute) is kept, scaled by 10
				// as an int; for example, 9.37 becomes 93.
				if (i == 0 || (secondsToUpdateGPS * i) % 60 == 0) {
					speed_recore += (int) (speedAry.get(i) * 10);
					if (i + 60 / secondsToUpdateGPS < speedAry.size()) {
						speed_recore += ",";
					}
				}
			}

			// The cast applies before the division, so 125 seconds gives 2 minutes.
			int exTime = (int) exerciseTime / 60; // in  min

			float weight = UserManager.getInstance().getWeightInLB(user);

			double cb = AndUtils.getCaloriesBurned(user.getAge(), user.gender, weight, avgHeartRate.intValue(), exTime);

			// A negative calorie estimate is stored as 0.
			if (cb < 0) {
				cb = 0;
			}

			// Distance, calories and speeds are passed as ints, with distance and speeds scaled by
			// 10. An id of -1 is logged as a failed save.
			int id = RunManager.getInstance().addRealRunRecord(startTime, endTime, 0, exerciseTime, 0L,
					0, (int) (sumDist * 10), (int) cb, (int) (avgSpeed * 10), (int) (maxSpeed * 10), user.userID, speed_recore, hr_record);

			DLog.e(TAG, "new id:" + id + ", save success:" + (id != -1));

			String locAry = "";

			if (id > 0) {

				// The coordinates are flattened as "lat1,lon1,lat2,lon2,…", and the string is
				// stored only when the run got a positive id.
				for (int i = 0; i < locationAry.size(); i++) {

					LocationRecord lr = locationAry.get(i);
					locAry += lr.location.getLatitude();
					locAry += ",";
					locAry += lr.location.getLongitude();

					if (i != locationAry.size() - 1) { //Don't add, if it is last one
						locAry += ",";
					}

				}

				boolean success = RunManager.getInstance().addLocationRecord(id, locAry);

				DLog.e(TAG, "success:" + success);

			}
			DLog.e(TAG, "location str:" + locAry);
		}

		DLog.e(TAG, "hr ary:" + hr_record);
		DLog.e(TAG, "speed ary:" + speed_recore);

		// reset runs even without a user, so the run state is always cleared after this method.
		reset();
	}

	/**
	 * Replaces the lists with new instances, returns to IDLE and installs a fresh Timer, because a
	 * cancelled Timer cannot schedule again. It then clears the route and the labels and rebuilds
	 * the empty chart.
	 */
	private void reset() {

		currentLap = 0;
		exerciseTime = 0;
		lapTime = 0;
		timer = new Timer();
		runMode = RUN_MODE.RUN_MODE_IDLE;
		locationAry = new ArrayList<LocationRecord>();

		speedAry = new ArrayList<Double>();
		avgSpeed = 0;
		maxSpeed = 0;
		sumSpeed = 0;

		paceAry = new ArrayList<Double>();
		avgPace = 0;
		maxPace = 0;
		sumPace = 0;

		sumDist = 0;

		startTime = null;
		endTime = null;

		lapAry = new ArrayList<Integer>();
		distAry = new ArrayList<Double>();
		hrAry = new ArrayList<Integer>();
		sumHr = 0;
		maxHeartRate = 0;
		caloriesBurned = 0;
		oldCB = 0;

		if (polyline != null) {
			polyline.remove();
			polyline = null;
		}
		resetTextView();
		resetGraph();
	}

	private void resetTextView() {
		startButton.setText(getResources().getText(R.string.S_T_A_R_T));
		lapButton.setText(getResources().getText(R.string.L_A_P));
		lapLabelTextView.setText(getResources().getText(R.string.Lap) + " 1");

		exerciseTimeValueTextView.setText("00:00:00");
		lapValueTextView.setText("00:00:00");
		startTimeValueTextView.setText("--/--/--  00:00:00");
		endTimeValueTextView.setText("00:00:00");

		heartRateTextView.setText("0");
		avgHeartRateTextView.setText("0");
		maxHeartRateTextView.setText("0");

		speedValueTextView.setText("0.0");
		avgSpeedValueTextView.setText("0.0");
		maxSpeedValueTextView.setText("0.0");

	}

	/**
	 * Ticks at a fixed rate of 1000 ms with no initial delay, so the first second is counted right
	 * away. false cancels every task on this Timer.
	 */
	private void startUpdateTime(boolean started) {

		if (started) {

			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {

					exerciseTime++;
					lapTime++;

					// The text views are updated on the UI thread by the handler
					Message message = new Message();
					// handleMessage does not check what, so the value 1 only identifies the
					// message.
					message.what = 1;
					handler.sendMessage(message);
				}

			}, 0, 1000);
		} else {
			timer.cancel();
		}
	}

	/**
	 * SAVE stores the run through saveData, which then resets. RESET discards the run.
	 */
	private void resetPopUp() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Reset_or_Save);
		builder.setPositiveButton(R.string.SAVE, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveData();
			}
		});
		builder.setNegativeButton(R.string.RESET, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				reset();
			}
		});
		builder.create();
		builder.show();
	}

	private void updateTimeTextView() {

		// Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05".
		long hr = exerciseTime / 60 / 60;
		long min = (exerciseTime - hr * 60 * 60) / 60;
		long sec = exerciseTime - hr * 60 * 60 - min * 60;

		long lap_hr = lapTime / 60 / 60;
		long lap_min = (lapTime - lap_hr * 60 * 60) / 60;
		long lap_sec = lapTime - lap_hr * 60 * 60 - lap_min * 60;

		exerciseTimeValueTextView.setText(String.format("%02d:%02d:%02d", hr, min, sec));
		lapValueTextView.setText(String.format("%02d:%02d:%02d", lap_hr, lap_min, lap_sec));
	}

	private void updateHeartRateTextView() {

		// A value of -1 is shown as the error string instead of a number.
		if (heartRate == -1) {
			heartRateTextView.setText(context.getString(R.string.error));
		} else {
			heartRateTextView.setText("" + heartRate);
		}
		maxHeartRateTextView.setText("" + maxHeartRate);
		avgHeartRateTextView.setText("" + avgHeartRate);

		// calories

		User user = Session.getInstance().user;

		// Calories are computed only with a session user and a positive heart rate, using the
		// average heart rate and whole minutes elapsed.
		if (user != null && heartRate > 0) {
			int exTime = (int) exerciseTime / 60; // in  min

			float weight = UserManager.getInstance().getWeightInLB(user);

			double cb = AndUtils.getCaloriesBurned(user.getAge(), user.gender, weight, avgHeartRate.intValue(), exTime);

			if (cb < 0) {
				cb = 0;
			}

			// Each packet's estimate is added to a running total. For example, a total of 90 after
			// 60 seconds shows 90 / 60 × 1.8 = 2.7.
			caloriesBurned = caloriesBurned + cb;

			double newCB = (caloriesBurned / exerciseTime) * 1.8;

			// The displayed value never decreases
			if (newCB < oldCB) {
				newCB = oldCB;
			} else {
				oldCB = newCB;
			}

			DLog.e(TAG, user.getAge() + ", " + user.gender + ", " + weight + ", " + avgHeartRate + ", " + exTime + ", " + cb + ", " + newCB);
			caloriesBurnedTextView.setText(String.format("%.1f", newCB));
		}
	}

	private void updateLayout() {

		if (mainViewMode == GPS_VIEW_MODE.GPS_VIEW_MODE_MAP) {
			// INVISIBLE keeps the hidden panel's space in the layout.
			graphViewLayout.setVisibility(View.INVISIBLE);
			gpsMapLayout.setVisibility(View.VISIBLE);
		} else {
			graphViewLayout.setVisibility(View.VISIBLE);
			gpsMapLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Does nothing without a session user. Otherwise it centres the map, starts location updates
	 * and the timer, and enters START with lap 1 and the start time shown.
	 */
	private void startExecise() {
		User user = Session.getInstance().user;
		if (user != null) {
			if (map == null) {
				map = mapFragment.getMap();
			}

			setUpCurrentLocation();

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy  hh:mm:ss");

			turnOnGPS(true);
			startUpdateTime(true);
			runMode = RUN_MODE.RUN_MODE_START;
			currentLap = 1;
			startButton.setText(getResources().getText(R.string.S_T_O_P));

			startTime = new Date();

			startTimeValueTextView.setText(dateFormat.format(startTime));
		}
	}

	

	@Override
	public void onResume() {
		super.onResume();
		// Heart-rate packets are received only while the fragment is resumed.
		DeviceManager.getInstance().setListener(deviceManagerListener);
		heartRateTextView.setText("0");
	}

	@Override
	public void onPause() {
		// The listener is cleared before the superclass pause, so no packets are handled while
		// paused.
		DeviceManager.getInstance().setListener(null);
		super.onPause();
	}

	/**
	 * Rebuilds the whole route from every recorded fix and removes the previous line first, so
	 * only one polyline exists at a time. The camera then moves to the newest fix at zoom 16.
	 */
	private void drawLine() {
		if (locationAry.size() > 0 && map != null) {

			if (polyline != null) {
				polyline.remove();
			}

			float lineWidth = 5;
			int zoomToHere = 16;

			PolylineOptions rectOptions = new PolylineOptions();
			rectOptions.width(lineWidth).color(Color.RED).geodesic(true);

			LocationRecord lr = new LocationRecord(null, null);

			for (int i = 0; i < locationAry.size(); i++) {
				lr = locationAry.get(i);

				LatLng pos = new LatLng(lr.location.getLatitude(), lr.location.getLongitude());

				rectOptions.add(pos);
			}
			polyline = map.addPolyline(rectOptions);

			// Move the camera to the last recorded location
			LatLng latLng = new LatLng(lr.location.getLatitude(), lr.location.getLongitude());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomToHere));

		}
	}

}
