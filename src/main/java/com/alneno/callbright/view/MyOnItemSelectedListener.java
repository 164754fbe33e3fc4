package com.alneno.callbright.view;

import android.widget.AdapterView;

/**
 * Spinner listener that remembers the previous and current positions, so a cancelled follow-up
 * dialog can roll the spinner back.
 */
public abstract class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private int mPrevious;
    private int mCurrent;

    public int getPrevious() {
        return mPrevious;
    }

    public void setPrevious(int previous) {
        mPrevious = previous;
    }

    public int getCurrent() {
        return mCurrent;
    }

    public void setCurrent(int current) {
        mCurrent = current;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
