/*
 * Asks the user to confirm closing with a given result text, and shows an opportunity checkbox
 * prefilled from the arguments. Close sends RESULT_OK with the checkbox state. Cancel, back and an
 * outside touch send RESULT_CANCELED with the fromSpinner argument echoed. The listeners are set
 * through the builder, so each button dismisses the dialog by itself.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alneno.callbright.R;

public class ConfirmCloseDialog extends DialogFragment {
	private CheckBox mCheck;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_confirm_close_rescue, null);
		final Bundle extras = getArguments();

		mCheck = (CheckBox)view.findViewById(R.id.CheckBoxOpp);
		mCheck.setChecked(extras.getBoolean("opp"));

		// The message reads as the confirm string, a space, the "result" argument and a full stop.
		String text = getString(R.string.confirm_close_message)
				+ " " + extras.getString("result") + ".";
		((TextView)view.findViewById(R.id.TextViewResult)).setText(text);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.confirm_close)
		.setView(view)
		.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent data = new Intent();
				// Only the checkbox state goes back; the caller already knows the result text.
				data.putExtra("opp", mCheck.isChecked());
				getTargetFragment().onActivityResult(
						getTargetRequestCode(),
						Activity.RESULT_OK, data);
			}
		})
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent data = new Intent();
				data.putExtra("fromSpinner",
						extras.getBoolean("fromSpinner"));
				getTargetFragment().onActivityResult(
						getTargetRequestCode(),
						Activity.RESULT_CANCELED, data);
			}
		})
		.create();
		return dialog;
	}
	
	/**
	 * Needed because back or an outside touch bypasses the negative button listener.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Intent data = new Intent();
		data.putExtra("fromSpinner",
				getArguments().getBoolean("fromSpinner"));
		getTargetFragment().onActivityResult(
				getTargetRequestCode(),
				Activity.RESULT_CANCELED, data);
	}
}
