/*
 * Screen for creating one schedule entry. onCreateView inflates the layout, setUp seeds the
 * defaults (clock mode, RMode.NO, start and end at today) and binds the views, and update paints
 * them. Each click opens a date picker, a time picker or a type list, and each callback changes
 * nowSDate, nowEDate, mode or rMode and then redraws through updateTextView. The add control
 * passes that shared state to ScheduleManager, sends a broadcast and then runs the back listener.
 * setUp must run before any listener fires, because the dates and modes are null until then.
 */
package com.cynerix.goup.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.cynerix.goup.R;
import com.cynerix.goup.dialogfragment.DatePickerDialogFragment;
import com.cynerix.goup.dialogfragment.TimePickerDialogFragment;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.manager.ScheduleManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleAddFragment extends BackHandledFragment {

	private TextView addTextView;
	private TextView startDateValuesTextView;
	private TextView startTimeValuesTextView;
	private TextView endDateValuesTextView;
	private TextView endTimeValuesTextView;
	private TextView typeValuesTextView;
	private EditText descriptionValuesTextView;
	private ToggleButton mToggleButton;
	private Button existingUserButton;
	private ActivityManager activityManager;
	/**
	 * The ordinal is what gets stored: CLOCK is 0 and EVENT is 1, so reordering these constants
	 * changes the saved values.
	 */
	private enum Mode {CLOCK,EVENT}
	/**
	 * The ordinal is also stored: OFF is 0 and NO is 1. A checked toggle maps to NO.
	 */
	private enum RMode {OFF,NO}
	private Mode mode;
	private RMode rMode;
	/**
	 * Date pickers replace these dates, while time pickers change them in place through the
	 * deprecated Date setters.
	 */
	private Date nowSDate;
	private Date nowEDate;
	/**
	 * Starts false. The first back press sets it, and no code here resets it.
	 */
	private boolean hadIntercept;
	/**
	 * Receivers must register for this exact action string to learn that an entry was added.
	 */
	private static final String BROADCAST_UPDATEADTER = "android.update.adter";
	private View.OnClickListener addTextViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Arguments in order: both dates, the mode and rMode ordinals, the description length,
			// the constants 0, 0 and 1, the description text and the session user's ID. Saving
			// happens before the broadcast so that listeners reload data that already holds the
			// new entry.
			ScheduleManager.getInstance().addScheduleEntry(nowSDate, nowEDate,
					mode.ordinal(), rMode.ordinal(), 
					descriptionValuesTextView.getText().length(), 0,0, 1,
					descriptionValuesTextView.getText().toString(), 
					Session.getInstance().user.userID);
			DLog.e("BackHandledFragment", "nowDate"+nowSDate.toGMTString());
			setBroadcast();
			// Leaves this screen after saving. The listener is given a null view.
			backPreClickListener.onClick(null);
		}
	};

	private View.OnClickListener startDateTextViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startDatePopUp();
		}
	};

	private View.OnClickListener startTimeTextViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startTimePopUp();
		}
	};
	
	private View.OnClickListener endDateTextViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			endDatePopUp();
		}
	};
	
	private View.OnClickListener endTimeTextViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			endTimePopUp();
		}
	};
	
	
	private View.OnClickListener typeTextViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			typePopUp();
		}
	};
	
	
	
	
	private CompoundButton.OnCheckedChangeListener mToggleButtonOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
	        
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	        	// Setting the same state again does not loop, because CompoundButton.setChecked
	        	// returns early when the value is unchanged.
	        	mToggleButton.setChecked(isChecked);
	        	if(isChecked)
	        		rMode = RMode.NO;
	        	else
	        		rMode = RMode.OFF;
	        }
	        
	    };
	 
	private DatePickerDialog.OnDateSetListener onSDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			// DatePicker months are zero-based, so the +1 makes them one-based: March arrives as 2
			// and is passed as 3. This uses the device default zone, not the timeZone field used
			// elsewhere.
			nowSDate = AndUtils.getDateByIntToShcedule(year, monthOfYear + 1, dayOfMonth, TimeZone.getDefault());
			updateTextView();
		}
	};
	
	private DatePickerDialog.OnDateSetListener onEDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			nowEDate = AndUtils.getDateByIntToShcedule(year, monthOfYear + 1, dayOfMonth, TimeZone.getDefault());
			updateTextView();
		}
	};
	
	private void setDate(){
		// The helper is called twice rather than sharing one result. Since the time pickers mutate
		// these objects, sharing would make editing the start time also move the end time,
		// provided the helper returns a new Date on each call.
		nowSDate = AndUtils.getDateOffsetDay(new Date(), 0, timeZone);
		nowEDate = AndUtils.getDateOffsetDay(new Date(), 0, timeZone);
	}
	
	public void setUpButton() {
		Button preButton = (Button) findViewById(R.id.previousButton);
		preButton.setOnClickListener(backPreClickListener);
	}
	
	public void setUpTextView() {
		addTextView = (TextView) findViewById(R.id.addTextView);
		startDateValuesTextView = (TextView) findViewById(R.id.startDateValuesTextView);
		startTimeValuesTextView = (TextView) findViewById(R.id.startTimeValuesTextView);
		endDateValuesTextView = (TextView) findViewById(R.id.endDateValuesTextView);
		endTimeValuesTextView = (TextView) findViewById(R.id.endTimeValuesTextView);
		typeValuesTextView = (TextView) findViewById(R.id.typeValuesTextView);
		descriptionValuesTextView = (EditText) findViewById(R.id.descriptionValuesTextView);
		mToggleButton = (ToggleButton) findViewById(R.id.mToggleButton);
		addTextView.setOnClickListener(addTextViewOnClickListener);
		startDateValuesTextView.setOnClickListener(startDateTextViewOnClickListener);
		endDateValuesTextView.setOnClickListener(endDateTextViewOnClickListener);
		startTimeValuesTextView.setOnClickListener(startTimeTextViewOnClickListener);
		endTimeValuesTextView.setOnClickListener(endTimeTextViewOnClickListener);
		typeValuesTextView.setOnClickListener(typeTextViewOnClickListener);
		mToggleButton.setOnCheckedChangeListener(mToggleButtonOnCheckedChangeListener);
	}

	/**
	 * Defaults must be set before setUpTextView and the update that follows, because
	 * updateTextView formats both dates and reads both modes.
	 */
	public void setUp() {
		mode = Mode.CLOCK;
		rMode = RMode.NO;
		setDate();
		setUpTitle();
		setUpButton();
		setUpButton();
		setUpTextView();
	}

	private void updateDate() {
		
	}
	
	private void updateTextView(){
		// Despite their names, the first formatter renders dates as year-month-day and the second
		// renders 24-hour time, such as 14:05. Both formatters are applied to the start date and
		// to the end date.
		SimpleDateFormat startTimeformat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat endTimeformat = new SimpleDateFormat("HH:mm");
		startTimeformat.setTimeZone(timeZone);
		endTimeformat.setTimeZone(timeZone);
		startDateValuesTextView.setText(startTimeformat.format(nowSDate));
		startTimeValuesTextView.setText(endTimeformat.format(nowSDate));
		endDateValuesTextView.setText(startTimeformat.format(nowEDate));
		endTimeValuesTextView.setText(endTimeformat.format(nowEDate));
		if(mode == Mode.CLOCK)
			typeValuesTextView.setText("clock");
		else
			typeValuesTextView.setText("event");
		// Keeps the toggle in step with rMode. The checked-change listener fires only if this call
		// changes the state.
		if(rMode == RMode.NO)
			mToggleButton.setChecked(true);
		else
			mToggleButton.setChecked(false);
	}
	
	public void update() {
		updateTitle();
		updateTextView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false, so the fragment manager adds the view to the container, not
		// inflate.
		view = inflater.inflate(R.layout.sc_schedule_add, container, false);
		context = getActivity();
		// Hides the tab bar while this screen is shown, if a listener is set.
		if (listener != null)
			listener.setTabBarVisibility(View.GONE);
		setUp();
		update();
		return view;
	}
	
	public void setBroadcast(){
		Intent broadcast = new Intent(BROADCAST_UPDATEADTER);
    	// context is set only in onCreateView, so a broadcast before that point is silently
    	// skipped.
    	if(context!=null)
    		context.sendBroadcast(broadcast);
	}
	
	
	private void startDatePopUp() {
		DatePickerDialogFragment dialog = new DatePickerDialogFragment();
		dialog.date = nowSDate;
		dialog.onDateSetListener = onSDateSetListener;
		// The picker is seeded with the current start date. Its callback replaces nowSDate and
		// redraws.
		dialog.show(getFragmentManager(), "");
	}
	
	private void endDatePopUp() {
		DatePickerDialogFragment dialog = new DatePickerDialogFragment();
		dialog.date = nowEDate;
		dialog.onDateSetListener = onEDateSetListener;
		dialog.show(getFragmentManager(), "");
	}
	
	private void startTimePopUp() {
		TimePickerDialogFragment popUp = new TimePickerDialogFragment();
		nowSDate.getTime();
		// Date.getHours and Date.getMinutes read in the default time zone, so the picker opens at
		// the start's local time.
		popUp.hour = nowSDate.getHours();
		popUp.minute = nowSDate.getMinutes();
		popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Only hour and minute change. The day and the seconds already in nowSDate stay as
				// they were.
				nowSDate.setHours(hourOfDay);
				nowSDate.setMinutes(minute);
				updateTextView();
			}
		};
		popUp.show(getFragmentManager(), "");
	}
	
	private void endTimePopUp() {
		TimePickerDialogFragment popUp = new TimePickerDialogFragment();
		nowEDate.getTime();
		// Mirrors startTimePopUp, but reads and edits nowEDate.
		popUp.hour = nowEDate.getHours();
		popUp.minute = nowEDate.getMinutes();
		popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				nowEDate.setHours(hourOfDay);
				nowEDate.setMinutes(minute);
				updateTextView();
			}
		};
		popUp.show(getFragmentManager(), "");
	}

	private void typePopUp() {
		final List<String> list = new ArrayList<String>();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		list.add("clock");
		list.add("event");
		CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		builder.setTitle(R.string.empty).setItems(cs,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indexes follow the list order: 0 is clock and 1 is event. Any other
						// value leaves mode unchanged.
						switch (which) {
						case 0: {
							mode = Mode.CLOCK;
							break;
						}
						case 1: {
							mode = Mode.EVENT;
							break;
						}
						}
						updateTextView();
					}
				});
		// Cancel does nothing beyond the dialog's own dismissal, so mode stays as it was.
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create();
		builder.show();
	}
	
	@Override
	public boolean onBackPressed() {
		boolean handling = true;
		// The first call returns true, so the press counts as handled and is consumed. Every later
		// call returns false, which lets the press go on.
		if (hadIntercept) {
			handling = false;
		} else {
			hadIntercept = true;
		}
		return handling;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs both codes, then defers to the default handling.
		DLog.e("BackHandledFragment", "requestCode:" + requestCode);
		DLog.e("BackHandledFragment", "resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
}
