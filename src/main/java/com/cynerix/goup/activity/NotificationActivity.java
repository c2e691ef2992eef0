/*
 * Activity that closes itself as soon as it is created, without ever showing content.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Boolean is = isTaskRoot();
    finish();

  }
}
