/*
 * Shows each reminder held in the ReminderManager singleton's reminders list as one list row, and
 * writes the user's edits back into that reminder. getView fills a row with the name, four times
 * formatted by AndUtils, a repeat flag and seven day checkboxes, and tags each control with the
 * row's position. The click listeners read that tag back to find the reminder. Checkboxes copy
 * every box's state into the reminder, the name button opens a shared text dialog, and the time
 * buttons open a TimePickerDialogFragment that stores the chosen hour and minute as seconds. Each
 * edit ends in notifyDataSetChanged, which also sets hasChanged.
 */
package com.cynerix.goup.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynerix.goup.R;
import com.cynerix.goup.dialogfragment.TimePickerDialogFragment;
import com.cynerix.goup.manager.ReminderManager;
import com.cynerix.goup.model.Reminder;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class ReminderAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, get system services and build dialogs; the time pickers cast it to
     * Activity, so for those it must be one.
     */
    Context context;
    static String TAG = "ReminderAdapter";
    /**
     * Shared by popUpDialog and both dialog button listeners: popUpDialog replaces it on each
     * opening, and its tag tells the OK listener which reminder to rename.
     */
    private EditText dialogInput;
    /**
     * Built once in setUpEditTextView with its OK and Cancel listeners; popUpDialog sets a new
     * view and message on it before each show.
     */
    private AlertDialog.Builder builder;
    private InputMethodManager imm;

    /**
     * setUpEditTextView runs here so that builder, dialogInput and imm exist before any row button
     * can be clicked.
     */
    public ReminderAdapter(Context context) {
        super();
        this.context = context;
        setUpEditTextView();
        hasChanged = true;
    }

    @Override
    public int getCount() {
        // Reads the singleton list directly, so any change made to it elsewhere shows only after
        // notifyDataSetChanged is called.
        return ReminderManager.getInstance().reminders.size();
    }

    @Override
    public Object getItem(int position) {
        return ReminderManager.getInstance().reminders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each row gets the same id; rows are told apart only by position, which the tags carry.
        return 0;
    }

    /**
     * Fills a row for position and wires its controls; the position is looked up again at click
     * time from each control's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate the view
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_reminder, null);
        }

        // The row root also carries the position, matching the tags set on its controls below.
        convertView.setTag(Integer.valueOf(position)) ;
        // Get a reference to the Views in our layout
        TextView titleTextView = (TextView) convertView
                .findViewById(R.id.eventNameTextView);

        TextView startTimeTextView = (TextView) convertView
                .findViewById(R.id.startTimeTextView);

        TextView endTimeTextView = (TextView) convertView
                .findViewById(R.id.endTimeTextView);

        TextView alarmTimeTextView = (TextView) convertView
                .findViewById(R.id.alarmTimeTextView);

        TextView intervalTextView = (TextView) convertView
                .findViewById(R.id.intervalTimeTextView);

        CheckBox repeateCheckBox = (CheckBox) convertView
                .findViewById(R.id.checkBox0);

        CheckBox mondayCheckBox = (CheckBox) convertView
                .findViewById(R.id.checkBox1);
        CheckBox tuesdayCheckBox = (CheckBox) convertView
                .findViewById(R.id.checkBox2);
        CheckBox wednesdayCheckBox = (CheckBox) convertView
                .findViewById(R.id.checkBox3);

        CheckBox thursdayCheckBox = (CheckBox) convertView
                .findViewById(R.id.checkBox4);
        CheckBox fridayCheckBox = (CheckBox) convertView
                .findViewById(R.id.checkBox5);
        CheckBox saturdayCheckBox = (CheckBox) convertView
                .findViewById(R.id.checkBox6);

        CheckBox sundayCheckBox = (CheckBox) convertView
                .findViewById(R.id.checkBox7);

        Button eventNameTextionButton = (Button) convertView.findViewById(R.id.editEventNameButton);

        Button startTImeButton = (Button) convertView.findViewById(R.id.editStartTimeButton);

        Button endTimeButton = (Button) convertView.findViewById(R.id.editEndTimeButton);

        Button alarmTimeButton = (Button) convertView.findViewById(R.id.editAlarmTimeButton);

        Button intervalTimeButton = (Button) convertView.findViewById(R.id.editIntervalTimeButton);

        Button removeButton = (Button) convertView.findViewById(R.id.removeButton);

        // Listeners and tags are set on every call, not only after inflating, because a recycled
        // convertView may have shown a different position before.
        repeateCheckBox.setOnClickListener(checkBoxOnClickListener);
        repeateCheckBox.setOnClickListener(checkBoxOnClickListener);
        mondayCheckBox.setOnClickListener(checkBoxOnClickListener);
        tuesdayCheckBox.setOnClickListener(checkBoxOnClickListener);
        wednesdayCheckBox.setOnClickListener(checkBoxOnClickListener);
        thursdayCheckBox.setOnClickListener(checkBoxOnClickListener);
        fridayCheckBox.setOnClickListener(checkBoxOnClickListener);
        saturdayCheckBox.setOnClickListener(checkBoxOnClickListener);
        sundayCheckBox.setOnClickListener(checkBoxOnClickListener);

        // Each checkbox carries its own position because checkBoxOnClickListener reads the tag
        // from the clicked box, not from the row.
        repeateCheckBox.setTag(Integer.valueOf(position));
        mondayCheckBox.setTag(Integer.valueOf(position));
        tuesdayCheckBox.setTag(Integer.valueOf(position));
        wednesdayCheckBox.setTag(Integer.valueOf(position));
        thursdayCheckBox.setTag(Integer.valueOf(position));
        fridayCheckBox.setTag(Integer.valueOf(position));
        saturdayCheckBox.setTag(Integer.valueOf(position));
        sundayCheckBox.setTag(Integer.valueOf(position));

        eventNameTextionButton.setTag(Integer.valueOf(position));
        eventNameTextionButton
                .setOnClickListener(eventNameButtonOnClickListener);

        startTImeButton.setTag(Integer.valueOf(position));
        startTImeButton
                .setOnClickListener(startTimeButtonOnClickListener);

        endTimeButton.setTag(Integer.valueOf(position));
        endTimeButton
                .setOnClickListener(endTimeButtonOnClickListener);

        alarmTimeButton.setTag(Integer.valueOf(position));
        alarmTimeButton
                .setOnClickListener(alarmTimeButtonOnClickListener);

        intervalTimeButton.setTag(Integer.valueOf(position));
        intervalTimeButton
                .setOnClickListener(intervalTimeButtonOnClickListener);

        removeButton.setTag(Integer.valueOf(position));
        removeButton.setOnClickListener(removeButtonOnClickListener);

        // Get the reminder that we are currently looking at
        Reminder reminder = ReminderManager.getInstance().reminders
                .get(position);

        if (reminder != null) {

            titleTextView.setText(reminder.name);

            String startTimeString = null;
            // The stored times are seconds since midnight, as written by the onTimeSet callbacks
            // below, e.g. 27000 for 7:30.
            startTimeString = AndUtils
                    .stringFromTimeInterval(reminder.startTime);
            startTimeTextView.setText(startTimeString);

            String endTimeString = null;
            endTimeString = AndUtils.stringFromTimeInterval(reminder.endTime);
            endTimeTextView.setText(endTimeString);

            String alarmTimeString = null;
            alarmTimeString = AndUtils
                    .stringFromTimeInterval(reminder.alarmTime);
            alarmTimeTextView.setText(alarmTimeString);

            String intervalTimeString = null;
            intervalTimeString = AndUtils
                    .stringFromTimeInterval(reminder.intervalTime);
            intervalTextView.setText(intervalTimeString);

            repeateCheckBox.setChecked(reminder.repeat);

            // Index 0 is Monday through 6 for Sunday, the order update writes; a non-empty list
            // must hold at least seven entries or get throws.
            if (reminder.repeatDays != null && reminder.repeatDays.size() > 0) {

                mondayCheckBox.setChecked(reminder.repeatDays.get(0));
                tuesdayCheckBox.setChecked(reminder.repeatDays.get(1));

                wednesdayCheckBox.setChecked(reminder.repeatDays.get(2));
                thursdayCheckBox.setChecked(reminder.repeatDays.get(3));

                fridayCheckBox.setChecked(reminder.repeatDays.get(4));
                saturdayCheckBox.setChecked(reminder.repeatDays.get(5));
                sundayCheckBox.setChecked(reminder.repeatDays.get(6));
            } else {
                mondayCheckBox.setChecked(false);
                tuesdayCheckBox.setChecked(false);
                wednesdayCheckBox.setChecked(false);
                thursdayCheckBox.setChecked(false);
                fridayCheckBox.setChecked(false);
                saturdayCheckBox.setChecked(false);
                sundayCheckBox.setChecked(false);
            }

        }

        return convertView;
    }

    /**
     * Set true on construction and on every notifyDataSetChanged; this adapter never clears it.
     */
    public boolean hasChanged;

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        hasChanged = true;
    }

    /**
     * Rebuilds the reminder's repeat flag and day list from the row's current checkbox states;
     * fromParent must be the row root so that findViewById reaches all eight boxes.
     */
    private void update(View fromParent, int position) {
        DLog.e(TAG, "update(A)");
        // Get a reference to the Views in our layout

        CheckBox repeateCheckBox = (CheckBox) fromParent
                .findViewById(R.id.checkBox0);

        CheckBox mondayCheckBox = (CheckBox) fromParent
                .findViewById(R.id.checkBox1);
        CheckBox tuesdayCheckBox = (CheckBox) fromParent
                .findViewById(R.id.checkBox2);
        CheckBox wednesdayCheckBox = (CheckBox) fromParent
                .findViewById(R.id.checkBox3);

        CheckBox thursdayCheckBox = (CheckBox) fromParent
                .findViewById(R.id.checkBox4);
        CheckBox fridayCheckBox = (CheckBox) fromParent
                .findViewById(R.id.checkBox5);
        CheckBox saturdayCheckBox = (CheckBox) fromParent
                .findViewById(R.id.checkBox6);

        CheckBox sundayCheckBox = (CheckBox) fromParent
                .findViewById(R.id.checkBox7);

        // Get the reminder that we are currently looking at
        Reminder reminder = ReminderManager.getInstance().reminders
                .get(position);

        if (reminder != null) {
            DLog.e(TAG, "update(D) index:" + position);
            // All eight boxes are read on each click, so one click also saves the current state of
            // the others.
            reminder.repeat = repeateCheckBox.isChecked();

            boolean monday = mondayCheckBox.isChecked();
            boolean tuesday = tuesdayCheckBox.isChecked();

            boolean wed = wednesdayCheckBox.isChecked();
            boolean thur = thursdayCheckBox.isChecked();

            boolean fri = fridayCheckBox.isChecked();
            boolean sar = saturdayCheckBox.isChecked();
            boolean sun = sundayCheckBox.isChecked();

            DLog.e(TAG, "update(E) monday:" + monday);
            DLog.e(TAG, "update(E) monday:" + tuesday);

            // A new list replaces the old one instead of being edited in place, so a null or short
            // repeatDays never causes an index error here.
            List<Boolean> repeatDays = new ArrayList<Boolean>();
            repeatDays.add(monday);
            repeatDays.add(tuesday);
            repeatDays.add(wed);
            repeatDays.add(thur);
            repeatDays.add(fri);
            repeatDays.add(sar);
            repeatDays.add(sun);
            reminder.repeatDays = repeatDays;

        }
    }

    /**
     * Climbs two parents from the clicked checkbox to reach the row root, so it relies on each box
     * sitting exactly two levels below that root in the layout.
     */
    public View.OnClickListener checkBoxOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            View fromParent = (View) v.getParent();
            if (fromParent != null) {
                fromParent = (View) fromParent.getParent();

                Integer position = (Integer) v.getTag();
                if (fromParent != null && position != null) {
                    update(fromParent, position);
                }
            }
        }
    };

    public View.OnClickListener eventNameButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Integer index = (Integer) v.getTag();
            if (index != null) {
                popUpDialog(index);
            }
        }
    };

    /**
     * The tag is unboxed without a null check, so this button must have been tagged by getView
     * before it is clicked.
     */
    public View.OnClickListener startTimeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Integer index = (Integer) v.getTag();
            startTimePopUp(index);
        }
    };

    public View.OnClickListener endTimeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Integer index = (Integer) v.getTag();
            endTimePopUp(index);
        }
    };

    public View.OnClickListener alarmTimeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Integer index = (Integer) v.getTag();
            alarmTimePopUp(index);
        }
    };
    public View.OnClickListener intervalTimeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Integer index = (Integer) v.getTag();
            intervalTimePopUp(index);
        }
    };
    /**
     * Removes the reminder at the tagged position and redraws, which retags the remaining rows
     * since each later one moves up by one.
     */
    public View.OnClickListener removeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Integer index = (Integer) v.getTag();
            if (index != null) {
                // intValue selects List.remove(int), which removes by index; passing the Integer
                // would call remove(Object) and look for an equal element.
                ReminderManager.getInstance().reminders.remove(index.intValue());
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Saves the dialog's text as the name of the reminder whose position popUpDialog stored in
     * dialogInput's tag.
     */
    private DialogInterface.OnClickListener popUpOKClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // The keyboard is hidden first because popUpDialog opened it with SHOW_FORCED.
            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
            Integer index = (Integer) dialogInput.getTag();
            if (index != null) {
                Reminder reminder = ReminderManager.getInstance().reminders
                        .get(index.intValue());
                if (reminder != null) {
                    String text = dialogInput.getText().toString();
                    if (text != null) {
                        // Surrounding spaces are dropped, so "  Gym " is saved as "Gym".
                        text = dialogInput.getText().toString().trim();
                    }
                    reminder.name = text;
                    // The outer instance is named because a bare notifyDataSetChanged would
                    // resolve against the anonymous DialogInterface listener, which has no such
                    // method.
                    ReminderAdapter.this.notifyDataSetChanged();
                }
            }
        }
    };

    private DialogInterface.OnClickListener popUpCancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
        }
    };

    /**
     * A new EditText is made for each opening because a view can belong to only one dialog at a
     * time, while the builder and its buttons are reused.
     */
    private void popUpDialog(int position) {

        dialogInput = new EditText(context);
        dialogInput.setTag(Integer.valueOf(position));
        builder.setView(dialogInput);

        builder.setMessage(R.string.enter_event_name);
        // show creates and displays a new AlertDialog from the builder each time.
        builder.show();

        dialogInput.requestFocus();
        imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus goes to the field first, then the keyboard is shown at once instead of waiting for
        // a tap.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Seeds the picker from the stored start time, which timesFromTimeInterval turns into hour and
     * minute at indexes 0 and 1, and saves the picked time back as seconds.
     */
    private void startTimePopUp(int position) {
        TimePickerDialogFragment dateDailog = new TimePickerDialogFragment();

        final Reminder reminder = ReminderManager.getInstance().reminders
                .get(position);
        if (reminder != null) {
            int[] timeArray = AndUtils.timesFromTimeInterval(reminder.startTime);
            dateDailog.hour = timeArray[0];
            dateDailog.minute = timeArray[1];

            // The reminder is captured as a final object, so the callback updates that reminder
            // wherever it has moved in the list by then.
            dateDailog.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                              int minute) {

                            // Converts to seconds since midnight: 7:30 gives 7*3600 + 30*60 =
                            // 27000. The int product tops out at 23:59, which gives 86340, before
                            // it is widened to long.
                            long time = ((hourOfDay * 60) * 60) + (minute * 60);
                            reminder.startTime = time;
                            notifyDataSetChanged();
                        }
                    };
            // The cast throws ClassCastException if the adapter was built with a Context that is
            // not an Activity.
            Activity activity = (Activity) context;
            dateDailog.show(activity.getFragmentManager(), "");
        }
    }

    /**
     * Same flow as startTimePopUp, reading and writing endTime.
     */
    private void endTimePopUp(int position) {
        TimePickerDialogFragment dateDailog = new TimePickerDialogFragment();

        final Reminder reminder = ReminderManager.getInstance().reminders
                .get(position);
        if (reminder != null) {
            int[] timeArray = AndUtils.timesFromTimeInterval(reminder.endTime);
            dateDailog.hour = timeArray[0];
            dateDailog.minute = timeArray[1];

            dateDailog.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                              int minute) {

                            long time = ((hourOfDay * 60) * 60) + (minute * 60);
                            reminder.endTime = time;
                            notifyDataSetChanged();
                        }
                    };

            Activity activity = (Activity) context;
            dateDailog.show(activity.getFragmentManager(), "");
        }
    }

    /**
     * Same flow as startTimePopUp, reading and writing alarmTime.
     */
    private void alarmTimePopUp(int position) {
        TimePickerDialogFragment dateDailog = new TimePickerDialogFragment();

        final Reminder reminder = ReminderManager.getInstance().reminders
                .get(position);
        if (reminder != null) {

            int[] timeArray = AndUtils
                    .timesFromTimeInterval(reminder.alarmTime);
            dateDailog.hour = timeArray[0];
            dateDailog.minute = timeArray[1];

            dateDailog.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                              int minute) {

                            long time = ((hourOfDay * 60) * 60) + (minute * 60);
                            reminder.alarmTime = time;
                            notifyDataSetChanged();
                        }
                    };

            Activity activity = (Activity) context;
            dateDailog.show(activity.getFragmentManager(), "");
        }
    }

    /**
     * Same flow as startTimePopUp for intervalTime, so the interval can only be picked as an hour
     * and minute, from 0:00 to 23:59.
     */
    private void intervalTimePopUp(int position) {
        TimePickerDialogFragment dateDailog = new TimePickerDialogFragment();

        final Reminder reminder = ReminderManager.getInstance().reminders
                .get(position);
        if (reminder != null) {

            int[] timeArray = AndUtils.timesFromTimeInterval(reminder.intervalTime);
            dateDailog.hour = timeArray[0];
            dateDailog.minute = timeArray[1];

            dateDailog.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                              int minute) {

                            long time = ((hourOfDay * 60) * 60) + (minute * 60);
                            reminder.intervalTime = time;
                            notifyDataSetChanged();
                        }
                    };

            Activity activity = (Activity) context;
            dateDailog.show(activity.getFragmentManager(), "");
        }
    }

    /**
     * Prepares the shared dialog state once. The EditText made here is replaced by popUpDialog
     * before any dialog is shown.
     */
    private void setUpEditTextView() {
        dialogInput = new EditText(context);
        imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        builder = new AlertDialog.Builder(context);
        // The OK and Cancel listeners are attached once here, so every later builder.show uses
        // them with whichever dialogInput is current.
        builder.setPositiveButton(R.string.ok, popUpOKClickListener)
                .setNegativeButton(R.string.cancel, popUpCancelClickListener);

    }
}
