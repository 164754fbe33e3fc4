/*
 * Shared base of the call list screens. onCreateView wires the range, sort and filter views to the
 * subclass dialogs, the search box to the adapter's filter, and a row tap to
 * CallDetailPagerActivity. It then asks for the first load with getCalls(false); the refresh item
 * and an OK result from request 1 ask again with getCalls(true). GetCallsTask.onPostExecute
 * replaces mAdapter with a MissedItemAdapter or a ReactItemAdapter, chosen by isMissed(), so
 * mAdapter stays null until the first successful load. onFilterComplete shows the empty view
 * whenever the adapter has no rows.
 */
package com.alneno.callbright.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.activity.CallDetailPagerActivity;
import com.alneno.callbright.adapter.CallListItemAdapter;
import com.alneno.callbright.adapter.MissedItemAdapter;
import com.alneno.callbright.adapter.ReactItemAdapter;
import com.alneno.callbright.helper.CallTask;
import com.alneno.callbright.model.ReactItem;

import java.util.ArrayList;

/**
 * Shared screen of the recent and missed call lists: header (range, sort, filter), search, list.
 * Subclasses supply the dialogs and the request in getCalls; GetCallsTask fills the list.
 */
public abstract class CallListFragment extends Fragment implements CallListItemAdapter.OnFilterCompleteListener {

	protected SharedPreferences mPrefs;
	protected TextView mRange;
	protected TextView mTextSort;
	protected CallListItemAdapter mAdapter;
	protected ListView mListView;
	protected View mLayoutHeader;
	protected View mLoadingLayout;
	protected View mEmpty;
	/**
	 * Held so onDestroy can cancel a load that is still running.
	 */
	protected GetCallsTask mGetCallsTask;
	private EditText mSearch;

	protected abstract void filterDialog();

	protected abstract void rangeDialog();

	protected abstract void sortDialog();

	protected abstract void getCalls(boolean isRefresh);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the refresh item added in onCreateOptionsMenu would not be shown.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_call_list, container, false);

		mPrefs = BaseApplication.getInstance().getPrefs();
		mLayoutHeader = v.findViewById(R.id.list_header);
		mLoadingLayout = v.findViewById(R.id.loading_layout);
		mEmpty = v.findViewById(R.id.empty);

		mRange = (TextView) v.findViewById(R.id.range);
		mRange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rangeDialog();
			}
		});
		mTextSort = (TextView) v.findViewById(R.id.sort);
		mTextSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sortDialog();
			}
		});
		v.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				filterDialog();
			}
		});

		mSearch = (EditText) v.findViewById(R.id.search);
		mSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// The adapter exists only after a successful load, so typing before then filters
				// nothing; the text is still used, because onPostExecute passes it to the new
				// adapter.
				if (mAdapter != null) {
					mAdapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
						@Override
						public void onFilterComplete(int count) {
							CallListFragment.this.onFilterComplete();
						}
					});
				}
			}
		});

		mListView = (ListView) v.findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set at login from the server's permission
				if (!mPrefs.getBoolean("react_can_view_details", true))
					return;
				ReactItem item = (ReactItem) parent.getItemAtPosition(position);
				// The detail pager gets every call id in the order shown
				ArrayList<String> list = new ArrayList<String>();
				// The list is rebuilt from the adapter on each tap, so it matches the adapter's
				// content and sort at that moment.
				for (int i = 0; i < mAdapter.getCount(); i++) {
					list.add(mAdapter.getItem(i).mCallId);
				}
				Intent intent = new Intent(getActivity(), CallDetailPagerActivity.class);
				intent.putStringArrayListExtra(CallDetailPagerActivity.EXTRA_LIST, list);
				intent.putExtra(CallDetailPagerActivity.EXTRA_SELECTED, item.mCallId);
				intent.putExtra(CallDetailPagerActivity.EXTRA_CALL_TYPE, isMissed() ?
						CallDetailPagerActivity.EXTRA_CALL_TYPE_MISSED : CallDetailPagerActivity.EXTRA_CALL_TYPE_REACT);
				startActivity(intent);
			}
		});

		// First load; because it is not a refresh, a failed reply leaves the list views untouched.
		getCalls(false);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			getCalls(true);
			return true;
		}
		// Returning false leaves any other item to other handlers.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the filters screen
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			getCalls(true);
		} else {
			// A cancelled filters screen, or any other request, goes to the default handling
			// without a reload.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) also interrupts the running request; CallTask then shows no toast, and
		// AsyncTask skips onPostExecute for a cancelled task.
		if (mGetCallsTask != null)
			mGetCallsTask.cancel(true);
	}

	@Override
	public void onFilterComplete() {
		// Also run after a failed refresh, so it needs a non-null mAdapter; a search that matches
		// nothing shows the empty view even though calls were loaded.
		mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private boolean isMissed() {
		// This one check picks the adapter class, the row layout and the pager's call type.
		return this instanceof MissedListFragment;
	}

	/**
	 * Fetches the calls; subclasses give the reply's parsing. A failed refresh shows the earlier
	 * list again.
	 */
	protected abstract class GetCallsTask extends CallTask<ArrayList<ReactItem>> {
		private final boolean mIsRefresh;

		public GetCallsTask(boolean isRefresh) {
			mIsRefresh = isRefresh;
		}

		@Override
		protected void onPostExecute(ArrayList<ReactItem> result) {
			// The fragment may have been detached while the request ran; its views are then left
			// alone.
			if (getActivity() == null)
				return;
			mLoadingLayout.setVisibility(View.GONE);
			if (result == null) {
				// On a failed refresh with an earlier adapter, the header and list are shown again
				// over the old rows and the empty view is recomputed. A failed first load only
				// hides the loading view, and the error toast comes from CallTask.
				if (mIsRefresh && mAdapter != null) {
					mLayoutHeader.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.VISIBLE);
					onFilterComplete();
				}
				return;
			}
			mLayoutHeader.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);

			// The adapters' filter argument is the search text
			String filter = mSearch.getText().toString();
			if (isMissed()) {
				// Each new adapter gets this fragment as its filter-complete listener and the
				// current search text, so a refresh keeps the user's search.
				mAdapter = new MissedItemAdapter(getActivity(), R.layout.row_missed, result, filter,
						CallListFragment.this);
			} else {
				// A missing react_can_playback key means no playback, unlike the details check,
				// which defaults to allowed.
				mAdapter = new ReactItemAdapter(getActivity(), R.layout.row_react, result, filter,
						CallListFragment.this, mPrefs.getBoolean("react_can_playback", false));
			}
			// Sorted before it is attached, so the list is drawn in order the first time.
			mAdapter.sort();
			mListView.setAdapter(mAdapter);
		}
	}
}
