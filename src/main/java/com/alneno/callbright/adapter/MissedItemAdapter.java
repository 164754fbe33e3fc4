/*
 * Turns a list of call items into rows for missed and after-hours calls, filters them by a text
 * query and reorders them by a saved sort choice. It builds on CallListItemAdapter and uses its
 * shared mList, mFilter and mContext fields, its CallFilter base and its sort(). getFilter returns
 * a filter that scans mList and hands back the matching items. getView binds one item into a
 * recycled row through a ViewHolder. sort() reorders mList in place and then calls the parent's
 * sort, so ordering is settled before whatever the parent does next.
 */
package com.alneno.callbright.adapter;

import android.app.Activity;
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

public class MissedItemAdapter extends CallListItemAdapter {
	
	public MissedItemAdapter(Activity context, int resource, ArrayList<ReactItem> list, String filter, OnFilterCompleteListener listener) {
		super(context, resource, list, filter, listener);
	}	
	
	@Override
	public Filter getFilter() {
		return new CallFilter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<ReactItem> filteredList = new ArrayList<ReactItem>();
				// The query is lowercased and kept in the inherited mFilter field. Only the name
				// fields are lowercased before matching, so caller id, numbers, redirect and date
				// are matched exactly as stored.
				mFilter = constraint.toString().toLowerCase();
				for (ReactItem item : mList) {
					// A match in any one field keeps the item, and no item is added twice. Every
					// tested field must be non-null, because contains() is called on each one. An
					// empty query matches every item.
					if (item.mCallerId.contains(mFilter) ||
							item.mLead.getName().toLowerCase().contains(mFilter) ||
							item.mCampaignNum.contains(mFilter) ||
							item.mCampaignName.toLowerCase().contains(mFilter) ||
							item.mRedirect.contains(mFilter) ||
							item.getFormattedDate().contains(mFilter)) {							
						filteredList.add(item);
					}
				}
				// The count mirrors the size of the list, so both describe the same set of
				// matches.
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
		 * These are the row's child views, looked up once when the row is inflated and stored as
		 * the row's tag, so a reused row skips findViewById.
		 */
		ImageView statusIcon;
		TextView status;
		TextView date;
		TextView campaign;
		TextView redirect;
		TextView caller;
		TextView resultLabel;
		TextView result;
	}
	// End View Holder Pattern
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// Rows are only inflated when the list offers no view to reuse. A reused view already
			// carries the holder set below.
			view = inflater.inflate(R.layout.row_missed, null);
			
			holder = new ViewHolder();
			holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
			holder.status = (TextView) view.findViewById(R.id.status_text);
			holder.date = (TextView) view.findViewById(R.id.date);
			holder.campaign = (TextView) view.findViewById(R.id.campaign);
			holder.redirect = (TextView) view.findViewById(R.id.redirect);
			holder.caller = (TextView) view.findViewById(R.id.caller);
			holder.resultLabel = (TextView) view.findViewById(R.id.result_label);
			holder.result = (TextView) view.findViewById(R.id.result);
						
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		ReactItem item = getItem(position);
		// A null item leaves the reused row showing whatever it held before.
		if (item != null) {
			// Status
			if (item.mIsMissed && item.mIsAfterHours) {
				// The icon has three cases: missed and after hours, missed only, and everything
				// else. Any item that is not missed falls through to the after-hours icon.
				holder.statusIcon.setImageResource(R.drawable.ic_missed_and_after_hours);	
			} else if (item.mIsMissed) {
				holder.statusIcon.setImageResource(R.drawable.ic_missed);
			} else {
				holder.statusIcon.setImageResource(R.drawable.ic_after_hours);
			}
			if (item.mIsAfterHours) {
				// For after-hours items the status string is resolved and a suffix added, so
				// "Missed" becomes "Missed - After Hours". Other items set the resource id
				// directly.
				holder.status.setText(mContext.getString(item.mStatusTextResId) + " - After Hours");
			} else {
				holder.status.setText(item.mStatusTextResId);
			}
			holder.date.setText(item.getFormattedDate());
			
			// Campaign
			holder.campaign.setText(BaseApplication.formatPhoneNumber(item.mCampaignNum)
					+ (TextUtils.isEmpty(item.mCampaignName) ? "" : " - " + item.mCampaignName));
			
			// Redirect (Called #)
			holder.redirect.setText(BaseApplication.formatPhoneNumber(item.mRedirect));
			
			// Caller
			holder.caller.setText(BaseApplication.formatPhoneNumber(item.mCallerId)
					+ " - " + item.mLead.getName());
			
			// Did we callback
			if (item.mIsCalledBack) {
				// Visibility is set in both branches because rows are reused. Without the else
				// branch, a reused "called back" row would keep showing its result.
				holder.resultLabel.setVisibility(View.VISIBLE);
				holder.result.setVisibility(View.VISIBLE);
				holder.result.setText(R.string.called_back);
			} else {
				holder.resultLabel.setVisibility(View.GONE);
				holder.result.setVisibility(View.GONE);
			}
		}
		return view;
	}

	@Override
	public void sort() {
		// A preference value other than 0, 1 or 2 matches no case and leaves mList in its current
		// order.
		int sort = BaseApplication.getInstance().getPrefs().getInt("missed_sort", 0);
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
	    case 1: // Result
	    	Collections.sort(mList, new Comparator<ReactItem>() {
	    		@Override
	    	    public int compare(ReactItem a, ReactItem b) {
	    			// Sorts by the resolved status text in alphabetical order, with ties going
	    			// newest first.
	    			String a_str = mContext.getString(a.mStatusTextResId);
	    			String b_str = mContext.getString(b.mStatusTextResId);
	    			if (!a_str.equals(b_str)) {
	    				return a_str.compareTo(b_str);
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
	    			// Campaign names must be non-null.
	    			int result = a.mCampaignName.toLowerCase().compareTo(b.mCampaignName.toLowerCase());
	    			if (result == 0) {
	    				return Long.valueOf(b.mDate).compareTo(Long.valueOf(a.mDate));
	    			}
	    			return result;
	    	    }
	    	});
	    	break;
	    }
	    // The parent sort runs after every case, including when no case matched.
	    super.sort();
	}
}
