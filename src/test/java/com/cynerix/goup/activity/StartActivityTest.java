package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void firstLaunchOpensFirstTimeScreen() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewFirstTimeActivity.class.getName(), next.getComponent().getClassName());
	}
}
