/*
 * Keeps a list of account strings sorted without regard to case and exposes a filtered view of it
 * through the adapter API. The constructor copies the array into two sorted lists: mItems, the
 * full set, and mFilteredItems, which getCount, getItem and getPosition read. The Filter from
 * getFilter matches substrings against mItems, ignoring case. publishResults then swaps
 * mFilteredItems for the result list and notifies the view.
 */
package com.alneno.callbright.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SelectAccountAdapter extends ArrayAdapter<String>
{
	private final ArrayList<String> mItems;
	private ArrayList<String> mFilteredItems;
	/**
	 * Orders strings by their lower-cased form, so "alpha" comes before "Beta" even though 'B'
	 * sorts before 'a' in plain ordering.
	 */
	private final Comparator<Object> mComparator = new Comparator<Object>()
	{
		@Override
		public int compare(Object object1, Object object2)
		{
			String text1 = (String) object1;
			String text2 = (String) object2;
			return text1.toLowerCase(Locale.getDefault()).compareTo(text2.toLowerCase());
		}
	};

	public SelectAccountAdapter(Context context, int resource, String[] items)
	{
		// The base adapter gets no items of its own, so the count and the items come only from
		// mFilteredItems through the overrides below.
		super(context, resource);
		mItems = new ArrayList<String>(Arrays.asList(items));
		mFilteredItems = new ArrayList<String>(Arrays.asList(items));
		Collections.sort(mItems, mComparator);
		Collections.sort(mFilteredItems, mComparator);
	}

	public int getCount()
	{
		return mFilteredItems.size();
	}

	public String getItem(int index)
	{
		return mFilteredItems.get(index);
	}

	@Override
	public int getPosition(String item)
	{
		return mFilteredItems.indexOf(item);
	}

	@Override
	public Filter getFilter()
	{
		return new Filter()
		{
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Replaces the shown list with the filter's result; an empty result invalidates
				// the data set instead of reporting a change.
				mFilteredItems = (ArrayList<String>) results.values;
				if (results.count > 0)
					notifyDataSetChanged();
				else
					notifyDataSetInvalidated();
			}

			protected FilterResults performFiltering(CharSequence constraint)
			{
				List<String> filteredArrayList = new ArrayList<String>();
				for (String item : mItems)
				{
					String itemLower = item.toLowerCase(Locale.getDefault());
					// Example: constraint "AC" matches both "Acme" and "Back", since "ac" appears
					// in each once lower-cased; an empty constraint matches every item.
					String constraintLower = constraint.toString().toLowerCase(Locale.getDefault());
					if (itemLower.contains(constraintLower))
						filteredArrayList.add(item);
				}
				Collections.sort(filteredArrayList, mComparator);
				FilterResults filterResults = new FilterResults();
				filterResults.values = filteredArrayList;
				filterResults.count = filteredArrayList.size();
				return filterResults;
			}
		};
	}
}
