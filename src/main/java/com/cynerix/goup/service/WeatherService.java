/*
 * Fetches the current weather for the phone's last known network location and passes it to
 * DeviceManager, running as a sticky service that clients can also bind to. onCreate starts
 * HostLocationManager, loads the session user and registers a local broadcast receiver. Each
 * DATA_SYNC_COMPLETED broadcast, and each LocalBinder.update call, runs a GetWeatherTask. In the
 * background the task turns the coordinates into a woeid with one HTTP query, then fetches that
 * woeid's condition with a second. On the main thread it sends the mapped condition code and the
 * temperature with DeviceManager.sendWeather.
 */
package com.cynerix.goup.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.HostLocationManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.ServerUrls;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherService extends Service {
	
	public static final String TAG = "WeatherService";
	
	private final IBinder localBinder = new LocalBinder();
	
	/**
	 * Each DATA_SYNC_COMPLETED local broadcast starts a new weather fetch, so fetches happen only
	 * between registration in onCreate and unregistration in onDestroy.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.e(TAG, "onReceive");
            new GetWeatherTask().execute();
        }
	};
    
	/**
	 * Returned to bound clients, so update() can force a refresh without waiting for a sync
	 * broadcast; each call starts its own AsyncTask.
	 */
	public class LocalBinder extends Binder
	{
		public void update()
		{
			DLog.e(TAG, "update");
			new GetWeatherTask().execute();
		}
	}
	
	/**
	 * A weather-set callback triggers a data sync, and a finished sync clears the listener.
	 * Discovery tries to connect only while the session host is still UNKNOWN, and clears the
	 * listener once connected.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		
		@Override
		public void onSetWeather(boolean success) {
			DeviceManager.getInstance().syncData();
		}
		
		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice device) {
			if(Session.getInstance().connectionHost == Session.ConnectionHost.UNKNOWN)
			{
				DLog.e(TAG, "onDeviceDiscover" + success);
				boolean connected = ConnectionManager.getInstance().connectIfMatchCurrentUser();
				if(connected) {
					DeviceManager.getInstance().setListener(null);
				}
			}
		}
		
		@Override
		public void onDataSync(boolean syncSuccess) {
			DLog.e(TAG, "onDataSync");
			DeviceManager.getInstance().setListener(null);
		}
	};
	
	/**
	 * The session must receive the context before loadUser runs.
	 */
	public void setUp(Context context){
		
		Session.getInstance().setUp(context);
		Session.getInstance().loadUser();
	}
	
	@Override
	public void onCreate() {
		DLog.e(TAG, "onCreate");
		super.onCreate();
	
		HostLocationManager.getInstance().setApplicationContext(getApplicationContext());
		HostLocationManager.getInstance().start();
		
		setUp(getApplicationContext());
		// Registered after setUp, so the session user is loaded before any broadcast can start a
		// fetch.
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.cynerix.goup.manager.devicemanager.DATA_SYNC_COMPLETED"));
	}

	@Override
	public void onDestroy() {
		DLog.e(TAG, "onDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.e(TAG, "onStartCommand");
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}
	
	private class GetWeatherTask extends AsyncTask<Void, Void, List<Integer>> {

		/**
		 * Uses only the network provider, not GPS. Returns null when the device lacks network
		 * location, when there is no LocationManager, when the provider is disabled or when no
		 * cached fix exists.
		 */
		private Location getLastKnownLocation(){
			
			Location lastKnownLoc = null;
			//Get system services
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))
			{
				Log.e(TAG, "hasLocationNetwork?:" + true);
				
				DLog.e(TAG, "start(B)");
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						
						DLog.e(TAG, "start(C)");

						lastKnownLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						
						if(lastKnownLoc != null){
							
							DLog.e(TAG, "start(D) x:" + lastKnownLoc.getLatitude() + " y:" + lastKnownLoc.getLongitude());
						}
					}
				}
			}
			else
			{
				Log.e(TAG, "hasLocationNetwork?:" + false);
			}
			return lastKnownLoc;
		}

		@Override
		protected List<Integer> doInBackground(Void... params) {
			
			List<Integer> weatherInfo = new ArrayList<Integer>();
			
			Location gpsCoord = getLastKnownLocation();
			
			// Without a location, the lookup still runs with (0.0, 0.0).
			double x = 0.0, y = 0;
			if(gpsCoord != null) {
				x = gpsCoord.getLatitude();
				y = gpsCoord.getLongitude();
			}
			DLog.e(TAG, "x:" + x + "y:" + y);
			
			String yahooQuery = "select woeid from geo.places where text='(%f,%f)'&format=json";
			String yahooWeatherQuery = "select item.condition from weather.forecast where woeid=%d AND u='c'&format=json";
			String yahooUrl = ServerUrls.weather() + "?q=";
			
			// Locale.US keeps '.' as the decimal mark, so 51.5 and -0.12 give
			// "(51.500000,-0.120000)" rather than comma decimals that would break the query text.
			yahooQuery = String.format(Locale.US, yahooQuery, x, y);
			try {
				// If encoding fails, the unescaped query is used.
				yahooQuery = AndUtils.stringByAddingPercentEscapesUsingEncoding(yahooQuery, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			yahooQuery = yahooUrl + yahooQuery;
			DLog.e(TAG, "url:" + yahooQuery);
			
			String result = AndUtils.getHttpContnent(yahooQuery);
			DLog.e(TAG, "result:" + result);
			// Expected path is query.results.place.woeid. getJSONObject and getString throw
			// JSONException on a missing key, which the catch below absorbs, leaving the list
			// empty.
			if(result != null) {
				
				try {
					JSONObject resultJ = new JSONObject(result);
					if(resultJ != null){
						
						resultJ = resultJ.getJSONObject("query");
						if(resultJ != null){
							
							resultJ = resultJ.getJSONObject("results");
							if(resultJ != null){
								
								resultJ = resultJ.getJSONObject("place");
								if(resultJ != null){
									
									String woeidString = resultJ.getString("woeid");
									if(woeidString != null){
										
										int woeid = Integer.parseInt(woeidString);
										yahooWeatherQuery = String.format(yahooWeatherQuery, woeid);
										try {
											yahooWeatherQuery = AndUtils.stringByAddingPercentEscapesUsingEncoding(yahooWeatherQuery, "UTF-8");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										// The query's u='c' requests the temperature in Celsius.
										result = AndUtils.getHttpContnent(yahooUrl + yahooWeatherQuery);
										
										if(result != null) {
											
											JSONObject temJ = new JSONObject(result);
											if(temJ != null){
												
												temJ = temJ.getJSONObject("query");
												if(temJ != null){
													
													temJ = temJ.getJSONObject("results");
													if(temJ != null){
														
														temJ = temJ.getJSONObject("channel");
														if(temJ != null){
															
															temJ = temJ.getJSONObject("item");
															if(temJ != null){
																
																temJ = temJ.getJSONObject("condition");
																if(temJ != null){
																	
																	String codeS = temJ.getString("code");
																	String tempS = temJ.getString("temp");
																	int code = weatherCodeFromYahooCode(Integer.parseInt(codeS));
																	int temp = Integer.parseInt(tempS);
																	
																	DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
																	// On devices reporting hasWeatherBug, negative
																	// temperatures are clamped, so -5 is sent as 0.
																	if(deviceInfo != null && deviceInfo.hasWeatherBug())
																	{
																		temp = Math.max(0, temp);
																	}
																	
																	// Order matters: onPostExecute reads the code at
																	// index 0 and the temperature at index 1.
																	weatherInfo.add(code);
																	weatherInfo.add(temp);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The list is empty after any failed request or parse, and onPostExecute then sends
			// nothing.
			return weatherInfo;
		}
		
		/**
		 * Runs on the main thread after doInBackground, and sends only when both values are
		 * present.
		 */
		protected void onPostExecute(List<Integer> weatherInfo) {
			if(weatherInfo != null){
				
				if(weatherInfo.size() >= 2)
				{
					int code = weatherInfo.get(0);
					int temp = weatherInfo.get(1);
					
					DeviceManager.getInstance().sendWeather(code, temp);
					
					DLog.e(TAG, "code:" + code + " temp:" + temp);
				}
			}
		}
		
		// Maps a Yahoo condition code to the device's weather code; codes outside the table give 0.
		private int weatherCodeFromYahooCode(int code){
			
			// Indexed directly by the condition code, with 49 entries covering codes 0 through 48.
			int[] yahooCodeToHCWCode = {
				8, 3, 3, 3, 3,
				4, 4, 4, 4, 4,
				4, 4, 4, 7, 7,
				7, 7, 7, 7, 6,
				5, 6, 6, 6, 6,
				2, 2, 2, 2, 2,
				2, 0, 0, 1, 1,
				4, 0, 3, 3, 3,
				4, 7, 7, 7, 1,
				3, 7, 3, 0
			};
			
			// The bound matches the table length, so a code such as 49 or higher returns 0 instead
			// of indexing out of range.
			if(code < 0 || code >= 49){
				return 0;
			}
			
			return yahooCodeToHCWCode[code];
		}

	}
}
