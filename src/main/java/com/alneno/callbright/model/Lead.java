/*
 * Holds one lead's contact details (name, postal address, email, phone, a business flag with
 * business name, and a do-not-call status), read from a Lead XML element and passed between
 * components as a Parcelable. The XML constructor resets every field to empty or false through
 * this() and then calls parseXml. parseXml walks the element's children, goes into the Address and
 * Name groups, and skips any element it does not recognize. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.alneno.callbright.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alneno.callbright.helper.XmlHelpers;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Lead implements Parcelable {

    public String mFirst;
    public String mLast;
    public String mStreet;
    public String mCity;
    public String mState;
    public String mZip;
    public String mZipPlus4;
    public String mEmail;
    public String mPhone;
    public boolean mIsBusiness;
    public String mBusinessName;
    /**
     * Holds the raw text of the DoNotCallStatus element, with no interpretation.
     */
    public String mDNC;

    public Lead() {
        mFirst = "";
        mLast = "";
        mStreet = "";
        mCity = "";
        mState = "";
        mZip = "";
        mZipPlus4 = "";
        mEmail = "";
        mPhone = "";
        mIsBusiness = false;
        mBusinessName = "";
        mDNC = "";
    }

    /**
     * Reads twelve values in writeToParcel's order; the business flag sits between the phone and
     * the business name as a single byte.
     */
    public Lead(Parcel in) {
        mFirst = in.readString();
        mLast = in.readString();
        mStreet = in.readString();
        mCity = in.readString();
        mState = in.readString();
        mZip = in.readString();
        mZipPlus4 = in.readString();
        mEmail = in.readString();
        mPhone = in.readString();
        // Any nonzero byte reads as true, while writeToParcel writes only 1 or 0.
        mIsBusiness = in.readByte() != 0;
        mBusinessName = in.readString();
        mDNC = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirst);
        dest.writeString(mLast);
        dest.writeString(mStreet);
        dest.writeString(mCity);
        dest.writeString(mState);
        dest.writeString(mZip);
        dest.writeString(mZipPlus4);
        dest.writeString(mEmail);
        dest.writeString(mPhone);
        dest.writeByte((byte) (mIsBusiness ? 1 : 0));
        dest.writeString(mBusinessName);
        dest.writeString(mDNC);
    }

    public static final Creator<Lead> CREATOR = new Creator<Lead>() {
        @Override
        public Lead createFromParcel(Parcel in) {
            return new Lead(in);
        }

        @Override
        public Lead[] newArray(int size) {
            return new Lead[size];
        }
    };

    /**
     * The parser must already be on the Lead start tag, or the require call in parseXml throws.
     */
    public Lead(XmlPullParser parser) throws XmlPullParserException, IOException {
        this();
        parseXml(parser);
    }

    public String getName() {
        // First "Ann" with an empty last name gives "Ann" because trim drops the trailing space;
        // for a business the personal names are ignored, even if the business name is empty.
        return mIsBusiness ? mBusinessName : (mFirst + " " + mLast).trim();
    }

    /**
     * Public, so it can be run again on an existing lead; only elements present in the XML
     * overwrite fields, and the rest keep their current values.
     */
    public void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "Lead");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Address and Name are containers whose children are read in nested loops, and each
            // loop runs until next() returns an END_TAG event.
            if (name.equals("Address")) {
                parser.require(XmlPullParser.START_TAG, null, "Address");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    name = parser.getName();
                    // Unknown children of Address are skipped, so extra address parts in the XML
                    // are dropped.
                    if (name.equals("Street")) {
                        mStreet = XmlHelpers.readText(parser);
                    } else if (name.equals("City")) {
                        mCity = XmlHelpers.readText(parser);
                    } else if (name.equals("State")) {
                        mState = XmlHelpers.readText(parser);
                    } else if (name.equals("Zip")) {
                        mZip = XmlHelpers.readText(parser);
                    } else if (name.equals("Plus4")) {
                        mZipPlus4 = XmlHelpers.readText(parser);
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else if (name.equals("Name")) {
                parser.require(XmlPullParser.START_TAG, null, "Name");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    name = parser.getName();
                    if (name.equals("First")) {
                        mFirst = XmlHelpers.readText(parser);
                    } else if (name.equals("Last")) {
                        mLast = XmlHelpers.readText(parser);
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else if (name.equals("PhoneNumber")) {
                // Only the phone number is trimmed; every other text value is stored as read.
                mPhone = XmlHelpers.readText(parser).trim();
            } else if (name.equals("Email")) {
                mEmail = XmlHelpers.readText(parser);
            } else if (name.equals("IsBusiness")) {
                // Boolean.parseBoolean returns true only for "true" in any letter case, so values
                // such as "1" or "yes" give false.
                mIsBusiness = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("BusinessName")) {
                mBusinessName = XmlHelpers.readText(parser);
            } else if (name.equals("DoNotCallStatus")) {
                mDNC = XmlHelpers.readText(parser);
            } else {
                XmlHelpers.skip(parser);
            }
        }
    }
}
