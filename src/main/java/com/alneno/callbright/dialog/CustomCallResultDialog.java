/*
 * Collects free text for a custom call result and returns it to the target fragment. The Set
 * button is wired in onStart so that empty text leaves the dialog open. Non-empty text goes back
 * as "result" with RESULT_OK, plus "callId" when arguments exist. Cancel and back report
 * RESULT_CANCELED with null data, so receivers must not read extras on that path.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alneno.callbright.R;

public class CustomCallResultDialog extends DialogFragment {
	private EditText mEdit;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_custom_call_result, null);
		mEdit = (EditText)view.findViewById(R.id.EditTextResult);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.custom_result)
		.setView(view)
		.setCancelable(true)
		.setPositiveButton(R.string.set,
				null)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getTargetFragment().onActivityResult(
								getTargetRequestCode(),
								Activity.RESULT_CANCELED, null);
					}
				})
				.create();
		// Forces the soft keyboard open once the text field gains focus.
		mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the keyboard goes through the Set button so the empty-text check still
				// applies; returning false leaves the editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					dialog.getButton(
							Dialog.BUTTON_POSITIVE).performClick();
				}
				return false;
			}
		});
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog)getDialog();

		if (dialog != null) {
			// Replacing the builder's null listener here keeps the dialog from closing on its own
			// when Set is pressed.
			dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String result = mEdit.getText().toString();

							// Empty text does nothing, which keeps the dialog open.
							if (!TextUtils.isEmpty(result)) {
								Intent data = new Intent();
								Bundle args = getArguments();

								if (null != args) {
									data.putExtra("callId", args.getString("callId"));
								}

								data.putExtra("result", result);
								getTargetFragment().onActivityResult(
										getTargetRequestCode(),
										Activity.RESULT_OK, data);
								dismiss();
							}
						}
					});
		}
	}

	/**
	 * Back or an outside touch reports the same cancelled result as the Cancel button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getTargetFragment().onActivityResult(
				getTargetRequestCode(),
				Activity.RESULT_CANCELED, null);
	}
}
