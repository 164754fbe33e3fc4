/*
 * Shows a dialog with one text field for notes, prefilled from the "notes" argument, and hands the
 * text to the target fragment. onCreateDialog builds the AlertDialog with no positive listener and
 * wires focus, Done-key and text-change listeners on the field. onStart then disables Add and
 * installs its own click listener. That listener sends an Intent with a "notes" extra to the
 * target fragment's onActivityResult with RESULT_OK, then dismisses. A target fragment must be set
 * before showing, because the click handler calls it directly.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alneno.callbright.R;

public class AddNotesDialog extends DialogFragment
{
	private EditText mEdit;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_notes, null);
		mEdit = (EditText) view.findViewById(R.id.EditTextNotes);
		// The Add button gets a null listener here and its real one in onStart, so a click runs
		// that code instead of the builder's default handling.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.add_notes).setView(view)
				.setCancelable(true).setPositiveButton(R.string.add, null)
				.setNegativeButton(android.R.string.cancel, null).create();
		Bundle args = getArguments();
		if (args != null)
			mEdit.setText(args.getString("notes"));
		mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				// Show the soft keyboard once the notes field gets focus
				if (hasFocus)
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		// Pressing Done on the keyboard acts as a click on the Add button while it is enabled.
		// Returning false lets the default editor action still run.
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView textView, int action, KeyEvent event)
			{
				if (action == EditorInfo.IME_ACTION_DONE && dialog.getButton(Dialog.BUTTON_POSITIVE).isEnabled())
					dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
				return false;
			}
		});
		mEdit.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s)
			{
				// Any non-empty text, even only spaces, enables Add; clearing the field disables
				// it again.
				Button positiveButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
				if (!TextUtils.isEmpty(s))
					positiveButton.setEnabled(true);
				else
					positiveButton.setEnabled(false);
			}
		});
		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null)
		{
			Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			// Add starts disabled on every onStart, even when the field already holds prefilled
			// notes; the next edit re-enables it.
			positiveButton.setEnabled(false);
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					String notes = mEdit.getText().toString();
					Intent intent = new Intent();
					intent.putExtra("notes", notes);
					Fragment targetFragment = getTargetFragment();
					int targetRequestCode = getTargetRequestCode();
					targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent);
					dismiss();
				}
			});
		}
	}
}
