/*
 * Lets the user pick an agent, add a note and mark a training opportunity, then sends an
 * AssignRescue web-service call for the "rescueId" argument. mNames and mIds are parallel lists
 * built from the "agents" argument, so an agent's index in mNames gives its id in mIds. Assign is
 * enabled once a real agent is picked, and assign runs the call. If the reply carries a
 * WarningMessage, a YesNoDialog asks for confirmation. Its RESULT_OK comes back through
 * onActivityResult and repeats the call with bypassWarning true. A reply without a warning sends
 * RESULT_OK to the target fragment and closes the dialog.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.adapter.NothingSelectedSpinnerAdapter;
import com.alneno.callbright.helper.WebServiceCall;
import com.alneno.callbright.model.IdNameItem;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class AssignRescueDialog extends DialogFragment
{
	/**
	 * Request code that the YesNoDialog answers with, checked in onActivityResult.
	 */
	private static final int ASSIGN_WARNING = 1;
	private Spinner mSpinnerAgent;
	private EditText mEdit;
	private CheckBox mCheck;
	private List<String> mNames;
	private List<Integer> mIds;

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_assign_rescue, null);
		Bundle args = getArguments();
		mEdit = (EditText) view.findViewById(R.id.EditTextNotes);
		mCheck = (CheckBox) view.findViewById(R.id.CheckBoxOpp);
		mCheck.setChecked(args.getBoolean("opp"));
		List<IdNameItem> agentList = args.getParcelableArrayList("agents");
		mNames = new ArrayList<String>();
		mIds = new ArrayList<Integer>();
		// Keeps mNames and mIds in step, so index i in one matches index i in the other.
		for (IdNameItem agent : agentList)
		{
			mNames.add(agent.mName);
			mIds.add(agent.mId);
		}
		// The last item is only a hint; it is hidden from the count and shown as hint text
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, mNames)
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				// Since getCount is one less than the backing list, this position is the appended
				// "Select one..." entry, drawn as hint text only.
				if (position == getCount())
				{
					((TextView) view.findViewById(android.R.id.text1)).setText("");
					((TextView) view.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
				}
				return view;
			}

			public int getCount()
			{
				return super.getCount() - 1;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The adapter uses mNames as its backing list, so this appends the hint to mNames; with 3
		// agents mNames holds 4 entries, getCount returns 3 and the hint sits at index 3.
		adapter.add("Select one...");
		new NothingSelectedSpinnerAdapter(adapter, android.R.layout.simple_spinner_item, R.string.select_agent,
				getActivity());
		mSpinnerAgent = (Spinner) view.findViewById(R.id.SpinnerAgent);
		mSpinnerAgent.setAdapter(adapter);
		// Selecting index getCount() starts the spinner on the hint entry rather than on an agent.
		mSpinnerAgent.setSelection(adapter.getCount());
		mSpinnerAgent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Only a real agent enables Assign; selecting the hint position leaves the button
				// as it was.
				if (pos != adapter.getCount())
					((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.assign_rescue);
		builder.setView(view);
		builder.setPositiveButton(R.string.assign, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	public void onStart()
	{
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null)
		{
			Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setEnabled(false);
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The first attempt never bypasses the server warning.
					assign(false);
				}
			});
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A yes from the warning dialog repeats the call with the warning bypassed.
		if ((requestCode == ASSIGN_WARNING) && (resultCode == Activity.RESULT_OK))
			assign(true);
	}

	private void assign(boolean bypassWarning)
	{
		final String name = mSpinnerAgent.getSelectedItem().toString();
		// indexOf returns the first match, so if two agents share a name, the first one's id is
		// used.
		int index = mNames.indexOf(name);
		int assignedUserId = mIds.get(index);
		String rescueId = getArguments().getString("rescueId");
		String note = mEdit.getText().toString();
		boolean isOpp = mCheck.isChecked();
		final Button positiveButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
		// Disabled while the call runs so no second request is sent; a null response or a warning
		// turns it back on.
		positiveButton.setEnabled(false);
		new WebServiceCall()
		{
			protected void onPostExecute(SoapObject response)
			{
				if (response == null)
					positiveButton.setEnabled(true);
				else
				{
					String warning = Web.getXml(response, "WarningMessage");
					// Like success, a warning is shown only while the dialog is still open.
					if (!TextUtils.isEmpty(warning) && getDialog() != null)
					{
						positiveButton.setEnabled(true);
						// Example: warning "Agent is busy" becomes that text, a blank line, then
						// the reassign message followed by " " and the agent's name and ".".
						String message = warning + "\n\n" + getString(R.string.reassign_message) + " " + name + ".";
						DialogFragment dialog = new YesNoDialog();
						Bundle args = new Bundle();
						args.putString("title", getString(R.string.warning));
						args.putString("message", message);
						args.putString("yesButton", getString(R.string.assign));
						args.putString("noButton", getString(R.string.dont_assign));
						dialog.setArguments(args);
						// Targeting this dialog routes the YesNoDialog's answer back to
						// onActivityResult with ASSIGN_WARNING.
						dialog.setTargetFragment(AssignRescueDialog.this, ASSIGN_WARNING);
						// The answer may come after the activity saved its state.
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.add(dialog, "assign_warning");
						ft.commitAllowingStateLoss();
					}
					else if (getDialog() != null)
					{
						Fragment targetFragment = getTargetFragment();
						int targetRequestCode = getTargetRequestCode();
						targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, null);
						// Closes even after the activity has saved its state, like the warning
						// branch's commit above.
						dismissAllowingStateLoss();
					}
				}
			}
		}.execute(new Object[] { getActivity(), "AssignRescue", "rescueId", rescueId, "isTrainingOpportunity",
				Boolean.valueOf(isOpp), "assignedUserId", Integer.valueOf(assignedUserId), "note", note,
				"bypassWarning", Boolean.valueOf(bypassWarning) });
	}
}
