/*
 * Stores one call-history entry, made up of a record id, a phone number, a customer name and a
 * time, and formats the number and the time for display.
 */
package com.alneno.callbright.model;

import android.telephony.PhoneNumberUtils;

import com.alneno.callbright.BaseApplication;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CallHistoryItem {

    public int mId;
    public String mNumber;
    public String mCustomer;
    public Timestamp mTime;

    public CallHistoryItem() {
        mId = -1;
        mNumber = "";
        mCustomer = "";
        mTime = new Timestamp(0L);
    }

    public CallHistoryItem(CallHistoryItem item) {
        mId = item.mId;
        mNumber = item.mNumber;
        mCustomer = item.mCustomer;
        // The Timestamp is shared, not cloned, so changing it through one item changes the other.
        mTime = item.mTime;
    }

    public CallHistoryItem(int id, String number, String customer, long time) {
        mId = id;
        // Separators are removed before storing, so "(555) 123-4567" is stored as "5551234567".
        mNumber = PhoneNumberUtils.stripSeparators(number);
        mCustomer = customer;
        mTime = new Timestamp(time);
    }

    public String getNumberFormatted() {
        return BaseApplication.formatPhoneNumber(mNumber);
    }

    public String getTimeFormatted() {
        // Only the time of day is printed, in 12-hour form with an AM/PM marker; the date part is
        // dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa", Locale.getDefault());
        return sdf.format(mTime);
    }
}
