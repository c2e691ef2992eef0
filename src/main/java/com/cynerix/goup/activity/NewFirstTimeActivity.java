/*
 * Guides first-time setup: a button tap checks Bluetooth, marks the session's connection host as
 * FIRST_TIME, registers deviceManagerListener with the DeviceManager singleton, then either links
 * the already connected device or starts discovery while deviceDetectRunnable polls every 3
 * seconds for found devices. The listener callbacks follow the chain of discovery, connect,
 * service discovery and data link, and a successful link under FIRST_TIME calls performNext.
 * performNext opens the home tab when the connected device maps to a stored user, and sign-up
 * otherwise. The flags hasPairError, retry and destroyed are shared by the callbacks and reset or
 * set by the tap and lifecycle methods. Other buttons skip to the home tab or push the user manual
 * fragment, and back presses go first to a registered fragment, then to the fragment back stack.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerix.goup.R;
import com.cynerix.goup.adapter.LoginViewPager;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment;
import com.cynerix.goup.fragment.BaseFragmentListener;
import com.cynerix.goup.fragment.UseManualFragment;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.login.BackHandledInterface;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.signup.LoginMainFragment;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity for first time flow
 */
public class NewFirstTimeActivity extends Activity implements BaseFragmentListener, BackHandledInterface {

