/*
 * Drives a chart screen that shows data for one of four time ranges (State) and one of four
 * NewState values, drawn with achartengine graph views. setUp() finds the views and attaches
 * listeners in a fixed order. Each listener changes shared fields (state, newState, dateIndex,
 * oneDayDate, beginSelectedDate, lastSelectedDate, currentDateIndex) and then calls update(),
 * which recomputes the range and refreshes buttons, labels, main graph and pop-up graph through a
 * chain of hooks, many of them empty here. update() does nothing until oneDayDate and
 * beginSelectedDate are both set. A share button emails a JPEG capture of the scroll view's whole
 * content.
 */
package com.cynerix.goup.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * findViewById, timeZone, TAG, context, listener and getAPPLocale are not declared here and come
 * from BaseFragment or above; the empty protected methods are hooks that run at fixed points in
 * setUp() and update().
 */
public class GraphFragment extends BaseFragment
{
    // state & date data
    public enum State
    {
        CURRENT_DAY, DAILY, WEEKLY, MONTHLY
    }

    /**
     * scdeButtonClickListener indexes NewState.values() by the clicked view's tag, so any view
     * using it needs a tag from 0 to 3 in this order.
     */
    public enum NewState
    {
        STEPS, CAL, DIS, EXE
    }

    protected State state = State.CURRENT_DAY;
    protected NewState newState = NewState.STEPS;

    // buttons
    protected List<Button> buttons = new ArrayList<Button>();
    protected List<Button> dateButtons = new ArrayList<Button>();
    protected List<Button> tabButtons = new ArrayList<Button>();
    protected List<Button> scdeButtons = new ArrayList<Button>();
    /**
     * Selected slot in dateButtons, from 0 to 6; the more button resets it to 6.
     * updateGraphTextViews also uses it as the week or month offset from beginSelectedDate.
     */
    protected int dateIndex = 6;
    /**
     * Position among the current day's records; updatePopUpGraphButtons shows the left arrow when
     * it is above 0 and the right arrow when index + 1 < noOfCurrentDayRecords. For example, index
     * 0 of 3 records shows only the right arrow.
     */
    protected int currentDayIndex = 0;
    protected int noOfCurrentDayRecords = 0;

    // graph view, renderer, dataset
    protected GraphicalView graphView;
    protected XYMultipleSeriesRenderer renderer;
    protected XYMultipleSeriesDataset dataset;
    protected List<Float> values = new ArrayList<Float>();
    protected List<Integer> popUpValues = new ArrayList<Integer>();
    protected CustomBarChart customBarChart;
    protected CustomBarChart customPopUpBarChart;
    protected GraphicalView popUpGraphView;
    protected XYMultipleSeriesRenderer popUpRenderer;
    protected XYMultipleSeriesDataset popUpDataset;
    // util
    protected int xUnit;

    /**
     * Day cursor for the pop-up arrows, seeded by setUpDate(Date) and moved one day per click.
     */
    private Date currentDateIndex;

    /**
     * Range shown by the graph. updateDate() recomputes the begin from the end on every update(),
     * so the end is the value that really drives the range.
     */
    protected Date beginSelectedDate;
    protected Date lastSelectedDate;
    /**
     * Single day shown in CURRENT_DAY and printed on the first group button; update() needs it
     * non-null.
     */
    protected Date oneDayDate;

    // dates
    protected List<Date> dates;

    // views
    protected View dateButtonLayout, graphLayout, popUpGraphLayout, scdeGroupButtonLayout;
    protected Button moreButton;
    protected Button graphLeftButton;
    protected Button graphRightButton;

    protected TextView graphLeftTextView;
    protected TextView graphRightTextView;
    protected Button popUpGraphLeftButton;
    protected Button popUpGraphRightButton;

    private Button shareButton;
    private Button selectButton;

    // misc
    protected Date oneDayOnDaily;
    /**
     * Set when DAILY is chosen from the group buttons; when true, setUp() skips resetting to the
     * current-day position.
     */
    protected Boolean isOnDaily = false;
    protected Boolean isCracker = false;
    /**
     * Reset to 30 each time DAILY is chosen from the group buttons.
     */
    protected int indexSteps = 30;

