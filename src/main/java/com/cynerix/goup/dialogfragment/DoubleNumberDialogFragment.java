/*
 * Shows a dialog with two side-by-side NumberPickers, each with its own title and its own range
 * and start value. The caller supplies these through setValues before the dialog is shown. On Set,
 * the chosen values go to the right listener, then the left listener, then the general click
 * listener. The fields are saved to the instance state so the dialog can rebuild itself after the
 * activity is recreated.
 */
package com.cynerix.goup.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cynerix.goup.R;

public class DoubleNumberDialogFragment extends DialogFragment {

	private int minInRight;
	private int maxInRight;
	private int valueInRight;

	private int minInLeft;
	private int maxInLeft;
	private int valueInLeft;

	private String leftTitle;
	private String rightTitle;

	private NumberPicker rightNumberPicker;
	private NumberPicker leftNumberPicker;

	public View.OnClickListener setClickListener;

	/**
	 * These fields use the callback type from NumberDialogFragment, not the two interfaces
	 * declared at the end of this class.
	 */
	public NumberDialogFragment.NumberChangeListener rightnumberChangeListener;
	public NumberDialogFragment.NumberChangeListener leftNumberChangeListener;

	private View dialogView;
	private Context mcontext;

	/**
	 * Only stores the values. They are applied to the pickers in onCreateDialog, so call this
	 * before the fragment is shown.
	 */
	public void setValues(Context context, int minLeftInt, int maxLeftInt,
			int valueLeftInt, int minRightInt, int maxRightInt,
			int valueRightInt, String left, String right) {
		minInRight = minRightInt;
		maxInRight = maxRightInt;
		valueInRight = valueRightInt;

		minInLeft = minLeftInt;
		maxInLeft = maxLeftInt;
		valueInLeft = valueLeftInt;

		mcontext = context;

		leftTitle = left;
		rightTitle = right;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation setValues is not called again, so the ranges, values and titles come
		// back from the bundle written in onSaveInstanceState. mcontext is not restored, so
		// inflation then falls back to getActivity().
		if (savedInstanceState != null) {
			minInRight = savedInstanceState.getInt("minInRight");
			maxInRight = savedInstanceState.getInt("maxInRight");
			valueInRight = savedInstanceState.getInt("valueInRight");
			minInLeft = savedInstanceState.getInt("minInLeft");
			maxInLeft = savedInstanceState.getInt("maxInLeft");
			valueInLeft = savedInstanceState.getInt("valueInLeft");
			leftTitle = savedInstanceState.getString("leftTitle");
			rightTitle = savedInstanceState.getString("rightTitle");
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		dialogView = View.inflate(mcontext != null ? mcontext : getActivity(),
				R.layout.numberpickers, null);

		TextView left = (TextView) dialogView
				.findViewById(R.id.leftTextView);
		left.setText(leftTitle);
		
		TextView right = (TextView) dialogView
				.findViewById(R.id.rightTextView);
		right.setText(rightTitle);

		rightNumberPicker = (NumberPicker) dialogView
				.findViewById(R.id.kgNumberPicker);
		rightNumberPicker.setMaxValue(maxInRight);
		rightNumberPicker.setMinValue(minInRight);
		rightNumberPicker.setValue(valueInRight);
		// With wrapping on, scrolling past the max shows the min again. For example, with a range
		// of 0 to 10, the step after 10 is 0.
		rightNumberPicker.setWrapSelectorWheel(true);

		leftNumberPicker = (NumberPicker) dialogView
				.findViewById(R.id.lbNumberPicker);
		leftNumberPicker.setMaxValue(maxInLeft);
		leftNumberPicker.setMinValue(minInLeft);
		leftNumberPicker.setValue(valueInLeft);
		leftNumberPicker.setWrapSelectorWheel(true);

		// Set the layout for the dialog
		builder.setView(dialogView)
				.setPositiveButton(R.string.set,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Clearing focus makes a NumberPicker accept any number still
								// being typed in its text field. Without it, getValue could return
								// the value from before the edit.
								rightNumberPicker.clearFocus();
								leftNumberPicker.clearFocus();

								if (rightnumberChangeListener != null) {
									rightnumberChangeListener
											.onNumberChange(rightNumberPicker
													.getValue());
								}

								if (leftNumberChangeListener != null) {
									leftNumberChangeListener
											.onNumberChange(leftNumberPicker
													.getValue());
								}

								// This runs after both number callbacks. It gets the whole
								// inflated view, not the button.
								if (setClickListener != null) {
									setClickListener.onClick(dialogView);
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
		outState.putInt("minInRight", minInRight);
		outState.putInt("maxInRight", maxInRight);
		// This saves the picker's current value, so a choice the user has not yet confirmed
		// survives recreation. If the dialog was never built, it keeps the stored start value.
		outState.putInt("valueInRight", rightNumberPicker != null
				? rightNumberPicker.getValue() : valueInRight);
		outState.putInt("minInLeft", minInLeft);
		outState.putInt("maxInLeft", maxInLeft);
		outState.putInt("valueInLeft", leftNumberPicker != null
				? leftNumberPicker.getValue() : valueInLeft);
		outState.putString("leftTitle", leftTitle);
		outState.putString("rightTitle", rightTitle);
	}

	/**
	 * Each of these interfaces has the same shape: a single callback that takes the chosen int.
	 */
	public interface RightNumberChangeListener {
		void onNumberChange(int number);
	}

	public interface LeftNumberChangeListener {
		void onNumberChange(int number);
	}

}