  public static final String TAG = NewFirstTimeActivity.class.getSimpleName();
  protected Context context;
  private static final int REQUEST_SELECT_DEVICE = 1;
  private static final int REQUEST_ENABLE_BT = 2;
  private static final int STATE_OFF = 10;
  private static final int STATE_READY = 10;
  private static final int BLE_PROFILE_CONNECTED = 20;
  private static final int BLE_PROFILE_DISCONNECTED = 21;
  /**
   * Created with the activity, so it posts on the thread that built the activity; its only job
   * here is scheduling deviceDetectRunnable.
   */
  private Handler handler = new Handler();
  /**
   * Once true, discovery no longer auto-connects and service discovery no longer builds a data
   * link; only a new tap on iHaveButton clears it.
   */
  private boolean hasPairError = false;
  /**
   * Set in onDestroy; the DeviceManager listener can still be called after that, and each callback
   * that shows UI checks this first so it touches no dead context.
   */
  private boolean destroyed = false;
  /**
   * Counts data-link timeouts for one tap: 0 and 1 retry, so the third timeout (retry == 2) shows
   * the sync failure alert; reset to 0 on each tap.
   */
  private int retry = 0;
  private boolean needShowDialog = false;
  private static BLEService service = null;
  private static BluetoothDevice device = null;
  private static BluetoothAdapter btAdapter = null;
  /**
   * Polls the discovered list: when non-empty it hides the progress dialog, stops discovery and
   * asks the user to pick; when empty it reposts itself 3000 ms later, looping until removed by a
   * callback, onPause or onDestroy.
   */
  public Runnable deviceDetectRunnable = new Runnable() {
    @Override
    public void run() {
      if (DeviceManager.getInstance().getDeviceList().size() > 0) {
        UIUtils.hideDialog();
        DeviceManager.getInstance().stopDiscover();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.c2_new_device_found);
        builder.setMessage(R.string.c2_connect_new_device);
        builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int id) {
            // The chosen row index comes back through deviceListDialogFragmentListener, which
            // starts the connection.
            DeviceListDialogFragment dialogFragment = new DeviceListDialogFragment();
            dialogFragment.addListener(deviceListDialogFragmentListener);
            dialogFragment.show(getFragmentManager(), "");
          }
        });
        // Declining only closes the prompt; discovery was already stopped, so the user must tap
        // the button again.
        builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {

          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
      } else {
        DLog.e(TAG, "device not found, postDelay 3000");
        handler.postDelayed(this, 3000);
      }
    }
  };
  // 0:daily activity 1:notifications 2:sleep alarms 3: wireless syncing
  private static final int[] picsmax = {R.string.l1_daily_activity,

      R.string.l1_notifications,

      R.string.l1_sleep_alarms,

      R.string.l1_wireless_syncing,};
  /**
   * Body text for the same four topics in the index order of picsmax; picsmin1 holds a second line
   * for each topic.
   */
  private static final int[] picsmin = {R.string.l1_daily_activity_content,

      R.string.l1_notifications_content,

      R.string.l1_sleep_alarms_content,

      R.string.l1_wireless_syncing_content,};
  private static final int[] picsmin1 = {R.string.l1_daily_activity_content1,

      R.string.l1_notifications_content1,

      R.string.l1_sleep_alarms_content1,

      R.string.l1_wireless_syncing_content1};


  /**
   * Registered on DeviceManager only when iHaveButton is tapped with Bluetooth on.
   */
  private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
    @Override
    public void onDeviceDiscover(boolean discover, BluetoothDevice device) {
      if (destroyed) return;
      DLog.e(TAG, "onDeviceDiscover" + discover);
      if (discover) {
        if (!hasPairError) {
          //do not connect while pairing fail
          //connect if match a user
          boolean connected = ConnectionManager.getInstance().connectIfMatchCurrentUser();
          if (connected) {
            handler.removeCallbacks(deviceDetectRunnable);
          }
        }
      } else {
        // A false discovery result ends the search path: polling stops and a not-found alert
        // replaces the progress dialog.
        handler.removeCallbacks(deviceDetectRunnable);
        UIUtils.hideDialog();
        UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
      }
    }

    @Override
    public void onDeviceConnect(boolean success, BluetoothDevice device) {
      if (destroyed) return;
      // Success only logs; the flow continues when onServiceDiscover arrives.
      if (!success) {
        handler.removeCallbacks(deviceDetectRunnable);
        UIUtils.hideDialog();
        UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
      }
      DLog.e(TAG, "onDeviceConnect " + success);
    }

    @Override
    public void onServiceDiscover(boolean discover) {
      if (destroyed) return;
      DLog.e(TAG, "onServiceDiscover" + discover);
      // Any service discovery result, good or bad, ends polling and the progress dialog.
      handler.removeCallbacks(deviceDetectRunnable);
      UIUtils.hideDialog();
      if (discover) {
        if (!hasPairError) {
          //first connect, build data link when service discover
          if (Session.getInstance().connectionHost == Session.ConnectionHost.FIRST_TIME) {
            UIUtils.showDialog(context, R.string.s4_linking);
            DeviceManager.getInstance().makeDataLink();
          }
        }
      } else {
        //service discover failed
        UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
      }

    }

    @Override
    public void onDeviceLink(boolean linkOK, BluetoothDevice device) {
      if (destroyed) {
        // Even after destruction the host is reset, so FIRST_TIME does not stay set for other
        // screens.
        Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
        return;
      }

      UIUtils.hideDialog();

      if (linkOK) {
        //first connect, go on after linked
        if (Session.getInstance().connectionHost == Session.ConnectionHost.FIRST_TIME) {
          // Only a link started under FIRST_TIME moves on to user lookup.
          performNext();
        }
      } else {
        //data link failed
        UIUtils.showAlert(R.string.error, R.string.link_failed, context);
      }
      DLog.e(TAG, "onDeviceLink" + linkOK);

      // Reset after every link result, success or failure, so another link from this screen needs
      // a new tap.
      Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
    }

    @Override
    public void onAllSettingsGet(boolean success) {

      DLog.e(TAG, "onAllSettingsGet" + success);
    }

    @Override
    public void onDeviceDisconected() {
      if (destroyed) return;
      //device disconnect
      if (!hasPairError) {
        UIUtils.hideDialog();
      }
    }

    @Override
    public void onDevicePairError() {
      if (destroyed) return;
      DLog.e(TAG, "onDevicePairError");
      // The alert is shown once per tap; later pair errors are ignored until the flag is reset.
      if (!hasPairError) {
        UIUtils.showAlert(R.string.error, R.string.pair_error, context);
        UIUtils.hideDialog();
        hasPairError = true;
      }
    }

    @Override
    public void onLinklossOccur() {
      // Sets the flag without an alert and without the destroyed check, blocking auto-connect and
      // linking until the next tap.
      hasPairError = true;
    }

    @Override
    public void onDeviceTimeout() {
      if (destroyed) return;
      UIUtils.hideDialog();
      // Each timeout hides the current dialog, then either retries the link with a fresh progress
      // dialog or gives up with an alert.
      if (retry < 2) {
        //time out, retry 2 times
        UIUtils.showDialog(context, R.string.s4_linking);
        DeviceManager.getInstance().makeDataLink();
        retry++;
      } else {
        UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
      }
    }
  };
  private int currentIndex;
  private LoginMainFragment loginMainActivity;
  private BackHandledFragment mBackHandedFragment;
  private ImageView[] points;
  private ViewPager viewPager;
  private ArrayList<View> views;
  private LoginViewPager vpAdapter;
  private DeviceListDialogFragment.DeviceListDialogFragmentListener deviceListDialogFragmentListener = new DeviceListDialogFragment.DeviceListDialogFragmentListener() {
    @Override
    public void onDeviceSelected(int which) {
      List<BluetoothDevice> deviceList = DeviceManager.getInstance().getDeviceList();
      // Guards against an index past the list end, since the list can change while the dialog is
      // open.
      if (which < deviceList.size()) {
        //clear old session
        Session.getInstance().clearUserSession();
        BluetoothDevice blueToothDevice = deviceList.get(which);
        DeviceManager.getInstance().connectDevice(blueToothDevice);
        UIUtils.showDialog(context, R.string.connecting);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    DLog.e(TAG, "onCreate(A)");
    super.onCreate(savedInstanceState);
    // Set before any view setup because the dialogs and alerts in the listeners use it.
    context = this;
    setContentView(R.layout.sc_first_time_new);
    setUpButtons();
    setUpTextViews();
  }

  @Override
  protected void onResume() {
    DLog.e(TAG, "onResume(A)");
    super.onResume();

  }

  @Override
  protected void onPause() {
    DLog.e(TAG, "onPause(A)");
    // Polling and the progress dialog stop when the screen leaves the foreground, but the listener
    // stays registered and callbacks can still arrive.
    UIUtils.hideDialog();
    handler.removeCallbacks(deviceDetectRunnable);
    super.onPause();


  }

  @Override
  protected void onStop() {
    DLog.e(TAG, "onStop(A)");
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Set before super so any callback arriving during teardown already sees the flag.
    destroyed = true;
    handler.removeCallbacks(deviceDetectRunnable);
    super.onDestroy();
  }

  private void setUpButtons() {
    Button button = (Button) findViewById(R.id.iHaveButton);
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (DeviceManager.getInstance().isBluetoothEnabled()) {
          retry = 0;
          Session.getInstance().connectionHost = Session.ConnectionHost.FIRST_TIME;
          DeviceManager.getInstance().setListener(deviceManagerListener);
          // Read before hasPairError is reset; it decides whether to discover or link directly.
          boolean isConnected = ConnectionManager.getInstance().isCurrentDeivceConnected();
          //reset pair error while tap button
          hasPairError = false;
          DLog.e(TAG, "isConnected:" + DeviceManager.getInstance().isConnected());
          DLog.e(TAG, "isCurrentDeivceConnected:"
              + ConnectionManager.getInstance().isCurrentDeivceConnected());
          if (!isConnected) {
            // Polling starts 3 seconds after discovery begins, so the first check already has a
            // short scan behind it.
            handler.postDelayed(deviceDetectRunnable, 3000);
            UIUtils.showDialog(context, R.string.discovering);
            DeviceManager.getInstance().discoverAll(false);
          } else {
            // An already connected device skips discovery; the outcome arrives through
            // onDeviceLink or onDeviceTimeout.
            DeviceManager.getInstance().makeDataLink();
              UIUtils.showDialog(context, R.string.connecting);
          }
        } else {
          UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
        }
      }
    });
    button = (Button) findViewById(R.id.iDontHaveButton);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Skips device setup; finish removes this screen so back from the home tab does not return
        // here.
        Intent intent = new Intent(context, TabActivity.class);
        intent.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
        startActivity(intent);
        finish();
      }
    });
    button = (Button) findViewById(R.id.useManualButton);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UseManualFragment useManualFragment = new UseManualFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added to the back stack under the same tag, so onBackPressed pops it instead of closing
        // the activity.
        transaction.replace(R.id.contentFragment, useManualFragment, "useManaulTAG");
        transaction.addToBackStack("useManaulTAG");
        transaction.commit();
      }
    });
  }

  private void setUpTextViews() {
    Context c = getApplicationContext();
    PackageManager pm = c.getPackageManager();
    String packageName = c.getPackageName();
    // Shown in the version label when the package lookup throws.
    String version = "not available";
    try {
      version = pm.getPackageInfo(packageName, 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    TextView textView = (TextView) findViewById(R.id.versionTextView);
    ImageView imageView = (ImageView) findViewById(R.id.scrollViewImageView);
    imageView.setBackground(AndUtils.getBitmapDrawable(c, R.drawable.img_login_bg));
    // Builds the label text, a colon and a placeholder; for example a label of Version gives
    // "Version: " followed by versionName.
    String s = this.getResources().getText(R.string.version) + ": %s";
    textView.setText(String.format(s, version));
  }

  public void performNext() {
    DLog.e(TAG, "performNext(A)");
    boolean hasKnowUser = false;
    // This local device shadows the static field and comes from whatever DeviceManager currently
    // holds as connected.
    BluetoothDevice device = DeviceManager.getInstance().connectedDevice;
    if (device != null) {
      DLog.e(TAG, "performNext(B)" + device.getAddress());
      //first time use, get userID by device
      String deviceID = device.getAddress();
      // The device's Bluetooth address is the key into stored device info, whose userID then
      // selects the stored user.
      DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(deviceID);
      if (deviceInfo != null) {
        DLog.e(TAG, "performNext(C)" + deviceInfo.userID);
        User user = UserManager.getInstance().loadUser(deviceInfo.userID);
        if (user != null) {
          DLog.e(TAG, "performNext(D)");
          hasKnowUser = true;
        //store user id of the device owner
        Session.getInstance().setPreferenceUserID(user.userID);
        Session.getInstance().loadUser();
        Session.getInstance().shouldSync = true;
          Intent intent = new Intent(context, TabActivity.class);
          intent.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
          startActivity(intent);
          finish();
        }

      }
    }
    // Any missing step (no connected device, no device info or no stored user) sends the user to
    // sign-up.
    if (!hasKnowUser) {
      Intent intent = new Intent(context, SignUpActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivityForResult(intent, 103);
      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    // Codes 103 and 100 need no work beyond logging; REQUEST_ENABLE_BT reports its outcome with a
    // toast; any other code logs an error.
    switch (requestCode) {
      case 103:
        DLog.e(TAG, "REQUEST_CODE_SIGN_UP");
        break;
      case 100:
        break;
      case REQUEST_SELECT_DEVICE:
        //When the DeviceListActivity return, with the selected device address
        if (resultCode == Activity.RESULT_OK && data != null) {
          String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);

        }
        break;
      case REQUEST_ENABLE_BT:
        // When the request to enable Bluetooth returns
        if (resultCode == Activity.RESULT_OK) {
          Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
        } else {
          // User did not enable Bluetooth or an error occurred
          Log.d(TAG, "BT not enabled");
          Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
        }
        break;
      default:
        Log.e(TAG, "wrong requst Code");
        break;
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Every touch on this screen updates the session's last touch time; the result of the normal
    // dispatch is discarded and false is returned.
    super.dispatchTouchEvent(event);
    Session.getInstance().lastTouchTime = new Date();
    return false;

  }

  @Override
  public void onShowMenu() {

  }

  @Override
  public void setTabBarVisibility(int visibility) {

  }


  @Override
  public void setSelectedFragment(BackHandledFragment selectedFragment) {
    // Fragments register here so they get the first chance to handle back presses.
    this.mBackHandedFragment = selectedFragment;
  }

  @Override
  public void onBackPressed() {
    // A registered fragment that consumes the press stops it; otherwise a pushed fragment such as
    // the user manual is popped, and only with an empty back stack does the activity take the
    // default back action.
    if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
      if (getFragmentManager().getBackStackEntryCount() == 0) {
        super.onBackPressed();
      } else {
        getFragmentManager().popBackStack();
      }
    }
  }
}