    /**
     * Hook called by setUp(); empty here, so the dates stay null and update() does nothing until
     * setUpDate(Date) or an override seeds them.
     */
    protected void setUpDate()
    {

    }

    /**
     * A null date leaves every field unchanged. Otherwise the normalized day becomes oneDayDate,
     * currentDateIndex and lastSelectedDate, and the begin is set 7 days earlier, or 30 days
     * earlier when state is already DAILY.
     */
    protected void setUpDate(Date date)
    {
        if (date != null)
        {
            oneDayDate = AndUtils.getNormalizedDate(date, timeZone);
            currentDateIndex = oneDayDate;
            lastSelectedDate = AndUtils.getNormalizedDate(date, timeZone);
            beginSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, -7, timeZone);
            if (state == State.DAILY)
            {
                beginSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, -30, timeZone);
            }
        }
    }

    /**
     * Tags 0..3 are State ordinals and all four buttons share one listener; setupRadioButton()
     * runs last, after the select and share buttons are wired.
     */
    protected void setUpButtons()
    {
        Button button0 = (Button) findViewById(R.id.groupButton0);
        Button button1 = (Button) findViewById(R.id.groupButton1);
        Button button2 = (Button) findViewById(R.id.groupButton2);
        Button button3 = (Button) findViewById(R.id.groupButton3);

        button0.setTag(0);
        button1.setTag(1);
        button2.setTag(2);
        button3.setTag(3);

        button0.setOnClickListener(buttonClickListener);
        button1.setOnClickListener(buttonClickListener);
        button2.setOnClickListener(buttonClickListener);
        button3.setOnClickListener(buttonClickListener);

        buttons.add(button0);
        buttons.add(button1);
        buttons.add(button2);
        buttons.add(button3);

        selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        shareButton = (Button) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(shareButtonClickListener);

        setupRadioButton();
    }

    protected void setUpScdeButtons()
    {
    }

    /**
     * Switches the time range. Choosing DAILY also resets the range to today, so an earlier range
     * is not carried over.
     */
    private android.view.View.OnClickListener buttonClickListener = new Button.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int tag = (Integer) v.getTag();

            DLog.e("", "on buttonClickListener, tag:" + tag);

            // Tag 0 is CURRENT_DAY: the setLastDateToOneDayDate hook runs and the record cursor
            // returns to the first record before the state changes.
            if (tag == 0)
            {
                setLastDateToOneDayDate();
                currentDayIndex = 0;
            }

            state = State.values()[tag];

            if (state == State.DAILY)
            {
                isOnDaily = true;
                DLog.e(TAG, "buttonClickListener, tag = " + tag + " and date : ");
                indexSteps = 30;

                // These dates are offset in the session's app time zone, not the fragment's
                // timeZone. lastSelectedDate is today and the begin is one day earlier;
                // updateDate() then replaces the begin with the normalized lastSelectedDate.
                oneDayDate = new Date();
                lastSelectedDate = AndUtils.getDateOffsetDay(oneDayDate, 0, Session.getInstance().appTimeZone);
                beginSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, -1, Session.getInstance().appTimeZone);
            }
            else
            {
                isOnDaily = false;
            }

            update();
        }
    };

    /**
     * Changes only which NewState is shown; the time range and date fields stay as they are.
     */
    public android.view.View.OnClickListener scdeButtonClickListener = new Button.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int tag = (Integer) v.getTag();

            DLog.e("", "on buttonClickListener, tag:" + tag);
            newState = NewState.values()[tag];

            update();
        }
    };

    /**
     * Eight buttons share one listener, but only the seven tagged 0..6 go into dateButtons. That
     * keeps dateIndex a valid index into the list; moreButton carries tag 7 and is handled apart.
     */
    protected void setUpDateButtons()
    {
        Button button0 = (Button) findViewById(R.id.dateButton0);
        Button button1 = (Button) findViewById(R.id.dateButton1);
        Button button2 = (Button) findViewById(R.id.dateButton2);
        Button button3 = (Button) findViewById(R.id.dateButton3);
        Button button4 = (Button) findViewById(R.id.dateButton4);
        Button button5 = (Button) findViewById(R.id.dateButton5);
        Button button6 = (Button) findViewById(R.id.dateButton6);
        moreButton = (Button) findViewById(R.id.moreButton);

        button0.setTag(0);
        button1.setTag(1);
        button2.setTag(2);
        button3.setTag(3);
        button4.setTag(4);
        button5.setTag(5);
        button6.setTag(6);
        moreButton.setTag(7);

        moreButton.setOnClickListener(dateButtonClickListener);

        button0.setOnClickListener(dateButtonClickListener);
        button1.setOnClickListener(dateButtonClickListener);
        button2.setOnClickListener(dateButtonClickListener);
        button3.setOnClickListener(dateButtonClickListener);
        button4.setOnClickListener(dateButtonClickListener);
        button5.setOnClickListener(dateButtonClickListener);
        button6.setOnClickListener(dateButtonClickListener);

        dateButtons.add(button0);
        dateButtons.add(button1);
        dateButtons.add(button2);
        dateButtons.add(button3);
        dateButtons.add(button4);
        dateButtons.add(button5);
        dateButtons.add(button6);

        dateButtonLayout = findViewById(R.id.dateButtonLayout);
    }

    /**
     * Tag 7 (more) leaves DAILY for CURRENT_DAY and selects slot 6. A tag from 0 to 6 selects that
     * slot, and tapping the slot that is already selected while in DAILY drills into CURRENT_DAY
     * for dates.get(tag).
     */
    protected android.view.View.OnClickListener dateButtonClickListener = new Button.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int tag = (Integer) v.getTag();

            if (tag != 7)
            {
                // dates is rebuilt by updateDateButtons and filled only in its DAILY branch, the
                // only state in which this branch reads it. For example, a second tap on slot 3 in
                // DAILY shows dates.get(3) as a single day.
                if ((dateIndex == tag) && (state == State.DAILY))
                {
                    DLog.e("", "is equal on date button");
                    currentDayIndex = 0;
                    oneDayDate = dates.get(tag);
                    // values()[0] is CURRENT_DAY.
                    state = State.values()[0];
                }

                dateIndex = tag;
            }
            else
            {
                if (state == State.DAILY)
                {
                    DLog.e("", "is equal on date button");
                    currentDayIndex = 0;
                    state = State.CURRENT_DAY;
                }

                dateIndex = 6;
            }

            update();
        }
    };

    protected void setUpRenderer()
    {
    }

    protected void setUpDataset()
    {
    }

    protected void setUpGraphView()
    {
        graphLayout = findViewById(R.id.graphLayout);
    }

    protected void setUpPopUpRenderer()
    {
    }

    protected void setUpPopUpDataset()
    {
    }

    protected void setUpPopUpGraphView()
    {
        popUpGraphLayout = findViewById(R.id.popUpGraphLayout);
    }

    protected void setUpScdeGroupButtonLayout()
    {
        scdeGroupButtonLayout = findViewById(R.id.scdeGroupButtonLayout);
    }

    /**
     * The tags -1 and 1 are used directly as the step count by graphButtonClickListener.
     */
    protected void setUpGraphButtons()
    {
        graphLeftButton = (Button) findViewById(R.id.graphLeftButton);
        graphRightButton = (Button) findViewById(R.id.graphRightButton);

        graphLeftButton.setTag(-1);
        graphRightButton.setTag(1);

        graphLeftButton.setOnClickListener(graphButtonClickListener);
        graphRightButton.setOnClickListener(graphButtonClickListener);
    }

    /**
     * Moves both ends of the range by one step of the current range: 1 day in DAILY, 7 days in
     * WEEKLY, 1 month in MONTHLY. CURRENT_DAY has no case, so only update() runs. A forward step
     * stops at the present.
     */
    private View.OnClickListener graphButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int offset = (Integer) v.getTag();

            Date today = new Date();

            DLog.e(TAG, "graphButtonClickListener, offset:" + offset);
            DLog.e(TAG, "graphButtonClickListener, today:" + today);
            DLog.e(TAG, "graphButtonClickListener, lastSelectedDate:" + lastSelectedDate);

            DLog.e(TAG, "graphButtonClickListener, lastSelectedDate - today:" + (lastSelectedDate.getTime() - today.getTime()));

            // check it is at the latest
            SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy", getAPPLocale());
            yearFormatter.setTimeZone(timeZone);
            int yearOfNow = Integer.parseInt(yearFormatter.format(today));
            int yearOfLast = Integer.parseInt(yearFormatter.format(lastSelectedDate));
            SimpleDateFormat monthFormatter = new SimpleDateFormat("MM", getAPPLocale());
            monthFormatter.setTimeZone(timeZone);
            int monthOfNow = Integer.parseInt(monthFormatter.format(today));
            int monthOfLast = Integer.parseInt(monthFormatter.format(lastSelectedDate));
            SimpleDateFormat dayFormatter = new SimpleDateFormat("dd", getAPPLocale());
            dayFormatter.setTimeZone(timeZone);
            int dateOfNow = Integer.parseInt(dayFormatter.format(today));
            int dateOfLast = Integer.parseInt(dayFormatter.format(lastSelectedDate));

            switch(state)
            {
                case DAILY:
                    // check it is at the latest
                    if (offset == 1)
                    {
                        // A forward step is ignored when lastSelectedDate's year, month and day
                        // are each at least today's; when lastSelectedDate is today all three are
                        // equal, so the click returns without update().
                        if (yearOfLast >= yearOfNow && monthOfLast >= monthOfNow && dateOfLast >= dateOfNow)
                        {
                            return;
                        }
                    }

                    beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, offset, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, offset, timeZone);

                    break;
                case WEEKLY:
                    // check it is at the latest
                    if (offset == 1)
                    {
                        DLog.e(TAG, "graphButtonClickListener, yearOfNow:" + yearOfNow + ", monthOfNow:" + monthOfNow + ", dateOfNow:" + dateOfNow);
                        DLog.e(TAG, "graphButtonClickListener, yearOfLast:" + yearOfLast + ", monthOfLast:" + monthOfLast + ", dateOfLast" + dateOfLast);

                        if (yearOfLast >= yearOfNow && monthOfLast >= monthOfNow && dateOfLast >= dateOfNow)
                        {
                            return;
                        }
                    }

                    // One step is a whole week: offset -1 moves both ends back 7 days.
                    beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, offset * 7, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, offset * 7, timeZone);
                    break;
                case MONTHLY:
                    if (offset == 1)
                    {
                        // Only year and month are compared, so any day in the current month stops
                        // a forward step.
                        if (yearOfLast >= yearOfNow && monthOfLast >= monthOfNow)
                        {
                            return;
                        }
                    }

                    beginSelectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, offset, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetMonth(lastSelectedDate, offset, timeZone);
                    break;
            }

            update();
        }
    };

    /**
     * Both pop-up arrows start hidden; updatePopUpGraphButtons decides when they show.
     */
    protected void setUpPopUpGraphButtons()
    {
        popUpGraphLeftButton = (Button) findViewById(R.id.popUpGraphLeftButton);
        popUpGraphRightButton = (Button) findViewById(R.id.popUpGraphRightButton);

        popUpGraphLeftButton.setTag(-1);
        popUpGraphRightButton.setTag(1);

        popUpGraphLeftButton.setOnClickListener(popUpGraphButtonClickListener);
        popUpGraphRightButton.setOnClickListener(popUpGraphButtonClickListener);

        popUpGraphLeftButton.setVisibility(View.INVISIBLE);
        popUpGraphRightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the single-day cursor by one day. A forward step is refused when the cursor already
     * equals today's normalized date, taken from the system time converted to app time.
     */
    private View.OnClickListener popUpGraphButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int offset = (Integer) v.getTag();

            if (offset == -1)
            {
                currentDateIndex = AndUtils.getDateOffsetDay(currentDateIndex, -1, timeZone);
            }
            else
            {
                if (AndUtils.getNormalizedDate(currentDateIndex, timeZone).compareTo(AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone)) == 0)
                    return;
                else
                    currentDateIndex = AndUtils.getDateOffsetDay(currentDateIndex, 1, timeZone);
            }

            // All three fields collapse to the same day; in CURRENT_DAY updateDate() copies
            // oneDayDate into beginSelectedDate, so the range stays one day long.
            oneDayDate = currentDateIndex;
            beginSelectedDate = currentDateIndex;
            lastSelectedDate = currentDateIndex;

            update();
        }
    };

    protected void setUpGraphTextViews()
    {
        graphLeftTextView = (TextView) findViewById(R.id.graphLeftTextView);
        graphRightTextView = (TextView) findViewById(R.id.graphRightTextView);
    }

    protected void setUpTextViews()
    {
    }

    /**
     * checkCracker() runs before setUpCrackerElements() so the hook sees the current device type,
     * and context is set before any hook needs it. The cast needs the hosting activity to be a
     * TabActivity, or a ClassCastException is thrown.
     */
    protected void setUp()
    {
        checkCracker();

        TabActivity activity = (TabActivity) getActivity();
        context = this.getActivity();

        setUpTitle();
        setUpCrackerElements();
        setUpForMile();
        setUpDate();
        setUpButtons();
        setUpScdeButtons();
        setUpTextViews();
        setUpDateButtons();
        setUpRenderer();
        setUpDataset();
        setUpGraphView();
        setUpGraphButtons();
        setUpGraphTextViews();
        setUpPopUpGraphButtons();
        setUpPopUpRenderer();
        setUpPopUpDataset();
        setUpPopUpGraphView();
        setUpScdeGroupButtonLayout();
        setUpHeartRateGraphView();

        // Unless DAILY was already chosen, setUp() ends by resetting to the current-day position
        // through the hook.
        if (!isOnDaily)
        {
            setLastDateToOneDayDate();
            currentDayIndex = 0;
        }
    }

    protected void setUpHeartRateGraphView()
    {
    }

    /**
     * Resets the flag on every call, so a device change or a null deviceInfo leaves it false; it
     * is true only when the session's device type is CRACKER.
     */
    protected void checkCracker()
    {
        isCracker = false;

        if (Session.getInstance().deviceInfo != null)
        {
            if (Session.getInstance().deviceInfo.getDeviceType() == DeviceInfo.DeviceType.CRACKER)
            {
                isCracker = true;
            }
        }
    }

    protected void setUpForMile()
    {
    }

    /**
     * Highlights the group button whose index equals state.ordinal(). The first button shows
     * oneDayDate, or the nil string when it is null; update() already requires it non-null, so
     * that text appears only when this is called from elsewhere.
     */
    protected void updateButtons()
    {
        for (Button button : buttons)
        {
            button.setSelected(false);
        }

        buttons.get(state.ordinal()).setSelected(true);

        Button currentDateButton = buttons.get(0);

        if (oneDayDate != null)
        {
            // The default label is the abbreviated month then a two-digit day; when the settings
            // choose FORMAT_DDMM the two are swapped. With no settings the default stays.
            SimpleDateFormat currentDateFormatter = new SimpleDateFormat("MMM-dd", getAPPLocale());
            currentDateFormatter.setTimeZone(timeZone);
            if (Session.getInstance().settings != null )
            {
                if (Session.getInstance().settings.dateFormat == Settings.DateFormat.FORMAT_DDMM)
                {
                    currentDateFormatter = new SimpleDateFormat("dd-MMM", getAPPLocale());
                }
            }

            currentDateButton.setText(currentDateFormatter.format(oneDayDate));
        }
        else
        {
            currentDateButton.setText("" + this.getResources().getText(R.string.nil));
        }
    }

    protected void updateScdeButtons()
    {
    }

    /**
     * Hides the date row in CURRENT_DAY; otherwise rebuilds dates and relabels the seven buttons
     * from beginSelectedDate. In DAILY the row is hidden again inside the loop.
     */
    protected void updateDateButtons()
    {
        for (Button button : dateButtons)
        {
            button.setSelected(false);
        }

        dateButtons.get(dateIndex).setSelected(true);

        if (state == State.CURRENT_DAY)
        {
            dateButtonLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            dateButtonLayout.setVisibility(View.VISIBLE);

            dates = new ArrayList<Date>();

            for (int i = 0; i < dateButtons.size(); i ++)
            {
                String dateString = "";
                Button button = dateButtons.get(i);

                if (state == State.DAILY)
                {
                    dateButtonLayout.setVisibility(View.INVISIBLE);

                    SimpleDateFormat formatter = new SimpleDateFormat("d/MMM\nE", getAPPLocale());
                    formatter.setTimeZone(timeZone);
                    Date date = AndUtils.getDateOffsetDay(beginSelectedDate, -30, timeZone);
                    dates.add(date);

                    dateString = formatter.format(date);

                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                }
                else if (state == State.WEEKLY)
                {
                    // Slot i covers begin + 7i through begin + 7i + 6, so with begin on the first
                    // day, slot 2 spans days 14 to 20 after it.
                    Date date = AndUtils.getDateOffsetDay(beginSelectedDate, i * 7, timeZone);
                    Date lastDay = AndUtils.getDateOffsetDay(beginSelectedDate, i * 7 + 6, timeZone);

                    // The end day is formatted with the default locale, not the app locale; only
                    // its digits are used.
                    SimpleDateFormat lastDateFormatter = new SimpleDateFormat("dd", new Locale(Locale.getDefault().toString()));
                    lastDateFormatter.setTimeZone(timeZone);
                    String lastDateString = lastDateFormatter.format(lastDay);

                    // The end day is inserted into the pattern as literal digits, which
                    // SimpleDateFormat passes through. If the end day is 20 the pattern becomes
                    // dd-20 over MMM, giving the start day, the end day and the start's month.
                    String newFormatString = String.format("dd-%s\nMMM", lastDateString);

                    SimpleDateFormat dateFormatter = new SimpleDateFormat(newFormatString, getAPPLocale());
                    dateFormatter.setTimeZone(timeZone);
                    dateString = dateFormatter.format(date);

                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                }
                else if (state == State.MONTHLY)
                {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM", getAPPLocale());
                    formatter.setTimeZone(timeZone);
                    // Slot i is the month i months after beginSelectedDate.
                    Date date = AndUtils.getDateOffsetMonth(beginSelectedDate, i, timeZone);
                    dateString = formatter.format(date);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }

                button.setText(dateString);
            }
        }
    }

    /**
     * Recomputes beginSelectedDate from lastSelectedDate for the current state. If
     * lastSelectedDate is null the begin becomes null too, and update() then stops running until
     * both dates are set again.
     */
    protected void updateDate()
    {
        switch (state)
        {
            case CURRENT_DAY:
                beginSelectedDate = oneDayDate;
                break;
            case DAILY:
                if (lastSelectedDate != null)
                {
                    // In DAILY, oneDayDate is moved to today and the begin is the normalized
                    // lastSelectedDate with no offset.
                    oneDayDate = AndUtils.getNormalizedDate(new Date(), timeZone);
                    Date lastDate = AndUtils.getNormalizedDate(lastSelectedDate, timeZone);
                    beginSelectedDate = AndUtils.getDateOffsetDay(lastDate, 0, timeZone);
                }
                else
                {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            case WEEKLY:
                if (lastSelectedDate != null)
                {
                    Date lastDate = AndUtils.getNormalizedWeek(lastSelectedDate, timeZone);
                    // 42 days is six weeks, so slot 6 (the default dateIndex) is the week
                    // getNormalizedWeek returns for lastSelectedDate, and slots 0..5 are the six
                    // weeks before it.
                    beginSelectedDate = AndUtils.getDateOffsetDay(lastDate, -42, timeZone);
                }
                else
                {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            case MONTHLY:
                if (lastSelectedDate != null)
                {
                    Date lastDate = AndUtils.getNormalizedMonth(lastSelectedDate, timeZone);
                    // Six months back gives seven monthly slots, with slot 6 on lastSelectedDate's
                    // normalized month.
                    beginSelectedDate = AndUtils.getDateOffsetMonth(lastDate, -6, timeZone);
                }
                else
                {
                    beginSelectedDate = lastSelectedDate;
                }
                break;

        }
    }

    protected void updateTextViews()
    {
    }

    protected void updateRenderer()
    {
    }

    protected void updateDataset()
    {
    }

    protected void updateGraphView()
    {
    }

    protected void updateGraphButtons()
    {

    }

    /**
     * Writes the label for the selected slot to the left text view; in CURRENT_DAY no branch runs,
     * so the label is cleared to an empty string.
     */
    protected void updateGraphTextViews()
    {
        // not for current_day
        String dateString = "";
        // The default dateIndex of 6 selects the slot that updateDate() aligned with
        // lastSelectedDate.
        int i = dateIndex;

        if (state == State.DAILY)
        {
            SimpleDateFormat formatter = new SimpleDateFormat("d/MMM", getAPPLocale());
            formatter.setTimeZone(timeZone);
            Date date = AndUtils.getDateOffsetDay(lastSelectedDate, 0, timeZone);

            dateString = formatter.format(date);
        }
        else if (state == State.WEEKLY)
        {
            Date date = AndUtils.getDateOffsetDay(beginSelectedDate, i * 7, timeZone);
            Date lastDay = AndUtils.getDateOffsetDay(beginSelectedDate, i * 7 + 6, timeZone);

            SimpleDateFormat lastDateFormatter = new SimpleDateFormat("dd", getAPPLocale());
            lastDateFormatter.setTimeZone(timeZone);
            String lastDateString = lastDateFormatter.format(lastDay);

            // Same literal-digit trick as the date buttons, with a space instead of a line break.
            String newFormatString = String.format("dd-%s MMM", lastDateString);

            SimpleDateFormat dateFormatter = new SimpleDateFormat(newFormatString, getAPPLocale());
            dateFormatter.setTimeZone(timeZone);
            dateString = dateFormatter.format(date);
        }
        else if (state == State.MONTHLY)
        {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM", getAPPLocale());
            formatter.setTimeZone(timeZone);
            Date date = AndUtils.getDateOffsetMonth(beginSelectedDate, i, timeZone);
            dateString = formatter.format(date);
        }

        graphLeftTextView.setText(dateString);
    }

    protected void updatePopUpDataset()
    {
    }

    protected void updatePopUpRenderer()
    {
    }

    protected void updatePopUpGraphView()
    {
    }

    /**
     * The null check guards calls made before setUpPopUpGraphButtons(). Both arrows are hidden
     * first and shown again only in CURRENT_DAY, according to the record position.
     */
    protected void updatePopUpGraphButtons()
    {
        if (popUpGraphLeftButton != null && popUpGraphRightButton != null)
        {
            popUpGraphLeftButton.setVisibility(View.INVISIBLE);
            popUpGraphRightButton.setVisibility(View.INVISIBLE);

            if (state == State.CURRENT_DAY)
            {
                if (currentDayIndex > 0)
                    popUpGraphLeftButton.setVisibility(View.VISIBLE);

                if ((currentDayIndex + 1) < noOfCurrentDayRecords)
                    popUpGraphRightButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs only once oneDayDate and beginSelectedDate are set. updateDate() comes first so every
     * later step formats the recomputed range, and each dataset is updated before its renderer and
     * its graph view.
     */
    protected void update()
    {
        if (oneDayDate != null && beginSelectedDate != null)
        {
            updateDate();
            updateButtons();
            updateScdeButtons();
            updateDateButtons();
            updateTextViews();
            updateDataset();
            updateRenderer();
            updateGraphView();
            updateGraphTextViews();
            updatePopUpDataset();
            updatePopUpRenderer();
            updatePopUpGraphView();
            updatePopUpGraphButtons();
            updateHeartRateButton();
            updateMapButton();
            updateTitle();
        }
    }

    /**
     * Grows the graph vertically from zero to full height over 800 ms, about a line at 80% of its
     * height; the width scale stays at 1. The view is hidden while the animation is attached and
     * then shown, and fillAfter keeps the final scale.
     */
    protected void graphStartAnimation(GraphicalView gv)
    {
        gv.setVisibility(View.INVISIBLE);

        AnimationSet set = new AnimationSet(true);

        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.8f);
        animation.setFillAfter(true);
        set.addAnimation(animation);
        set.setDuration(800);

        gv.setAnimation(set);

        gv.setVisibility(View.VISIBLE);
    }

    protected void popUpGraphOnDaily(Date onDate, int onIndex)
    {

    }

    /**
     * Uses the same visibility rule as updatePopUpGraphButtons.
     */
    protected void updateGraphButtonsOnDaily()
    {
        if (popUpGraphLeftButton != null && popUpGraphRightButton != null)
        {
            popUpGraphLeftButton.setVisibility(View.INVISIBLE);
            popUpGraphRightButton.setVisibility(View.INVISIBLE);

            if (state == State.CURRENT_DAY)
            {
                if (currentDayIndex > 0)
                    popUpGraphLeftButton.setVisibility(View.VISIBLE);

                if ((currentDayIndex + 1) < noOfCurrentDayRecords)
                    popUpGraphRightButton.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setLastDateToOneDayDate()
    {
    }

    protected void setupRadioButton()
    {
    }

    protected void setUpCrackerElements()
    {
    }

    protected void showCrackerElements(Boolean show)
    {
    }

    protected void updateCrackerElements()
    {
    }

    protected void updateCrackerElements(Date onDate)
    {
    }

    /**
     * Sends the file from dumpScreen() as the stream of an image ACTION_SEND intent through a
     * chooser. Any exception is printed and swallowed, so a failure shows nothing to the user.
     */
    @Override
    protected void sendEmail()
    {
        try
        {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("image/*");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "a screen capture");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi~");
            Uri uri = Uri.fromFile(dumpScreen());
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(emailIntent, this.getResources().getText(R.string.send_mail) + ""));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void updateHeartRateButton()
    {
    }

    protected void updateMapButton()
    {
    }

    /**
     * Captures the scroll view's first child at its full size, not just the visible part, as an
     * RGB_565 bitmap. It saves the bitmap as a JPEG at quality 100 under the name screen_dump and
     * returns that path even when writing fails.
     */
    @Override
    protected File dumpScreen()
    {
        File picPath;

        ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
        int width = scroll.getChildAt(0).getWidth();
        int height = scroll.getChildAt(0).getHeight();
        ViewGroup.LayoutParams la = scroll.getLayoutParams();
        // Laying the scroll view out at the content's size lets draw() render the whole content
        // into the bitmap.
        scroll.layout(0, 0, width, height);

        // create bitmap consists of the view
        Bitmap captureBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(captureBmp);
        scroll.draw(canvas);

        // restore the layout params
        scroll.setLayoutParams(la);

        // save image to external storage
        String fileName = "screen_dump";
        picPath = AndUtils.getPictureExternalPathByString(context, fileName);

        // Any earlier capture is deleted before the new one is written.
        if (picPath.exists())
        {
            picPath.delete();
        }

        if (captureBmp != null)
        {
            // save the bitmap as a JPEG file
            try
            {
                // Errors on write are printed and ignored, so the returned file may be missing or
                // partial.
                OutputStream fout = new FileOutputStream(picPath);
                captureBmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.flush();
                fout.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return picPath;
    }

    // share button
    private Button.OnClickListener shareButtonClickListener = new Button.OnClickListener()
    {
        // The share button only triggers sendEmail().
        @Override
        public void onClick(View v)
        {
            DLog.e(TAG, "share button on click");
            sendEmail();
        }
    };

    public View.OnClickListener selectButtonClickListener = new Button.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Forwards to the listener's onShowMenu(); with no listener set the click does
            // nothing.
            if (listener != null)
            {
                listener.onShowMenu();
            }
        }
    };
}
