/*
 * Bar-chart entry holding a color, a label and a count, whose natural ordering puts larger counts
 * first and breaks ties by label.
 */
package com.alneno.callbright.model;

public class BarItem implements Comparable<BarItem> {
    public int mColor;
    public String mLabel;
    public int mCount;

    public BarItem() {
        mColor = 0;
        mLabel = "";
        mCount = 0;
    }

    public BarItem(int color, String label, int count) {
        mColor = color;
        mLabel = label;
        mCount = count;
    }

    @Override
    public int compareTo(BarItem other) {
        float diff = other.mCount - mCount;
        return diff == 0.0 ? mLabel.compareTo(other.mLabel) : (int)diff;
    }
}
