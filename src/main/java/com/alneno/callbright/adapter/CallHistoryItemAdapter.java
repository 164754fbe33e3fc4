/*
 * Feeds call history rows to a sticky-header list, grouping calls under one header per calendar
 * day and highlighting selected rows. getView fills a recycled row from the item at its position.
 * getHeaderId packs each call's day and year into one number that decides the grouping, and
 * getHeaderView unpacks it to show "today" or a short date. Selection is a set of positions
 * changed by toggleSelection and removeSelection, and each change calls notifyDataSetChanged so
 * rows redraw.
 */
package com.alneno.callbright.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alneno.callbright.R;
import com.alneno.callbright.model.CallHistoryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CallHistoryItemAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private final Context mContext;
	private final LayoutInflater mInflater;

	private final List<CallHistoryItem> mCallItems;
	/**
	 * Keys are list positions and only selected positions are stored, so size() equals the
	 * selected count.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	public CallHistoryItemAdapter(Context context, ArrayList<CallHistoryItem> callItems) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mCallItems = callItems;
		mSelectedItemsIds = new SparseBooleanArray();
	}

	/**
	 * Caches a row's three text views in its tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		TextView lead, detail, date;
	}

	public class HeaderViewHolder {TextView separator;}

	@Override
	public int getCount() {
		return mCallItems.size();
	}

	@Override
	public CallHistoryItem getItem(int position) {
		return mCallItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, matching the position keys used for selection.
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		// A new row is inflated only when there is no recycled view to reuse.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_call_history, null);

			// Cache views in Holder item...
			holder = new ViewHolder();
			holder.lead = (TextView) rowView.findViewById(R.id.TextViewLead);
			holder.detail = (TextView) rowView.findViewById(R.id.detail);
			holder.date = (TextView) rowView.findViewById(R.id.date);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Set item and properties...
		CallHistoryItem item = getItem(pos);

		if (item != null) {
			String customer = item.mCustomer;

			// An empty customer or one equal to the unknown-caller text puts the formatted number
			// in the lead line and the unknown-caller label below it.
			if (TextUtils.isEmpty(customer) || customer.equals(mContext.getString(R.string.unknown_caller))) {
				holder.lead.setText(item.getNumberFormatted());
				holder.detail.setText(R.string.unknown_caller);
			} else {
				holder.lead.setText(customer);
				holder.detail.setText(item.getNumberFormatted());
			}

			// After the date is set, selected rows get a dark holo blue background, while 0
			// (transparent) clears a highlight left on a recycled row.
			holder.date.setText(item.getTimeFormatted());

			// Change background color
			rowView.setBackgroundColor(mSelectedItemsIds.get(pos) ? mContext.getResources()
					.getColor(android.R.color.holo_blue_dark) : 0);
		}

		return rowView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder headerViewHolder;
		View view;

		if (convertView == null) {
			headerViewHolder = new HeaderViewHolder();
			view = mInflater.inflate(R.layout.call_history_separator, parent, false);
			headerViewHolder.separator = (TextView) view;
			view.setTag(headerViewHolder);
		} else {
			headerViewHolder = (HeaderViewHolder) convertView.getTag();
			view = convertView;
		}

		// Get today's date
		Calendar today = Calendar.getInstance();
		int day = today.get(Calendar.DAY_OF_YEAR);
		int year = today.get(Calendar.YEAR);

		// Parse day and year out of headerId long
		long headerId = getHeaderId(position);

		// Reverses the DDDYYYY packing: for day 45 and four-digit year Y the id is 45 * 10000 + Y,
		// so % 10000 gives Y and / 10000 gives 45.
		int headerYear = (int) (headerId % 10000);
		int headerDay = (int) (headerId / 10000);

		// Create Calendar instance and set day and year
		Calendar headerDate = Calendar.getInstance();

		headerDate.set(Calendar.YEAR, headerYear);
		headerDate.set(Calendar.DAY_OF_YEAR, headerDay);

		// Only the current day and year read "today"; any other day uses the locale's short date
		// format.
		if (headerDay == day && headerYear == year) {
			headerViewHolder.separator.setText(mContext.getString(R.string.today));
		} else {
			headerViewHolder.separator.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(headerDate.getTime()));
		}

		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// Return day of year and year as a DDDYYYY long value
		Calendar calTime = Calendar.getInstance();

		calTime.setTimeInMillis(mCallItems.get(position).mTime.getTime());

		// Day-of-year in the high digits and year in the low four make every calendar day
		// distinct; the largest day, 366, gives 3,660,000 plus the year, well within the range of
		// long.
		return calTime.get(Calendar.DAY_OF_YEAR) * 10000 + calTime.get(Calendar.YEAR);
	}

	public void removeItem(CallHistoryItem item) {
		mCallItems.remove(item);

		notifyDataSetChanged();
	}

	public void toggleSelection(int pos) {
		// Flips the position between selected and unselected.
		selectView(pos, !mSelectedItemsIds.get(pos));
	}

	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();

		notifyDataSetChanged();
	}

	private void selectView(int pos, boolean value) {
		// Deselected positions are deleted rather than set false, keeping getSelectedCount equal
		// to the number of selected rows.
		if (value) {
			mSelectedItemsIds.put(pos, value);
		} else {
			mSelectedItemsIds.delete(pos);
		}

		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}
}
