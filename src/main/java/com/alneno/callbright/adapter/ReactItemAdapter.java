/*
 * Turns call items into rows showing caller, service type, status with duration, whether the
 * recording was listened to, campaign and rep. It also filters them by a text query and sorts them
 * by one of four saved orders. It shares mList, mFilter, mContext, CallFilter and sort() with its
 * parent CallListItemAdapter. getFilter scans mList for matches, getView binds each item into a
 * reused row through a ViewHolder, and sort() reorders mList and then calls the parent's sort.
 */
package com.alneno.callbright.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.model.ReactItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReactItemAdapter extends CallListItemAdapter {
	/**
	 * This is fixed when the adapter is built. It controls whether the listened-to icon can appear
	 * at all.
	 */
	private boolean mHasAudioAccess;
	
	public ReactItemAdapter(Context context, int resource, ArrayList<ReactItem> list, String filter, OnFilterCompleteListener listener, boolean hasAudioAccess) {
		super(context, resource, list, filter, listener);
		mHasAudioAccess = hasAudioAccess;
	}
	
	@Override
	public Filter getFilter() {
		return new CallFilter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<ReactItem> filteredList = new ArrayList<ReactItem>();
				// The query is lowercased and kept in the shared field. Rep name is searched here,
				// and caller id, campaign number and date are matched without changing case. Every
				// tested field must be non-null.
				mFilter = constraint.toString().toLowerCase();
				for (ReactItem item : mList) {
					if (item.mCallerId.contains(mFilter) ||
							item.mLead.getName().toLowerCase().contains(mFilter) ||
							item.mCampaignNum.contains(mFilter) ||
							item.mCampaignName.toLowerCase().contains(mFilter) ||
							item.mRepName.toLowerCase().contains(mFilter) ||
							item.getFormattedDate().contains(mFilter)) {							
						filteredList.add(item);
					}
				}
				FilterResults filterResults = new FilterResults();
				filterResults.values = filteredList;
				filterResults.count = filteredList.size();
				return filterResults;
			}
		};
	}
	
	// Begin View Holder Pattern
	public class ViewHolder {
		/**
		 * These are the row's child views, looked up once when the row is inflated and kept in the
		 * row's tag so reused rows skip the lookups.
		 */
		TextView caller;
		TextView type;
		ImageView serviceIcon;
		TextView status;
		ImageView listenedTo;
		TextView date;
		TextView campaign;
		TextView rep;
	}
	// End View Holder Pattern
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			view = inflater.inflate(R.layout.row_react, null);
			
			holder = new ViewHolder();
			holder.caller = (TextView) view.findViewById(R.id.caller);
			holder.type = (TextView) view.findViewById(R.id.type);
			holder.serviceIcon = (ImageView) view.findViewById(R.id.service_icon);
			holder.status = (TextView) view.findViewById(R.id.status_text);
			holder.listenedTo = (ImageView) view.findViewById(R.id.listened_to);
			holder.date = (TextView) view.findViewById(R.id.date);
			holder.campaign = (TextView) view.findViewById(R.id.campaign);
			holder.rep = (TextView) view.findViewById(R.id.rep);
						
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		ReactItem item = getItem(position);
		if (item != null) {
			// The lead name is appended after " - " with no empty check, so a lead with an empty
			// name still shows the separator.
			holder.caller.setText(BaseApplication.formatPhoneNumber(item.mCallerId) + " - " + item.mLead.getName());
			holder.type.setText(item.mServiceTextResId);
			holder.date.setText(item.getFormattedDate());
						
			// Status
			holder.serviceIcon.setImageResource(item.mServiceIconResId);
			// The status is compared as resolved text against the in-progress string. In-progress
			// calls show green with no duration. All others get the duration string and " mins" in
			// the standard text color.
			String statusText = mContext.getString(item.mStatusTextResId);
			if (statusText.equals(mContext.getString(R.string.in_progress))) {
				holder.status.setText(statusText);
				holder.status.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_dark));
			} else {
				holder.status.setText(statusText
						+ ", " + BaseApplication.getDurationString(item.mDuration) + " mins");
				// Both branches set the color because rows are reused. Otherwise a reused
				// in-progress row would stay green.
				holder.status.setTextColor(mContext.getResources().getColor(android.R.color.primary_text_light));
			}
			
			// The icon needs both a recording URL and audio access. Otherwise it is made
			// INVISIBLE, which still keeps its space in the layout.
			if (!TextUtils.isEmpty(item.mAudioURL) && mHasAudioAccess) {
				holder.listenedTo.setVisibility(View.VISIBLE);
				if (item.mIsListenedTo) {
					holder.listenedTo.setImageResource(R.drawable.ic_listened_to);
				} else {
					holder.listenedTo.setImageResource(R.drawable.ic_not_listened_to);
				}
			} else {
				holder.listenedTo.setVisibility(View.INVISIBLE);
			}			
			
			// With no campaign number, only the name is shown. With a number, the formatted number
			// is followed by " - name" only when a name exists.
			if (TextUtils.isEmpty(item.mCampaignNum)) {
				holder.campaign.setText(item.mCampaignName);
			} else {
				holder.campaign.setText(BaseApplication.formatPhoneNumber(item.mCampaignNum)
						+ (TextUtils.isEmpty(item.mCampaignName) ? "" : " - " + item.mCampaignName));
			}
			// Without a rep name the field is removed from the layout. The VISIBLE call is needed
			// to restore it on reused rows.
			if (TextUtils.isEmpty(item.mRepName)) {
				holder.rep.setVisibility(View.GONE);				
			} else {				
				holder.rep.setText(item.mRepName);
				holder.rep.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}
	
	@Override
	public void sort() {
		// A preference value outside 0 to 3 leaves mList in its current order before the parent
		// sort runs.
		int sort = BaseApplication.getInstance().getPrefs().getInt("react_sort", 0);
	    switch (sort) {
	    case 0: // Time Classic
	    	Collections.sort(mList, new Comparator<ReactItem>() {
	    		@Override
	    	    public int compare(ReactItem a, ReactItem b) {
	    			// Comparing b with a puts the newest date first.
	    			return Long.valueOf(b.mDate).compareTo(Long.valueOf(a.mDate));
	    	    }
	    	});
	    	break;
	    case 1: // Category
	    	Collections.sort(mList, new Comparator<ReactItem>() {
	    		@Override
	    	    public int compare(ReactItem a, ReactItem b) {
	    			// Each service type is mapped to a ServiceTypeSort constant by its name, so
	    			// category order follows that enum's declaration order. A service type with no
	    			// constant of the same name makes valueOf throw. Ties go newest first.
	    			ReactItem.ServiceTypeSort a_s = ReactItem.ServiceTypeSort.valueOf(a.mServiceType.toString());
	    			ReactItem.ServiceTypeSort b_s = ReactItem.ServiceTypeSort.valueOf(b.mServiceType.toString());
	    			if (a_s != b_s) {
	    				return a_s.compareTo(b_s);	    			
	    			} else {
	    				return Long.valueOf(b.mDate).compareTo(Long.valueOf(a.mDate));
	    			}
	    	    }
	    	});
	    	break;
	    case 2: // Campaign
	    	Collections.sort(mList, new Comparator<ReactItem>() {
	    		@Override
	    	    public int compare(ReactItem a, ReactItem b) {
	    			// Sorts by campaign name, ignoring case, with ties going newest first.
	    			int result = a.mCampaignName.toLowerCase().compareTo(b.mCampaignName.toLowerCase());
	    			if (result == 0) {
	    				return Long.valueOf(b.mDate).compareTo(Long.valueOf(a.mDate));
	    			}
	    			return result;
	    	    }
	    	});
	    	break;
	    case 3: // Owner
	    	Collections.sort(mList, new Comparator<ReactItem>() {
	    		@Override
	    	    public int compare(ReactItem a, ReactItem b) {
	    			// A blank rep name, including one that is only spaces, is replaced by
	    			// "zzzzzzzzzz" so it sorts after most names. For example, "Amy" compared with
	    			// "" gives "amy" against "zzzzzzzzzz", so Amy comes first. Ties go newest
	    			// first.
	    			int result = (a.mRepName.trim().isEmpty() ? "zzzzzzzzzz" :
	    				a.mRepName.toLowerCase()).compareTo(
	    				b.mRepName.trim().isEmpty() ? "zzzzzzzzzz" :
	    					b.mRepName.toLowerCase());
	    			if (result == 0) {
	    				return Long.valueOf(b.mDate).compareTo(Long.valueOf(a.mDate));
	    			}
	    			return result;
	    	    }
	    	});
	    	break;
	    }
	    // The parent sort runs after every case.
	    super.sort();
	}
}
