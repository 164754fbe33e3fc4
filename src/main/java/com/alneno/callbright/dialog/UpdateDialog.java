package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;

/**
 * Says an update is required. The chosen button goes to the host activity when it implements
 * OnUpdateSelectedListener; otherwise the dialog does what SettingsActivity does with it.
 */
public class UpdateDialog extends DialogFragment {

	public interface OnUpdateSelectedListener {
		void onUpdateSelected(int which);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Activity activity = getActivity();
				if (activity instanceof OnUpdateSelectedListener) {
					((OnUpdateSelectedListener) activity).onUpdateSelected(which);
				} else {
					// Logout on either button; the store opens only on Update.
					BaseApplication.getInstance().logout(activity);
					if (which == Dialog.BUTTON_POSITIVE) BaseApplication.update(activity);
				}
			}
		};

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.update_required)
			.setMessage(R.string.update_required_message)
			.setPositiveButton(R.string.update, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.create();
	}
}
