/*
 * Declares an activity with no members of its own; all its behavior comes from the support-library
 * FragmentActivity.
 */
package com.cynerix.goup.activity;

import android.support.v4.app.FragmentActivity;

public class ColorActivity extends FragmentActivity {

}
