/*
 * Shows a day's food records grouped by food type, each group header giving the type name and its
 * record count. Each child row resolves a record ID through FoodRecordManager, then the record's
 * food through FoodManager, and shows the food name, quantity, unit and total calories. A header's
 * plus button opens FoodListFragment for that type on the back stack, and that list's add button
 * saves a record and rebuilds the root screen. The last group's header hides its plus button and
 * separator line.
 */
package com.cynerix.goup.adapter;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.FoodListFragment;
import com.cynerix.goup.manager.FoodManager;
import com.cynerix.goup.manager.FoodRecordManager;
import com.cynerix.goup.model.Food;
import com.cynerix.goup.model.FoodRecord;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FoodRootExpandableListAdapter extends BaseExpandableListAdapter {
    public static final String TAG = "FoodRootExpandableListAdapter";

    /**
     * Static and shared by every instance; each constructor overwrites it with an inflater for its
     * own context.
     */
    private static LayoutInflater inflater = null;

    private Context mcontext; // 所在的上下文

    /**
     * Food type IDs in display order, resolved to names with FoodManager.getTypeName.
     */
    private List<Integer> typeList;
    /**
     * Keyed by group position, not by type ID; each value lists food record IDs, and getGroupView
     * and getChildrenCount both use its size.
     */
    private HashMap<Integer, List<Integer>> childList;

    private FragmentManager fragmentManager;

    private Integer userID;
    private Date oneDay;

    public FoodRootExpandableListAdapter(FragmentManager fragmentManager, Context context,
                                         List<Integer> typeList, HashMap<Integer, List<Integer>> childList, Integer userID, Date oneDay) {
        mcontext = context;
        this.fragmentManager = fragmentManager;
        this.inflater = LayoutInflater.from(context);
        this.typeList = typeList;
        this.userID = userID;
        this.oneDay = oneDay;
        this.childList = childList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildTagView tagView;

        if (convertView == null) {
            // The row is inflated once, and recycled rows reuse the ChildTagView stored as their
            // tag.
            convertView = inflater.inflate(R.layout.lr_food_2, null);

            // initialize the view holder
            tagView = new ChildTagView(
                    (TextView) convertView.findViewById(R.id.foodNameTextView),
                    (TextView) convertView.findViewById(R.id.foodDetailTextView)
            );

            convertView.setTag(tagView);
        }
        else {
            tagView = (ChildTagView) convertView.getTag();
        }

        int foodRecordID = childList.get(groupPosition).get(childPosition);

        FoodRecord fr = FoodRecordManager.getInstance().getFoodRecord(foodRecordID);
        // The record stores the food ID as a string, so it must be numeric for parseInt to
        // succeed.
        Food food = FoodManager.getInstance().getFood(Integer.parseInt(fr.foodID));
        tagView.foodNameTextView.setText(food.name);

        // Total calories are quantity times per-unit calories, truncated after multiplying. For
        // example, quantity 2, unit "bowl" and calories 110.5 give "2 bowl, calories:221".
        String detailStr = "" + (int)(fr.quantity) + " " + fr.unit + ", " +
                "calories:" + (int)(fr.quantity * fr.calories) ;

        tagView.detailTextView.setText(detailStr);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return typeList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        GroupTagView groupTagView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lr_food_1, null);
            groupTagView = new GroupTagView(
                    (TextView) convertView.findViewById(R.id.foodTextView),
                    (Button) convertView.findViewById(R.id.rightButton),
                    convertView.findViewById(R.id.line));
            convertView.setTag(groupTagView);
        }
        else {
            groupTagView = (GroupTagView) convertView.getTag();
        }

        int typeID = typeList.get(groupPosition);
        String name = FoodManager.getInstance().getTypeName(typeID);
        // The count in the header is the size of this group's record list, so it matches
        // getChildrenCount.
        int count = childList.get(groupPosition).size();

        groupTagView.typeTextView.setText(name + " (" + count + ")");


        // The type ID, not the group position, is what ItemButton_Click receives and passes to
        // FoodListFragment.setFoodType.
        groupTagView.plusButton.setOnClickListener(new ItemButton_Click(fragmentManager, typeID));

        // Both branches are needed: a recycled header may come from the last group, so visibility
        // has to be set explicitly every time.
        if (groupPosition == typeList.size() - 1) {
            groupTagView.plusButton.setVisibility(View.INVISIBLE);
            groupTagView.line.setVisibility(View.INVISIBLE);
        }
        else {
            groupTagView.plusButton.setVisibility(View.VISIBLE);
            groupTagView.line.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }


    public class GroupTagView {
        TextView typeTextView;
        Button plusButton;
        View line;

        public GroupTagView(TextView typeTextView, Button plusButton, View line) {
            this.typeTextView = typeTextView;
            this.plusButton = plusButton;
            this.line = line;
        }
    }

    public class ChildTagView {
        TextView foodNameTextView;
        TextView detailTextView;

        public ChildTagView(TextView foodNameTextView, TextView detailTextView) {
            this.foodNameTextView = foodNameTextView;
            this.detailTextView = detailTextView;
        }
    }

    // 添加按钮
    class ItemButton_Click implements View.OnClickListener
    {
        private Context cContext;

        private FragmentManager fragmentManager;
        private int position;

        /**
         * The pos argument is the type ID from getGroupView, despite the field name.
         */
        ItemButton_Click(FragmentManager fragmentManager, int pos) {
            this.fragmentManager = fragmentManager;
            position = pos;
        }


        @Override
        public void onClick(View v) {
            FoodListFragment fragment = new FoodListFragment();
            fragment.setFoodType(position);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
            // Back returns to this root list from the food list, unless the food list's add button
            // clears the stack first.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
