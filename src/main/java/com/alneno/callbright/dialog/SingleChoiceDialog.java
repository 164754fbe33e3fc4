/*
 * Shows a list of radio-button choices and reports the checked position to the target fragment, or
 * else to the hosting activity if it implements OnSelectedListener. Callers pass the title, button
 * labels, items, initial selection and request code as arguments under these keys. The yes button
 * returns the checked row. The no button and cancelling return RESULT_CANCELED with -1. onStart
 * stretches both buttons to equal width.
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
import android.widget.Button;
import android.widget.LinearLayout;

public class SingleChoiceDialog extends DialogFragment {
	
	/**
	 * The title and button values are read with getInt, so they must be string resource IDs, not
	 * text.
	 */
	public static String EXTRA_TITLE = "title";
	public static String EXTRA_ITEMS = "items";
	public static String EXTRA_ITEMS_RES_ID = "itemsResId";
	public static String EXTRA_YES_BUTTON = "yesButton";
	public static String EXTRA_NO_BUTTON = "noButton";
	public static String EXTRA_SELECTED = "selected";
	/**
	 * Passed back only to OnSelectedListener; a target fragment gets getTargetRequestCode instead.
	 */
	public static String REQUEST_CODE = "requestCode";
	
	public interface OnSelectedListener {
		void onSelected(int requestCode, int resultCode, int which);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle dialogArgs = getArguments();
		
		final int requestCode = dialogArgs.getInt(REQUEST_CODE); 
		int title = dialogArgs.getInt(EXTRA_TITLE);
		int yesButton = dialogArgs.getInt(EXTRA_YES_BUTTON);
		int noButton = dialogArgs.getInt(EXTRA_NO_BUTTON);
		int itemsResId = dialogArgs.getInt(EXTRA_ITEMS_RES_ID);
		// If missing from the arguments it reads as 0, so the first row starts checked.
		int selected = dialogArgs.getInt(EXTRA_SELECTED);
		String[] items;
		
		// A non-zero array resource ID takes priority over an items array passed in the arguments.
		if (itemsResId != 0)
			items = getActivity().getResources().getStringArray(itemsResId);
		else
			items = dialogArgs.getStringArray(EXTRA_ITEMS);

		final Fragment fragment = getTargetFragment();
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The list's checked position, which is -1 if no row is checked.
					int which = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					
					if (fragment != null) {
						Intent intent = new Intent();
						// The position reaches the target fragment under EXTRA_SELECTED in the
						// result intent.
						intent.putExtra(EXTRA_SELECTED, which);
						fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					}
					else if (getActivity() instanceof OnSelectedListener)
						((OnSelectedListener) getActivity()).onSelected(requestCode, Activity.RESULT_OK, which);
				}
			})
			.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (fragment != null)
						fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
					else if (getActivity() instanceof OnSelectedListener) 
						((OnSelectedListener) getActivity()).onSelected(requestCode, Activity.RESULT_CANCELED, -1);
				}
			})
			.setSingleChoiceItems(items, selected, null)
			.create();
	}

	@Override
	public void onStart() {
	    super.onStart();

		final AlertDialog dialog = (AlertDialog) getDialog();
		
	    if (dialog != null) {
	    	Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
	        // The cast needs the button bar to be a LinearLayout. Width 0 with weight 1 on both
	        // buttons splits the bar equally.
	        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) positive.getLayoutParams();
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
		// Back or an outside tap is reported like the no button, with position -1.
		super.onCancel(dialog);
		
		Fragment fragment = getTargetFragment();
		if (fragment != null)
			fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		else if (getActivity() instanceof OnSelectedListener)
			((OnSelectedListener) getActivity()).onSelected(getArguments().getInt(REQUEST_CODE), Activity.RESULT_CANCELED, -1);
	}
}
