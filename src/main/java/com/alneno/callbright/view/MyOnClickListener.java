package com.alneno.callbright.view;

import android.content.DialogInterface;

/**
 * Dialog choice listener that remembers the previous and current choices, so a cancelled
 * follow-up dialog can restore the earlier one.
 */
public abstract class MyOnClickListener implements DialogInterface.OnClickListener {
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
}
