/*
 * Fills the shared reports screen with rescue report data: it wires the account and range controls
 * from the shared preferences, fetches "GetAllReports" and turns its daily, weekly and monthly
 * collections into ReportItems with colored bars. All three ranges are parsed in one response, so
 * a range change only calls showReport, while an account change calls loadReports. The range is
 * stored under the same "rescue_date_range" key the rescue list uses, so both screens keep the
 * same range. Type names gathered while parsing go into mTypes, which fills the type spinner once
 * the call returns.
 */
package com.alneno.callbright.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.dialog.RescueAccountDialog;
import com.alneno.callbright.dialog.SingleChoiceDialog;
import com.alneno.callbright.helper.WebServiceCall;
import com.alneno.callbright.model.BarItem;
import com.alneno.callbright.model.ReportItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

public class RescueReportsFragment extends ReportsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass builds the view and the fields used below, so it must be called first.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (mPrefs.getBoolean("is_enterprise", false)) {
			mAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Set<String> accountEntries = mPrefs.getStringSet("account_entries", new HashSet<String>());
					String selected = mPrefs.getString("account_name", "");
					accountDialog(accountEntries, selected);
				}
			});
		}
		else
			mAccount.setVisibility(View.INVISIBLE);

		String range = mPrefs.getString("rescue_date_range", getString(R.string.day));
		// Turns the stored range into an index: day is 0, week is 1, and any other value is 2.
		mSelectedTime = (range.equals(getString(R.string.day)) ? 0 : 
			(range.equals(getString(R.string.week)) ? 1 : 2));
		mAccount.setText(getString(R.string.account));
		mRange.setText("Range - " + range);
		mRange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String range = mPrefs.getString("rescue_date_range", getString(R.string.day));
				rangeDialog(range);
			}
		});

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.rescue_reports);
	}

	private void accountDialog(Set<String> accountEntries, String selected) {
		DialogFragment dialog = new RescueAccountDialog();
		Bundle args = new Bundle();
		args.putStringArray("accounts", accountEntries.toArray(new String[accountEntries.size()]));
		args.putString("selected", selected);
		dialog.setArguments(args);
		dialog.setTargetFragment(this, REQUEST_CODE_ACCOUNT);
		dialog.show(getFragmentManager(), "select_account");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ACCOUNT && resultCode == Activity.RESULT_OK) {
			loadReports();
		}
		else if (requestCode == REQUEST_CODE_RANGE && resultCode == Activity.RESULT_OK) {
			// The index is kept in mSelectedTime and also saved as a string, so the rescue list
			// sees the same range.
			mSelectedTime = data.getIntExtra(SingleChoiceDialog.EXTRA_SELECTED, 0);
			
			String range = (mSelectedTime == 0 ? getString(R.string.day) : (mSelectedTime == 1 ? getString(R.string.week) : getString(R.string.month)));
			mPrefs.edit().putString("rescue_date_range", range).commit();
			mRange.setText("Range - " + mPrefs.getString("rescue_date_range", getString(R.string.day)));
			// No new request is needed because getReports already parsed the day, week and month
			// reports.
			showReport();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void getReports(long offset) {
		WebServiceCall call = new WebServiceCall() {
			@Override
			protected void onPostExecute(SoapObject result) {
				if (result != null) {
					
					// Each collection is parsed with its day count, 1, 7 or 30, which becomes
					// range index 0, 1 or 2 in each ReportItem.
					parseRescueReports(1, (SoapObject)result.getProperty("DailyReportCollection"));
					parseRescueReports(7, (SoapObject)result.getProperty("WeeklyReportCollection"));
					parseRescueReports(30, (SoapObject)result.getProperty("MonthlyReportCollection"));

					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mTypes);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSpinnerTypes.setAdapter(dataAdapter);
					// Puts back the type chosen before, now that mTypes holds every parsed name.
					mSpinnerTypes.setSelection(mSelectedType);

					mLoadingLayout.setVisibility(View.GONE);
					mMainLayout.setVisibility(View.VISIBLE);
				}
				else {
					mLoadingLayout.setVisibility(View.GONE);
				}
			}
			@Override
			protected void onCancelled() {
				// A cancelled call hides the loading view but leaves the main layout as it was.
				mLoadingLayout.setVisibility(View.GONE);
			}
		};
		mWebServiceCalls.add(call.execute(getActivity(), "GetAllReports", "utcOffset", offset));
	}
	
	// days is 1, 7 or 30 and selects the day, week or month range of the parsed reports
	private void parseRescueReports(int days, SoapObject reports) {
		// Reports are buffered so maxValue, known only after the whole range is parsed, can be
		// given to each of them.
		ArrayList<ReportItem> tempReports = new ArrayList<ReportItem>();
		int maxValue = 0;
		for (int i=0; i<reports.getPropertyCount(); i++) {
			
			SoapObject report = (SoapObject)reports.getProperty(i);
			
			String sStartDate = Web.getXml(report, "StartDate");
			String sEndDate = Web.getXml(report, "EndDate");
	
			Date startDate = new Date();
			Date endDate = new Date();
			try {
				
				// Dates are parsed in the default time zone; a parse failure is logged and leaves
				// the current time in any date not yet parsed.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				Calendar cal = Calendar.getInstance(Locale.getDefault());
				cal.setTimeInMillis(sdf.parse(sStartDate).getTime());
				startDate = cal.getTime();
				cal.setTimeInMillis(sdf.parse(sEndDate).getTime());
				endDate = cal.getTime();
			} catch (ParseException e) {
				Log.d(this.getClass().getSimpleName(), "StartDate:" + sStartDate + ", EndDate:" + sEndDate, e);
			}
	
			String type = Web.getXml(report, "Name");
			
			List<String> bars = new ArrayList<String>();
			// The bar set is chosen by report name, and a name matching none of these cases gets
			// no bars.
			if (type.endsWith("Totals"))
				bars = Arrays.asList(getResources().getStringArray(R.array.totals_bars));
			else if (type.endsWith("Results"))
				bars = Arrays.asList(getResources().getStringArray(R.array.results_bars));
			else if (type.equals("Training Opportunities"))
				bars = Arrays.asList(getResources().getStringArray(R.array.training_bars));
			
			// mTypes collects names across all three ranges, so the same name in the daily and
			// monthly collections gets the same typeId.
			int typeId = mTypes.indexOf(type);
			if (typeId == -1) {
				mTypes.add(type);
				typeId = mTypes.size() - 1;
			}
			ArrayList<BarItem> barItems = new ArrayList<BarItem>();
			
			for (String label : bars) {
				// Each bar resource entry reads "field|label": the field is looked up in the
				// report and the label is shown.
				String[] temp = label.split("\\|");
				BarItem b;
				String count = Web.getXml(report, temp[0]);
				
				// Results reports skip empty fields here and drop zero counts below, so they show
				// only the outcomes that occurred.
				if (type.endsWith("Results") && TextUtils.isEmpty(count))
					continue;
				
				b = new BarItem();
				b.mLabel = temp[1];
				int iCount = Integer.parseInt(count);
				// The maximum covers all bars of this range except the total reviewed one, e.g.
				// counts 3, 8 and a total of 20 give 8.
				if (!b.mLabel.equals(getString(R.string.total_reviewed)) && iCount > maxValue)
					maxValue = iCount;
				b.mCount = iCount;
				if (type.endsWith("Results")) {
					if (b.mCount > 0)
						barItems.add(b);
				}
				else
					barItems.add(b);
			}
			if (type.endsWith("Results")) {
				// The order comes from BarItem's own compareTo.
				Collections.sort(barItems);
			}
			
			String[] colors = BaseApplication.Constants.REPORT_COLORS;
			// Colors repeat in a cycle: with n colors, bar n gets the first color again.
			for (int j=0; j<barItems.size(); j++)
				barItems.get(j).mColor = Color.parseColor(colors[j % colors.length]);
			
			ReportItem r = new ReportItem(typeId, (days == 1 ? 0 : (days == 7 ? 1 : 2)), startDate, endDate, barItems, 0);
			tempReports.add(r);
		}

		for (ReportItem r : tempReports) {
			r.mMaxValue = maxValue;
			mReports.add(r);
		}
	}

	@Override
	protected void showReport() {
		// The account label is updated before the superclass draws the report.
		mTextViewAccount.setText(mPrefs.getString("account_name", ""));
		super.showReport();
	}
}
