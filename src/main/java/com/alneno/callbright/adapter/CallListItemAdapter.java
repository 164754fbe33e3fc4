/*
 * Wraps ReactItem objects in an ArrayAdapter whose visible rows come from a separate copy,
 * mFilteredList, instead of the adapter's own backing list. getCount, getItem and getPosition all
 * read that copy, which changes only when CallFilter publishes results; sort starts that filter
 * with the stored text and then tells the listener.
 */
package com.alneno.callbright.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.alneno.callbright.model.ReactItem;

import java.util.ArrayList;
import java.util.List;

public class CallListItemAdapter extends ArrayAdapter<ReactItem> {
	protected final Context mContext;
	protected final List<ReactItem> mList;
	protected ArrayList<ReactItem> mFilteredList;
	protected String mFilter;
	private OnFilterCompleteListener mFilterCompleteListener;

	public CallListItemAdapter(Context context, int resource,
			ArrayList<ReactItem> objects, String filter,
			OnFilterCompleteListener filterCompleteListener) {
		super(context, resource, objects);

		this.mContext = context;
		this.mList = objects;
		// A copy, so publishResults can replace the visible list without touching the backing
		// list.
		this.mFilteredList = new ArrayList<>(objects);
		this.mFilter = filter;
		mFilterCompleteListener = filterCompleteListener;
	}

	/**
	 * clear and addAll change the ArrayAdapter's backing list; the visible rows follow only after
	 * the next filter publishes.
	 */
	public void setItems(ArrayList<ReactItem> objects) {
		clear();
		addAll(objects);
	}

	@Override
	public int getCount() {
		return mFilteredList.size();
	}

	@Override
	public ReactItem getItem(int position) {
		return mFilteredList.get(position);
	}

	@Override
	public int getPosition(ReactItem item) {
		return mFilteredList.indexOf(item);
	}

	@Override
	public Filter getFilter() {
		return new CallFilter();
	}

	public void sort() {
		// Filter runs performFiltering on a worker thread and publishResults on the UI thread
		// before this listener is called.
		getFilter().filter(mFilter, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				mFilterCompleteListener.onFilterComplete();
			}
		});
	}

	public interface OnFilterCompleteListener {
		void onFilterComplete();
	}

	public class CallFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			return new FilterResults();
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			mFilteredList = ((ArrayList<ReactItem>) results.values);
			// A non-empty result redraws the rows; an empty one marks the data invalid instead.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
