/*
 * Shows the click-to-call history, read once from CallHistoryDbAdapter when the view is built; the
 * database stays closed except while reading or deleting. A tap pops this fragment off the back
 * stack and writes the formatted number into the fragment below it. A long press starts a
 * multi-choice action mode in which the adapter tracks the selected positions. The single Delete
 * action removes those rows from both the database and the adapter.
 */
package com.alneno.callbright.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alneno.callbright.R;
import com.alneno.callbright.adapter.CallHistoryDbAdapter;
import com.alneno.callbright.adapter.CallHistoryItemAdapter;
import com.alneno.callbright.model.CallHistoryItem;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The signed-in user's click-to-call history, grouped by day. A tap goes back to the dialer with
 * the number; a long press selects entries to delete.
 */
public class CallHistoryFragment extends Fragment {

	private CallHistoryDbAdapter mDb;
	private CallHistoryItemAdapter mAdapter;

	public CallHistoryFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_call_history, container, false);

		mDb = new CallHistoryDbAdapter(getActivity());
		// The database is open only for this read; the adapter keeps the returned list, so the
		// connection can be closed straight after.
		mDb.open();
		mAdapter = new CallHistoryItemAdapter(getActivity(), mDb.getAllHistory());
		mDb.close();

		StickyListHeadersListView listView = (StickyListHeadersListView) v.findViewById(R.id.list);
		listView.setAdapter(mAdapter);
		listView.setEmptyView(v.findViewById(R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showInDialer(mAdapter.getItem(position).mNumber);
			}
		});
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// The adapter keeps its own selection, toggled on every change, and deleteSelected
				// later reads it; the title then shows the new count.
				mAdapter.toggleSelection(position);
				mode.setTitle(getString(R.string.call_history_selected, mAdapter.getSelectedCount()));
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add(R.string.call_history_delete);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu needs no update.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				deleteSelected();
				// Finishing the mode runs onDestroyActionMode, which clears the adapter's
				// selection.
				mode.finish();
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				mAdapter.removeSelection();
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.call_history_title);
	}

	private void deleteSelected() {
		// Items are collected first, as removing shifts the selected positions
		SparseBooleanArray selected = mAdapter.getSelectedIds();
		List<CallHistoryItem> items = new ArrayList<CallHistoryItem>();
		for (int i = 0; i < selected.size(); i++) {
			// The sparse array's keys are list positions, mapped here to items; for example,
			// selected positions 2 and 5 become the two items at those positions before anything
			// is removed.
			items.add(mAdapter.getItem(selected.keyAt(i)));
		}
		// One open and close covers all deletes; each row leaves the table by id and the adapter
		// by item, so the list and the table stay in step.
		mDb.open();
		for (CallHistoryItem item : items) {
			mDb.deleteHistoryItem(item.mId);
			mAdapter.removeItem(item);
		}
		mDb.close();
	}

	/**
	 * Back to the dialer, whose number field takes the number as if pasted.
	 */
	private void showInDialer(String number) {
		FragmentManager fm = getFragmentManager();
		// Pops synchronously, so the next lookup finds the fragment now in the container rather
		// than this one; that fragment's view must hold an R.id.number TextView.
		fm.popBackStackImmediate();
		View dialer = fm.findFragmentById(R.id.fragment_container).getView();
		((TextView) dialer.findViewById(R.id.number)).setText(PhoneNumberUtils.formatNumber(number));
	}
}
