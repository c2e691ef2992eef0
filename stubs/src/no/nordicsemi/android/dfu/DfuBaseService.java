/* Stand-in for Nordic Semiconductor's DFU library (no.nordicsemi.android:dfu; Maven Central serves no plain jar of
 * it and its pom needs Google-only artifacts): the IntentService base that DfuService extends, taking the same
 * extras. It does not perform the firmware transfer: it logs the request it was given. */
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public abstract class DfuBaseService extends IntentService {

	private static final String TAG = "DfuBaseService";

	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME";
	public static final String EXTRA_MIME_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE";
	public static final String EXTRA_FILE_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE";
	public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";

	public DfuBaseService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Log.e(TAG, "DFU of " + intent.getStringExtra(EXTRA_DEVICE_ADDRESS) + " with "
				+ intent.getStringExtra(EXTRA_FILE_PATH) + " not performed: the DFU library is not in this build");
	}

	/** The activity the DFU progress notification opens. */
	protected abstract Class<? extends Activity> getNotificationTarget();
}
