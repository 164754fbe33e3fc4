/*
 * Shows the missed and after-hours reports screen on top of ReportsFragment. onCreateView points
 * the account button at a filter screen and sets up the range label and its picker. The range is
 * kept as a Day, Week or Month string under react_date_range and mirrored as the index
 * mSelectedTime (0, 1, 2); a picker result updates both and calls showReport. getReports sends a
 * SOAP request built from the missed_* flags and the given UTC offset, and on success its task
 * fills mReports and the report-type spinner. showReport puts the stored account name in place
 * before the base class draws the report.
 */
package com.alneno.callbright.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.activity.FiltersActivity;
import com.alneno.callbright.dialog.SingleChoiceDialog;
import com.alneno.callbright.helper.CallTask;
import com.alneno.callbright.helper.XmlHelpers;
import com.alneno.callbright.model.ReportItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MissedReportsFragment extends ReportsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Clicking the account button opens the filter screen through filterDialog.
		mAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				filterDialog();
			}
		});
		// The range comes from react_date_range, the same key ReactListFragment reads, so both
		// screens share one range. Day maps to index 0, Week to 1 and anything else to 2; e.g. a
		// stored Week gives mSelectedTime 1.
		String date = mPrefs.getString("react_date_range", getString(R.string.day));
		mSelectedTime = date.equals(getString(R.string.day)) ? 0 : 
					(date.equals(getString(R.string.week))) ? 1 : 2;
		mAccount.setText(getString(R.string.filter));
		mRange.setText("Range - "  + date);
		mRange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Re-reads the preference at click time, so the picker starts from the latest
				// saved range, not the one present when the view was built.
				String date = mPrefs.getString("react_date_range", getString(R.string.day));
				rangeDialog(date);
			}
		});
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getActivity().setTitle(R.string.missed_reports);
	}
	
	private void filterDialog() {
		Intent intent = new Intent(getActivity(), FiltersActivity.class);
		intent.putExtra("missed", true);
		intent.putExtra("accountOnly", true);
		// Started without a request code, so nothing from the filter screen reaches
		// onActivityResult.
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_RANGE:
			if (resultCode == Activity.RESULT_OK) {
				// Index 0 stores Day, 1 stores Week and any other value stores Month, the reverse
				// of the mapping in onCreateView; picking index 2 stores the Month string and the
				// label reads Range - Month.
				mSelectedTime = data.getIntExtra(SingleChoiceDialog.EXTRA_SELECTED, 0);
				String date = (mSelectedTime == 0) ? getString(R.string.day) : 
						(mSelectedTime == 1) ? getString(R.string.week) :
							getString(R.string.month);
				mPrefs.edit().putString("react_date_range", date).commit();
				// The label is read back from preferences after commit, so it shows exactly the
				// stored string.
				mRange.setText("Range - "  + mPrefs.getString("react_date_range", getString(R.string.day)));
				
				showReport();
			} else {
				// A cancelled range pick is still handed to the superclass.
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void getReports(long offset) {
		CallTask<ArrayList<ReportItem>> task = new CallTask<ArrayList<ReportItem>>() {

			@Override
			protected ArrayList<ReportItem> parseSpecificXml(XmlPullParser parser)
					throws XmlPullParserException, IOException {
				// Only this response element is parsed; any other element is skipped and yields an
				// empty list rather than null.
				if (parser.getName().equals("GetMissedAndAfterHoursReportsResponse")) {
					return XmlHelpers.parseReports(parser);
				}
				XmlHelpers.skip(parser);
				return new ArrayList<ReportItem>();
			}

			@Override
			protected void onPostExecute(ArrayList<ReportItem> reports) {
				// A null result only hides the loading view; the main layout is not made visible.
				if (reports != null) {
					// Copies the parsed list into mReports and rebuilds the spinner from the
					// missed_report_names array; mSelectedType restores the earlier type choice.
					mReports = new ArrayList<ReportItem>(reports);
					mTypes = Arrays.asList(getActivity().getResources().getStringArray(R.array.missed_report_names));
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mTypes);
					spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSpinnerTypes.setAdapter(spinnerArrayAdapter);
					mSpinnerTypes.setSelection(mSelectedType);
					mLoadingLayout.setVisibility(View.GONE);
					mMainLayout.setVisibility(View.VISIBLE);
				} else {
					mLoadingLayout.setVisibility(View.GONE);
				}
				
			}

			@Override
			protected void onCancelled() {
				// Cancellation hides the loading view without showing the main layout.
				mLoadingLayout.setVisibility(View.GONE);
			}
		};
		
		// The value returned by execute is kept in mWebServiceCalls. Unlike the missed call list
		// request, this one sends no dateRange or count, and the offset argument is written as
		// utcOffset. The eight flags print as true or false and default to true.
		mWebServiceCalls.add(task.execute(getActivity(), getString(R.string.call_webservice_url), 
				"http://services.sample.example/Call/1/0/GetMissedAndAfterHoursReports",
				Web.getSecureSoapHeader(getActivity(), "http://services.sample.example/Call/1/0") +
				String.format(
                "    <GetMissedAndAfterHoursReports           xmlns=\"http://services.sample.example/Call/1/0/WSDL\">\n" + 
                "      <accountId>%s</accountId>\n" + 
                "      <groupId>%s</groupId>\n" +
                "      <utcOffset>%s</utcOffset>\n" +
                "      <getMissed>%s</getMissed>\n" +
                "      <getAfterHours>%s</getAfterHours>\n" +
                "      <getAbandoned>%s</getAbandoned>\n" +
                "      <getBusy>%s</getBusy>\n" +
                "      <getCompleted>%s</getCompleted>\n" + 
                "      <getNoAnswer>%s</getNoAnswer>\n" + 
                "      <getCalledBack>%s</getCalledBack>\n" + 
                "      <getNoAction>%s</getNoAction>\n" + 
                "    </GetMissedAndAfterHoursReports>\n",
                mPrefs.getString("react_account_id", ""),
                mPrefs.getString("react_group_id", ""),
                offset, 
                mPrefs.getBoolean("missed_get_missed", true),
                mPrefs.getBoolean("missed_get_after_hours", true),
                mPrefs.getBoolean("missed_get_abandoned", true),
                mPrefs.getBoolean("missed_get_busy", true),
                mPrefs.getBoolean("missed_get_completed", true),
                mPrefs.getBoolean("missed_get_no_answer", true),
                mPrefs.getBoolean("missed_get_called_back", true),
                mPrefs.getBoolean("missed_get_no_action", true)) + 
        		"  </soap:Body>\n" +
        		"</soap:Envelope>"));
	}
	
	@Override
	protected void showReport() {
		// The stored account name is set before super.showReport runs, and is empty when no name
		// is stored.
		mTextViewAccount.setText(mPrefs.getString("react_account_name", ""));
		super.showReport();
	}

}
