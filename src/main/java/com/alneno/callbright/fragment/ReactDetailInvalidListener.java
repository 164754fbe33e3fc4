/*
 * Copies a checkbox's checked state into the fragment's ReactItem invalid flag and calls
 * saveCallDetails only when the value actually changes, so setting the same state again sends no
 * request.
 */
package com.alneno.callbright.fragment;

import android.widget.CompoundButton;

import com.alneno.callbright.model.ReactItem;

class ReactDetailInvalidListener implements CompoundButton.OnCheckedChangeListener {
    
    final ReactDetailFragment fragment;
    
    ReactDetailInvalidListener(ReactDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (((ReactItem)fragment.mCallDetails).mIsInvalid != isChecked) {
            ((ReactItem)fragment.mCallDetails).mIsInvalid = isChecked;
            fragment.saveCallDetails();
        }
    }
}
