/*
 * Holds one call's details together with the account's recent activity, and can be passed between
 * Android components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and nested activity entries go through RecentActivityItem.CREATOR.
 * getNotes and getCalls filter mRecentActivity by its type string, and getSelectedCallNote builds
 * on getNotes to find the note tied to mCallId. equals and hashCode are built from the ids, names,
 * caller, audio URL, date and activity list.
 */
package com.alneno.callbright.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallDetailsItem implements Parcelable {

    public String mId;
    public String mCallId;
    /**
     * Epoch milliseconds; getFormattedDate passes the value straight to SimpleDateFormat.format.
     */
    public long mDate;
    public String mAccountId;
    public String mAccountName;
    public String mCampaignName;
    public String mCallerId;
    public String mAudioURL;
    public List<RecentActivityItem> mRecentActivity;
    public boolean mCallDisabled;

    public CallDetailsItem() {
        mId = "";
        mCallId = "";
        mDate = 0L;
        mAccountId = "";
        mAccountName = "";
        mCampaignName = "";
        mCallerId = "";
        mAudioURL = "";
        mRecentActivity = new ArrayList<>();
        mCallDisabled = false;
    }

    public CallDetailsItem(CallDetailsItem item) {
        mId = item.mId;
        mCallId = item.mCallId;
        mDate = item.mDate;
        mAccountId = item.mAccountId;
        mAccountName = item.mAccountName;
        mCampaignName = item.mCampaignName;
        mCallerId = item.mCallerId;
        mAudioURL = item.mAudioURL;
        // The list itself is copied, so adding or removing entries on one item leaves the other's
        // list alone, but the entries are shared.
        mRecentActivity = new ArrayList<>(item.mRecentActivity);
        mCallDisabled = item.mCallDisabled;
    }

    /**
     * Must read the same types in the same order as writeToParcel, or every later field is
     * misaligned.
     */
    public CallDetailsItem(Parcel in) {
        mId = in.readString();
        mCallId = in.readString();
        mDate = in.readLong();
        mAccountId = in.readString();
        mAccountName = in.readString();
        mCampaignName = in.readString();
        mCallerId = in.readString();
        mAudioURL = in.readString();
        mRecentActivity = new ArrayList<>();
        // readTypedList fills a list it is given, so the list must be created first.
        in.readTypedList(mRecentActivity, RecentActivityItem.CREATOR);
        // The boolean travels as one byte, 1 for true and 0 for false.
        mCallDisabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mCallId);
        dest.writeLong(mDate);
        dest.writeString(mAccountId);
        dest.writeString(mAccountName);
        dest.writeString(mCampaignName);
        dest.writeString(mCallerId);
        dest.writeString(mAudioURL);
        dest.writeTypedList(mRecentActivity);
        dest.writeByte((byte) (mCallDisabled ? 1 : 0));
    }

    public static final Creator<CallDetailsItem> CREATOR = new Creator<CallDetailsItem>() {
        @Override
        public CallDetailsItem createFromParcel(Parcel in) {
            return new CallDetailsItem(in);
        }

        @Override
        public CallDetailsItem[] newArray(int size) {
            return new CallDetailsItem[size];
        }
    };

    public String getFormattedDate() {
        // Prints the month, day and year, then a 12-hour time with an AM/PM marker, such as 3:05
        // PM; the marker text follows the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm aa", Locale.getDefault());
        return sdf.format(mDate);
    }

    /**
     * Returns the text of the first note whose call id equals this call's id, or an empty string
     * when no note matches.
     */
    public String getSelectedCallNote() {
        for (RecentActivityItem item : getNotes()) {
            if (item.mCallId.equals(mCallId)) {
                return item.mNotes;
            }
        }
        return "";
    }

    /**
     * Builds a new list on every call and keeps activity order; each entry's mType must be
     * non-null, or equals throws.
     */
    public List<RecentActivityItem> getNotes() {
        List<RecentActivityItem> notes = new ArrayList<>();
        for (RecentActivityItem item : mRecentActivity) {
            if (item.mType.equals("Note")) {
                notes.add(item);
            }
        }
        return notes;
    }

    /**
     * Same filter as getNotes, keeping only entries typed "Call".
     */
    public List<RecentActivityItem> getCalls() {
        List<RecentActivityItem> calls = new ArrayList<>();
        for (RecentActivityItem item : mRecentActivity) {
            if (item.mType.equals("Call")) {
                calls.add(item);
            }
        }
        return calls;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CallDetailsItem item = (CallDetailsItem) obj;
        // Equality needs every listed field to match, including the whole activity list compared
        // element by element in order.
        return mId.equals(item.mId) &&
               mCallId.equals(item.mCallId) &&
               mDate == item.mDate &&
               mAccountId.equals(item.mAccountId) &&
               mAccountName.equals(item.mAccountName) &&
               mCampaignName.equals(item.mCampaignName) &&
               mCallerId.equals(item.mCallerId) &&
               mAudioURL.equals(item.mAudioURL) &&
               mRecentActivity.equals(item.mRecentActivity);
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same fields that equals compares, so equal items hash alike;
        // every string field must be non-null.
        return 37 + mId.hashCode() + mCallId.hashCode() + ((Long)mDate).hashCode() +
               mAccountId.hashCode() + mAccountName.hashCode() + mCampaignName.hashCode() +
               mCallerId.hashCode() + mAudioURL.hashCode() + mRecentActivity.hashCode();
    }
}
