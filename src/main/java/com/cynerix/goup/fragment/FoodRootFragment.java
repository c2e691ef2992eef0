/*
 * Shows the session user's food records for one day in an expandable list, with one group per food
 * category, and lets the user change the day with a date picker. onCreateView resolves the user,
 * wires the select and date buttons and builds the list for today. Picking a past or current date
 * updates oneDay, relabels the date button and rebuilds both the list data and its adapter. The
 * type list fixes the group order, and the record map is keyed by group position rather than by
 * type.
 */
package com.cynerix.goup.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;

import com.cynerix.goup.R;
import com.cynerix.goup.adapter.FoodRootExpandableListAdapter;
import com.cynerix.goup.dialogfragment.DatePickerDialogFragment;
import com.cynerix.goup.manager.FoodRecordManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FoodRootFragment extends BaseFragment {

    public static final String TAG = "FoodRootFragment";

    protected enum FoodRecordType {
        FoodRecordTypeBreakfast,
        FoodRecordTypeLunch,
        FoodRecordTypeDinner,
        FoodRecordTypeDessert,
        FoodRecordTypeDrink,
        FoodRecordTypeQuickAdd,
        FoodRecordTypeFruits,
        FoodRecordTypeOther,
        FoodRecordTypePopularBrands
    }

    private ExpandableListView foodListView;
    private FoodRootExpandableListAdapter frela;
    private List<Integer> typeList;
    /**
     * Holds record IDs per group position, not per type: in the initial order, key 4 holds the
     * records of type 6.
     */
    private HashMap<Integer, List<Integer>> foodRecordList;
    private Integer userID;
    /**
     * The day whose records are listed and shown on the date button; it starts as the creation
     * time and changes only through the date picker.
     */
    private Date oneDay;

    private Button dateButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        view = inflater.inflate(R.layout.sc_food_root, container, false);
        if (this.listener != null) {
            this.listener.setTabBarVisibility(View.GONE);
        }

        this.oneDay = new Date();

        User user = Session.getInstance().user;
        // With no signed-in user, -1 is passed as the user ID to every record query and to the
        // adapter.
        if (user == null) userID = -1;
        else userID = user.userID;

        setUpSelectButton();


        setUpDateButton();

        setUpFoodList();

        updateTitle();
        return view;
    }

    private void setUpFoodList() {
        String[] ss = new String[]{
                "Breakfast",
                "Lunch",
                "Dinner",
                "Dessert",
                "Fruits",
                "Drinks",
                "Popular Brands",
                "Quick Add"
        };

        // Each value equals the ordinal of a FoodRecordType, giving the group order Breakfast,
        // Lunch, Dinner, Dessert, Fruits, Drink, PopularBrands, QuickAdd; 7 (Other) is not listed.
        Integer[] types = new Integer[]{
                0, 1, 2, 3, 6, 4, 8, 5 //Popular Brands & Quick add
        };

        typeList = new ArrayList<Integer>();
        foodRecordList = new HashMap<Integer, List<Integer>>();

        int count = 0;
        for (Integer type: types) {
            typeList.add(type);
            List<Integer> typeRecordList = FoodRecordManager.getInstance().getFoodRecordIDs(userID, new Date(), type);
            // Keyed by loop position, so group index i maps to the records of typeList.get(i).
            foodRecordList.put(count, typeRecordList);
            count ++;
        }

        foodListView = (ExpandableListView) findViewById(R.id.foodEListView);
        frela = new FoodRootExpandableListAdapter(getFragmentManager(),
                context,
                typeList,
                foodRecordList,
                userID,
                oneDay);
        foodListView.setAdapter(frela);
    }

    /**
     * Requeries every type in typeList for oneDay and replaces the adapter, since the existing
     * adapter was built with the previous map and date.
     */
    private void updateList() {
        foodRecordList = new HashMap<Integer, List<Integer>>();
        for (int i = 0; i < typeList.size(); i ++) {
            int type = typeList.get(i);
            List<Integer> typeRecordList = FoodRecordManager.getInstance().getFoodRecordIDs(userID, oneDay, type);
            foodRecordList.put(i, typeRecordList);
        }

        frela = new FoodRootExpandableListAdapter(getFragmentManager(),
                context,
                typeList,
                foodRecordList,
                userID,
                oneDay);
        foodListView.setAdapter(frela);
    }

    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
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

    private void setUpDateButton() {
        dateButton = (Button) findViewById(R.id.dateButton);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM, yyyy");
        dateButton.setText(dateFormat.format(this.oneDay));
        dateButton.setOnClickListener(dateButtonOnClickListener);
    }

    private View.OnClickListener dateButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectDate();
        }
    };

    private void selectDate() {
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        // Seeds the picker with the day now shown; the chosen day comes back through
        // onDateSetListener.
        dialog.date = oneDay;
        dialog.onDateSetListener = onDateSetListener;
        dialog.show(getFragmentManager(), "");
    }

    private DatePickerDialog.OnDateSetListener onDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // DatePicker months are zero-based, so picking March reports 2 and 3 is passed
                    // on.
                    Date newDate = AndUtils.getDateByInt(
                            year,
                            monthOfYear + 1,
                            dayOfMonth,
                            Session.getInstance().appTimeZone);
                    // A future date is ignored, so oneDay, the button label and the list stay as
                    // they were.
                    if (!AndUtils.isFutureDate(newDate)) {
                        FoodRootFragment.this.oneDay = newDate;
                        FoodRootFragment.this.update();
                    }
                }
            };

    /**
     * Relabels the date button with the same pattern setUpDateButton uses, then reloads the list
     * for the new day.
     */
    private void update() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM, yyyy");
        dateButton.setText(dateFormat.format(this.oneDay));
        updateList();
    }

    private View.OnClickListener plusButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DLog.e(TAG, "plus button on click");
        }
    };

    private ExpandableListView.OnGroupClickListener groupClickListener
            = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {
            DLog.e(TAG, "groupPosition:" + groupPosition + ", on click");
            // Expects each group row to contain a rightButton; the plus listener is reattached on
            // every group click.
            Button button = (Button)v.findViewById(R.id.rightButton);
            button.setOnClickListener(plusButtonOnClickListener);
            // Returning false leaves the click unhandled, so the list still expands or collapses
            // the group.
            return false;
        }
    };
}
