/*
 * Walks the food diary: from the day's meal groups into the food catalogue, adding two boiled eggs
 * to breakfast, and back to the diary. It then switches the date to yesterday and finds an empty
 * breakfast. The diary and the catalogue share the foodEListView id, so the list is looked up
 * again after every screen change.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FoodFragmentTest {


	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// two boiled eggs for breakfast from the catalogue; the diary of yesterday is empty
	@Test
	public void foodFromTheCatalogueGoesToTheDayDiary() throws Exception {
		final TabActivity tab = TestApp.start();
		TestApp.menu(tab, 7);
		ExpandableListView diary = (ExpandableListView) tab.findViewById(R.id.foodEListView);
		// The diary has eight meal groups, and the first, Breakfast, starts with a count of 0.
		assertEquals(8, diary.getExpandableListAdapter().getGroupCount());
		assertEquals("Breakfast (0)", text(diary.getChildAt(0), R.id.foodTextView));
		// The right button of the breakfast row opens the catalogue that later adds to breakfast.
		diary.getChildAt(0).findViewById(R.id.rightButton).performClick();
		TestApp.idle();

		ExpandableListView catalogue = (ExpandableListView) tab.findViewById(R.id.foodEListView);
		assertEquals("Bread & Eggs", text(catalogue.getChildAt(0), R.id.foodCategoryTextView));
		// Child 0 is the Bread & Eggs category header and child 2 is its Boiled Egg row.
		final View egg = catalogue.getChildAt(2);
		assertEquals("Boiled Egg", text(egg, R.id.foodNameTextView));
		// The picture arrives later, so the test waits until the ImageView holds a BitmapDrawable
		// before checking its 4 px width.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) egg.findViewById(R.id.foodImageView)).getDrawable() instanceof BitmapDrawable;
			}
		});
		Drawable picture = ((ImageView) egg.findViewById(R.id.foodImageView)).getDrawable();
		assertEquals(4, picture.getIntrinsicWidth());
		egg.findViewById(R.id.plusButton).performClick();
		// One press raises the count to two eggs: 2 × 78 = 156 kcal.
		assertEquals("156", text(egg, R.id.totalCalTextView));
		egg.findViewById(R.id.addButton).performClick();
		TestApp.idle();

		diary = (ExpandableListView) tab.findViewById(R.id.foodEListView);
		assertEquals("Breakfast (1)", text(diary.getChildAt(0), R.id.foodTextView));
		// Expanding group 0 puts its single entry at child 1, right under the header.
		diary.expandGroup(0);
		TestApp.idle();
		assertEquals("Boiled Egg", text(diary.getChildAt(1), R.id.foodNameTextView));
		assertEquals("2 egg, calories:156", text(diary.getChildAt(1), R.id.foodDetailTextView));

		tab.findViewById(R.id.dateButton).performClick();
		TestApp.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Calendar months are zero-based, as updateDate expects.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// The date button shows the day of month zero-padded and followed by a space, for example
		// "05 " for the fifth.
		assertTrue(((TextView) tab.findViewById(R.id.dateButton)).getText().toString().contains(
				String.format("%02d ", day.get(Calendar.DAY_OF_MONTH))));
		diary = (ExpandableListView) tab.findViewById(R.id.foodEListView);
		assertEquals("Breakfast (0)", text(diary.getChildAt(0), R.id.foodTextView));
	}
}
