/*
 * Asks a yes or no question whose title, message and button labels arrive as strings in the
 * arguments. It reports RESULT_OK for yes and RESULT_CANCELED for no or cancel. The answer goes to
 * the target fragment through onActivityResult, or else to the hosting activity when it implements
 * OnYesNoListener; with neither, it is dropped. onStart gives both buttons equal width.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

public class YesNoDialog extends DialogFragment {
	
	/**
	 * result is Activity.RESULT_OK or RESULT_CANCELED, and requestCode is the value passed in the
	 * arguments.
	 */
	public interface OnYesNoListener {
		void onYesNo(int requestCode, int result);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle dialogArgs = getArguments();
		
		// Used only for the activity callback; a target fragment gets getTargetRequestCode.
		final int requestCode = dialogArgs.getInt("requestCode"); 
		String title = dialogArgs.getString("title");
		String message = dialogArgs.getString("message");
		String yesButton = dialogArgs.getString("yesButton");
		String noButton = dialogArgs.getString("noButton");
		
		// Looked up once when the dialog is built and captured by both button listeners.
		final Fragment fragment = getTargetFragment();
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (fragment != null)
						fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
					else if (getActivity() instanceof OnYesNoListener)
						((OnYesNoListener) getActivity()).onYesNo(requestCode, Activity.RESULT_OK);
				}
			})
			.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (fragment != null)
						fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
					else if (getActivity() instanceof OnYesNoListener)
						((OnYesNoListener) getActivity()).onYesNo(requestCode, Activity.RESULT_CANCELED); 
				}
			})
			.create();
	}

	@Override
	public void onStart() {
	    super.onStart();

		final AlertDialog dialog = (AlertDialog) getDialog();
		
	    if (dialog != null) {
	    	Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
	        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) positive.getLayoutParams();
	        // Width 0 with weight 1 on each button splits the bar equally; the cast needs the bar
	        // to be a LinearLayout.
	        lp.weight = 1;
	        lp.width = 0;
	        
	        Button negative = dialog.getButton(Dialog.BUTTON_NEGATIVE);
	        lp = (LinearLayout.LayoutParams) negative.getLayoutParams();
	        lp.weight = 1;
	        lp.width = 0;
	    }
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The receiver cannot tell a cancel from a tap on the no button.
		super.onCancel(dialog);
		
		Fragment fragment = getTargetFragment();
		if (fragment != null)
			fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		else if (getActivity() instanceof OnYesNoListener)
			((OnYesNoListener) getActivity()).onYesNo(getArguments().getInt("requestCode"), Activity.RESULT_CANCELED);		
	}
}
