/*
 * Lets the user pick a call result for the "followUpId" argument from the names in the "results"
 * list and reports it to the target fragment. Picking the entry equal to the R.string.other text
 * opens CustomCallResultDialog, whose typed answer returns through onActivityResult. Other picks
 * enable Close and Keep Open at once. sendResult sends followUpId, the chosen text and a close
 * flag with RESULT_OK. Cancel and onCancel send RESULT_CANCELED. The listener's current and
 * previous positions let a cancelled custom entry restore the earlier pick.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alneno.callbright.R;
import com.alneno.callbright.model.IdNameItem;
import com.alneno.callbright.view.MyOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class ClickToCallResultDialog extends DialogFragment
{
	private static final int CUSTOM_CALL_RESULT = 1;
	private String mFollowUpId;
	private List<String> mResults;
	private MyOnClickListener mListener;
	private String mSelected;

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		mSelected = "";
		Bundle args = getArguments();
		mFollowUpId = args.getString("followUpId");
		List<IdNameItem> results = args.getParcelableArrayList("results");
		mResults = new ArrayList<String>();
		for (IdNameItem result : results)
			mResults.add(result.mName);
		mListener = new MyOnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Saves the old position before moving, so cancelling the custom dialog can return
				// to it.
				setPrevious(getCurrent());
				setCurrent(which);
				mSelected = mResults.get(which);
				if (mSelected.equals(getString(R.string.other)))
				{
					DialogFragment customCallResult = new CustomCallResultDialog();
					customCallResult.setTargetFragment(ClickToCallResultDialog.this, CUSTOM_CALL_RESULT);
					customCallResult.show(getFragmentManager(), "custom_result");
				}
				else
				{
					((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
					((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEUTRAL).setEnabled(true);
				}
			}
		};
		// No row is checked yet, but current starts at 0; if the first pick is Other and the
		// custom dialog is cancelled, row 0 becomes the selection.
		mListener.setCurrent(0);
		builder.setTitle(R.string.select_call_result);
		builder.setSingleChoiceItems(mResults.toArray(new String[mResults.size()]), -1, mListener);
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				sendResult(true);
			}
		});
		builder.setNeutralButton(R.string.keep_open, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				sendResult(false);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
			}
		});
		return builder.create();
	}

	public void onStart()
	{
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null)
		{
			dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
			dialog.getButton(Dialog.BUTTON_NEUTRAL).setEnabled(false);
			// Width 0 with weight 1 on all three buttons splits the row into equal thirds.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dialog.getButton(Dialog.BUTTON_POSITIVE).getLayoutParams();
			layoutParams.weight = 1.0F;
			layoutParams.width = 0;
			layoutParams = (LinearLayout.LayoutParams) dialog.getButton(Dialog.BUTTON_NEGATIVE).getLayoutParams();
			layoutParams.weight = 1.0F;
			layoutParams.width = 0;
			layoutParams = (LinearLayout.LayoutParams) dialog.getButton(Dialog.BUTTON_NEUTRAL).getLayoutParams();
			layoutParams.weight = 1.0F;
			layoutParams.width = 0;
		}
	}

	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == CUSTOM_CALL_RESULT)
		{
			ListView listView = ((AlertDialog) getDialog()).getListView();
			int position;
			if (resultCode == Activity.RESULT_OK)
			{
				mSelected = data.getStringExtra("result");

				String other = getString(R.string.other);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
						R.layout.select_dialog_singlechoice, new ArrayList<String>(mResults));
				position = adapter.getPosition(other);
				adapter.remove(other);
				// Example: with custom text "X", the Other row shows "Other - X" at Other's old
				// position.
				adapter.insert(other + " - " + mSelected, position);
				listView.setAdapter(adapter);
			}
			else
			{
				// Cancelling the custom entry checks the pick before Other again and restores its
				// text.
				position = mListener.getPrevious();
				mListener.setCurrent(position);
				mSelected = mResults.get(position);
			}
			listView.setItemChecked(position, true);
			listView.setSelection(position);
			((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
			((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEUTRAL).setEnabled(true);
		}
	}

	private void sendResult(boolean close)
	{
		Intent intent = new Intent();
		intent.putExtra("followUpId", mFollowUpId);
		// For a custom entry this is only the typed text, not the "Other - " label shown in the
		// list.
		intent.putExtra("result", mSelected);
		intent.putExtra("close", close);
		Fragment targetFragment = getTargetFragment();
		int targetRequestCode = getTargetRequestCode();
		targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent);
		dismiss();
	}
}
