/*
 * Calibrates stride length from a recorded run. The screen lists recent runs; tapping one stores
 * that run's step count and duration, labels it a walk or a run by its speed, and opens a dialog
 * asking for the distance actually covered. The dialog's OK handler converts the distance into
 * centimetres per step. It then decides walk or run from the distance and duration, and opens
 * CalibrateResultFragment with both values. The item-click handler and the dialog handlers share
 * currentSteps, exerciseTime, state and dialogInput, and setUpBuilder must run before any dialog
 * is shown.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.adapter.RunListAdapter;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class CalibrateFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "CalibrateFragment";

    private AlertDialog.Builder builder;
    private EditText dialogInput;

    private ListView runListView;

    private Handler handler = new Handler();
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Replaced by the tapped run's step count; it is the stride divisor, and the code computes no
     * stride when it is zero or less.
     */
    private int currentSteps = 1;
    private InputMethodManager imm;
    private int selectedIndex = 0;
    /**
     * Treated as seconds: the OK handler divides it by 3600 to get hours.
     */
    private long exerciseTime = 0;
    private Settings.DistanceUnit distanceUnit;
    private static final int YES_NO = 0;
    private static final int WALK = 1;
    private static final int RUN = 2;
    /**
     * Static, so the walk-or-run choice is shared by every instance; onItemClick sets it before
     * each dialog.
     */
    private static int state = YES_NO;
    private List<RunInfo> runList;
    private TextView walkStride;
    private TextView runStride;
    private Button syncButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned first because setUpRunList and setUpBuilder both use context.
        context = getActivity();
        view = inflater.inflate(R.layout.sc_calibrate, container, false);
        Button selectButton = (Button)findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
        if(listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        // Falls back to kilometres when the session has no settings.
        distanceUnit = Settings.DistanceUnit.KM;
        Settings settings = Session.getInstance().settings;
        if (settings != null) {
            distanceUnit = settings.distanceUnit;
        }
        updateTitle();
        setUpRunList();
        setUpBuilder();
        return view;
    }

    private void setUpSyncButton(){
    }

    /**
     * Pushes the session's walk and run strides to the device under a progress dialog, and only
     * logs when no device is connected.
     */
    private View.OnClickListener syncButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (DeviceManager.getInstance().isConnected()) {
                DLog.e(TAG, "walk stride:" + Session.getInstance().calibration.walkStride
                    + ", run stride:" + Session.getInstance().calibration.runStride);
                UIUtils.showDialog(context, R.string.s4_sync_calibration);
                DeviceManager.getInstance().syncCalibration();
                UIUtils.hideDialog();
            }else{
                DLog.e(TAG, "stride was not sync");
            }
        }
    };



    /**
     * WALK and RUN reuse the builder made in setUpBuilder and only change its view, buttons and
     * message; any other state builds a fresh walk-or-run chooser.
     */
    private void popUpDialog(int state) {
        switch (state) {
            case WALK:
                // A new EditText each time, because a view can have only one parent and the
                // previous one may still belong to an earlier dialog.
                dialogInput = new EditText(context);
                dialogInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                builder.setView(dialogInput);
                builder.setPositiveButton(R.string.ok, popUpOKClickListener).setNegativeButton(R.string.cancel, popUpCancelClickListener);
                if (distanceUnit == Settings.DistanceUnit.KM) {
                    builder.setMessage(R.string.how_long_walk);
                } else {
                    builder.setMessage(R.string.how_long_walk_mile);
                }
                builder.show();
                dialogInput.requestFocus();
                // Forces the soft keyboard open so the user can type the distance without tapping
                // the field first.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            case RUN:
                dialogInput = new EditText(context);
                dialogInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                builder.setView(dialogInput);
                builder.setPositiveButton(R.string.ok, popUpOKClickListener).setNegativeButton(R.string.cancel, popUpCancelClickListener);
                if (distanceUnit == Settings.DistanceUnit.KM) {
                    builder.setMessage(R.string.how_long_run);
                } else {
                    builder.setMessage(R.string.how_long_run_mile);
                }
                builder.show();
                dialogInput.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            default:
                builder = new AlertDialog.Builder(getActivity());
                // Both buttons go to the OK handler, which reads dialogInput whichever button was
                // pressed.
                builder.setPositiveButton(R.string.walk, popUpOKClickListener).setNegativeButton(R.string.run, popUpOKClickListener);
                builder.setMessage(R.string.select_walk_run);
                builder.show();
                break;
        }

    }

    private DialogInterface.OnClickListener popUpOKClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            boolean isRun = false;
            float stride = 0;
            DLog.e("DLog", "on popUpOKClickListener, state:" + state + " id:" + id);
            try {
                imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
                // Non-numeric input throws NumberFormatException, which skips the rest and shows
                // the invalid-number alert at the catch.
                float newDistance = Float.parseFloat(dialogInput.getText().toString());
                float newDistanceInKM = 0f;

                if (distanceUnit == Settings.DistanceUnit.MILE) {
                    newDistanceInKM = AndUtils.mileCovertToKm(newDistance);
                } else {
                    // In KM mode the typed value is taken as metres, so dividing by 1000 gives
                    // kilometres; for example, 3000 becomes 3.
                    newDistanceInKM = newDistance / 1000;
                }
                // Converts seconds to hours; for example, 1800 s gives 0.5 h. A zero duration
                // skips the speed check, and isRun stays false.
                float hour = 1f * exerciseTime / 60 / 60;
                DLog.e(TAG, "new distanceInKM" + newDistanceInKM);
                DLog.e(TAG, "hour" + hour);
                if (hour != 0) {
                    float newSpeed = newDistanceInKM / hour;
                    // Strictly above 6 km/h counts as a run. For example, 3 km in 0.5 h is exactly
                    // 6, so that run is treated as a walk.
                    if (newSpeed > 6) {
                        isRun = true;
                    } else {
                        isRun = false;
                    }
                    DLog.e(TAG, "new speed:" + newSpeed);
                }

                if (dialogInput.getText().toString().trim().isEmpty()) {
                    popUpDialog(state);
                } else {
                    float distance = Float.parseFloat(dialogInput.getText().toString());

                    // Both branches give centimetres per step. In KM mode, 500 m over 700 steps
                    // gives 100×500/700 ≈ 71.4. In MILE mode, a conversion to 0.8 km over 1000
                    // steps gives 1000×0.8×100/1000 = 80.
                    if (currentSteps > 0) {
                        if (distanceUnit == Settings.DistanceUnit.KM) {
                            DLog.e(TAG, "distance(A):" + distance);
                            stride = (100 * distance) / currentSteps;
                        } else {
                            float km = AndUtils.mileCovertToKm(distance);
                            DLog.e(TAG, "distance(B):" + km);
                            stride = (1000 * km * 100) / currentSteps;
                        }
                    }

                    DLog.e(TAG, "currentSteps:" + currentSteps);
                    DLog.e(TAG, "new distance:" + distance);
                    DLog.e(TAG, "new stride:" + stride);

                    // Clamps the stride to the range 0 to 255; for example, 300 becomes 255 and a
                    // negative value becomes 0.
                    stride = Math.min(Math.max(stride, 0), 255);
                    CalibrateResultFragment fragment = new CalibrateResultFragment();
                    fragment.isRun = isRun;
                    fragment.stride = stride;

                    // Replaces the content with the result screen and adds it to the back stack,
                    // so Back returns to this list.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }

            } catch (NumberFormatException e) {
                UIUtils.showAlert(R.string.error, R.string.invalid_number, context);
            }
        }
    };

    private DialogInterface.OnClickListener popUpCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);

        }
    };

    // //////////////////////////////////////////
    // setUp functions
    // //////////////////////////////////////////
    private void setUpBuilder() {
        dialogInput = new EditText(context);
        dialogInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The input method service is fetched here, and the dialog handlers rely on imm being
        // non-null.
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.walk, popUpOKClickListener).setNegativeButton(R.string.run, popUpOKClickListener);
    }

    private void setUpTextView() {
    }

    private void setUpRunList() {
        runListView = (ListView) findViewById(R.id.runListView);
        // The list comes from RunManager with 10 as its argument; the adapter later supplies steps
        // and RunInfo by position.
        runList = RunManager.getInstance().getRunList(10);
        Settings settings = Session.getInstance().settings;
        if (settings == null) {
            // Default settings let the adapter format the rows even when the session has none.
            settings = new Settings();
        }
        RunListAdapter rla = new RunListAdapter(context, runList, settings);
        runListView.setAdapter(rla);
        runListView.setOnItemClickListener(this);
    }

    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null) {
                listener.onShowMenu();
            }
        }
    };

    // item click
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both values come from the adapter by list position. The 6 km/h threshold below matches
        // the one in the OK handler.
        currentSteps = ((RunListAdapter) runListView.getAdapter()).getSteps(position);
        RunInfo runInfo = ((RunListAdapter) runListView.getAdapter()).getRunInfo(position);
        if (runInfo.speed > 6) {
            state = RUN;
        } else {
            state = WALK;
        }
        exerciseTime = runInfo.exerciseTime;
        popUpDialog(state);
    }

}
