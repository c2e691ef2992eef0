/*
 * Shows a NumberPicker in an alert dialog; setValues must supply range and start value before the
 * dialog is created, and the values are saved and restored across re-creation. Set passes the
 * picked number to numberChangeListener; Cancel only closes.
 */
package com.cynerix.goup.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.cynerix.goup.R;

public class NumberDialogFragment extends DialogFragment {

	private int min;
	private int max;
	private int value;

	private NumberPicker numberPicker;

	/**
	 * Not saved with the state, so after re-creation it is null until set again and Set reports
	 * nothing.
	 */
	public NumberChangeListener numberChangeListener;

	public void setValues(int minInt, int maxInt, int valueInt) {
		min = minInt;
		max = maxInt;
		value = valueInt;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			min = savedInstanceState.getInt("min");
			max = savedInstanceState.getInt("max");
			value = savedInstanceState.getInt("value");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		numberPicker = new NumberPicker(getActivity());
		numberPicker.setMinValue(min);
		numberPicker.setMaxValue(max);
		// The start value is clamped into range: min 1, max 10, value 15 shows 10.
		numberPicker.setValue(Math.max(min, Math.min(max, value)));
		numberPicker.setWrapSelectorWheel(true);

		builder.setView(numberPicker)
				.setPositiveButton(R.string.set,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Clearing focus commits a number typed into the picker's text
								// field before getValue reads it.
								numberPicker.clearFocus();

								if (numberChangeListener != null) {
									numberChangeListener.onNumberChange(numberPicker.getValue());
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("min", min);
		outState.putInt("max", max);
		// The picked value is saved, not the start value, so re-creation keeps the user's current
		// choice.
		outState.putInt("value", numberPicker != null
				? numberPicker.getValue() : value);
	}

	public interface NumberChangeListener {
		void onNumberChange(int number);
	}

}
