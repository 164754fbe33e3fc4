/*
 * Edits a phone number preference whose OK button is enabled only while the entry holds exactly
 * ten digits. Pressing OK sends the number to the SaveUserSettings web call before it is saved.
 * The watcher strips non-digits into mNumber on each edit. OK keeps the dialog open while the call
 * runs, and only a non-null result dismisses it and persists mNumber. The call sends both the
 * ctc_number and caller_id values, taking the edited one from mNumber and the other from the
 * shared preferences.
 */
package com.alneno.callbright.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.helper.WebServiceCall;

import org.ksoap2.serialization.SoapObject;

public class PhoneNumberPreference extends EditTextPreference {

    private String mNumber;
    private final EditTextWatcher mWatcher = new EditTextWatcher();
    private SharedPreferences mPrefs;
    private final Context mContext;

    public PhoneNumberPreference(Context context) {
        super(context);
        mContext = context;
    }

    public PhoneNumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Lets outside code open the dialog with no saved state.
     */
    public void show() {
        showDialog(null);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        mPrefs = BaseApplication.getInstance().getPrefs();
        mNumber = getPersistedString("");
        getEditText().setText(mNumber);
        // Removing the watcher first keeps a reopened dialog from attaching it twice. Because it
        // is attached after setText, onEditTextChanged is called by hand to check the initial
        // text.
        getEditText().removeTextChangedListener(mWatcher);
        getEditText().addTextChangedListener(mWatcher);
        onEditTextChanged();

        final Button positive = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's own click listener stops the dialog from closing on click, so it
        // stays open until the web call succeeds.
        positive.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the call runs to block a second submission. A null result
                // re-enables it for a retry and leaves the stored value unchanged.
                positive.setEnabled(false);

                String ctcNumber = getKey().equals("ctc_number") ? mNumber : mPrefs.getString("ctc_number", "");
                String callerId = getKey().equals("caller_id") ? mNumber : mPrefs.getString("caller_id", "");

                new WebServiceCall(){
                    @Override
                    protected void onPostExecute(SoapObject result) {
                        if (result == null) {
                            positive.setEnabled(true);
                            return;
                        }

                        if (getDialog() != null) {
                            getDialog().dismiss();
                            // The positive result is passed by hand because the dialog's normal
                            // button handling is bypassed by the listener above.
                            onDialogClosed(true);
                        }
                    }
                }.execute(mContext, "SaveUserSettings", "phoneNumber", ctcNumber, "callerId", callerId);
            }
        });
    }

    protected void onEditTextChanged() {
        if (getDialog() instanceof AlertDialog) {
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mNumber.length() == 10);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(mNumber)) {
            persistString(mNumber);
        }
    }

    private class EditTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Example: " (555) 123-4567" becomes "5551234567", which has ten digits, so OK is
            // enabled.
            mNumber = s.toString().trim().replaceAll("[^0-9]", "");
            onEditTextChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
