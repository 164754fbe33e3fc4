/*
 * Lets the user pick a reason for closing a rescue, or for marking it ready to close, and reports
 * the choice to the target fragment. Reasons arrive as parcelled id/name pairs and are split into
 * two parallel lists, mIds and mReasons, whose indexes match. The spinner shows mReasons with a
 * trailing hint entry. Choosing an entry that starts with the other string opens
 * CustomCallResultDialog, whose answer comes back through onActivityResult and rebuilds the
 * spinner. The OK button stays disabled until a usable reason is chosen, then maps mSelected back
 * to an id and sends RESULT_OK; Cancel and back send RESULT_CANCELED.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.alneno.callbright.R;
import com.alneno.callbright.adapter.NothingSelectedSpinnerAdapter;
import com.alneno.callbright.model.IdNameItem;
import com.alneno.callbright.view.MyOnItemSelectedListener;
import com.alneno.callbright.view.SpinnerHelper;

import java.util.ArrayList;
import java.util.List;

public class CloseRescueDialog extends DialogFragment {
	/**
	 * Request code that tags answers from CustomCallResultDialog so onActivityResult can tell them
	 * apart from other results.
	 */
	private static final int CUSTOM_CALL_RESULT = 1;
	/**
	 * True when closing; false hides the opportunity checkbox and leaves "opp" out of the result.
	 */
	private boolean mClose;
	private CheckBox mCheck;
	private SpinnerHelper mSpinnerReason;
	/**
	 * mIds and mReasons are filled in step, so index i of each names the same reason; mReasons
	 * later also holds the trailing hint.
	 */
	private List<Integer> mIds;
	private List<String> mReasons;
	/**
	 * Text of the current choice: either a reason name or custom text typed into
	 * CustomCallResultDialog.
	 */
	private String mSelected;
	/**
	 * Tracks the current and previous spinner positions so a cancelled custom entry can restore
	 * the earlier choice.
	 */
	private MyOnItemSelectedListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_close_rescue, null);
		mSelected = "";

		Bundle extras = getArguments();
		mClose = extras.getBoolean("close");

		mCheck = (CheckBox)view.findViewById(R.id.CheckBoxOpp);

		if (mClose) {
			mCheck.setChecked(extras.getBoolean("opp"));
		} else {
			mCheck.setVisibility(View.GONE);
		}

		ArrayList<IdNameItem> reasons = extras.getParcelableArrayList("reasons");
		mIds = new ArrayList<Integer>();
		mReasons = new ArrayList<String>();

		for (IdNameItem reason : reasons) {
			mIds.add(reason.mId);
			mReasons.add(reason.mName);
		}

		// The adapter works on mReasons itself, so the hint added below also lands in mReasons;
		// getCount hides it from the list, while getView draws it as hint text when the spinner
		// sits on it.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, mReasons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				// Position equal to getCount() is the hidden trailing hint: with three reasons
				// plus the hint, getCount() is 3 and position 3 renders the hint with an empty
				// value.
				if (position == getCount()) {
					((TextView)view.findViewById(android.R.id.text1)).setText("");
					((TextView)view.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
				}

				return view;
			}

			@Override
			public int getCount() {
				return super.getCount() - 1; // hide the trailing hint item
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("Select one...");
		new NothingSelectedSpinnerAdapter(adapter,
				android.R.layout.simple_spinner_item, R.string.select_reason, getActivity());

		final Spinner spinner = (Spinner)view.findViewById(R.id.SpinnerReason);
		mSpinnerReason = new SpinnerHelper(spinner);
		mSpinnerReason.setAdapter(adapter);
		// Starts on the hint position, so no reason is chosen at first.
		mSpinnerReason.setSelection(adapter.getCount());
		mListener = new MyOnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Positions are shifted before the update, so getPrevious later returns the choice
				// made before this one.
				setPrevious(getCurrent());
				setCurrent(pos);

				mSelected = parent.getItemAtPosition(pos).toString();

				// startsWith matches both the plain other entry and one already rewritten with
				// custom text, so either asks for custom text.
				if (mSelected.startsWith(getString(
						R.string.other))) {
					DialogFragment customFragment =
							new CustomCallResultDialog();
					customFragment.setTargetFragment(
							CloseRescueDialog.this,
							CUSTOM_CALL_RESULT);
					customFragment.show(getFragmentManager(),
							"custom_result");
				} else {
					((AlertDialog)getDialog()).getButton(
							Dialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		};
		mListener.setCurrent(0);
		mSpinnerReason.setOnItemSelectedListener(mListener);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(mClose ? R.string.close_rescue
				: R.string.ready_for_close)
				.setView(view)
				.setPositiveButton(R.string.close,
						null)
						.setNegativeButton(android.R.string.cancel, null)
						.create();
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		final AlertDialog dialog = (AlertDialog)getDialog();

		if (dialog != null) {
			// Buttons exist only once the dialog is shown, so the wiring happens in onStart; a
			// View listener set here replaces the builder's null one and keeps the dialog open
			// until dismiss is called.
			Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			// Stays disabled until onItemSelected or a custom result enables it.
			okButton.setEnabled(false);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int reasonId = -1;
					int otherId = -1;
					String other = getString(R.string.other);

					// An exact match yields its id and stops the loop; otherwise the loop records
					// the other entry's id on the way. Example: reasons [A, Other, hint] with
					// custom text selected give reasonId -1 and otherId from index 1, so "reason"
					// is the other id and "other" carries the text.
					for (String reason : mReasons) {
						if (reason.equals(mSelected)) {
							reasonId = mIds.get(mReasons.indexOf(mSelected));
							break;
						} else if (reason.equals(other)) {
							otherId = mIds.get(mReasons.indexOf(other));
						}
					}

					Intent data = new Intent();

					if (mClose) {
						data.putExtra("opp", mCheck.isChecked());
					}

					data.putExtra("reason",
							reasonId != -1 ? reasonId : otherId);

					if (reasonId == -1) {
						data.putExtra("other", mSelected);
					}

					// Delivers the result straight to the target fragment set by the caller, not
					// through the activity.
					getTargetFragment().onActivityResult(
							getTargetRequestCode(),
							Activity.RESULT_OK, data);
					dismiss();
				}
			});
			
			dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					// Hands back the fromSpinner argument unchanged.
					data.putExtra("fromSpinner",
							getArguments().getBoolean("fromSpinner"));
					getTargetFragment().onActivityResult(
							getTargetRequestCode(),
							Activity.RESULT_CANCELED, data);
					dismiss();
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CUSTOM_CALL_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				// mSelected now holds the custom text, which matches no entry of mReasons, so the
				// OK handler falls back to the other id.
				mSelected = data.getStringExtra("result");
				String other = getString(R.string.other);
				// A copy, so mReasons keeps the plain "Other" name that the OK handler compares
				// against. It leaves out the trailing hint, which this plain adapter would show.
				List<String> customReasons = new ArrayList<String>(mReasons.subList(0, mIds.size()));
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item, customReasons);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// The other entry is swapped for "Other - text" at the same position and the
				// spinner is pointed there: [A, Other, B] becomes [A, Other - text, B] with
				// selection 1.
				int otherPos = adapter.getPosition(other);
				adapter.remove(other);
				adapter.insert(String.format("%s - %s", other, mSelected), otherPos);

				mSpinnerReason.setAdapter(adapter);
				mSpinnerReason.setSelection(otherPos);

				((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE)
				.setEnabled(true);
			} else {
				// On cancel, restores the previous selection and its name, so mSelected again
				// matches a real entry.
				int previous = mListener.getPrevious();
				mSpinnerReason.setSelection(previous);
				mListener.setCurrent(previous);
				mSelected = mReasons.get(previous);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Back or an outside touch reports the same cancelled result as the Cancel button.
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
