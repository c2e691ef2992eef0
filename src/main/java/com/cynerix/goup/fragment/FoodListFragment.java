/*
 * Shows the foods of one food type as an expandable list, grouped by category, with thumbnails
 * loaded through an image fetcher backed by a memory cache. The type comes from setFoodType or, if
 * that was not called, from the saved instance state. onCreateView builds the image worker before
 * the list, because the adapter receives the worker's reference when the list is set up. The title
 * is then filled in from the same type.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.android.bitmapfun.provider.Images;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageWorker;
import com.example.android.bitmapfun.util.Utils;
import com.cynerix.goup.R;
import com.cynerix.goup.adapter.FoodListExpandableListAdapter;
import com.cynerix.goup.manager.FoodManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FoodListFragment extends BaseFragment {

    public static final String TAG = "FoodListFragment";

    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Bundle key that carries foodType across recreation; it is written only when foodType is
     * non-null.
     */
    private static final String STATE_FOOD_TYPE = "foodType";
    private List<Integer> typeList;
    private ExpandableListView foodListView;
    /**
     * Taken once per view creation and handed to the adapter as its date.
     */
    private Date oneDay;
    private Integer foodType;
    private Button dateButton;

    protected ImageWorker imageWorker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        view = inflater.inflate(R.layout.sc_food_list, container, false);
        if (this.listener != null) {
            this.listener.setTabBarVisibility(View.GONE);
        }

        this.oneDay = new Date();

        // A value given through setFoodType wins; the saved state is read only when the field is
        // still null.
        if (foodType == null && savedInstanceState != null
                && savedInstanceState.containsKey(STATE_FOOD_TYPE)) {
            foodType = savedInstanceState.getInt(STATE_FOOD_TYPE);
        }

        DLog.e(TAG, "foodType:" + foodType);

        // Must run before setUpList, which copies this worker's reference into the adapter.
        setUpImageWorker();

        setUpList();

        updateTitle();

        return view;
    }

    public void setFoodType(Integer foodType) {
        this.foodType = foodType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (foodType != null) {
            outState.putInt(STATE_FOOD_TYPE, foodType);
        }
    }

    private void setUpList(){
        int userID;
        User user = Session.getInstance().user;
        // Uses -1 as the user ID when no session user exists.
        if (user == null) userID = -1;
        else userID = user.userID;

        int countryID;
        // Unboxes foodType, so it must be non-null here. Type 8 selects country 8 and every other
        // type selects 5.
        if (foodType == 8) countryID = 8;
        else countryID = 5;

        List<Integer> categoryList = FoodManager.getInstance().getCategoryIDs(countryID, foodType);

        // Keyed by group position (the index in categoryList), not by category ID. For example,
        // categories [12, 30] give keys 0 and 1.
        HashMap<Integer, List<Integer>> childList = new HashMap<Integer, List<Integer>>();
        for (int i = 0; i < categoryList.size(); i ++) {
            int id = categoryList.get(i);
            List<Integer> foodList = FoodManager.getInstance().getFoodIDs(countryID, id);
            childList.put(i, foodList);
        }
        FoodListExpandableListAdapter flela =
                new FoodListExpandableListAdapter(
                        getFragmentManager(),
                        context,
                        categoryList,
                        childList,
                        userID,
                        oneDay,
                        foodType);

        flela.imageWorker = this.imageWorker;

        foodListView = (ExpandableListView) findViewById(R.id.foodEListView);
        foodListView.setAdapter(flela);
        foodListView.setGroupIndicator(null);
        // Every group starts expanded. Because the click listener below consumes group clicks, the
        // groups can never be collapsed.
        for (int i = 0; i < categoryList.size(); i ++) {
            foodListView.expandGroup(i);
        }

        foodListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true consumes the click, so the list's default expand/collapse toggle
                // never runs.
                return true;
            }
        });
    }


    private void setUpImageWorker() {
        // Set memory cache to a third of the memory class, at most 16 MB
        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.food_cell_left_image_height);
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
        // Integer megabytes times a third of the memory class. For example, a class of 48 gives 16
        // MB; a class of 96 gives 32 MB, which the next line caps at 16 MB.
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 3;
        cacheParams.memCacheSize = Math.min(cacheParams.memCacheSize, 1024 * 1024 * 16);
        // Thumbnails are requested at the pixel size of the food cell's image height.
        imageWorker = new ImageFetcher(getActivity(), mImageThumbSize);
        imageWorker.setAdapter(Images.imageThumbWorkerUrlsAdapter);
        imageWorker.setLoadingImage(R.drawable.no_photo);
        imageWorker.setImageCache(new ImageCache(context, cacheParams));
    }

    @Override
    public void updateTitle() {
        TextView nameTextView = (TextView) findViewById(R.id.userNameTextView);
        // Reads foodType, so this also needs a non-null type.
        String name = FoodManager.getInstance().getTypeName(foodType);
        nameTextView.setText(name);
    }

}
