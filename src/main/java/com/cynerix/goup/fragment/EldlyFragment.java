/*
 * Shows one elderly person's profile and a day of hourly readings: a daily-activity graph, a map
 * and an address for the selected hour. onCreateView finds the views, places the graph and map
 * child fragments, fills the profile and starts a background address lookup. Touching the graph
 * passes an hour index to updateMidTextViews, which refreshes heart rate, time, coordinates and
 * the sleep or step figures, re-centres the map and starts another lookup. The fields index, lat
 * and lng carry the selection from the map setup to the lookup thread, whose result reaches the
 * views through handler. The calendar icon opens a date picker whose choice is clamped to the
 * fragment's creation time.
 */
package com.cynerix.goup.fragment;

import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.cynerix.goup.R;
import com.cynerix.goup.activity.StartActivity;
import com.cynerix.goup.dialogfragment.DatePickerDialogFragment;
import com.cynerix.goup.fragment.graph.DailyActivityFragment;
import com.cynerix.goup.fragment.graph.DailyActivityFragmentListener;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.ElderlyInfo;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.HttpUtils;
import com.cynerix.goup.util.UIUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class EldlyFragment extends GraphFragment {

	private ElderlyInfo elderlyInfo;
	private DailyActivityFragment dailyActivityFragment;
	private SupportMapFragment baiduSupportMapFragment;
	private TextView userNameTextView, genderTextView, ageTextView, heightTextView, weightTextView, deepSleepTextView, lightSleepTextView, sleepDeep, sleepLight;
	private TextView heartRateTextView, stepsTextView, timeTextView, dateTextView, locationTextView, latlngTextView;
	private ImageView userImageView, stepImageView, sleepImageView;
	/**
	 * Hour selected on the graph, 0 until the first touch; setUpMapView reads its coordinates at
	 * this index, so it must be set before the map is rebuilt.
	 */
	private int index;
	/**
	 * Result of the last address lookup. It is reset to null before each lookup, so still being
	 * null afterwards means the lookup failed.
	 */
	private String address;
	private MapView mapView;
	/**
	 * Centre of the current map, written by setUpMapView and read by networkTask both to build its
	 * query and to check whether its reply is still current.
	 */
	private double lat, lng;
	/**
	 * temp holds the creation moment and is the latest day the picker accepts; date is the chosen
	 * day.
	 */
	private Date date, temp;

	
	private DailyActivityFragmentListener dailyActivityFragmentListener = new DailyActivityFragmentListener() {
		@Override
		public void onTouch(int index) {
			// Any exception, such as an hour index past the end of a data list, is discarded,
			// leaving the views updated only up to the step that failed.
			try {
				updateMidTextViews(index);
			} catch (Exception e) {
			}
		}
	};

	public View.OnClickListener calendarOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			agePopUp();			
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.sc_eldly, container, false);
		context = getActivity();
		elderlyInfo = StartActivity.elderlyInfo;

		setUpTextViews();
		setUpImageViews();
		setUpButtons();
		setUpShare();
		setUpVariables();	
		setUpDate();
		setUpGraph();

		// If there is no location for hour 0 the map setup throws, and the profile fill below is
		// then skipped as well.
		try {
			setUpMapView();
			updateTextViews();
		} catch (Exception e) {
		}
		// Started after the map setup, so it queries hour 0's coordinates, or 0,0 if that setup
		// failed before assigning them.
		new Thread(networkTask).start();

		return view;
	}
	
	/**
	 * update UI.
	 */
	@Override
	public void updateTextViews() {		
		userNameTextView.setText(elderlyInfo.getElder().getFirstName() + " " + elderlyInfo.getElder().getLastName());
		// Gender is a string code: only "0" shows Male, any other value shows Female.
		if(elderlyInfo.getElder().getGender().equals("0")){
			genderTextView.setText("Male");
		}else{
			genderTextView.setText("Female");
		}
		ageTextView.setText(elderlyInfo.getElder().getAge());
		heightTextView.setText(elderlyInfo.getElder().getHeightCM() + "cm");
		weightTextView.setText(elderlyInfo.getElder().getWeightKG() + "kg");
		userImageView.setImageDrawable(UserManager.getInstance().getDrawable());
	}

	public void updateMidTextViews(int index) {		
		this.index = index;
		heartRateTextView.setText(elderlyInfo.getHeartRates().get(index) + "bpm");
		// Hours up to 12 keep their number with "am" and later ones subtract 12, so index 9 shows
		// "9am" and 15 shows "3pm".
		if(index <=12){
			timeTextView.setText(index + "am");
		}else{
			timeTextView.setText((index - 12) + "pm");
		}
		// The bracket characters are stripped from the location entry's text form, leaving just
		// the two coordinates.
		latlngTextView.setText(elderlyInfo.getlocations().get(index).toString().replace("[", "").replace("]", ""));
		// Activity type 1 marks a sleep hour: sleep icons and minute labels are shown and the step
		// count hidden; any other type shows the step value instead.
		if (elderlyInfo.getActivities().get(index).getType() == 1) {
			sleepImageView.setVisibility(View.VISIBLE);
			stepImageView.setVisibility(View.INVISIBLE);
			stepsTextView.setVisibility(View.INVISIBLE);
			deepSleepTextView.setVisibility(View.VISIBLE);
			lightSleepTextView.setVisibility(View.VISIBLE);
			sleepDeep.setVisibility(View.VISIBLE);
			sleepLight.setVisibility(View.VISIBLE);
			// Each hour counts as 60 minutes of one sleep kind: value 0 is all deep, 1 all light,
			// and any other value leaves both labels unchanged.
			if(elderlyInfo.getActivities().get(index).getValue() ==0){			
				deepSleepTextView.setText("60 min");
				lightSleepTextView.setText("00 min");
			}else if(elderlyInfo.getActivities().get(index).getValue() ==1){
				deepSleepTextView.setText("00 min");
				lightSleepTextView.setText("60 min");
			}
		} else {
			sleepImageView.setVisibility(View.INVISIBLE);
			stepImageView.setVisibility(View.VISIBLE);
			deepSleepTextView.setVisibility(View.INVISIBLE);
			lightSleepTextView.setVisibility(View.INVISIBLE);
			sleepDeep.setVisibility(View.INVISIBLE);
			sleepLight.setVisibility(View.INVISIBLE);
			stepsTextView.setVisibility(View.VISIBLE);
			stepsTextView.setText(elderlyInfo.getActivities().get(index).getValue()+"");
		}
		
		// Cleared at once so the previous hour's address does not sit beside the new coordinates
		// while the lookup runs.
		locationTextView.setText("");
		
		setUpMapView();
		// Reset before the thread starts so the finally check in networkTask judges only this
		// lookup's result.
		address = null;
		new Thread(networkTask).start();
	}
	
	private void setUpImageViews() {
		userImageView = (ImageView) findViewById(R.id.userImage);
		stepImageView = (ImageView) findViewById(R.id.firstImageSteps);
		sleepImageView = (ImageView) findViewById(R.id.firstImageSleep);
	}

	/**
	 * Link the textViews and set UI.
	 */
	@Override
	public void setUpTextViews() {
		userNameTextView = (TextView) findViewById(R.id.userName);
		genderTextView = (TextView) findViewById(R.id.userGenderTextView);
		ageTextView = (TextView) findViewById(R.id.userAgeTextView);
		heightTextView = (TextView) findViewById(R.id.userHeightTextView);
		weightTextView = (TextView) findViewById(R.id.userWeightTextView);
		deepSleepTextView  = (TextView) findViewById(R.id.deepTime);
		lightSleepTextView  = (TextView) findViewById(R.id.lightTime);
		heartRateTextView  = (TextView) findViewById(R.id.heartRate);
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		timeTextView = (TextView) findViewById(R.id.timeTextView);
		locationTextView = (TextView) findViewById(R.id.locationTextView);
		latlngTextView = (TextView) findViewById(R.id.latlng);
		stepsTextView = (TextView) findViewById(R.id.stepsTextView);
		sleepDeep = (TextView) findViewById(R.id.sleepDeep);
		sleepLight = (TextView) findViewById(R.id.sleepLight);
		
	}
	
	/**
	 * Builds a new map fragment centred on the selected hour and swaps it into the map slot; each
	 * call replaces the previous map instead of moving it. Element 0 of a location entry is read
	 * as latitude and element 1 as longitude.
	 */
	private void setUpMapView() {
        FragmentActivity activity = (FragmentActivity) getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        lat = (Double) elderlyInfo.getlocations().get(index).get(0);
        lng = (Double) elderlyInfo.getlocations().get(index).get(1);
        LatLng p = new LatLng(lat, lng);
		
        BaiduMapOptions bo = new BaiduMapOptions().mapStatus(
        		new MapStatus.Builder()
        		.target(p)
        		.zoom(15.0f)
        		.build());
        //設置是否顯示縮放控制項。
        bo.zoomControlsEnabled(false);
        //设置是否允许俯视手势. 
        bo.overlookingGesturesEnabled(false);
        //设置是否允许旋转手势. 
        bo.rotateGesturesEnabled(false);
        //設置是否顯示比例尺控制項。
        bo.scaleControlEnabled(false);
        
        
        // Added through the activity's support fragment manager rather than this fragment's own.
        baiduSupportMapFragment = SupportMapFragment.newInstance(bo);
        fragmentManager.beginTransaction().replace(R.id.mapViewLayout, baiduSupportMapFragment).commit();
	}

	/**
	 * The graph reports touches through dailyActivityFragmentListener, which is how
	 * updateMidTextViews receives its hour index.
	 */
	private void setUpGraph() {
		FragmentActivity activity = (FragmentActivity) getActivity();
		dailyActivityFragment = new DailyActivityFragment();
		dailyActivityFragment.setListener(dailyActivityFragmentListener);
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.dailyActivityGraphLayout, dailyActivityFragment).commit();
	}
	
	@Override
	public void setUpDate() {
		// Today is converted to the app's date in timeZone and normalized; oneDayDate changes only
		// when that yields a non-null date.
		Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		Date date = AndUtils.getNormalizedDate(today, timeZone);
		if(date != null){
			oneDayDate =  AndUtils.getNormalizedDate(date, timeZone);
		}
	}

	private void setUpVariables() {
		temp = new Date();
		date = AndUtils.getNormalizedDateForActivity(new Date(), timeZone);
	}

	@Override
	public void setUpButtons() {
		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);

		ImageView calendar = (ImageView) findViewById(R.id.calendar);
		calendar.setOnClickListener(calendarOnClickListener);
	}
	
	private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The picker's month is zero-based, hence the +1: March arrives as 2 and becomes 3.
			Date date = AndUtils.getDateByInt(year, monthOfYear + 1, dayOfMonth, TimeZone.getDefault());

			// A future day is clamped to the creation time temp, so picking tomorrow shows today's
			// data.
			if (date.after(temp)) {
				oneDayDate=temp;
				EldlyFragment.this.date = temp;
			} else {
				oneDayDate = AndUtils.getDateByInt(year, monthOfYear + 1, dayOfMonth, TimeZone.getDefault());
				EldlyFragment.this.date = AndUtils.getDateByInt(year, monthOfYear + 1, dayOfMonth, TimeZone.getDefault());
			}

			// update() reloads for the new oneDayDate; the back stack is reset through setRangeBar
			// only in the daily state, passing 20 as data.
			update();
			if (state == State.DAILY) {
				setRangeBar(newState.ordinal(), 20);
			}
		}
	};

	private void agePopUp() {	
		DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();

		// The picker opens on the day currently shown.
		datePickerDialogFragment.date = oneDayDate;
		datePickerDialogFragment.onDateSetListener = onDateSetListener;
		datePickerDialogFragment.show(getFragmentManager(), "");
	}

	/**
	 * Packs the state ordinal, data and the day in milliseconds into a bundle, logs the day, then
	 * clears the fragment back stack.
	 */
	private void setRangeBar(int ordinal, int data) {

		Bundle bundle = new Bundle();
		bundle.putInt("newState", ordinal);
		bundle.putInt("data", data);
		bundle.putLong("date", oneDayDate.getTime());

		DLog.e(TAG, "oneDayDate" + oneDayDate.toGMTString());

		// Pop all the Fragments there are.
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		// Runs only after the immediate pop above has emptied the back stack.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.commit();
	}
	
	/**
	 * Bound to the thread that builds the fragment; networkTask uses it both to post the found
	 * address and to send the failure message.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			 // Code 1 is the failed-lookup signal sent from networkTask's finally block.
			 if (msg.what == 1) {
				 UIUtils.showAlert(R.string.error, R.string.u2_check_network, context);
		     }
		}
	};
	
	/**
	 * Looks up the address for lat and lng away from the UI thread; a new Thread runs it for each
	 * selection.
	 */
	Runnable networkTask = new Runnable() {
        @Override
        public void run() {
        	DLog.e(TAG, "run(AAAAA)");
        	new HttpUtils(context);
            try {
            	// Each run has a fresh thread, so prepare is called only once per thread.
            	Looper.prepare();
            	// Copied before the slow call because a later touch may change lat and lng while
            	// it runs.
            	final double qLat = lat, qLng = lng;
            	final String found = HttpUtils.getAddress(qLat, qLng);
            	address = found;
            	handler.post(new Runnable() {
            		@Override
            		public void run() {
            			// Writes the address only if the selection has not moved since the query,
            			// so a late reply for an old hour cannot overwrite the current one.
            			if (qLat == lat && qLng == lng) {
            				locationTextView.setText(found);
            			}
            		}
            	});
            	DLog.e(TAG, "run(BBBBB)");
            } catch (ClientProtocolException e) {
            	e.printStackTrace();
            	DLog.e(TAG, "run(CCCCC)");
            } catch (URISyntaxException e) {
            	e.printStackTrace();
            	DLog.e(TAG, "run(DDDDD)");
            } catch (IOException e) {
            	e.printStackTrace();
            	DLog.e(TAG, "run(EEEEE)");
            } catch (JSONException e) {
            	 e.printStackTrace();
            	 DLog.e(TAG, "run(FFFFFF)");
            } finally {
            	// address is still null if a caught exception fired or the lookup returned null;
            	// either way message 1 is sent and the network alert appears.
            	if (address == null) { // report the failed address lookup
            		DLog.e(TAG, "run(GGGGGG)");
			           Message message = Message.obtain();  
			           /** set message's Id */
			           message.what = 1;  
			           /** send message */
			           handler.sendMessage(message); 
       } 
      }
     }
    };

}
