/*
 * Collects a first name, last name and email on a sign-up screen, then creates a local user with
 * settings and calibration once the connected device has reported all its settings. On resume the
 * screen registers a listener with the device manager and asks for a data link. The listener moves
 * from a successful link to getAllSettings and then to onAllSettingsGet, which sets
 * hasAllSettingsGot and replays performSignUp if Next was tapped earlier. Back always disconnects
 * the device and exits the process; the leave hint does the same unless a button has already set
 * needDisconnected.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SignUpActivity extends Activity  {
	public static final String TAG = "SignUpActivity";
	TextView deviceTextView;
	Context context;
	List<EditText> editTexts;
	EditText firstNameEditText, lastNameEditText, emailEditText;

	int selectedDeviceIndex = 0;

	/**
	 * Set true only by a successful onAllSettingsGet and reset on every onResume, so each return
	 * to this screen needs a fresh settings read before sign-up can finish.
	 */
	boolean hasAllSettingsGot = false;

	/**
	 * Counts relink attempts after timeouts; reset to 0 only in onResume when the device is
	 * connected.
	 */
	int retry = 0;
	String phone = null;
	String email = null;
	int webID = -1;
	DeviceInfo deviceInfo = null;

	/**
	 * Set by both button actions so that onUserLeaveHint, which fires when this activity starts
	 * another one, does not disconnect and exit.
	 */
	boolean needDisconnected = false;

	/**
	 * Remembers that Next was tapped before settings arrived; onAllSettingsGet runs performSignUp
	 * for it and then clears the flag.
	 */
	boolean pressedNextButton = false;

	/**
	 * Done hides the keyboard. Next moves focus to the field whose list index is the current tag
	 * plus one: tag 1 (last name) moves to index 2 (email), and on email 3 is not below 3, so
	 * nothing moves. Returning false keeps the default IME handling.
	 */
	private EditText.OnEditorActionListener editorActionListener = new EditText.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				focusDummyAndHideKeyboard();
			} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
				int index = (Integer) v.getTag();
				if (index + 1 < editTexts.size()) {
					EditText editText = editTexts.get(index + 1);
					editText.requestFocus();
				}
			}
			return false;
		}
	};

	/**
	 * Tags come from setUpButtons: -1 is Next, 1 is Previous.
	 */
	private View.OnClickListener navigationButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
			case -1:
				performSignUp();
				break;
			case 1:
				performHome();
				break;
			default:
				break;
			}
		}
	};

	private void performSignUp() {
		// Set before validation, so the flag stays true even when the email check below returns
		// early.
		needDisconnected = true;
		String firstName = firstNameEditText.getText().toString();
		String lastName = lastNameEditText.getText().toString();
		String email = emailEditText.getText().toString();
		Date birthday = new Date();
		String password = "";

		DLog.e("", "performSignUp(A0)");

		// Validate ...
		if (!AndUtils.isValidEmail(email)) {
			DLog.e("", "performSignUp(A)");
			UIUtils.showAlert(R.string.error, R.string.l2_login_email_erro, context);
			return;
		}
		if (UserManager.getInstance().isUserExist(email)) {
			DLog.e("", "performSignUp(B)");

		}

		DLog.e(TAG, "performSignUp(D)");
		if (hasAllSettingsGot) {
			DLog.e(TAG, "performSignUp(E)");
			// Fallback profile values, used only when Session holds no device user.
			User.Gender gender = User.Gender.MALE;
			int weight = 45;
			int height = 160;
			int age = 18;
			// Calculate birthday from age
			Date today = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(today);
			TimeZone timeZone = TimeZone.getDefault();
			// Birthday is built from the current year minus age with month and day arguments 1, 1;
			// age 18 gives a date eighteen years before the current year.
			birthday = AndUtils.getDateByInt(calendar.get(Calendar.YEAR) - age,
					1, 1, timeZone);

			User deviceUser = Session.getInstance().user;

			// Values read from the device override the fallbacks, and the birthday is rebuilt from
			// the device age.
			if (deviceUser != null) {
				DLog.e(TAG, "performSignUp(F)");
				age = deviceUser.deviceAge;
				birthday = AndUtils.getDateByInt(calendar.get(Calendar.YEAR)
						- age, 1, 1, timeZone);
				weight = deviceUser.weight;
				height = deviceUser.height;
				gender = deviceUser.gender;
			}
			User user = new User(firstName, lastName, email, password, birthday,
					age, weight, height, gender, "");

			Settings settings = Session.getInstance().settings;

			settings.goalExerciseTime = 3600;
			// KM keeps 5000. Otherwise 5 km is converted, 0.005 is added and the result is
			// multiplied by 100 and truncated, which rounds to hundredths of a mile. For example,
			// if the conversion returns about 3.107, then 3.112 × 100 truncates to 311.
			settings.goalDistance = settings.distanceUnit == Settings.DistanceUnit.KM ? 5000
					: (int) ((AndUtils.kmCovertToMile(5) + 0.005f) * 100);
			DLog.e(TAG,
					"performSignUp(G0):" + settings.phoneAlertStartTime);
			// A return of -1 skips storing settings, calibration and the preference user ID, but
			// the flow below still opens the main tabs.
			int userID = UserManager.getInstance().addUser(user);
			if (userID != -1) {
				user.userID = userID;
				DLog.e("", "performSignUp(G1)");
				DLog.e(TAG,
						"performSignUp(G2):" + settings.phoneAlertStartTime);
				SettingsManager.getInstance().addSettings(settings, user);
				SettingsManager.getInstance().addCalibration(user);
				DLog.e(TAG, "add settings %%%%%%%");

				DLog.e("", "performSignUp(I)");
				Session.getInstance().setPreferenceUserID(userID);
				Session.getInstance().loadUser();
			}

			// The device record is tied to whichever user Session holds after loadUser.
			if (deviceInfo != null) {

				DLog.e("",
						"performSignUp(H) deviceID:" + deviceInfo.deviceID);
				User newUser = Session.getInstance().user;
				DeviceInfoManager.getInstance()
				.updateDeviceInfo(deviceInfo, newUser);
			}
			Session.getInstance().loadUser();
			DLog.e(TAG, "performSignUp(I):"
					+ Session.getInstance().settings.phoneAlertStartTime);
			Session.getInstance().shouldSync = true;
			Intent intent = new Intent(context, TabActivity.class);
			intent.putExtra("startFragment", TabActivity.StartFragment.FIRST_TIME_SETTINGS.ordinal());
			startActivity(intent);
		} else {
			UIUtils.showDialog(context, R.string.s4_linking);
			DeviceManager.getInstance().makeDataLink();
			pressedNextButton = true;
		}

	}

	/**
	 * The callbacks form a chain: service or device connect leads to makeDataLink, link success
	 * leads to getAllSettings, and settings success leads to the sign-up. Each failure shows the
	 * device-not-found dialog.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onServiceConnect() {
			DLog.e(TAG,
					"onServiceConnected(A0)"
							+ DeviceManager.getInstance().getDeviceList()
							.size());
			DLog.e(TAG, "onServiceConnected(A1)"
					+ selectedDeviceIndex);
			if (DeviceManager.getInstance().isConnected()) {
				DLog.e(TAG, "onServiceConnected(A2)");
				DeviceManager.getInstance().makeDataLink();
			}
			else {
				DLog.e(TAG, "onServiceConnected(B)");
				Intent intent = new Intent(context, FirstTimeActivity.class);
				startActivity(intent);
			}
		}

		@Override
		public void onDeviceConnect(boolean isSuccess, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceConnect " + isSuccess);
			if (isSuccess) {
				DeviceManager.getInstance().makeDataLink();
			} else {
				showDeviceNotFound();
			}
		}

		@Override
		public void onDeviceLink(boolean isSuccess, BluetoothDevice device) {

			DLog.e(TAG, "onDeviceLink(A)");
			if (isSuccess) {
				DeviceManager.getInstance().getAllSettings();
			} else {
				showDeviceNotFound();
			}
		}

		@Override
		public void onAllSettingsGet(boolean settingsAreSuccess) {

			DLog.e(TAG, "onAllSettingsGet(B)");
			if (settingsAreSuccess) {
				hasAllSettingsGot = true;
				if (pressedNextButton) {
					performSignUp();
					pressedNextButton = false;
				}
			} else {
				showDeviceNotFound();
			}
		}

		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
			if (retry < 2) {
				UIUtils.showDialog(context, R.string.s4_linking);

				DeviceManager.getInstance().makeDataLink();


				retry++;
			} else {

				UIUtils.showAlert(R.string.error, R.string.sync_data_failed,
						context);
			}

		}

	};



	private void setUpButtons() {
		Button previousButton = (Button) findViewById(R.id.previousButton);
		Button nextButton = (Button) findViewById(R.id.nextButton);

		nextButton.setTag(-1);
		previousButton.setTag(1);

		previousButton.setOnClickListener(navigationButtonClickListener);
		nextButton.setOnClickListener(navigationButtonClickListener);
	}

	/**
	 * Must run before setUpTextViews, which shows the device name when deviceInfo is not null.
	 */
	private void getDeviceInfo() {
		// use the info of the current device
		deviceInfo = DeviceManager.getInstance().deviceInfo;
	}

	private void performHome() {
		needDisconnected = true;
		Session.getInstance().loadUser();

		Intent intent1 = new Intent(context, TabActivity.class);
		intent1.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
		startActivity(intent1);

	}

	/**
	 * Hides the keyboard through the first-name field's window token, then moves focus to the
	 * sc_sign_up view so no field stays focused.
	 */
	private void focusDummyAndHideKeyboard() {
		DLog.e("","focusDummyAndHideKeyboard");
		EditText editTextInput = (EditText) findViewById(R.id.firstNameEditText);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTextInput.getWindowToken(), 0);
		View dummy = findViewById(R.id.sc_sign_up);
		dummy.requestFocus();
	}

	private void setUpTextViews() {
		editTexts = new ArrayList<>();
		firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		deviceTextView = (TextView) findViewById(R.id.selectValuesTextView);

		firstNameEditText.setTag(0);
		lastNameEditText.setTag(1);
		emailEditText.setTag(2);

		editTexts.add(firstNameEditText);
		editTexts.add(lastNameEditText);
		editTexts.add(emailEditText);

		firstNameEditText.setOnEditorActionListener(editorActionListener);
		lastNameEditText.setOnEditorActionListener(editorActionListener);
		emailEditText.setOnEditorActionListener(editorActionListener);
		// An email passed in the extras is filled in and the field is locked.
		if (email != null) {
			emailEditText.setText(email);
			emailEditText.setEnabled(false);
		}
		if (deviceInfo != null) deviceTextView.setText(deviceInfo.name);
	}

	/**
	 * Tapping OK disconnects the current device.
	 */
	private void showDeviceNotFound() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(""
				+ getResources().getText(R.string.device_not_found));
		builder.setTitle("" + getResources().getText(R.string.error));
		builder.setPositiveButton(""
				+ getResources().getText(R.string.ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DeviceManager.getInstance().disconnectCurrentDevice();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Extras are read before setUpTextViews because it uses email, and webID is also copied into
	 * Session.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		phone = null;
		email = null;
		webID = -1;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			phone = bundle.getString("phone");
			email = bundle.getString("email");
			webID = bundle.getInt("webID", -1);
			Session.getInstance().webId = webID;
		}
		context = this;
		setContentView(R.layout.sc_sign_up1);
		getDeviceInfo();
		setUpButtons();
		setUpTextViews();
		focusDummyAndHideKeyboard();
	}

	@Override
	protected void onResume() {
		// Clears hasAllSettingsGot and attaches the listener before linking, so the callbacks of
		// this link reach this screen.
		DLog.e(TAG, "onResume(A)");
		super.onResume();
		hasAllSettingsGot = false;

		DLog.e(TAG, "onResume(B)");

		DeviceManager.getInstance().setListener(deviceManagerListener);
		if (DeviceManager.getInstance().isConnected()){					
			DLog.e(TAG, "onResume(A2)");
			retry = 0;
			DeviceManager.getInstance().makeDataLink();
		}
		else {
			DLog.e(TAG, "onResume(B)");
			Intent intent = new Intent(context, FirstTimeActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		DLog.e(TAG, "onPause(A)");

		// Detaching the listener keeps device callbacks from reaching a paused screen.
		DeviceManager.getInstance().setListener(null);

		super.onPause();
		DLog.e(TAG, "onPause(E)");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			DLog.e(TAG, "onKeyDowncode:" + keyCode);
			DeviceManager.getInstance().disconnectCurrentDevice();
			finish();
			System.exit(0);
			break;
		}
		return true;
	}

	/**
	 * Any returning result closes this screen, whatever its codes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		Session.getInstance().lastTouchTime = new Date();
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		DLog.e(TAG, "dispatchKeyEvent: keyCode -- " + event.getKeyCode());
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		DLog.e(TAG, "onUserLeaveHint(A)");
		if (!needDisconnected) {
			DLog.e(TAG, "onUserLeaveHint(B)");
			DeviceManager.getInstance().disconnectCurrentDevice();
			finish();
			System.exit(0);
		}
	}
}
