/*
 * Holds one entry of a recent activity list, either a call or a note, built from a RecentActivity
 * XML element and passed between Android components as a Parcelable. The XML constructor applies
 * the empty defaults and then runs parseXml, which fills the call id, time, note, description,
 * duration, status and audio URL. mId, mRescueId, mUserId and mResult keep their empty values
 * unless a caller assigns them. The Parcel constructor and writeToParcel must list the fields in
 * the same order and with the same types, because a Parcel is read back strictly in sequence.
 */
package com.alneno.callbright.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.helper.XmlHelpers;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RecentActivityItem implements Parcelable {

	public static final String TYPE_CALL = "Call";
	public static final String TYPE_NOTE = "Note";

	public String mType;
	public String mId;
	public String mCallId;
	public String mRescueId;
	public String mDescription;
	public long mDate;
	public String mUserId;
	public float mDuration;
	public String mStatus;
	public String mResult;
	public String mAudioURL;
	public String mNotes;


	/**
	 * Every String field starts non-null, and equals and hashCode call methods on those fields
	 * directly.
	 */
	public RecentActivityItem() {
		mType = "";
		mId = "";
		mCallId = "";
		mRescueId = "";
		mDescription = "";
		mDate = 0;
		mUserId = "";
		mDuration = 0;
		mStatus = "";
		mResult = "";
		mAudioURL = "";
		mNotes = "";
	}


	public RecentActivityItem(Parcel in) {

		mType = in.readString();
		mId = in.readString();
		mCallId = in.readString();
		mRescueId = in.readString();
		mDescription = in.readString();
		mDate = in.readLong();
		mUserId = in.readString();
		mDuration = in.readFloat();
		mStatus = in.readString();
		mResult = in.readString();
		mAudioURL = in.readString();
		mNotes = in.readString();
	}


	public RecentActivityItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		this();
		parseXml(parser);
	}


	private void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "RecentActivity");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("CallId")) {
				mCallId = XmlHelpers.readText(parser);
			}
			else if (name.equals("OccurredOn")) {
				// The text is turned into a long by BaseApplication.stringToLongDate using a
				// pattern with no time zone part. getFormattedDate later treats the stored value
				// as epoch milliseconds.
				mDate = BaseApplication.stringToLongDate(XmlHelpers.readText(parser), "yyyy-MM-dd'T'HH:mm:ss");
			}
			else if (name.equals("Note")) {
				mNotes = XmlHelpers.readText(parser);
			}
			else if (name.equals("CallDescription")) {
				mDescription = XmlHelpers.readText(parser);
			}
			else if (name.equals("DurationInMinutes")) {
				// Rounds to two decimals, half up. For example,
				// "0.125" becomes 0.13. Float.valueOf throws NumberFormatException on empty or
				// non-numeric text.
				mDuration = BigDecimal.valueOf(Float.valueOf(XmlHelpers.readText(parser))).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
			}
			else if (name.equals("CallStatus")) {
				mStatus = XmlHelpers.readText(parser);
			}
			else if (name.equals("AudioUrl")) {
				mAudioURL = XmlHelpers.readText(parser);
			}
			else {
				XmlHelpers.skip(parser);
			}
		}

		// item is a note?  no callid
		if (TextUtils.isEmpty(mCallId)) {
			// TextUtils.isEmpty is true for null or "". Since mCallId starts as "", a response
			// with no CallId element, or an empty one, gives a note.
			mType = TYPE_NOTE;
		}
		else {
			mType = TYPE_CALL;
		}
	}


	public String getFormattedDate() {

		// A new SimpleDateFormat is built on every call. The pattern gives month and day without
		// leading zeros, a four-digit year, a 12-hour hour and an AM/PM marker in the device
		// locale. format receives the long boxed as a Number, which SimpleDateFormat reads as
		// epoch milliseconds.
		SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:mm aa", Locale.getDefault());
		return formatter.format(mDate);
	}


	@Override
	public boolean equals(Object obj) {
		// Comparing with getClass rather than instanceof means an instance of a subclass never
		// equals a plain RecentActivityItem.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}

		RecentActivityItem item = (RecentActivityItem)obj;
		if (!mType.equals(item.mType)) {
			return false;
		}
		if (!mId.equals(item.mId)) {
			return false;
		}
		if (!mCallId.equals(item.mCallId)) {
			return false;
		}
		if (!mRescueId.equals(item.mRescueId)) {
			return false;
		}
		if (!mDescription.equals(item.mDescription)) {
			return false;
		}
		if (mDate != item.mDate) {
			return false;
		}
		if (!mUserId.equals(item.mUserId)) {
			return false;
		}
		if (!mCallId.equals(item.mCallId)) {
			return false;
		}
		if (mDuration != item.mDuration) {
			return false;
		}
		if (!mStatus.equals(item.mStatus)) {
			return false;
		}
		if (!mResult.equals(item.mResult)) {
			return false;
		}
		if (!mAudioURL.equals(item.mAudioURL)) {
			return false;
		}
		if (!mNotes.equals(item.mNotes)) {
			return false;
		}

		return true;
	}


	@Override
	public int hashCode() {
		// Sums the field hashes, so the result does not depend on field order and can wrap past
		// the int range without error. It stays consistent with equals because every field that
		// equals compares is added here.
		int result = 37;
		result += mType.hashCode();
		result += mId.hashCode();
		result += mCallId.hashCode();
		result += mRescueId.hashCode();
		result += mDescription.hashCode();
		result += Long.valueOf(mDate).hashCode();
		result += mUserId.hashCode();
		result += mCallId.hashCode();
		result += Float.valueOf(mDuration).hashCode();
		result += mStatus.hashCode();
		result += mResult.hashCode();
		result += mAudioURL.hashCode();
		result += mNotes.hashCode();

		return result;
	}


	@Override
	public int describeContents() {
		// 0 means the flattened form holds no file descriptors.
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mType);
		dest.writeString(mId);
		dest.writeString(mCallId);
		dest.writeString(mRescueId);
		dest.writeString(mDescription);
		dest.writeLong(mDate);
		dest.writeString(mUserId);
		dest.writeFloat(mDuration);
		dest.writeString(mStatus);
		dest.writeString(mResult);
		dest.writeString(mAudioURL);
		dest.writeString(mNotes);
	}


	/**
	 * Android looks up this static CREATOR field to rebuild items from a Parcel. createFromParcel
	 * hands the work to the Parcel constructor.
	 */
	public static final Creator<RecentActivityItem> CREATOR = new Parcelable.Creator<RecentActivityItem>() {
		@Override
		public RecentActivityItem createFromParcel(Parcel source) {
			return new RecentActivityItem(source);
		}


		@Override
		public RecentActivityItem[] newArray(int size) {
			return new RecentActivityItem[size];
		}
	};
}
