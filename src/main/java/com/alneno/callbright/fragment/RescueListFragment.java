/*
 * Shows the list of rescue calls from the "GetRescueList" web service, filtered by a queue
 * spinner, a day, week or month range, an account choice (enterprise only) and the subscribed
 * rescue types (managers only). Resuming, the refresh menu item, pull-to-refresh, a local refresh
 * broadcast, spinner changes and every confirmed dialog all lead to getRescues, which cancels
 * earlier calls and rebuilds the adapter from the response. Filter state lives in the shared
 * preferences, so the range and type choices last after the screen closes. The dialogs send their
 * results back through onActivityResult, matched by the request codes. The broadcast receiver is
 * registered only between onResume and onPause.
 */
package com.alneno.callbright.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;
import com.alneno.callbright.activity.CallDetailPagerActivity;
import com.alneno.callbright.adapter.RescuesItemAdapter;
import com.alneno.callbright.dialog.MultiChoiceDialog;
import com.alneno.callbright.dialog.RescueAccountDialog;
import com.alneno.callbright.dialog.SingleChoiceDialog;
import com.alneno.callbright.helper.KvmSerializableIntArrayList;
import com.alneno.callbright.helper.WebServiceCall;
import com.alneno.callbright.helper.XmlHelpers;
import com.alneno.callbright.model.RescueItem;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RescueListFragment extends Fragment implements OnRefreshListener {

	/**
	 * Request codes tell onActivityResult which dialog set this fragment as its target.
	 */
	public static final int REQUEST_CODE_ACCOUNT = 1;
	public static final int REQUEST_CODE_RANGE = 2;
	public static final int REQUEST_CODE_TYPES = 3;

	/**
	 * The argument under this key must be set, because onCreateView reads getArguments() without a
	 * null check and maps the value to the spinner's starting position.
	 */
	public static final String EXTRA_QUEUE_TYPE = "queue";

	private View mLoadingLayout;
	private Spinner mSpinnerTypes;
	private ListView mListView;
	private TextView mRange;
	protected TextView mEmpty;
	
	private BroadcastReceiver mMessageReceiver;
	private PullToRefreshLayout mPullToRefreshLayout;

	private SharedPreferences mPrefs;
	private int mRole;
	/**
	 * Sorted type names shown by typesDialog, index-aligned with the boolean array the dialog
	 * returns, which saveSelectedTypes depends on.
	 */
	private String[] mRescueTypes;
	

	/**
	 * Every call started by getRescues is added here, so a new load and onDestroy can cancel the
	 * ones still running.
	 */
	private List<WebServiceCall> mWebServiceCalls;
	/**
	 * Replaced on each successful load; the item click builds the pager's id list from it.
	 */
	private RescuesItemAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_rescue_list, container, false);

		mPrefs = BaseApplication.getInstance().getPrefs();
		// The role decides which spinner entries are used and whether the types button is shown.
		mRole = mPrefs.getInt("role", 0);
		mWebServiceCalls = new ArrayList<WebServiceCall>();

		mSpinnerTypes = (Spinner) v.findViewById(R.id.SpinnerTypes);
		mLoadingLayout = v.findViewById(R.id.loading_layout);

		mPullToRefreshLayout = (PullToRefreshLayout)v.findViewById(R.id.ptr_layout);
        // A pull gesture calls onRefreshStarted, and getRescues clears the indicator when its call
        // returns.
        ActionBarPullToRefresh.from(getActivity())
          .allChildrenArePullable()
          .listener(this)
          .setup(mPullToRefreshLayout);
        
		/* ACCOUNT */
		View account = v.findViewById(R.id.account);
		// Non-enterprise users get an invisible account button, which still takes up its place in
		// the layout.
		if (mPrefs.getBoolean("is_enterprise", false)) {
			account.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accountDialog();
				}
			});
		}
		else
			account.setVisibility(View.INVISIBLE);

		/* RANGE */
		mRange = (TextView) v.findViewById(R.id.range);
		// The day string is the default until a range is saved.
		String range = mPrefs.getString("rescue_date_range", getString(R.string.day));
		mRange.setText("Range - " + range);
		mRange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rangeDialog();
			}
		});

		/* TYPES */
		View types = v.findViewById(R.id.types);
		if (mRole == BaseApplication.RescueRole.MANAGER) {
			types.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					typesDialog();
				}
			});
		}
		else
			types.setVisibility(View.INVISIBLE);

		/* LIST OF CALLS */
		mEmpty = (TextView) v.findViewById(R.id.empty);
		mListView = (ListView) v.findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RescueItem item = (RescueItem) parent.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), CallDetailPagerActivity.class);
				
				// create a list of all call id values for nav buttons
				ArrayList<String> list = new ArrayList<String>();
				// The ids are taken in adapter order so the detail pager moves between calls in
				// the order the list shows them.
				for (int i=0; i<mAdapter.getCount(); i++) {
					list.add(mAdapter.getItem(i).mId);
				}
				intent.putStringArrayListExtra("list", list);
				
				intent.putExtra("selected", item.mId);
				intent.putExtra("type", "rescue");
				startActivity(intent);
			}
		});
		
		// this allows TESTING with crouton
    	if (BuildConfig.FLAVOR.contains(getString(R.string.qa))) {
    		// Only in flavors whose name contains the QA string, a long press shows the item's id
    		// as a crouton.
    		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					RescueItem item = (RescueItem) parent.getItemAtPosition(position);
					String msg = item.mId;
					Crouton.makeText(getActivity(), msg, Style.INFO).show();

					return true;
				}
			});
    	}
		
		String[] typeArray = getResources().getStringArray(mRole == BaseApplication.RescueRole.MANAGER ? R.array.rescue_types_manager : R.array.rescue_types_user);
		List<String> rescueTypes = new ArrayList<String>(Arrays.asList(typeArray));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, rescueTypes);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerTypes.setAdapter(dataAdapter);
		// Setting the selection here makes the spinner report one selection once it is laid out,
		// and the flag below ignores it.
		mSpinnerTypes.setSelection(BaseApplication.getQueueInt(mRole, getArguments().getString(EXTRA_QUEUE_TYPE)));
		mSpinnerTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The first callback is skipped because onResume already loads; without this flag the
			// list would load twice on start.
			boolean initial = true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (!initial)
					getRescues();
				initial = false;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Built once here but registered only in onResume, so broadcasts sent while paused do not
		// reload.
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
					getRescues();
			}
		};

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			getRescues();
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Needed for onCreateOptionsMenu to be called and the refresh item to appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.rescues);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter(BaseApplication.Constants.ACTION_REFRESH_RESCUES));
		// Reloads on every resume so changes made in other screens show up.
		getRescues();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops pending calls so their callbacks don't update the views of a destroyed fragment.
		for (WebServiceCall call : mWebServiceCalls) {
			call.cancel(true);
		}
	}

	private void accountDialog() {
		DialogFragment dialog = new RescueAccountDialog();
		Bundle args = new Bundle();
		Set<String> accountEntries = mPrefs.getStringSet("account_entries", new HashSet<String>());
		// The set's iteration order sets the order of accounts in the dialog.
		args.putStringArray("accounts", accountEntries.toArray(new String[accountEntries.size()]));
		args.putString("selected", mPrefs.getString("account_name", ""));
		dialog.setArguments(args);
		dialog.setTargetFragment(this, REQUEST_CODE_ACCOUNT);
		dialog.show(getFragmentManager(), "select_account");
	}

	private void rangeDialog() {
		String range = mPrefs.getString("rescue_date_range", getString(R.string.day));
		DialogFragment dialog = new SingleChoiceDialog();
		Bundle args = new Bundle();
		args.putInt(SingleChoiceDialog.EXTRA_TITLE, R.string.range);
		args.putInt(SingleChoiceDialog.EXTRA_YES_BUTTON, android.R.string.ok);
		args.putInt(SingleChoiceDialog.EXTRA_NO_BUTTON, android.R.string.cancel);
		args.putInt(SingleChoiceDialog.EXTRA_ITEMS_RES_ID, R.array.date_ranges);
		// Maps the stored range to a dialog index: day is 0, week is 1, and any other value is 2
		// (month).
		args.putInt(SingleChoiceDialog.EXTRA_SELECTED, (range.equals(getString(R.string.day)) ? 0 : 
			(range.equals(getString(R.string.week)) ? 1 : 2)));
		dialog.setArguments(args);
		dialog.setTargetFragment(this, REQUEST_CODE_RANGE);
		dialog.show(getFragmentManager(), "range");
	}

	private void typesDialog() {
		// values holds the subscribed type names; entries holds all type names that can be chosen.
		Set<String> values = mPrefs.getStringSet("rescue_type_values", new HashSet<String>());
		Set<String> entries = mPrefs.getStringSet("rescue_type_entries", new HashSet<String>());
		// Arrays.asList over a fresh array gives a fixed-size list that can still be sorted in
		// place.
		List<String> rescueTypes = Arrays.asList(entries.toArray(new String[entries.size()]));
		Collections.sort(rescueTypes, new Comparator<String>() {
			@Override
		    public int compare(String lhs, String rhs) {
		        return lhs.toLowerCase(Locale.getDefault()).compareTo(rhs.toLowerCase());
		    }
        });
		mRescueTypes = rescueTypes.toArray(new String[rescueTypes.size()]);
		boolean[] bValues = new boolean[rescueTypes.size()];
		// Marks each sorted name that is subscribed, e.g. entries {"b", "A"} with values {"A"}
		// sort to ["A", "b"] and give [true, false].
		for (int i=0; i<rescueTypes.size(); i++)
			bValues[i] = values.contains(rescueTypes.get(i));

		DialogFragment dialog = new MultiChoiceDialog();
		Bundle args = new Bundle();
		args.putInt(MultiChoiceDialog.EXTRA_TITLE, R.string.rescue_types_dialog_title);
		args.putInt(MultiChoiceDialog.EXTRA_YES_BUTTON, android.R.string.ok);
		args.putInt(MultiChoiceDialog.EXTRA_NO_BUTTON, android.R.string.cancel);	
		args.putStringArray(MultiChoiceDialog.EXTRA_ITEMS, mRescueTypes);
		args.putBooleanArray(MultiChoiceDialog.EXTRA_SELECTED, bValues);
		dialog.setArguments(args);
		dialog.setTargetFragment(this, REQUEST_CODE_TYPES);
		dialog.show(getFragmentManager(), "types");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ACCOUNT && resultCode == Activity.RESULT_OK) {
			getRescues();
		}
		else if (requestCode == REQUEST_CODE_RANGE && resultCode == Activity.RESULT_OK) {
			// A missing extra falls back to 0, the day range.
			int which = data.getIntExtra(SingleChoiceDialog.EXTRA_SELECTED, 0);
			
			String range = (which == 0 ? getString(R.string.day) : (which == 1 ? getString(R.string.week) : getString(R.string.month)));
			// commit writes synchronously, so the read on the next line and later getRescues calls
			// see the new range.
			mPrefs.edit().putString("rescue_date_range", range).commit();
			mRange.setText("Range - " + mPrefs.getString("rescue_date_range", getString(R.string.day)));
			getRescues();
		}
		else if (requestCode == REQUEST_CODE_TYPES && resultCode == Activity.RESULT_OK) {
			boolean[] bValues = data.getBooleanArrayExtra(MultiChoiceDialog.EXTRA_SELECTED);
			// From the dialog, which outlives this instance when the screen is recreated.
			mRescueTypes = data.getStringArrayExtra(MultiChoiceDialog.EXTRA_ITEMS);
			saveSelectedTypes(bValues);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	private void saveSelectedTypes(boolean[] bValues) {
		// Each entry must read "id|name" with an integer id, because both parts are taken by
		// splitting on the pipe, escaped since split takes a regex.
		Set<String> entries = mPrefs.getStringSet("rescue_type_list", new HashSet<String>());
		final Set<String> newValues = new HashSet<String>();

		List<String> list = Arrays.asList(entries.toArray(new String[entries.size()]));
		
		final KvmSerializableIntArrayList rescueTypeIds = new KvmSerializableIntArrayList();
		// Every entry whose name matches a checked dialog item adds its id, e.g. "12|Fire" with
		// "Fire" checked adds 12 to the request and "Fire" to the new selection.
		for (int i=0; i<mRescueTypes.length; i++) {
			for (String entry : list) {
				String id = entry.split("\\|")[0];
				String type = entry.split("\\|")[1];
				if (mRescueTypes[i].equals(type) && bValues[i]) {
					rescueTypeIds.add(Integer.parseInt(id));
					newValues.add(type);
				}
			}
		}
		
		// The list is hidden while the save runs and comes back when getRescues finishes
		// reloading.
		mLoadingLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mEmpty.setVisibility(View.GONE);
        
		WebServiceCall call = new WebServiceCall() {
			@Override
			protected void onPostExecute(SoapObject result) {
				if (result == null)
					return;
				
				// Saved only after the server answers with a non-null result, so a failed save
				// leaves the stored selection and the list unchanged. The list reloads only while
				// this screen is still shown.
				mPrefs.edit().putStringSet("rescue_type_values", new HashSet<String>(newValues)).commit();
				if (isAdded())
					getRescues();
			}
		};
		// Arguments after the method name alternate parameter name and value, as in getRescues.
		call.execute(getActivity(), "SaveSubscribedRescueTypes", "rescueTypeIds", rescueTypeIds);
	}

	private void getRescues() {
		// Cancelling earlier calls keeps a slower, older response from replacing a newer list.
		for (WebServiceCall call : mWebServiceCalls) {
			call.cancel(true);
		}
		
		mLoadingLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mEmpty.setVisibility(View.GONE);

		final String range = mPrefs.getString("rescue_date_range", getString(R.string.day));
		// The current offset from UTC in whole hours, daylight saving included; integer division
		// truncates, so UTC+5:30 gives 19800000 ms and then 5.
		long offset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime()) / 1000 / 60 / 60;

		// The spinner position is turned back into the queue string for this role.
		String type = BaseApplication.getQueueString(mRole, mSpinnerTypes.getSelectedItemPosition());
		WebServiceCall call = new WebServiceCall() {
			@Override
			protected void onPostExecute(SoapObject result) {
				// Views are reset before the null check, so a failed call still ends the loading
				// state and keeps the previous adapter on screen.
				mLoadingLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				
				if (result == null) {
					mPullToRefreshLayout.setRefreshComplete();
					return;
				}

				ArrayList<RescueItem> rescues = XmlHelpers.parseGetRescueList(getActivity(), result);
				
                mAdapter = new RescuesItemAdapter(getActivity(), R.layout.row_rescue, rescues);
				mListView.setAdapter(mAdapter);
				// Set after the adapter so an empty result shows the empty text instead of a blank
				// list.
				mListView.setEmptyView(mEmpty);
				
				mPullToRefreshLayout.setRefreshComplete();
			}
		};
		mWebServiceCalls.add(call);

		// Range to days: day is 1, week is 7, and any other value is 30.
		int days = (range.equals(getString(R.string.day)) ? 1 : 
			(range.equals(getString(R.string.week)) ? 7 : 30));
		call.execute(getActivity(), "GetRescueList", "rescueType", type, "dateRange", days, "utcOffset", offset);
	}

	@Override
	public void onRefreshStarted(View view) {
		getRescues();
		
	}
}
