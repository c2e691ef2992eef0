/*
 * Shows the foods of one meal type in an expandable list, with categories as groups and foods as
 * child rows. Each child row carries plus and minus buttons that recompute the row's total
 * calories from the per-unit value it shows. Its add button saves a FoodRecord for the user and
 * normalized day through FoodRecordManager, clears the fragment back stack and shows a fresh
 * FoodRootFragment. Group and child data are read straight from groupList and childList, not
 * through getGroup or getChild. The caller must assign the public imageWorker before rows are
 * drawn; if it is null, the load fails inside the try and the row shows no image.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.bitmapfun.util.ImageWorker;
import com.cynerix.goup.R;
import com.cynerix.goup.fragment.FoodRootFragment;
import com.cynerix.goup.manager.FoodManager;
import com.cynerix.goup.manager.FoodRecordManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Food;
import com.cynerix.goup.model.FoodRecord;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FoodListExpandableListAdapter extends BaseExpandableListAdapter {
    public static final String TAG = "FoodListExpandableListAdapter";

    /**
     * Static, so it is shared by every instance, and each constructor replaces it with an inflater
     * for its own context.
     */
    private static LayoutInflater inflater = null;

    private Context mcontext; // 所在的上下文

    public ImageWorker imageWorker;

    /**
     * Category IDs in display order; getGroupView turns each one into a name with
     * FoodManager.getCategoryName.
     */
    private List<Integer> groupList;
    /**
     * Keyed by group position (0, 1, 2…), not by category ID, because getChildrenCount and
     * getChildView look it up with groupPosition; each value is a list of food IDs.
     */
    private HashMap<Integer, List<Integer>> childList;

    private FragmentManager fragmentManager;

    /**
     * The add button rejects a null or negative value and logs "empty user" instead of saving.
     */
    private Integer userID;
    /**
     * Normalized with the session time zone to give the date stored on each new record.
     */
    private Date oneDay;

    /**
     * Copied into every FoodRecord that the add button creates.
     */
    private Integer foodType;

    public FoodListExpandableListAdapter(FragmentManager fragmentManager, Context context,
                                         List<Integer> typeList, HashMap<Integer, List<Integer>> childList, Integer userID, Date oneDay, Integer type) {
        mcontext = context;
        this.fragmentManager = fragmentManager;
        this.inflater = LayoutInflater.from(context);
        this.groupList = typeList;

        this.userID = userID;
        this.oneDay = oneDay;
        this.childList = childList;

        this.foodType = type;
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

        // A row is inflated and its views are looked up only once; recycled rows get the cached
        // ChildTagView back from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lr_food_cell_2, null);

            // initialize the view holder
            tagView = new ChildTagView(
                    (TextView) convertView.findViewById(R.id.foodNameTextView),
                    (TextView) convertView.findViewById(R.id.unitNameTextView),
                    (TextView) convertView.findViewById(R.id.totalCalTextView),
                    (TextView) convertView.findViewById(R.id.quantityTextView),
                    (TextView) convertView.findViewById(R.id.calValueTextView),
                    (Button) convertView.findViewById(R.id.plusButton),
                    (Button) convertView.findViewById(R.id.minusButton),
                    (Button) convertView.findViewById(R.id.addButton),
                    (ImageView) convertView.findViewById(R.id.foodImageView)
            );

            convertView.setTag(tagView);
        }
        else {
            tagView = (ChildTagView) convertView.getTag();
        }

        List<Integer> foodList = childList.get(groupPosition);
        int foodID = foodList.get(childPosition);
        // The holder keeps the food ID because AddButton_Click shares this holder, so a recycled
        // row saves the food it currently shows rather than the one it was first built for.
        tagView.foodID = foodID;

        Food food = FoodManager.getInstance().getFood(foodID);
        tagView.foodNameTextView.setText(food.name);
        tagView.unitNameTextView.setText(food.unitName);
        // Calories are truncated by the int cast (52.8 shows as "52"). PlusMinusButton_Click later
        // parses this text as an integer.
        tagView.calValueTextView.setText("" + (int)food.calories);

        // Every bind resets the row to quantity 1 and total = per-unit calories, so a quantity the
        // user set is lost when the row is rebound.
        tagView.totalCalTextView.setText("" + (int)(food.calories));
        tagView.quantityTextView.setText("1");


        // 添加事件
        tagView.plusButton.setOnClickListener(new PlusMinusButton_Click(true, tagView));
        tagView.minusButton.setOnClickListener(new PlusMinusButton_Click(false, tagView));
        tagView.addButton.setOnClickListener(new AddButton_Click(fragmentManager, tagView));

        // Any failure while loading the photo is swallowed, and the row is still returned without
        // an image.
        try {
            imageWorker.loadImage(food.photoPath,
                    tagView.foodImageView);
        }
        catch (Exception ex) {
        }


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group position must have an entry in childList, or this lookup yields null before
        // size() is called.
        List<Integer> foodList = childList.get(groupPosition);
        return foodList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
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
            convertView = inflater.inflate(R.layout.lr_food_cell_1, null);
            groupTagView = new GroupTagView((TextView) convertView.findViewById(R.id.foodCategoryTextView));
            convertView.setTag(groupTagView);
        }
        else {
            groupTagView = (GroupTagView) convertView.getTag();
        }

        int id = groupList.get(groupPosition);
        String name = FoodManager.getInstance().getCategoryName(id);
        groupTagView.foodCategoryTextView.setText(name);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // The IDs from getGroupId and getChildId are all 0, so the list must not treat them as
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }


    /**
     * View holder for a category row, stored as the row's tag.
     */
    public class GroupTagView {
        TextView foodCategoryTextView;
        public GroupTagView(TextView foodCategoryTextView) {
            this.foodCategoryTextView = foodCategoryTextView;
        }
    }

    /**
     * View holder for a food row; the click listeners also read and write quantity through it.
     */
    public class ChildTagView {
        TextView foodNameTextView;
        TextView unitNameTextView;
        TextView totalCalTextView;
        TextView quantityTextView;
        TextView calValueTextView;

        Button plusButton;
        Button minusButton;
        Button addButton;

        public Integer foodID;

        ImageView foodImageView;

        public ChildTagView(TextView foodNameTextView,
                            TextView unitNameTextView,
                            TextView totalCalTextView,
                            TextView quantityTextView,
                            TextView calValueTextView,
                            Button plusButton,
                            Button minusButton,
                            Button addButton,
                            ImageView foodImageView) {
            this.foodNameTextView = foodNameTextView;
            this.unitNameTextView = unitNameTextView;
            this.totalCalTextView = totalCalTextView;
            this.quantityTextView = quantityTextView;
            this.calValueTextView = calValueTextView;

            this.plusButton = plusButton;
            this.minusButton = minusButton;
            this.addButton = addButton;

            this.foodImageView = foodImageView;
        }
    }

    // 加减按钮
    class PlusMinusButton_Click implements View.OnClickListener
    {
        private ChildTagView tag;
        private boolean isAdd;

        PlusMinusButton_Click(boolean isAdd, ChildTagView tag) {
            this.tag = tag;
            this.isAdd = isAdd;
        }


        @Override
        public void onClick(View v) {
            // The quantity and the per-unit calories are read back from the row's own text views,
            // so the views are the only store of this state.
            String quantityStr = "" + tag.quantityTextView.getText();
            String calValueStr = "" + tag.calValueTextView.getText();
            Integer calValue = Integer.parseInt(calValueStr);
            Integer cal = 0;
            Integer quantity = Integer.parseInt(quantityStr);

            if (isAdd) {
                // increase quantity by 1
                quantity = quantity + 1;
            }
            else {
                // decrease quantity by 1
                if (quantity > 1) {
                    quantity = quantity - 1;
                }
            }
            // The total is recomputed from scratch each click rather than adjusted, so it always
            // equals per-unit calories times the shown quantity.
            cal = calValue * quantity;

            tag.quantityTextView.setText("" + quantity);
            tag.totalCalTextView.setText("" + cal);
        }
    }

    // 添加按钮
    class AddButton_Click implements View.OnClickListener
    {
        private FragmentManager fragmentManager;
        private ChildTagView tag;

        AddButton_Click(FragmentManager fragmentManager, ChildTagView tag) {
            this.fragmentManager = fragmentManager;
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            // With no valid user, nothing is saved and the screen stays as it is.
            if (userID == null || userID < 0) {
                DLog.e(TAG, "empty user");
                return;
            }

            String quantityStr = "" + tag.quantityTextView.getText();
            Integer quantity = Integer.parseInt(quantityStr);

            // 创建新的记录
            Date today = AndUtils.getNormalizedDate(oneDay, Session.getInstance().appTimeZone);
            String foodIDStr = "" + tag.foodID;

            // The record keeps per-unit calories and quantity apart, with the food ID as a string;
            // FoodRootExpandableListAdapter parses the ID and multiplies the two for display.
            Food food = FoodManager.getInstance().getFood(tag.foodID);
            double calories = food.calories;

            FoodRecord fr = new FoodRecord(foodIDStr, quantity, calories, food.unitName, today, foodType, userID);
            Integer newID = FoodRecordManager.getInstance().addFoodRecord(fr);

            // The new record ID is only logged.
            DLog.e(TAG, "newID:" + newID);


            FoodRootFragment fragment = new FoodRootFragment();

            // clear the whole back stack
            fragmentManager.popBackStackImmediate((String)null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");

            fragmentTransaction.commit();
        }
    }


}
