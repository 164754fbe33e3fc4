/*
 * Pairs an integer id with a display name, writes both to a Parcel in a fixed order, and treats
 * two items as equal when both the id and the name match.
 */
package com.alneno.callbright.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IdNameItem implements Parcelable {

    public int mId;
    public String mName;

    public IdNameItem() {
        mId = 0;
        mName = "";
    }

    public IdNameItem(IdNameItem item) {
        mId = item.mId;
        mName = item.mName;
    }

    public IdNameItem(int id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Reads the int and then the string, mirroring writeToParcel; changing one order without the
     * other scrambles the values.
     */
    public IdNameItem(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
    }

    public static final Creator<IdNameItem> CREATOR = new Creator<IdNameItem>() {
        @Override
        public IdNameItem createFromParcel(Parcel in) {
            return new IdNameItem(in);
        }

        @Override
        public IdNameItem[] newArray(int size) {
            return new IdNameItem[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        IdNameItem item = (IdNameItem) obj;
        // mName must be non-null on this item or the call throws; a null name on the other item
        // just gives false.
        return mId == item.mId && mName.equals(item.mName);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal items share a hash; for example, id 5
        // with name "a" gives 37 + 5 + 97 = 139.
        return 37 + ((Integer)mId).hashCode() + mName.hashCode();
    }
}
