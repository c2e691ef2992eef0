/*
 * Shows a seven-bar chart of run values for consecutive days, weeks or calendar months, with a row
 * of seven date buttons and two summary labels. onCreateView reads the arguments into a period
 * kind, an anchor date and a selected index, and derives the window's first period from that date.
 * It then builds the achartengine renderer, dataset and bar view once. update(), which also runs
 * on every resume, reloads the values from RunManager, converts them to speed and/or miles,
 * rescales the chart, relabels the buttons and fills the labels. beginSelectedDate, state,
 * dateIndex and values are shared by every update step, so the values must be loaded before the
 * renderer and text steps read them.
 */
package com.cynerix.goup.fragment.graph;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.BaseV4Fragment;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DailyExerciseFragment extends BaseV4Fragment{
    /**
     * Number of series built by setUpDataset and updateDataset; both loops make one CategorySeries
     * per count, so the chart holds a single bar series.
     */
    private static final int SERIES_NR = 1;
    private static final String TAG = "DailyExerciseFragment";
    
    /**
     * The period each bar covers; it chooses the RunManager query, the date arithmetic and the
     * label format in every update step.
     */
    public enum State {DAILY,WEEKLY,MONTHLY};
    
    protected Button graphRightButton;
    protected Button graphLeftButton;
    protected TextView graphLeftTextView;
    protected TextView graphRightTextView;
    protected XYMultipleSeriesRenderer renderer;
    protected XYMultipleSeriesDataset dataset;
    protected GraphicalView graphView;
    /**
     * Start of the first of the seven periods on screen; updateDate recomputes it from
     * lastSelectedDate, and every query and label counts forward from it.
     */
    protected Date beginSelectedDate;
    public State state = State.DAILY;
    /**
     * The seven chart values for the current window. updateDataset replaces them and converts them
     * in place; updateRenderer then reads them for the y range and updateTextViews for the
     * right-hand label.
     */
    protected List<Float>  values = new ArrayList<Float>();
    private View graphLayout;
    protected TextView dateTextView;
    protected List<Button> dateButtons;
    /**
     * Anchor date taken from the arguments, or today normalized in the session time zone when
     * there are none.
     */
    protected Date date;
     /**
      * Index 0–6 of the selected date button; it indexes both dateButtons and values.
      */
     private int dateIndex;
    private Settings.DistanceUnit distanceUnit;
    protected Date lastSelectedDate;
    /**
     * True shows pace values; false converts them to speed in updateDataset, and the right-hand
     * label then shows speed or distance.
     */
    private Boolean isPace = true;
    private int pageIndex;
    
    
    /**
     * The arrow buttons carry -1 or +1 as their tag. The window is not moved here; the offset is
     * handed to the listener, so with no listener set the arrows do nothing.
     */
    private View.OnClickListener graphButtonClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            if(null != DailyExerciseFragment.this.listener){
                int offset = (Integer)v.getTag();
                DLog.e(TAG, offset + ">>>>>>>>>>>>>>");
                DailyExerciseFragment.this.listener.onShift(offset);
            }
        }
    };

    private View.OnClickListener graphShiftClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            int offset = (Integer)v.getTag();
            Date today = new Date();
            DLog.e(TAG, "graphButtonClickListener, offset:" + offset);
            DLog.e(TAG, "graphButtonClickListener, today:" + today);
            DLog.e(TAG, "graphButtonClickListener, lastSelectedDate:" + lastSelectedDate);
            DLog.e(TAG, "graphButtonClickListener, lastSelectedDate - today:" + (lastSelectedDate.getTime() - today.getTime()));
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy",getAPPLocale());
            dateFormatter.setTimeZone(DailyExerciseFragment.this.timeZone);
            int yearOfNow = Integer.parseInt(dateFormatter.format(today));

            int yearOfLast = Integer.parseInt(dateFormatter.format(lastSelectedDate));
            dateFormatter = new SimpleDateFormat("MM",getAPPLocale());
            dateFormatter.setTimeZone(DailyExerciseFragment.this.timeZone);
            int monthOfNow = Integer.parseInt(dateFormatter.format(today));

            int monthOfLast = Integer.parseInt(dateFormatter.format(lastSelectedDate));
            dateFormatter = new SimpleDateFormat("dd",getAPPLocale());
            dateFormatter.setTimeZone(DailyExerciseFragment.this.timeZone);
            int dateOfNow = Integer.parseInt(dateFormatter.format(today));

            int dateOfLast = Integer.parseInt(dateFormatter.format(lastSelectedDate));
            // Shifting forward stops once the selection has reached today
            switch (state) {
            case DAILY:
                if (offset == 1 && yearOfLast >= yearOfNow && monthOfLast >= monthOfNow && dateOfLast >= dateOfNow) {
                    return;
                }
                beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, offset,timeZone);
                lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, offset,timeZone);
                break;
            case WEEKLY:
                if (offset == 1) {
                    DLog.e(TAG, "graphButtonClickListener, yearOfNow:" + yearOfNow + ", monthOfNow:" + monthOfNow + ", dateOfNow:" + dateOfNow);
                    DLog.e(TAG, "graphButtonClickListener, yearOfLast:" + yearOfLast + ", monthOfLast:" + monthOfLast + ", dateOfLast" + dateOfLast);
                    if (yearOfLast >= yearOfNow && monthOfLast >= monthOfNow && dateOfLast >= dateOfNow) {
                        return;
                    }
                }
                beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, offset * 7,timeZone);
                lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, offset * 7,timeZone);
                break;
            case MONTHLY:
                if (offset == 1 && yearOfLast >= yearOfNow && monthOfLast >= monthOfNow) {
                    return;
                }
                beginSelectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, offset,timeZone);
                lastSelectedDate = AndUtils.getDateOffsetMonth(lastSelectedDate, offset,timeZone);
                break;
            }
            
            update();
        }
    };
    
    /**
     * The tag is the button's position 0–6 from setUpButtons; storing it and running update moves
     * the highlight and points the labels at that period.
     */
    private View.OnClickListener dateButtonClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            
            int tag = (Integer)v.getTag();
            if (dateIndex == tag && state == State.DAILY) {
                DLog.e("", "is equal on date button");
            }
            dateIndex = tag;
            update();
        }
    };
    
    // beginSelectedDate is the start of the first of the seven periods shown, ending at lastSelectedDate
    protected void updateDate()
    {
    
            // Derives the window start from lastSelectedDate; in every case a null
            // lastSelectedDate passes through as a null beginSelectedDate.
            switch (state) {
            case DAILY:
                if (lastSelectedDate != null) {
                    // In the daily view the start is the anchor day itself, so the buttons show
                    // that day and the six days after it.
                    Date lastDate = AndUtils.getNormalizedDate(lastSelectedDate,timeZone);
                    beginSelectedDate = lastDate;
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            case WEEKLY:
                if (lastSelectedDate != null) {
                    Date lastDate = AndUtils.getNormalizedWeek(lastSelectedDate,timeZone);
                    // Normalizes to the week's start, then goes back 6 × 7 = 42 days, so the
                    // seventh of the seven weeks is the one holding lastSelectedDate.
                    beginSelectedDate = AndUtils.getDateOffsetDay(lastDate, -6 * 7,timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            case MONTHLY:
                if (lastSelectedDate != null) {
                    Date lastDate = AndUtils.getNormalizedMonth(lastSelectedDate,timeZone);
                    // Normalizes to the month's start and goes back six months; an anchor in July
                    // gives January, so the buttons run January to July.
                    beginSelectedDate = AndUtils.getDateOffsetMonth(lastDate, -6,timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
    
            }
    
    }
    
    /**
     * Resets the fields to defaults and then lets the arguments override them. It must run before
     * the other setUp steps, because updateDate and every later step read the state and dates set
     * here.
     */
    private void setUpVariables(){
        pageIndex = 0;
        date = AndUtils.getNormalizedDate(new Date(), Session.getInstance().appTimeZone);
        state = State.DAILY;
        values = new ArrayList<Float>();
        dateIndex = 0;
        Bundle arg = getArguments();
        // When a bundle is given, all four keys are read from it; getBoolean yields false for a
        // missing "isPace", and state and date come from getSerializable with no fallback.
        if (arg != null) {
            dateIndex = arg.getInt("dateIndex");
            state = (State) arg.getSerializable("state");
            date = (Date) arg.getSerializable("date");
            isPace = (Boolean) (arg.getBoolean("isPace"));
        }
         // The window ends at the anchor date; the updateDate call below derives the window start
         // from it.
         lastSelectedDate = date;
        
        Settings settings = Session.getInstance().settings;
        // KM is the fallback when the session holds no settings.
        distanceUnit = Settings.DistanceUnit.KM;
        if(null != settings) {
            distanceUnit = settings.distanceUnit;
        }
        this.updateDate();
        
    }
    
    private void setUpTextViews(){
        graphLeftTextView = (TextView)findViewById(R.id.graphLeftTextView);
        graphRightTextView = (TextView)findViewById(R.id.graphRightTextView);
    }
    
    private void setUpButtons(){
        graphLeftButton = (Button)findViewById(R.id.graphLeftButton);
        graphRightButton = (Button)findViewById(R.id.graphRightButton);
        // The arrows' tags are the shift offsets that graphButtonClickListener passes to the
        // listener.
        graphLeftButton.setTag(-1);
        graphRightButton.setTag(1);
        graphLeftButton.setOnClickListener(graphButtonClickListener);
        graphRightButton.setOnClickListener(graphButtonClickListener);            
        
        Button dateButton0 = (Button)findViewById(R.id.dateButton0);
        Button dateButton1 = (Button)findViewById(R.id.dateButton1);
        Button dateButton2 = (Button)findViewById(R.id.dateButton2);
        Button dateButton3 = (Button)findViewById(R.id.dateButton3);
        Button dateButton4 = (Button)findViewById(R.id.dateButton4);
        Button dateButton5 = (Button)findViewById(R.id.dateButton5);
        Button dateButton6 = (Button)findViewById(R.id.dateButton6);
        
        // Each date button's tag is its position, which dateButtonClickListener copies into
        // dateIndex.
        dateButton0.setTag(0);
        dateButton1.setTag(1);
        dateButton2.setTag(2);
        dateButton3.setTag(3);
        dateButton4.setTag(4);
        dateButton5.setTag(5);
        dateButton6.setTag(6);
        
        // The list is filled in tag order, so dateButtons.get(dateIndex) in updateButtons is the
        // button whose tag equals dateIndex.
        dateButtons = new ArrayList<Button>();
        dateButton0.setOnClickListener(dateButtonClickListener);
        dateButton1.setOnClickListener(dateButtonClickListener);
        dateButton2.setOnClickListener(dateButtonClickListener);
        dateButton3.setOnClickListener(dateButtonClickListener);
        dateButton4.setOnClickListener(dateButtonClickListener);
        dateButton5.setOnClickListener(dateButtonClickListener);
        dateButton6.setOnClickListener(dateButtonClickListener);
        dateButtons.add(dateButton0);
        dateButtons.add(dateButton1);
        dateButtons.add(dateButton2);
        dateButtons.add(dateButton3);
        dateButtons.add(dateButton4);
        dateButtons.add(dateButton5);
        dateButtons.add(dateButton6);
        
    }
    
    
    
    
    /**
     * Sets the chart's look once. The data range set here is a placeholder that updateRenderer
     * replaces on each update.
     */
    protected void setUpRenderer(){
        renderer = new XYMultipleSeriesRenderer();
        
        float x = AndUtils.convertDpToPixels(60.75f,context);
        float bottom = AndUtils.convertDpToPixels(0,context);
        
        DLog.e("", "x:"+  x  + " bottom:" +  bottom  );
        float top = AndUtils.convertDpToPixels(33,context);
        // achartengine margins run top, left, bottom, right, giving 33dp above the plot, 60.75dp
        // on the left for the y labels, and none below or to the right.
        renderer .setMargins(new int[]{(int)top,(int)x, (int)bottom, 0});
       
        
        
        
            // The single series renderer matches SERIES_NR; its plain colour applies until
            // updateRenderer turns on the gradient.
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(Color.parseColor("#0396ff"));

                renderer.addSeriesRenderer(r);

            
        
        renderer.setChartTitle("");
        
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.addXTextLabel(0.0, "13:33");
       DisplayMetrics metrics = context.getResources().getDisplayMetrics();
       // 14sp is converted to pixels with the device's display metrics before being passed as the
       // label text size.
       float val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
       renderer.setLabelsTextSize(val);

        renderer.setBarSpacing(0.2);
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setShowGrid(true);
        renderer.setGridColor(Color.GRAY);
        renderer.addYTextLabel(0.0, "");
       
        // Zero automatic x labels, so the axis shows no numeric captions; the date buttons name
        // the periods instead.
        renderer.setXLabels(0);
        
        // Placeholder range; updateRenderer sets x to 0.5–7.5 and y from the data.
        renderer.setRange(new double[] {0, 100, 0, 100});
        renderer.setZoomEnabled(false,false);
        renderer.setPanEnabled(false, false);
        renderer.setShowLegend(false);
        renderer.setYAxisColor(Color.TRANSPARENT);
        renderer.setYLabelsColor(0,Color.parseColor("#0c4977"));
        float padding = AndUtils.convertDpToPixels(20,context);
        renderer.setYLabelsPadding(padding);
      
        // Alpha 0 makes the margins fully transparent, matching the transparent background set
        // above.
        renderer.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));
        renderer.setInScroll(true);
        
    }
    
    /**
     * Starts with one series holding a single zero, so the chart view has a dataset to draw before
     * updateDataset loads real values.
     */
    protected void setUpDataset(){
        dataset = new XYMultipleSeriesDataset();
        for(int i=0;i<SERIES_NR;i++)
        {
            CategorySeries series = new CategorySeries("");
            for(int k=0;k<1;k++)
            {
                series.add(0);
                
            }
            dataset.addSeries(series.toXYSeries());
        }
    }
    
    /**
     * Must run after setUpRenderer and setUpDataset. The chart view is built around those two
     * objects; later updates change them in place and repaint rather than making a new view.
     */
    protected void setUpGraphView(){
        RelativeLayout graphContentLayout = (RelativeLayout) findViewById(R.id.graphContentLayout); 
        // STACKED with a single series draws plain bars.
        graphView = ChartFactory.getBarChartView(context, dataset, renderer, BarChart.Type.STACKED);
        graphContentLayout.addView(graphView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Loads seven values from beginSelectedDate and rebuilds the dataset; it runs first in update
     * because the renderer and text steps read values.
     */
    protected void updateDataset(){
        Settings settings = Session.getInstance().settings;
        // The unit is read fresh on each update, so a settings change shows on the next refresh;
        // it falls back to KM.
        Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
        if(null != settings) {
            distanceUnit = settings.distanceUnit;
        }
        // Each query asks for 7 periods starting at beginSelectedDate, one per date button.
        switch (state) {
        case DAILY:
            values = RunManager.getInstance().getDailyRunValues(beginSelectedDate, 7);
            
            break;
        case WEEKLY:
            values = RunManager.getInstance().getWeeklyRunValues(beginSelectedDate, 7);
            
            break;
        case MONTHLY:
            values = RunManager.getInstance().getMonthlyRunValues(beginSelectedDate, 7);

            break;

        }
        dataset.clear();
        // The speed conversion comes before the mile step, so in speed mode the mile step converts
        // a speed, and in pace mode it converts the raw pace.
        if (isPace == false) {
            for(int k = 0;k < values.size();k++){
                values.set(k, AndUtils.speedFromPace(values.get(k)));   
            }
        }
        if (distanceUnit == Settings.DistanceUnit.MILE) {

            if (isPace) {
                for (int k = 0; k < values.size(); k++) {
                    values.set(k, AndUtils.mileCovertToKm(values.get(k)));
                }
            } else {
                for (int k = 0; k < values.size(); k++) {
                    values.set(k, AndUtils.kmCovertToMile(values.get(k)));
                }
            }

        }
        
        // toXYSeries places the k-th value at x = k + 1, so the seven bars sit at x 1 to 7.
        for(int i=0;i<SERIES_NR;i++)
        {
            CategorySeries series = new CategorySeries("");
            for(int k=0;k<values.size();k++)
            {
                series.add(values.get(k));
            }
            dataset.addSeries(series.toXYSeries());
            // The daily view shows no bars
            if (state == State.DAILY) {
                // values itself is kept, so the y range and the right-hand label still use it
                // though nothing is drawn.
                dataset.clear();
            }
        }
        
    }
    
    /**
     * With an empty list nothing here runs, and the previous range and colours stay.
     */
    protected void updateRenderer(){
        if(values.size()>0){
            Float f = Collections.max(values);
            DLog.e("", "f:" + f);
            float max = f + 1;
            // x from 0.5 to 7.5 leaves half a unit either side of the bars at x 1–7. The y top is
            // the largest value plus one: a maximum of 4.2 gives a y range of 0–5.2.
            renderer.setRange(new double[] {0.5, 7.5, 0, max});
            SimpleSeriesRenderer ss = renderer.getSeriesRendererAt(0); 
            ss.setGradientEnabled(true);
            // The gradient spans y from 0 to the top of the range, so only a bar reaching the top
            // shows the full stop colour.
            ss.setGradientStart(0,Color.parseColor("#00CBFF"));
            ss.setGradientStop(max, Color.parseColor("#065DFF"));
            
            renderer.addSeriesRenderer(ss);
        }
    }
    
    /**
     * Fills the left label with the period named by dateIndex, and the right label with a pace,
     * speed or distance figure.
     */
    private void updateTextViews()
    {
        String dateString = "";
        int i = dateIndex;
        // The daily label always names beginSelectedDate itself; dateIndex is not used in this
        // branch.
        if (state == State.DAILY) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("d/MMM", getAPPLocale());
            dateFormatter.setTimeZone(timeZone);
            Date date = AndUtils.getDateOffsetDay(beginSelectedDate, 0,timeZone);
            dateString = dateFormatter.format(date);
            
        } else if (state == State.WEEKLY) {
            Date date = AndUtils.getDateOffsetDay(beginSelectedDate, i * 7,timeZone);
            Date lastDay =  AndUtils.getDateOffsetDay(beginSelectedDate, i * 7 + 6,timeZone);
            
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd", getAPPLocale());
            dateFormatter.setTimeZone(timeZone);
            String lastDateString = dateFormatter.format(lastDay);
            // The last day's number is embedded into the pattern as literal digits. A week from
            // the 3rd to the 9th gives the pattern "dd-09 MMM", which formats as "03-09" plus the
            // month of the week's start.
            String newFormatString = String.format("dd-%s MMM",lastDateString);
            dateFormatter = new SimpleDateFormat(newFormatString, getAPPLocale());
            dateFormatter.setTimeZone(timeZone);
            dateString = dateFormatter.format(date);

            
        } else if (state == State.MONTHLY) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM", getAPPLocale());
            dateFormatter.setTimeZone(timeZone);
            Date date = AndUtils.getDateOffsetMonth(beginSelectedDate, i,timeZone);
            dateString = dateFormatter.format(date);
        }
        graphLeftTextView.setText(dateString);
        RunInfo runInfo = null;
        
        
        float pace = 0;
        float speed = 0;
        int distance = 0;
        // RunInfo is fetched only when a window start exists; otherwise pace, speed and distance
        // stay 0.
        if(null != beginSelectedDate){
            
        if(state == State.MONTHLY){
            Date selectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, dateIndex,timeZone);
            runInfo  = RunManager.getInstance().getMonthlyRunInfo(selectedDate, 1) ;
        }else if(state == State.WEEKLY){
            int noOfDays = 7;
            Date selectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, dateIndex * noOfDays,timeZone);
            // The weekly figure comes from seven days starting at the selected week's first day,
            // queried through the daily lookup.
            runInfo  = RunManager.getInstance().getDailyRunInfo(selectedDate, noOfDays) ;
        }else if(state == State.DAILY){
            Date selectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, 0,timeZone);
            runInfo  = RunManager.getInstance().getDailyRunInfo1(selectedDate,1) ;
        }

        if(null != runInfo){
            speed = runInfo.speed;
            pace = runInfo.pace;
            distance = runInfo.distance;
        }
        }
        
        // A positive pace replaces the stored speed with 60 / pace: pace 6 gives 10 and pace 5
        // gives 12. With pace 0 the RunInfo speed stays.
        if (pace > 0) {
            speed = (1/(pace/60));
            
        }
        NumberFormat fmt = NumberFormat.getInstance(new Locale(Locale.getDefault().getDisplayLanguage()));
        fmt.setMaximumFractionDigits(2);
        fmt.setMinimumFractionDigits(2);
        // Two decimals rounded down, so 9.999 shows as 9.99.
        fmt.setRoundingMode(RoundingMode.FLOOR);
        
        if (state != State.DAILY) {

            // The selected bar's value is treated as hours and cast to whole seconds: 0.125
            // becomes 450. If dateIndex is past the end of values, the label keeps its previous
            // text.
            if (values != null && dateIndex < values.size()) {
                float hours = values.get(dateIndex);
                long timeInterval = (long) (hours *60 * 60);
                
                if (isPace) {
                    graphRightTextView.setText(getResources().getText(R.string.avg_pace) + ":" + 
                            AndUtils.stringFromTimeInterval(timeInterval)) ;

                } else {
                    // In speed mode the label shows the RunInfo-derived speed, not the chart
                    // value.
                    graphRightTextView.setText(getResources().getText(R.string.avg_speed) + ":" + 
                            fmt.format(speed));
                }
            }

        } else {
            // The daily branch reads the first value, the one for beginSelectedDate that the left
            // label names. Without pace it shows the whole-number distance from RunInfo.
            if (values != null && values.size() > 0) {
                float hours = values.get(0);
                long timeInterval = (long) (hours*60 * 60);
                if (isPace) {
                    graphRightTextView.setText(getResources().getText(R.string.avg_pace) + ":" + 
                            AndUtils.stringFromTimeInterval(timeInterval)) ;
                } else {
                    graphRightTextView.setText(getResources().getText(R.string.e2_distance) + ":" + 
                            distance);
                }
            }
        }
    }
    
    /**
     * Relabels the seven buttons for the current window and marks the one at dateIndex as
     * selected.
     */
    private void updateButtons(){
        

        // Every button's selection and visibility is reset before the one at dateIndex is marked.
        for (Button button : dateButtons) {
            button.setSelected(false);
            button.setVisibility(View.INVISIBLE);
        }
        dateButtons.get(dateIndex).setSelected(true);
        List<Date> dates = new ArrayList<Date>();
        for (int i = 0; i < dateButtons.size(); ++i) {
            String dateString = "";
            Button button = dateButtons.get(i);
            if (state == State.DAILY) {
                // A two-line label, with day/month above the weekday name, drawn at 11sp.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("d/MMM\nE", getAPPLocale());
                dateFormatter.setTimeZone(timeZone);
                Date date = AndUtils.getDateOffsetDay(beginSelectedDate, i,timeZone);
                dates.add(date);
                dateString = dateFormatter.format(date);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
            } else if (state == State.WEEKLY) {
                Date date = AndUtils.getDateOffsetDay(beginSelectedDate, i * 7,timeZone);
                Date lastDay =  AndUtils.getDateOffsetDay(beginSelectedDate, i * 7 + 6,timeZone);
                
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd", getAPPLocale());
                dateFormatter.setTimeZone(timeZone);
                String lastDateString = dateFormatter.format(lastDay);
                // The same week pattern as the left label, with a line break between the day range
                // and the month.
                String newFormatString = String.format("dd-%s\nMMM",lastDateString);
                dateFormatter = new SimpleDateFormat(newFormatString, getAPPLocale());
                dateFormatter.setTimeZone(timeZone);
                dateString = dateFormatter.format(date);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                
            } else if (state == State.MONTHLY) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM", getAPPLocale());
                dateFormatter.setTimeZone(timeZone);
                Date date = AndUtils.getDateOffsetMonth(beginSelectedDate, i,timeZone);
                dateString = dateFormatter.format(date);
                // Single-line month names get the larger 14sp size.
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            }
            button.setText(dateString);
        }
        
    }
    
    private void updateGraphView(){
        graphView.repaint();
    }
    
    protected void updateGraphTextViews(){
       
    }
    
    
    
    /**
     * Order matters: the dataset step fills values, then the view repaints, and the renderer,
     * buttons and texts read values and dateIndex. The dataset, renderer and views are created in
     * onCreateView, so this relies on that having run.
     */
    public void update(){
        
        updateDataset();
        updateGraphView();
        updateRenderer();
        updateButtons();
        updateTextViews();
    }
    
    /**
     * Receives the arrow offsets; it is the only thing the arrow buttons call.
     */
    private DailyExerciseFragmentListener listener;
    
    public void setListener(DailyExerciseFragmentListener listener){
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
         // Assigned first, because the setUp steps below need the inflated layout and the activity
         // context.
         view = inflater.inflate(R.layout.com_daily_exercise, container, false);
        
        context = getActivity();
        
        // Variables first, since the dates and state feed every later step; renderer and dataset
        // before the graph view that wraps them.
        setUpVariables();
        setUpButtons();
        setUpTextViews();
        setUpRenderer();
        setUpDataset();
        setUpGraphView();

        
            // The same five steps update() runs, here on the view just built.
            updateDataset();
            updateGraphView();
            updateRenderer();
            updateButtons();
            updateTextViews();
      
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes each time the fragment comes back, so runs saved while it was hidden appear;
        // on first show this repeats the update steps from onCreateView.
        update();
        
        
   }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    

 
}
