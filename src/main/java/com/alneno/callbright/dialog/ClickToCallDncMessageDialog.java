/*
 * Shows the "dncMessage" argument as a warning and, when "canOverride" is true, lets the user call
 * anyway. Call sends RESULT_OK to the target fragment's onActivityResult, while Cancel or
 * cancelling the dialog sends RESULT_CANCELED, each with null data. Without override there is only
 * OK, which reports nothing to the target, though cancelling still reports RESULT_CANCELED.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alneno.callbright.R;

public class ClickToCallDncMessageDialog extends DialogFragment
{
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		// Missing keys fall back to an empty message and no override option.
		String dncMessage = args.getString("dncMessage", "");
		boolean canOverride = args.getBoolean("canOverride", false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.warning).setMessage(
				dncMessage);
		if (canOverride)
		{
			builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
				}
			});
		}
		else
			builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Runs when the dialog is cancelled, e.g. by the back key, not when a button is clicked.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
	}
}
