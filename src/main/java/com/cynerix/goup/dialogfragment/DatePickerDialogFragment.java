/*
 * Shows the system date picker preset to date, or to today when date is null, and passes the
 * chosen day to onDateSetListener. Both public fields are read in onCreateDialog, so set them
 * before the dialog is shown.
 */
package com.cynerix.goup.dialogfragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment {

	public Date date;
	public DatePickerDialog.OnDateSetListener onDateSetListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		if (this.date != null) {
			calendar.setTime(this.date);
		}
		// Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
		DatePickerDialog popUp = new DatePickerDialog(getActivity(),
				onDateSetListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		return popUp;
	}
}
