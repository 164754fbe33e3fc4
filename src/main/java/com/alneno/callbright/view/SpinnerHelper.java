package com.alneno.callbright.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Wraps a Spinner so that its listener hears only the user's picks. Positions set through this
 * helper, and the spinner's own first callback after setAdapter, are not passed on.
 */
public class SpinnerHelper implements AdapterView.OnItemSelectedListener {
    private final Spinner mSpinner;
    private AdapterView.OnItemSelectedListener mListener;
    // The position the spinner was last set to by code or reported for
    private int mLastPosition = AdapterView.INVALID_POSITION;

    public SpinnerHelper(Spinner spinner) {
        mSpinner = spinner;
    }

    public void setAdapter(SpinnerAdapter adapter) {
        mSpinner.setAdapter(adapter);
        mLastPosition = mSpinner.getSelectedItemPosition();
    }

    public void setSelection(int position) {
        mLastPosition = position;
        mSpinner.setSelection(position);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mListener = listener;
        mSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == mLastPosition) {
            return;
        }
        mLastPosition = position;
        if (mListener != null) {
            mListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (mListener != null) {
            mListener.onNothingSelected(parent);
        }
    }
}
