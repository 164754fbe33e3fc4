/*
 * Turns a list of RescueItem into rows showing type, reason, assignee, follow-up result, optional
 * detail and time. Color marks state: an unassigned entry is red, and a result is green when it
 * contains the close string and red otherwise. Each optional field is hidden when empty and shown
 * again when filled, because rows are reused. getCount and getItem read the same list given to the
 * parent ArrayAdapter.
 */
package com.alneno.callbright.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alneno.callbright.R;
import com.alneno.callbright.model.RescueItem;

import java.util.ArrayList;
import java.util.List;

public class RescuesItemAdapter extends ArrayAdapter<RescueItem> {
	private final Context mContext;
	private final Resources mResources;
	/**
	 * This is the same list passed to super. getCount and getItem read it directly.
	 */
	private final List<RescueItem> mRescues;
	
	public RescuesItemAdapter(Context context, int resource, ArrayList<RescueItem> list) {
		super(context, resource, list);
		mContext = context;
		mResources = mContext.getResources();
		mRescues = list;
	}
	
	// Begin View Holder Pattern
	public class ViewHolder {
		TextView type;
		TextView reason;
		TextView assigned;
		TextView labelResult;
		TextView result;
		TextView detail;
		TextView time;
	}
	// End View Holder Pattern

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			view = inflater.inflate(R.layout.row_rescue, null);
			
			holder = new ViewHolder();
			holder.type = (TextView) view.findViewById(R.id.TextViewRescueType);
			holder.reason = (TextView) view.findViewById(R.id.TextViewRescueReason);
			holder.assigned = (TextView) view.findViewById(R.id.TextViewRescueAssigned);			
			holder.labelResult =  (TextView) view.findViewById(R.id.label_campaign);
			holder.result = (TextView) view.findViewById(R.id.TextViewRescueResult);
			holder.detail = (TextView) view.findViewById(R.id.TextViewRescueDetail);
			holder.time = (TextView) view.findViewById(R.id.TextViewRescueTime);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		RescueItem item = getItem(position);
		if (item != null) {
			holder.type.setText(item.mType);
			holder.reason.setText(item.mReason);
			
			String assigned = item.mAssigned;
			holder.assigned.setText(assigned);
			// The assignee is compared with the localized unassigned string, so it must be
			// non-null. Both branches set the color so reused rows do not keep red text.
			if (assigned.equals(mContext.getString(R.string.unassigned))) {
				holder.assigned.setTextColor(mResources.getColor(android.R.color.holo_red_dark));
			} else {
				holder.assigned.setTextColor(mResources.getColor(android.R.color.primary_text_light));
			}
			
			// The result label and value are hidden or shown together.
			if (TextUtils.isEmpty(item.mFollowUp)) {
				holder.labelResult.setVisibility(View.GONE);
				holder.result.setVisibility(View.GONE);
			} else {
				// The text is the follow-up, then " - ", then the action. The color test searches
				// the whole string, so close text in either part turns it green.
				String result = item.mFollowUp
						+ " - " + item.getAction();
				holder.labelResult.setVisibility(View.VISIBLE);
				holder.result.setVisibility(View.VISIBLE);
				holder.result.setText(result);
				if (result.contains(mContext.getString(R.string.close))) {
					holder.result.setTextColor(mResources.getColor(android.R.color.holo_green_dark));
				} else {
					holder.result.setTextColor(mResources.getColor(android.R.color.holo_red_dark));
				}
			}
			
			// Detail is removed from the layout when empty and restored when present.
			if (TextUtils.isEmpty(item.mDetail)) {
				holder.detail.setVisibility(View.GONE);
			} else {
				holder.detail.setVisibility(View.VISIBLE);
				holder.detail.setText(item.mDetail);
			}
			
			holder.time.setText(item.getFormattedDate());
		}
		return view;
	}

	@Override
	public int getCount() {
		// Reads the list size directly, so changes to that list show up on the next layout pass.
		return mRescues.size();
	}

	@Override
	public RescueItem getItem(int position) {
		return mRescues.get(position);
	}
}
