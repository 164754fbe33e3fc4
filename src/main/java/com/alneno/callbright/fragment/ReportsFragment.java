/*
 * Base screen for call reports. loadReports clears the lists, cancels pending tasks, shows the
 * loading layout and passes the local UTC offset in hours to getReports, which does nothing here
 * and is left for subclasses to fill mTypes and mReports. showReport then finds the report
 * matching the selected type and time and binds its bars to the list. The type spinner and left or
 * right swipes both change mSelectedType.
 */
package com.alneno.callbright.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.adapter.ReportsItemAdapter;
import com.alneno.callbright.dialog.SingleChoiceDialog;
import com.alneno.callbright.model.ReportItem;
import com.alneno.callbright.view.OnSwipeListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ReportsFragment extends Fragment {

	public static final int REQUEST_CODE_ACCOUNT = 1;
	public static final int REQUEST_CODE_RANGE = 2;

	protected View mLoadingLayout;
	protected View mMainLayout;
	protected TextView mTextViewAccount;
	protected TextView mTextViewDate;
	protected ListView mGraph;

	protected SharedPreferences mPrefs;
	private ProgressDialog mProgressDialog;
	protected TextView mRange;
	protected TextView mAccount;
	protected Spinner mSpinnerTypes;

	/**
	 * Tasks added here are cancelled, with interruption allowed, on every reload and when the
	 * fragment is destroyed.
	 */
	protected List<AsyncTask> mWebServiceCalls;

	/**
	 * Together with mSelectedType, this is the key that showReport matches against each report's
	 * mTime and mType.
	 */
	protected int mSelectedTime;
	protected int mSelectedType;

	protected List<String> mTypes;
	protected List<ReportItem> mReports;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_reports, container, false);

		// Created here, before any task can be added, because both onDestroy and loadReports
		// iterate it.
		mWebServiceCalls = new ArrayList<AsyncTask>();

		mPrefs = BaseApplication.getInstance().getPrefs();

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.loading_settings));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);

		mLoadingLayout = v.findViewById(R.id.loading_layout);
		mMainLayout = v.findViewById(R.id.main_layout);
		mSpinnerTypes = (Spinner) v.findViewById(R.id.SpinnerTypes);
		mTextViewAccount = (TextView) v.findViewById(R.id.report_account);
		mTextViewDate = (TextView) v.findViewById(R.id.date);
		mGraph = (ListView) v.findViewById(R.id.graph);
		mGraph.setEmptyView(v.findViewById(R.id.TextViewNoCalls));

		mSpinnerTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSelectedType = position;
				// This also fires after a swipe's setSelection, so both paths redraw the graph.
				showReport();
			}
		});

		OnSwipeListener listener = new OnSwipeListener(getActivity()) {

			@Override
			public void onSwipeRight() {
				// Swipes move one type at a time and stop at either end, and the spinner listener
				// then updates mSelectedType.
				if (mSelectedType > 0) {
					mSpinnerTypes.setSelection(mSelectedType - 1);
				}
			}

			@Override
			public void onSwipeLeft() {
				// When mTypes is empty the bound is -1, so a left swipe does nothing.
				if (mSelectedType < mTypes.size() - 1) {
					mSpinnerTypes.setSelection(mSelectedType + 1);
				}
			}
		};
		v.findViewById(R.id.GraphLayout).setOnTouchListener(listener);
		v.findViewById(R.id.graph).setOnTouchListener(listener);

		mRange = (TextView) v.findViewById(R.id.range);
		mAccount = (TextView) v.findViewById(R.id.account);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports reload on every resume, not only when the fragment is first created.
		loadReports();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (AsyncTask task : mWebServiceCalls) {
			task.cancel(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			loadReports();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Maps the shown range label to its index in date_ranges: day gives 0, week gives 1, and any
	 * other text gives 2. The choice comes back through the target fragment with
	 * REQUEST_CODE_RANGE.
	 */
	protected void rangeDialog(String selected) {
		DialogFragment dialog = new SingleChoiceDialog();
		Bundle extras = new Bundle();
		extras.putInt(SingleChoiceDialog.EXTRA_TITLE, R.string.range);
		extras.putInt(SingleChoiceDialog.EXTRA_YES_BUTTON, android.R.string.ok);
		extras.putInt(SingleChoiceDialog.EXTRA_NO_BUTTON, android.R.string.cancel);
		extras.putInt(SingleChoiceDialog.EXTRA_ITEMS_RES_ID, R.array.date_ranges);
		int selectedPosition;
		if (selected.equals(getString(R.string.day))) {
			selectedPosition = 0;
		} else if (selected.equals(getString(R.string.week))) {
			selectedPosition = 1;
		} else {
			selectedPosition = 2;
		}
		extras.putInt(SingleChoiceDialog.EXTRA_SELECTED, selectedPosition);
		dialog.setArguments(extras);
		dialog.setTargetFragment(this, REQUEST_CODE_RANGE);
		dialog.show(getFragmentManager(), "range");
	}

	protected void loadReports() {
		mTypes = new ArrayList<String>();
		mReports = new ArrayList<ReportItem>();

		mGraph.setAdapter(null);
		// Clearing the adapter makes the list show its empty view, so the view is hidden
		// afterwards to keep the no-calls text off screen while loading.
		mGraph.getEmptyView().setVisibility(View.GONE);
		for (AsyncTask task : mWebServiceCalls) {
			task.cancel(true);
		}
		mLoadingLayout.setVisibility(View.VISIBLE);
		mMainLayout.setVisibility(View.GONE);

		// Time zone offset from UTC in whole hours
		int offset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime()) / 1000 / 60 / 60;
		// Integer division truncates the offset: at UTC+5:30, getOffset gives 19800000 ms, which
		// becomes 5.
		getReports(offset);
	}

	protected void getReports(long offset) {}

	protected void showReport() {
		// If no report matches, this new item is used instead, and its own date and isEmpty result
		// decide what is shown.
		ReportItem selectedReport = new ReportItem();
		for (ReportItem report : mReports) {
			// The first report matching both type and time wins, and later duplicates are ignored.
			if (report.mType == mSelectedType && report.mTime == mSelectedTime) {
				selectedReport = report;
				break;
			}
		}
		mTextViewDate.setText(selectedReport.getFormattedDate());
		if (selectedReport.isEmpty()) {
			mGraph.setAdapter(null);
		} else {
			mGraph.setAdapter(new ReportsItemAdapter(getActivity(), selectedReport.mBars, selectedReport.mMaxValue));
		}
	}
}
