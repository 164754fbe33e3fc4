/*
 * Shows the missed and after-hours call list. On resume it labels the range and sort from shared
 * preferences. getCalls builds a SOAP request from the missed_* filter flags, the chosen range and
 * the device UTC offset, then hands it to a GetCallsTask whose parser reads only the
 * GetMissedAndAfterHoursCallsResponse element. The filter, range and sort pickers use request
 * codes 1, 2 and 3. onActivityResult refetches after a range change, re-sorts the current adapter
 * after a sort change and passes everything else, including filter results, to CallListFragment.
 */
package com.alneno.callbright.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.activity.DateRangeActivity;
import com.alneno.callbright.activity.FiltersActivity;
import com.alneno.callbright.dialog.SingleChoiceDialog;
import com.alneno.callbright.helper.XmlHelpers;
import com.alneno.callbright.model.ReactItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MissedListFragment extends CallListFragment {
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Falls back to the Day string when no range is saved, the same default getCalls uses, so
		// the label and the request agree.
		mRange.setText("Range - "  + mPrefs.getString("missed_date_range", getString(R.string.day)));
		showSortText();
		getActivity().setTitle(R.string.missed);
	}
	
	@Override
	protected void filterDialog() {
		Intent intent = new Intent(getActivity(), FiltersActivity.class);
		// Marks the request as coming from the missed list; request code 1 has no case in
		// onActivityResult, so its result goes to the superclass.
		intent.putExtra("missed", true);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void rangeDialog() {
		Intent intent = new Intent(getActivity(), DateRangeActivity.class);
		// Request code 2 is matched in onActivityResult, which refetches the calls when this
		// picker returns OK.
		intent.putExtra("missed", true);
		startActivityForResult(intent, 2);
	}
	
	@Override
	protected void sortDialog() {
		Bundle bundle = new Bundle();
		bundle.putInt(SingleChoiceDialog.EXTRA_TITLE, R.string.sort_by);
		bundle.putInt(SingleChoiceDialog.EXTRA_YES_BUTTON, android.R.string.ok);
		bundle.putInt(SingleChoiceDialog.EXTRA_NO_BUTTON, android.R.string.cancel);
		bundle.putInt(SingleChoiceDialog.EXTRA_ITEMS_RES_ID, R.array.missed_list_sort);
		// Pre-selects the stored sort index, or 0 when none is stored, which is also the default
		// showSortText falls back to.
		bundle.putInt(SingleChoiceDialog.EXTRA_SELECTED, mPrefs.getInt("missed_sort", 0));
		SingleChoiceDialog dialog = new SingleChoiceDialog();
		dialog.setArguments(bundle);
		// The target fragment and request code 3 pair this dialog with case 3 of onActivityResult
		// below.
		dialog.setTargetFragment(this, 3);
		dialog.show(getFragmentManager(), "sort");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			// A cancelled pick leaves the list alone, and the mAdapter check skips the refetch
			// while no adapter has been created yet.
			if (resultCode == Activity.RESULT_OK && mAdapter != null) {
				mRange.setText("Range - " + 
						mPrefs.getString("missed_date_range", getString(R.string.day)));
				getCalls(true);
			}
			break;
		case 3:
			if (resultCode == Activity.RESULT_OK) {
				int selected = data.getIntExtra(SingleChoiceDialog.EXTRA_SELECTED, 0);
				// The choice is stored synchronously with commit; the already loaded adapter is
				// then re-sorted and set on the list again rather than fetched anew from the
				// service.
				mPrefs.edit().putInt("missed_sort", selected).commit();
				showSortText();
				mAdapter.sort();
				mListView.setAdapter(mAdapter);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void getCalls(boolean isRefresh) {
		// Cancels any earlier request still in flight, so only the task created below is left to
		// fill the list.
		if (mGetCallsTask != null) 
			mGetCallsTask.cancel(true);
		// Shows only the loading layout while the request runs; the list is made INVISIBLE rather
		// than GONE, so it keeps its place in the layout.
		mLayoutHeader.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
		mEmpty.setVisibility(View.GONE);
		mGetCallsTask = new GetCallsTask(isRefresh) {
			
			@Override
			protected ArrayList<ReactItem> parseSpecificXml(XmlPullParser parser)
					throws XmlPullParserException, IOException {
				// Only the response element is parsed; any other element is skipped and yields an
				// empty list rather than null.
				if (parser.getName().equals("GetMissedAndAfterHoursCallsResponse")) {
					return XmlHelpers.parseGetMissedCalls(parser);
				} else {
					XmlHelpers.skip(parser);
				}
				return new ArrayList<ReactItem>();
			}
		};
		// UTC offset of the current time zone in whole hours
		int offset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime()) / 1000 / 60 / 60;
		// The range preference is read again on each call, so a change from the range picker
		// applies to the next request.
		String date = mPrefs.getString("missed_date_range", getString(R.string.day));
		// Month maps to 30 days, Week to 7, and Day or any other stored value to 1.
		int days = (date.equals(getString(R.string.month))) ? 30 :
					(date.equals(getString(R.string.week))) ? 7 : 1;
		
		// utcOffset gets the truncated hour count, e.g. +5:30 is 19800000 ms and becomes 5, while
		// -3:30 becomes -3. Each %s prints booleans as true or false, and count as the stored
		// string, 50 by default. The appended tags close the SOAP body and envelope after the
		// request element.
		mGetCallsTask.execute(getActivity(), getString(R.string.call_webservice_url), 
				"http://services.sample.example/Call/1/0/GetMissedAndAfterHoursCalls",
				Web.getSecureSoapHeader(getActivity(), "http://services.sample.example/Call/1/0") +
				String.format(
                "    <GetMissedAndAfterHoursCalls           xmlns=\"http://services.sample.example/Call/1/0/WSDL\">\n" + 
                "      <accountId>%s</accountId>\n" + 
                "      <groupId>%s</groupId>\n" +
                "      <dateRange>%s</dateRange>\n" +
                "      <utcOffset>%s</utcOffset>\n" +
                "      <getMissed>%s</getMissed>\n" +
                "      <getAfterHours>%s</getAfterHours>\n" +
                "      <getAbandoned>%s</getAbandoned>\n" +
                "      <getBusy>%s</getBusy>\n" +
                "      <getCompleted>%s</getCompleted>\n" + 
                "      <getNoAnswer>%s</getNoAnswer>\n" + 
                "      <getCalledBack>%s</getCalledBack>\n" + 
                "      <getNoAction>%s</getNoAction>\n" + 
                "      <count>%s</count>\n" +
                "    </GetMissedAndAfterHoursCalls>\n",
                mPrefs.getString("react_account_id", ""),
                mPrefs.getString("react_group_id", ""),
                days, offset, 
                mPrefs.getBoolean("missed_get_missed", true),
                mPrefs.getBoolean("missed_get_after_hours", true),
                mPrefs.getBoolean("missed_get_abandoned", true),
                mPrefs.getBoolean("missed_get_busy", true),
                mPrefs.getBoolean("missed_get_completed", true),
                mPrefs.getBoolean("missed_get_no_answer", true),
                mPrefs.getBoolean("missed_get_called_back", true),
                mPrefs.getBoolean("missed_get_no_action", true),
                mPrefs.getString("missed_count", "50")) + 
        		"  </soap:Body>\n" +
        		"</soap:Envelope>");
	}
	
	private void showSortText() {
		// An index other than 0, 1 or 2 matches no case and leaves the current label unchanged.
		switch (mPrefs.getInt("missed_sort", 0)) {
		case 0:
			mTextSort.setText("Sorted - Newest to Oldest");
			break;
		case 1:
			mTextSort.setText("Sorted - Call Status");
			break;
		case 2:
			mTextSort.setText("Sorted - " + getString(R.string.campaign));
			break;
		}
	}

}
