/*
 * Wraps another SpinnerAdapter and puts a placeholder row at position 0, shifting every wrapped
 * item down by EXTRA. Position 0 is answered here: a placeholder view, a null item, id -1, and the
 * row is disabled. Every other position is passed to the wrapped adapter at position - EXTRA.
 * Observers, stable ids and emptiness are delegated to the wrapped adapter unchanged.
 */
package com.alneno.callbright.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class NothingSelectedSpinnerAdapter implements SpinnerAdapter , ListAdapter {

	/**
	 * This is the offset between this adapter's positions and the wrapped adapter's positions,
	 * equal to the single placeholder row.
	 */
	protected static final int EXTRA = 1;
	
	protected final SpinnerAdapter adapter;
	protected final Context context;
	protected final int nothingSelectedDropdownLayout;
	protected final int nothingSelectedLayout, nothingSelectedString;
	protected final LayoutInflater layoutInflater;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, final int layout, final int string, Context context) {
		// A dropdown layout of -1 means there is no placeholder dropdown row, so getDropDownView
		// returns a blank View for position 0.
		this(spinnerAdapter, layout, string, -1, context);
	}
					
	public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, final int view, final int string, final int dropdown, Context context) {
		adapter = spinnerAdapter;
		this.context = context;
		nothingSelectedLayout = view;
		nothingSelectedString = string;
		nothingSelectedDropdownLayout = dropdown;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public SpinnerAdapter getSpinnerAdapter() {
		return adapter;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return getNothingSelectedView(parent);
		}
		// Passes null instead of convertView, so the wrapped adapter never gets the placeholder's
		// view to reuse.
		return adapter.getView(position - EXTRA, null, parent);
	}

	protected View getNothingSelectedView(ViewGroup parent) {
		// Nothing selected will always be position 0
		View view = layoutInflater.inflate(nothingSelectedLayout, parent, false);
		// The placeholder layout's root must be a TextView, or this cast fails.
		TextView textView = (TextView) view;
		textView.setText(nothingSelectedString);
		// Setting a non-null error puts the placeholder TextView into its error state.
		textView.setError("");
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return nothingSelectedDropdownLayout == -1 ? new View(context) : getNothingSelectedDropdownView(parent);
		} else {
			return adapter.getDropDownView(position - EXTRA, null, parent);
		}
	}

	protected View getNothingSelectedDropdownView(ViewGroup parent) {
		return layoutInflater.inflate(nothingSelectedDropdownLayout, parent, false);
	}

	@Override
	public int getCount() {
		int count = adapter.getCount();
		// An empty wrapped adapter gives 0 rows, so the placeholder never shows alone. For
		// example, 3 wrapped items give 4 rows.
		return count == 0 ? 0 : count + EXTRA;
	}

	@Override
	public Object getItem(int position) {
		// The placeholder has no backing item, so it returns null.
		return position == 0 ? null : adapter.getItem(position - EXTRA);
	}

	@Override
	public long getItemId(int position) {
		return position == 0 ? -1 : adapter.getItemId(position - EXTRA);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the placeholder row is disabled, so it cannot be picked from the dropdown.
		return position != 0;
	}
	
}
