/*
 * Shows, for a selected day held in oneDay, the calories burned (run plus activity), the food
 * intake and their net. It also shows a seven-column row of daily nets ending on that day and five
 * rows of weekly nets ending on that day's week, each with a total. onCreateView binds every view
 * through the setUp methods before calling update, because updateTextView writes into the lists
 * and text views they fill. The date button resets oneDay to now and the arrow buttons move it one
 * day through addOneDye. Each path ends in update, which redraws the date title and recomputes
 * every figure from RunManager, ActivityManager and FoodRecordManager.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.FoodRecordManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WMFragment extends BaseFragment {
	
	 public static final String TAG = "WeightFragment";
	
	/**
	 * Seven daily column labels: index 0 is six days before oneDay and index 6 is oneDay itself;
	 * valuesAry pairs with it index for index.
	 */
	private List<TextView> titlesAry; 
	private List<TextView> valuesAry; 
	/**
	 * Five weekly row labels: index 0 is the week holding the day 28 days before oneDay and index
	 * 4 is oneDay's week; weeklyValues pairs index for index.
	 */
	private List<TextView> weeklyTitles; 
	private List<TextView> weeklyValues; 
	private TextView totalBurnTextView;
	private TextView totalCaloriesTextView;
	private TextView netTextView;
	private TextView totalDailyNetTextView;
	private TextView totalWeeklyNetTextView;
	
	private Button dateButton;
	
	 private OnClickListener dateButtonOnClickListener = new OnClickListener() {

	     @Override
	     public void onClick(View v) {
	    	 // Uses the current instant, not a normalized day; updateTextView normalizes it
	    	 // wherever a day boundary matters.
	    	 oneDay = new Date();
	         update();
	     }
	 };
	 
	 private OnClickListener leftButtonOnClickListener = new OnClickListener() {

	     @Override
	     public void onClick(View v) {
	    	 addOneDye(false);
	     }
	 };
	 
	 private OnClickListener rightButtonOnClickListener = new OnClickListener() {

	     @Override
	     public void onClick(View v) {
	    	 addOneDye(true);
	     }
	 };
	 
	 /**
	  * The day every figure is computed for; it may carry a time of day, since it comes from new
	  * Date() or from unnormalized backward steps.
	  */
	 private Date oneDay;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity();
        view = inflater.inflate(R.layout.sc_weight, container, false);
        
        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }
        
        // Must be set before setUpButtons, which formats it straight into the date button.
        oneDay = new Date();
        
        setUpSelectButton();
		setUpButtons();
		// setUpTextView has to run before update, because updateTextView dereferences the text
		// views and lists it creates.
		setUpTextView();
		updateTitle();
		update();
        
    	return view;
	}

	private void updateTextView() {
		// Defaults to day first, switching to month first when the user's setting asks for it; for
		// example the fifth of March shows as "05/3" or "3/05".
		SimpleDateFormat displayFormat = new SimpleDateFormat("dd/M");
		Settings settings = Session.getInstance().settings;
		if (settings != null && settings.dateFormat == Settings.DateFormat.FORMAT_MMDD) {
			displayFormat = new SimpleDateFormat("M/dd");
		}
		// Every day and week boundary below is taken in the app's time zone from Session, not the
		// device default.
		TimeZone tz = Session.getInstance().appTimeZone;
		
		double runCalories = RunManager.getInstance().getCaloriesBurned(oneDay);
		double activityCalories = ActivityManager.getInstance().getCaloriesBurned(oneDay);
		double totalBurn = runCalories + activityCalories;
		
		// The normalized day is passed as both ends of the range so that getFoodInTake covers just
		// this one day.
		Date startDate = AndUtils.getNormalizedDate(oneDay, Session.getInstance().appTimeZone);
		
		User user  = Session.getInstance().user;
		// A user id of -1 stands in when no user is in the session and is passed to getFoodInTake
		// unchanged.
		int userID = -1;
		if (user == null) {
			userID = -1;
		} else {
			userID = user.userID;
		}
		
		Integer foodInTake = FoodRecordManager.getInstance().getFoodInTake(userID, startDate, startDate);
    	
		totalBurnTextView.setText("" +(int)totalBurn);
		totalCaloriesTextView.setText(foodInTake + "");
		// Net is intake minus burn, truncated toward zero by the int cast: 2000 intake and 1500.7
		// burned give 499.3, shown as 499.
		Integer net = (int) (foodInTake - totalBurn);
		netTextView.setText(net + "");

		/*------------------
		 Daily Net
		 
		    The DayTotal gets the total of all days displayed - including "Today."
		 ------------------*/
		 Integer total = 0;
		 for (int i = 0; i < titlesAry.size(); i++) {
			// Offsets run from -6 at i = 0 to 0 at i = 6, so the row reads left to right from six
			// days back up to oneDay.
			int dayOffSet = i*1 - 6; 
			// Each date is rebuilt from oneDay rather than stepped from the previous pass, so one
			// column's rounding cannot carry into the next.
			Date date = AndUtils.getNormalizedDate(oneDay, tz);	
			date = AndUtils.getDateOffsetDay(date, dayOffSet, tz);
			TextView title = titlesAry.get(i);
			if (i == titlesAry.size() - 1) {
				title.setText("Today");
			} else {
				title.setText(displayFormat.format(date));
			}
			
			runCalories = RunManager.getInstance().getCaloriesBurned(date);
			activityCalories = ActivityManager.getInstance().getCaloriesBurned(date);
			totalBurn = runCalories + activityCalories;
			
			foodInTake = FoodRecordManager.getInstance().getFoodInTake(userID, date, date);
			net = (int) (foodInTake - totalBurn);
			// The total sums the already truncated nets, so it equals the sum of the seven
			// displayed values.
			total += net;
			DLog.e(TAG, "totalBurn:" + totalBurn + ", foodInTake" + foodInTake);
			TextView value = valuesAry.get(i);
			value.setText(net + "");
		}
		 
		 totalDailyNetTextView.setText(total+"");
		 
		 
		 /*------------------
		 Weekly Net Gain/Loss
		 ------------------*/
		 total = 0;
		 for (int i = 0; i < weeklyTitles.size(); i++) {
			// Offsets are -28, -21, -14, -7 and 0 days; getNormalizedWeek then snaps each to its
			// week start, and lastDate six days later closes a seven-day range.
			int dayOffSet = i*7 - 28;
			Date date = AndUtils.getNormalizedDate(oneDay, tz);
			date = AndUtils.getDateOffsetDay(date, dayOffSet, tz);
			Date beginDate = AndUtils.getNormalizedWeek(date, tz);
			Date lastDate = AndUtils.getDateOffsetDay(beginDate, 6, tz);
			// The two-line label reads "begin -" over "end", in the same day/month order as the
			// daily titles.
			String dateStr = displayFormat.format(beginDate) + " -\n" + displayFormat.format(lastDate);
			TextView title = weeklyTitles.get(i);

			if (i == weeklyTitles.size() - 1) {
				title.setText("This\nWeek");
			} else {
				title.setText(dateStr);
			}
			
			// The range overloads sum calories over beginDate through lastDate instead of a single
			// day.
			runCalories = RunManager.getInstance().getCaloriesBurned(beginDate, lastDate);
			activityCalories = ActivityManager.getInstance().getCaloriesBurned(beginDate, lastDate);
			totalBurn = runCalories + activityCalories;
			foodInTake = FoodRecordManager.getInstance().getFoodInTake(userID, beginDate, lastDate);
			net = (int) (foodInTake - totalBurn);
			total += net;
			DLog.e(TAG, "totalBurn:" + totalBurn + ", foodInTake" + foodInTake);
			TextView value = weeklyValues.get(i);
			value.setText(net + "");
		}
		 
		totalWeeklyNetTextView.setText(total + "");
	}
	
	/**
	 * A forward step is kept only if the normalized next day is not after today's normalized date,
	 * so the view never moves into the future. A backward step has no limit and keeps oneDay's
	 * time of day.
	 */
	private void addOneDye(boolean isAdd) {
		TimeZone timeZone = Session.getInstance().appTimeZone;
		if (isAdd) {
			Date today = AndUtils.getNormalizedDate(new Date(), Session.getInstance().appTimeZone);
			Date theDay = AndUtils.getDateOffsetDay(oneDay, 1, timeZone);	
			theDay = AndUtils.getNormalizedDate(theDay, timeZone);
			// The equals test lets a step land on today: with oneDay yesterday, theDay becomes
			// today and is accepted, while a further step is rejected.
			if (today.after(theDay) || today.equals(theDay) ) {
				oneDay = theDay;
			}
		} else {
			Date theDay = AndUtils.getDateOffsetDay(oneDay, -1, timeZone);	
			oneDay = theDay;
		}
		// Runs even when a forward step was rejected, redrawing the same day.
		update();
	}
	
	private void updateDateTitle() {
		// Formats with the device's default time zone, not appTimeZone, showing weekday, day,
		// month name and year.
		SimpleDateFormat format = new SimpleDateFormat("EEEE, dd MMMM, yyyy");
		dateButton.setText(format.format(oneDay));
	}
	
	/**
	 * The single refresh path used by creation and by all three buttons.
	 */
	private void update() {
		updateDateTitle();
		updateTextView();
	}
	
	private void setUpButtons() {
		dateButton = (Button) findViewById(R.id.dateButton);
		SimpleDateFormat format = new SimpleDateFormat("EEEE, dd MMMM, yyyy");
		dateButton.setText(format.format(oneDay));
		dateButton.setOnClickListener(dateButtonOnClickListener);
		
		Button left = (Button) findViewById(R.id.leftButton);
		Button right = (Button) findViewById(R.id.rightButton);
		left.setOnClickListener(leftButtonOnClickListener);
		right.setOnClickListener(rightButtonOnClickListener);
	}
	 
	/**
	 * The lists are filled in on-screen order; their sizes of 7 and 5 set the loop counts in
	 * updateTextView, and the offset formulas there place offset 0 on the last index only for
	 * these sizes.
	 */
	private void setUpTextView() {
		titlesAry = new ArrayList<TextView>();
		valuesAry = new ArrayList<TextView>();
		weeklyTitles = new ArrayList<TextView>();
		weeklyValues = new ArrayList<TextView>();
		
		totalBurnTextView = (TextView) findViewById(R.id.burnValueTextView);
		totalCaloriesTextView = (TextView) findViewById(R.id.foodValueTextView);
		
		netTextView = (TextView) findViewById(R.id.netValueTextView);
		totalDailyNetTextView = (TextView) findViewById(R.id.dayTotalValueTextView);
		totalWeeklyNetTextView = (TextView) findViewById(R.id.weeklyTotalValueTextView);
		
		TextView title1 = (TextView) findViewById(R.id.title1TextView);
		TextView title2 = (TextView) findViewById(R.id.title2TextView);
		TextView title3 = (TextView) findViewById(R.id.title3TextView);
		TextView title4 = (TextView) findViewById(R.id.title4TextView);
		TextView title5 = (TextView) findViewById(R.id.title5TextView);
		TextView title6 = (TextView) findViewById(R.id.title6TextView);
		TextView title7 = (TextView) findViewById(R.id.title7TextView);
		
		TextView value1 = (TextView) findViewById(R.id.value1TextView);
		TextView value2 = (TextView) findViewById(R.id.value2TextView);
		TextView value3 = (TextView) findViewById(R.id.value3TextView);
		TextView value4 = (TextView) findViewById(R.id.value4TextView);
		TextView value5 = (TextView) findViewById(R.id.value5TextView);
		TextView value6 = (TextView) findViewById(R.id.value6TextView);
		TextView value7 = (TextView) findViewById(R.id.value7TextView);
		
		TextView wTitle1 = (TextView) findViewById(R.id.weeklyTitle1TextView);
		TextView wTitle2 = (TextView) findViewById(R.id.weeklyTitle2TextView);
		TextView wTitle3 = (TextView) findViewById(R.id.weeklyTitle3TextView);
		TextView wTitle4 = (TextView) findViewById(R.id.weeklyTitle4TextView);
		TextView wTitle5 = (TextView) findViewById(R.id.weeklyTitle5TextView);
		
		TextView wValue1 = (TextView) findViewById(R.id.weeklyValue1TextView);
		TextView wValue2 = (TextView) findViewById(R.id.weeklyValue2TextView);
		TextView wValue3 = (TextView) findViewById(R.id.weeklyValue3TextView);
		TextView wValue4 = (TextView) findViewById(R.id.weeklyValue4TextView);
		TextView wValue5 = (TextView) findViewById(R.id.weeklyValue5TextView);
		
		titlesAry.add(title1);
		titlesAry.add(title2);
		titlesAry.add(title3);
		titlesAry.add(title4);
		titlesAry.add(title5);
		titlesAry.add(title6);
		titlesAry.add(title7);
		
		valuesAry.add(value1);
		valuesAry.add(value2);
		valuesAry.add(value3);
		valuesAry.add(value4);
		valuesAry.add(value5);
		valuesAry.add(value6);
		valuesAry.add(value7);
		
		weeklyTitles.add(wTitle1);
		weeklyTitles.add(wTitle2);
		weeklyTitles.add(wTitle3);
		weeklyTitles.add(wTitle4);
		weeklyTitles.add(wTitle5);
		
		weeklyValues.add(wValue1);
		weeklyValues.add(wValue2);
		weeklyValues.add(wValue3);
		weeklyValues.add(wValue4);
		weeklyValues.add(wValue5);
	}
	
	private OnClickListener selectButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Asks the host, when one is attached, to open its menu.
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};
		
    private void setUpSelectButton() {
		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setVisibility(View.VISIBLE);
        selectButton.setOnClickListener(selectButtonClickListener);
	}
}
