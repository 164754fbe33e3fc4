/*
 * Extends CallDetailsItem with more text fields (queue, type, reason, assignment, follow-up,
 * detail, action and DNC value), two flags, and rep and customer names split into first and last
 * parts. The one-argument setters break a full name at its first space, and the getters join the
 * parts back with one space. setAction keeps mIsClosed in step with mAction, which a direct write
 * to the public field does not do. equals and hashCode cover fields from both this class and
 * CallDetailsItem.
 */
package com.alneno.callbright.model;

import android.text.TextUtils;

public class RescueItem extends CallDetailsItem {

	public String mQueue;

	public String mType;
	public String mReason;
	public String mAssigned;
	public String mFollowUp;
	public String mDetail;
	public String mRepFirst;
	public String mRepLast;
	public String mCustomerFirst;
	public String mCustomerLast;
	public String mAction;
	public String mDnc;
	public boolean mIsTrainingOpp;
	public boolean mIsClosed;


	/**
	 * All fields start as empty strings or false, so equals and hashCode can call methods on them
	 * without null checks.
	 */
	public RescueItem() {
		super();

		mQueue = "";
		mType = "";
		mReason = "";
		mAssigned = "";
		mFollowUp = "";
		mDetail = "";
		mRepFirst = "";
		mRepLast = "";
		mCustomerFirst = "";
		mCustomerLast = "";
		mAction = "";
		mDnc = "";
		mIsTrainingOpp = false;
		mIsClosed = false;
	}


	/**
	 * super(item) copies the inherited fields first, then each field of this class is assigned
	 * from item. Because Strings are immutable, sharing them does not let one object change the
	 * other's text.
	 */
	public RescueItem(RescueItem item) {
		super(item);

		mQueue = item.mQueue;
		mType = item.mType;
		mReason = item.mReason;
		mAssigned = item.mAssigned;
		mFollowUp = item.mFollowUp;
		mDetail = item.mDetail;
		mRepFirst = item.mRepFirst;
		mRepLast = item.mRepLast;
		mCustomerFirst = item.mCustomerFirst;
		mCustomerLast = item.mCustomerLast;
		mAction = item.mAction;
		mDnc = item.mDnc;
		mIsTrainingOpp = item.mIsTrainingOpp;
		mIsClosed = item.mIsClosed;
	}


	public String getRep() {
		// Leaves out the separating space when the last name is empty or null, so "Ann" with no
		// last name gives "Ann" and not "Ann ".
		return mRepFirst + (!TextUtils.isEmpty(mRepLast) ? " " + mRepLast : "");
	}


	public void setRep(String name) {
		// Splits at the first space only. "Ann Marie Lee" gives first "Ann" and last "Marie Lee",
		// and " Lee" gives an empty first name. A null name throws NullPointerException.
		int space = name.indexOf(" ");
		if (space == -1) {
			mRepFirst = name;
			mRepLast = "";
		}
		else {
			mRepFirst = name.substring(0, space);
			mRepLast = name.substring(space + 1, name.length());
		}
	}


	public void setRep(String first, String last) {
		mRepFirst = first;
		mRepLast = last;
	}


	public String getCustomer() {
		return mCustomerFirst + (!TextUtils.isEmpty(mCustomerLast) ? " " + mCustomerLast : "");
	}


	/**
	 * Uses the same first-space split as setRep, applied to the customer name.
	 */
	public void setCustomer(String name) {
		int space = name.indexOf(" ");
		if (space == -1) {
			mCustomerFirst = name;
			mCustomerLast = "";
		}
		else {
			mCustomerFirst = name.substring(0, space);
			mCustomerLast = name.substring(space + 1, name.length());
		}
	}


	public void setCustomer(String first, String last) {
		mCustomerFirst = first;
		mCustomerLast = last;
	}


	public String getAction() {
		return mAction;
	}


	public void setAction(String action) {
		mAction = action;
		// Only the exact, case-sensitive text "Closed" sets mIsClosed, and "closed" or any other
		// action clears it. A null action throws NullPointerException.
		mIsClosed = action.equals("Closed");
	}


	@Override
	public boolean equals(Object obj) {
		// The getClass check means a RescueItem never equals an instance of a subclass, and the
		// reverse holds too.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}

		RescueItem item = (RescueItem)obj;

		if (!mId.equals(item.mId)) {
			return false;
		}
		if (!mCallId.equals(item.mCallId)) {
			return false;
		}
		if (!mQueue.equals(item.mQueue)) {
			return false;
		}
		if (!mType.equals(item.mType)) {
			return false;
		}
		if (mDate != item.mDate) {
			return false;
		}
		if (!mReason.equals(item.mReason)) {
			return false;
		}
		if (!mAssigned.equals(item.mAssigned)) {
			return false;
		}
		if (!mFollowUp.equals(item.mFollowUp)) {
			return false;
		}
		if (!mDetail.equals(item.mDetail)) {
			return false;
		}
		if (!mCampaignName.equals(item.mCampaignName)) {
			return false;
		}
		if (!mAccountName.equals(item.mAccountName)) {
			return false;
		}
		if (!mRepFirst.equals(item.mRepFirst)) {
			return false;
		}
		if (!mRepLast.equals(item.mRepLast)) {
			return false;
		}
		if (!mCustomerFirst.equals(item.mCustomerFirst)) {
			return false;
		}
		if (!mCustomerLast.equals(item.mCustomerLast)) {
			return false;
		}
		if (!mCallerId.equals(item.mCallerId)) {
			return false;
		}
		if (!mAction.equals(item.mAction)) {
			return false;
		}
		if (!mDnc.equals(item.mDnc)) {
			return false;
		}
		if (!mAudioURL.equals(item.mAudioURL)) {
			return false;
		}
		if (mIsTrainingOpp != item.mIsTrainingOpp) {
			return false;
		}
		if (mIsClosed != item.mIsClosed) {
			return false;
		}
		if (!mRecentActivity.equals(item.mRecentActivity)) {
			return false;
		}

		return true;
	}


	@Override
	public int hashCode() {
		// Adds the hash of every field that equals compares, in any order. Items that equals
		// accepts get the same sum as long as each field's own hashCode agrees with its equals.
		int result = 37;
		result += mId.hashCode();
		result += mCallId.hashCode();
		result += mQueue.hashCode();
		result += mType.hashCode();
		result += Long.valueOf(mDate).hashCode();
		result += mReason.hashCode();
		result += mAssigned.hashCode();
		result += mFollowUp.hashCode();
		result += mDetail.hashCode();
		result += mCampaignName.hashCode();
		result += mAccountName.hashCode();
		result += mRepFirst.hashCode();
		result += mRepLast.hashCode();
		result += mCustomerFirst.hashCode();
		result += mCustomerLast.hashCode();
		result += mCallerId.hashCode();
		result += mAction.hashCode();
		result += mDnc.hashCode();
		result += mAudioURL.hashCode();
		result += Boolean.valueOf(mIsTrainingOpp).hashCode();
		result += Boolean.valueOf(mIsClosed).hashCode();
		result += mRecentActivity.hashCode();

		return result;
	}
}
