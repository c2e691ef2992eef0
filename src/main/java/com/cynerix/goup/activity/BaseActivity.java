/*
 * Backs a chart screen that switches between a single-day view and daily, weekly and monthly
 * ranges, and shares its state and button wiring with subclasses that draw the charts. setUp()
 * finds the views, tags and wires the buttons, and then calls empty hooks that subclasses fill to
 * build a main chart and a pop-up chart. Every click changes the mode, the highlighted date button
 * or the range end, and then calls update(). update() first derives beginSelectedDate from
 * lastSelectedDate and then refreshes the buttons and calls the update hooks in a fixed order.
 * setUp() must run before any click or update(), because the button lists and layouts are empty or
 * null until then.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BaseActivity extends Activity {
    /**
     * The constant order matters: group button tags 0 to 3 are turned into a State by index, and
     * updateButtons() picks the highlighted button by ordinal().
     */
    public enum State {
        CURRENT_DAY,
        DAILY,
        WEEKLY,
        MONTHLY
    }
    protected Context context;
    protected XYMultipleSeriesDataset dataset;
    protected XYMultipleSeriesDataset popUpDataset;
    protected XYMultipleSeriesRenderer renderer;
    protected XYMultipleSeriesRenderer popUpRenderer;
    protected State state = State.CURRENT_DAY;
    /**
     * Anchor of the shown range. Outside CURRENT_DAY, updateDate() recomputes beginSelectedDate
     * from this field, so it decides which range is shown.
     */
    protected Date beginSelectedDate;
    protected Date lastSelectedDate;
    protected View graphLayout;
    protected GraphicalView graphView;
    protected View popUpGraphLayout;
    protected GraphicalView popUpGraphView;
    protected Button graphLeftButton;
    protected Button graphRightButton;
    /**
     * Day shown in CURRENT_DAY mode and as the label of the first group button; when null, that
     * button reads "Nil".
     */
    protected Date oneDayDate;
    protected int xUnit;
    protected List<Button> buttons = new ArrayList<Button>();
    protected List<Button> dateButtons = new ArrayList<Button>();
    protected List<Button> tabButtons = new ArrayList<Button>();
    protected View dateButtonLayout;
    
    /**
     * Indexes tabButtons, so it must stay within 0 to 3; tab buttons are tagged here but get no
     * click listener.
     */
    protected int tabIndex = 0;
    
    /**
     * Indexes the seven dateButtons, so it must stay within 0 to 6; the default 6 highlights the
     * last button.
     */
    protected int dateIndex = 6;
    protected int currentDayIndex = 0;
    protected List<Float> values = new ArrayList<Float>();
    protected List<Float> popUpValues = new ArrayList<Float>();
    
    
    /**
     * Read from Session once, when the activity object is created.
     */
    protected TimeZone timeZone = Session.getInstance().appTimeZone;
    
    
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is a State ordinal, so tag 2 selects WEEKLY.
            final int tag = (Integer) v.getTag();
            state = State.values()[tag];
            update();
        }
    };
    
    private View.OnClickListener dateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only changes which date button is highlighted; the range stays the same.
            final int tag = (Integer) v.getTag();
            dateIndex = tag;
            update();
        }
    };
    
    // The tag of a graph button is the direction to move the selected range (-1 or 1)
    private View.OnClickListener graphButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int tag = (Integer) v.getTag();
            // CURRENT_DAY has no case here, so the arrows move nothing in that mode, but update()
            // still runs. Because update() recomputes beginSelectedDate from lastSelectedDate, the
            // shift of lastSelectedDate is what moves the range. In WEEKLY a left tap (-1) moves
            // it back 7 days.
            switch (state) {
                case DAILY:
                    beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, tag, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, tag, timeZone);
                    break;
                case WEEKLY:
                    beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, tag * 7, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, tag * 7, timeZone);
                    break;
                case MONTHLY:
                    beginSelectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, tag, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetMonth(lastSelectedDate, tag, timeZone);
                    break;
            }
            update();
        }
    };
    
    
    /* 
     * Set up functions
     */
    protected void setUpDate(Date date) {
        // beginSelectedDate set here is replaced by updateDate() on the first update() in any
        // mode.
        oneDayDate = AndUtils.getNormalizedDate(date, timeZone);
        lastSelectedDate = AndUtils.getNormalizedDate(new Date(), timeZone);
        beginSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, -7, timeZone);
    }
    
    protected void setUpButtons() {
        final Button button0 = (Button) findViewById(R.id.groupButton0);
        final Button button1 = (Button) findViewById(R.id.groupButton1);
        final Button button2 = (Button) findViewById(R.id.groupButton2);
        final Button button3 = (Button) findViewById(R.id.groupButton3);
        
        button0.setTag(0);
        button1.setTag(1);
        button2.setTag(2);
        button3.setTag(3);
        
        button0.setOnClickListener(buttonClickListener);
        button1.setOnClickListener(buttonClickListener);
        button2.setOnClickListener(buttonClickListener);
        button3.setOnClickListener(buttonClickListener);
        
        // The order in which the buttons are added must match the State order, because
        // updateButtons() looks them up by state.ordinal().
        buttons.add(button0);
        buttons.add(button1);
        buttons.add(button2);
        buttons.add(button3);
        
        
        final Button tabButton0 = (Button) findViewById(R.id.tabButton0);
        final Button tabButton1 = (Button) findViewById(R.id.tabButton1);
        final Button tabButton2 = (Button) findViewById(R.id.tabButton2);
        final Button tabButton3 = (Button) findViewById(R.id.tabButton3);
        
        tabButton0.setTag(0);
        tabButton1.setTag(1);
        tabButton2.setTag(2);
        tabButton3.setTag(3);
        
        tabButtons.add(tabButton0);
        tabButtons.add(tabButton1);
        tabButtons.add(tabButton2);
        tabButtons.add(tabButton3);
    }
    
    protected void setUpDateButtons() {
        // Seven date buttons, one for each slot of the range built by updateDate().
        final Button button0 = (Button) findViewById(R.id.dateButton0);
        final Button button1 = (Button) findViewById(R.id.dateButton1);
        final Button button2 = (Button) findViewById(R.id.dateButton2);
        final Button button3 = (Button) findViewById(R.id.dateButton3);
        final Button button4 = (Button) findViewById(R.id.dateButton4);
        final Button button5 = (Button) findViewById(R.id.dateButton5);
        final Button button6 = (Button) findViewById(R.id.dateButton6);
        
        button0.setTag(0);
        button1.setTag(1);
        button2.setTag(2);
        button3.setTag(3);
        button4.setTag(4);
        button5.setTag(5);
        button6.setTag(6);
        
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
    
    protected void setUpRenderer() {} // Override this function
    protected void setUpDataset() {} // Override this function
    
    protected void setUpGraphView() {
        graphLayout = findViewById(R.id.graphLayout);
    } 
    
    protected void setUpPopUpRenderer() {} // Override this function
    protected void setUpPopUpDataset() {} // Override this function
    
    protected void setUpPopUpGraphView() {
        popUpGraphLayout = findViewById(R.id.popUpGraphLayout);
    }
    
    protected void setUpGraphButtons() {
        graphLeftButton = (Button) findViewById(R.id.graphLeftButton);
        graphRightButton = (Button) findViewById(R.id.graphRightButton);
        
        // The tags are multiplied by the step of the current mode: one day, seven days or one
        // month.
        graphLeftButton.setTag(-1);
        graphRightButton.setTag(1);
        
        graphLeftButton.setOnClickListener(graphButtonClickListener);
        graphRightButton.setOnClickListener(graphButtonClickListener);
    }
    
    protected void setUpGraphTextViews() {} // Override this function
    
    protected void setUpTextViews() {} // Override this function
    
    protected void setUp() {
        // setUpDate() runs before the view hooks so the dates exist when later steps use them;
        // each hook pair sets up the renderer before the dataset and the graph view.
        context = this;
        setUpDate(SleepManager.getInstance().getLastDate());
        
        // Set up method that should be called
        setUpButtons();
        setUpDateButtons();
        setUpTextViews();
        setUpRenderer();
        setUpDataset();
        setUpGraphView();
        setUpGraphButtons();
        setUpPopUpRenderer();
        setUpPopUpDataset();
        setUpPopUpGraphView();
    }
    
    
    /* 
     * Update functions that should be called when update
     */
    protected void updateButtons() {
        for (Button button : buttons) {
            button.setSelected(false);
        }
        // Deselect everything first so exactly one group button and one tab stay highlighted.
        buttons.get(state.ordinal()).setSelected(true);
        
        final Button currentDateButton = buttons.get(0);
        if (oneDayDate != null) {
            // Gives labels such as "05-Mar"; Locale.US keeps month names in English whatever the
            // device language.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM", Locale.US);
            currentDateButton.setText(dateFormat.format(oneDayDate));   
        } else {
            currentDateButton.setText("Nil");
        }
        
        for (Button button : tabButtons) {
            button.setSelected(false);
        }
        tabButtons.get(tabIndex).setSelected(true);
    }
    
    protected void updateDateButtons() {
        for (Button button : dateButtons) {
            button.setSelected(false);
        }
        dateButtons.get(dateIndex).setSelected(true);
        
        if (state == State.CURRENT_DAY) {
            // INVISIBLE rather than GONE keeps the row's space, so the chart does not jump when
            // the mode changes.
            dateButtonLayout.setVisibility(View.INVISIBLE);
        } else {
            dateButtonLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < dateButtons.size(); i++) {
                final String format;
                SimpleDateFormat dateFormat;
                Date date;
                String dateString = "";
                
                final Button button = dateButtons.get(i);
                // Button i shows beginSelectedDate plus i days as day/month over the weekday name.
                // This branch reads the time zone from Session again instead of using the field.
                if (state == State.DAILY) {
                    final TimeZone timeZone = Session.getInstance().appTimeZone;
                    format = "d/MMM\nE";
                    dateFormat = new SimpleDateFormat(format, Locale.US);
                    date = AndUtils.getDateOffsetDay(beginSelectedDate, i, timeZone);
                    dateString = dateFormat.format(date);
                    
                    // Diagnostic logging of unit conversions for a 17-pixel size; it does not
                    // affect the button.
                    DLog.e("", "px size:" + AndUtils.convertPixelsToDp(17, this));
                    DLog.e("", "sp size:" + AndUtils.convertPixelsToSp(17, this));
                    DLog.e("", "px size:" + AndUtils.convertDpToPixels(AndUtils.convertPixelsToDp(17, this), this));
                    button.setTextSize(AndUtils.convertSpToPixels(8, this));
                    DLog.e("", "text size:" + button.getTextSize());
                    
                } else if (state == State.WEEKLY) {
                    // Week i covers beginSelectedDate plus 7i through plus 7i+6 days.
                    final Date date1 = AndUtils.getDateOffsetDay(beginSelectedDate, i * 7, timeZone);
                    final Date date2 = AndUtils.getDateOffsetDay(beginSelectedDate, i * 7 + 6, timeZone);
                    
                    dateFormat = new SimpleDateFormat("dd", Locale.US);
                    String dd1 = dateFormat.format(date2);
                    // The end day is put into the pattern as literal digits, which
                    // SimpleDateFormat copies through. Example: a week from Mar 1 to Mar 7 gives
                    // the pattern "dd-07\nMMM", so the label is "01-07" over "Mar".
                    String myFormat = String.format("dd-%s\nMMM", dd1);
                    dateFormat = new SimpleDateFormat(myFormat, Locale.US);
                    dateString = dateFormat.format(date1);
                    button.setTextSize(AndUtils.convertDpToPixels(8, this));
                    
                } else if (state == State.MONTHLY) {
                    format = "MMM";
                    dateFormat = new SimpleDateFormat(format, Locale.US);
                    
                    // Button i shows the abbreviated month name of beginSelectedDate plus i
                    // months.
                    date = AndUtils.getDateOffsetMonth(beginSelectedDate, i, timeZone);
                    dateString = dateFormat.format(date);
                    button.setTextSize(AndUtils.convertDpToPixels(10, this));
                }
                button.setText(dateString);
            }
        }
    }
    
    /**
     * Sets beginSelectedDate so that the seven date buttons end at lastSelectedDate. If
     * lastSelectedDate is null, the begin date becomes null as well.
     */
    protected void updateDate() {
        switch (state) {
            case CURRENT_DAY:
                beginSelectedDate = oneDayDate;
                break;
            case DAILY:
                if (lastSelectedDate != null) {
                    final Date lastDate = AndUtils.getNormalizedDate(lastSelectedDate, timeZone);
                    // Minus 6 days gives seven days including the last one: a last date of Mar 10
                    // starts the range on Mar 4.
                    beginSelectedDate = AndUtils.getDateOffsetDay(lastDate, -6, timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            case WEEKLY:
                if (lastSelectedDate != null) {
                    final Date lastDate = AndUtils.getNormalizedDate(lastSelectedDate, timeZone);
                    // Seven weeks span 49 days, so starting 48 days back makes week 6 end exactly
                    // on the last date (begin plus 42 through begin plus 48).
                    beginSelectedDate = AndUtils.getDateOffsetDay(lastDate, -48, timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            case MONTHLY:
                if (lastSelectedDate != null) {
                    // The month is normalized first, so the seven months run from six months
                    // before lastSelectedDate's month up to that month.
                    final Date lastDate = AndUtils.getNormalizedMonth(lastSelectedDate, timeZone);
                    beginSelectedDate = AndUtils.getDateOffsetMonth(lastDate, -6, timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
        }
    }
    
    protected void updateTextViews() {} // Override this function
    
    protected void updateRenderer() {} // Override this function
    protected void updateDataset() {} // Override this function
    protected void updateGraphView() {} // Override this function
    
    protected void updateGraphButtons() {} // Override this function
    protected void updateGraphTextViews() {} // Override this function
    
    protected void updatePopUpDataset() {} // Override this function
    protected void updatePopUpRenderer() {} // Override this function
    protected void updatePopUpGraphView() {} // Override this function
    
    protected void update() {
        // Runs first so every later step sees the new range. Unlike setUp(), the dataset is
        // refreshed before the renderer.
        updateDate();
        
        // Update method that should be called
        updateButtons();
        updateDateButtons();
        updateTextViews();
        updateDataset();
        updateRenderer();
        updateGraphView();
        updatePopUpDataset();
        updatePopUpRenderer();
        updatePopUpGraphView();
    }
    
}
