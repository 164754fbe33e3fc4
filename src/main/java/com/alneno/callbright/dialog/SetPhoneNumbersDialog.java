/*
 * Asks for the user's phone number and a caller ID, saves both through a web service call, then
 * hands them to the target fragment or, without one, to the hosting activity. onCreateDialog fills
 * the fields from the device line number and the caller_id argument. onStart replaces the OK
 * handler so the dialog stays open while the call runs and closes only after a non-null reply.
 * validateNumbers keeps OK enabled only while the phone number holds exactly ten digits. The
 * Cancel button, back and outside taps all report a canceled result.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.alneno.callbright.R;
import com.alneno.callbright.helper.WebServiceCall;
import com.alneno.callbright.view.FloatingHintEditText;

import org.ksoap2.serialization.SoapObject;

public class SetPhoneNumbersDialog extends DialogFragment {

	/**
	 * Callback for hosts with no target fragment, so such an activity must implement it. On cancel
	 * it receives two empty strings and canceled set to true.
	 */
	public interface OnPhoneNumbersSetListener {
		void onPhoneNumbersSet(String phoneNumber, String callerId, boolean canceled);
	}
	
	private FloatingHintEditText mEditPhoneNumber;
	private FloatingHintEditText mEditCallerId;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_phone_numbers, null);
		
		TextWatcher watcher = new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Only the phone number field gets this watcher, so the caller ID never affects
				// whether OK is enabled.
				validateNumbers();
			}
		};
		
		mEditPhoneNumber = (FloatingHintEditText) view.findViewById(R.id.EditTextPhoneNumber);
		TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// The text is set before the watcher is attached, so validateNumbers does not run before
		// the dialog exists.
		mEditPhoneNumber.setText(manager.getLine1Number());
		mEditPhoneNumber.addTextChangedListener(watcher);
		
		mEditCallerId = (FloatingHintEditText) view.findViewById(R.id.EditTextCallerId);
		String callerId = getArguments().getString("caller_id");
		if (callerId == null)
			callerId = "";
		mEditCallerId.setText(callerId);
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.set_phone_numbers)
			.setView(view)
			.setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		Fragment fragment = getTargetFragment();
            		
	        		if (fragment != null)
	        			fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
	        		else
	        			((OnPhoneNumbersSetListener) getActivity()).onPhoneNumbersSet("", "", true);
            	}
            })
			.create();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    
		AlertDialog dialog = (AlertDialog) getDialog();
	    if (dialog != null) {
	        // The builder's OK listener is null and this listener is set on the button itself,
	        // which keeps a tap from dismissing the dialog before the reply arrives.
	        final Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
	        positive.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Disabling first blocks a second request while one is pending. An empty
	            	// number sends nothing and leaves OK disabled until the text changes.
	            	positive.setEnabled(false);
	            	final String phoneNumber = mEditPhoneNumber.getText().toString();
	            	final String callerId = mEditCallerId.getText().toString();
	            	if (!TextUtils.isEmpty(phoneNumber)) {
	            		// The call receives the activity and the operation name, followed by each
	            		// field name and its value.
	            		new WebServiceCall() {
		            		@Override
		            		protected void onPostExecute(SoapObject result) {
		        				// A null result re-enables OK so the user can try again.
		        				if (result == null)
		        					positive.setEnabled(true);
		        				else {
		        					// The result is delivered and the dialog closed only while the
		        					// dialog still exists.
		        					if (getDialog() != null) {
		        						Fragment fragment = getTargetFragment();
		        						
		        		        		if (fragment != null) {
		        		        			Intent intent = new Intent();
		        		        			intent.putExtra("phoneNumber", phoneNumber);
		        		        			intent.putExtra("callerId", callerId);
		        		        			fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		        		        		}
		        		        		else
		        		        			((OnPhoneNumbersSetListener) getActivity()).onPhoneNumbersSet(phoneNumber, callerId, false);
		        		        		
		        						// The answer may come after the activity saved its state.
		        						dismissAllowingStateLoss();
		        					}
		        				}	        				
		            		}	
		            	}.execute(getActivity(), "SaveUserSettings", "phoneNumber", phoneNumber, "callerId", callerId);
	            	}
			    }
	        });
	        
	        // Sets OK's first state from the prefilled number: a ten-digit line number enables it,
	        // while an empty one disables it.
	        validateNumbers();
	    }
	}

	private void validateNumbers() {
		// Non-digits are stripped before counting. For example, "(555) 123-4567" becomes
		// 5551234567, ten digits, which enables OK, while "+1 555 123 4567" leaves eleven digits
		// and disables it.
		boolean enabled = (mEditPhoneNumber.getText().toString().trim().replaceAll("[^0-9]", "").length() == 10);

		AlertDialog dialog = (AlertDialog) getDialog();
		dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(enabled);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Back or an outside tap is reported the same way as the Cancel button.
		super.onCancel(dialog);
		
		Fragment fragment = getTargetFragment();
		if (fragment != null)
			fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		else
			((OnPhoneNumbersSetListener) getActivity()).onPhoneNumbersSet("", "", true);
	}
}
