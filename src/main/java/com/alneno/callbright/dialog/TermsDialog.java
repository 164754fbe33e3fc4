/*
 * Shows the license agreement from a bundled HTML asset. With isViewing set, the dialog only
 * displays the text under a single OK. Otherwise Agree, Disagree and cancelling send RESULT_OK or
 * RESULT_CANCELED to the target fragment, and nothing is sent when there is no target.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.alneno.callbright.R;

public class TermsDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		
		Bundle arguments = getArguments();
		// With no arguments the dialog opens in agreement mode.
		boolean isViewing = false;
		if (arguments != null)
			isViewing = arguments.getBoolean("isViewing");
		
		WebView web = new WebView(activity);
		web.loadUrl("file:///android_asset/eula_wc.html");
		// Renders the page text at 80 percent of normal size.
		web.getSettings().setTextZoom(80);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.license_agreement)
			.setView(web);

		if (isViewing)
			builder.setPositiveButton(android.R.string.ok, null);
		else {
			builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent();
					
					if (getTargetFragment() != null)
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					
					dismiss();
				}
	        })
	        .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	            		Intent intent = new Intent();
	            		
            			if (getTargetFragment() != null)
            				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
            			
    					dismiss();
	                }
	       	});
		}
		
		return builder.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling counts as disagreeing and is reported in viewing mode too.
		super.onCancel(dialog);
		
		Intent intent = new Intent();
		
		if (getTargetFragment() != null)
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
		
		dismiss();
	}
}
