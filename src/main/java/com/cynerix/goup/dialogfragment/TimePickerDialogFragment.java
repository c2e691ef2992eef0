/*
 * Wraps a 24-hour TimePickerDialog whose start time and callback come from public fields, which
 * must be set before the dialog is created.
 */
package com.cynerix.goup.dialogfragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

public class TimePickerDialogFragment extends DialogFragment {

	public String title = null;
	public int hour;
	public int minute;
	public TimePickerDialog.OnTimeSetListener onTimeSetListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The final true selects 24-hour mode.
		TimePickerDialog popUp = new TimePickerDialog(getActivity(),
				onTimeSetListener, this.hour, this.minute, true);

		return popUp;
	}
}
