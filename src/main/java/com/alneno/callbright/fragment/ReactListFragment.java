/*
 * Shows the recent call list. getCalls cancels any running task, shows the loading view and posts
 * a GetRecentCalls SOAP request built from the react_* preferences, the chosen range and the
 * device UTC offset; its parser reads only the GetRecentCallsResponse element. The filter, range
 * and sort pickers use request codes 1, 2 and 3. onActivityResult refetches after a range change,
 * re-sorts the current adapter after a sort change and passes everything else to CallListFragment.
 * The range key react_date_range is also read and written by MissedReportsFragment.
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

public class ReactListFragment extends CallListFragment {
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Falls back to Day when no range is saved, the same default getCalls uses.
		mRange.setText("Range - "  + mPrefs.getString("react_date_range", getString(R.string.day)));
		showSortText();
		getActivity().setTitle(R.string.react);
	}
	
	@Override
	protected void filterDialog() {
		// No extras are added, unlike the missed list; request code 1 has no case below, so its
		// result goes to the superclass.
		startActivityForResult(new Intent(getActivity(), FiltersActivity.class), 1);
	}
	
	@Override
	protected void rangeDialog() {
		// Request code 2 triggers a refetch in onActivityResult when the range picker returns OK.
		startActivityForResult(new Intent(getActivity(), DateRangeActivity.class), 2);
	}
	
	@Override
	protected void sortDialog() {
		Bundle bundle = new Bundle();
		bundle.putInt(SingleChoiceDialog.EXTRA_TITLE, R.string.sort_by);
		bundle.putInt(SingleChoiceDialog.EXTRA_YES_BUTTON, android.R.string.ok);
		bundle.putInt(SingleChoiceDialog.EXTRA_NO_BUTTON, android.R.string.cancel);
		// Offers the call_list_sort items with the stored react_sort index, 0 by default,
		// pre-selected; code 3 pairs the dialog with case 3 below.
		bundle.putInt(SingleChoiceDialog.EXTRA_ITEMS_RES_ID, R.array.call_list_sort);
		bundle.putInt(SingleChoiceDialog.EXTRA_SELECTED, mPrefs.getInt("react_sort", 0));
		SingleChoiceDialog dialog = new SingleChoiceDialog();
		dialog.setArguments(bundle);
		dialog.setTargetFragment(this, 3);
		dialog.show(getFragmentManager(), "sort");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			// Skips the refetch on cancel, or while no adapter has been created yet.
			if (resultCode == Activity.RESULT_OK && mAdapter != null) {
				mRange.setText("Range - " + 
						mPrefs.getString("react_date_range", getString(R.string.day)));
				getCalls(true);
			}
			break;
		case 3:
			if (resultCode == Activity.RESULT_OK) {
				int selected = data.getIntExtra(SingleChoiceDialog.EXTRA_SELECTED, 0);
				// Saves the new index, updates the label and re-sorts the calls already loaded
				// instead of sending a new request.
				mPrefs.edit().putInt("react_sort", selected).commit();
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
		// Cancels any earlier request still in flight, so only the new task is left to fill the
		// list.
		if (mGetCallsTask != null) 
			mGetCallsTask.cancel(true);
		mLayoutHeader.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
		mEmpty.setVisibility(View.GONE);
		mGetCallsTask = new GetCallsTask(isRefresh) {
			
			@Override
			protected ArrayList<ReactItem> parseSpecificXml(XmlPullParser parser)
					throws XmlPullParserException, IOException {
				// Only the response element is parsed; anything else is skipped and gives an empty
				// list rather than null.
				if (parser.getName().equals("GetRecentCallsResponse")) {
					return XmlHelpers.parseGetRecentCalls(parser);
				} else {
					XmlHelpers.skip(parser);
				}
				return new ArrayList<ReactItem>();
			}
		};
		// UTC offset of the current time zone in whole hours
		int offset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime()) / 1000 / 60 / 60;
		String date = mPrefs.getString("react_date_range", getString(R.string.day));
		// Month gives 30 days, Week gives 7, and Day or any other value gives 1.
		int days = (date.equals(getString(R.string.month))) ? 30 :
					(date.equals(getString(R.string.week))) ? 7 : 1;
		
		// utcOffset is truncated toward zero, e.g. +9:30 is 34200000 ms and becomes 9. The four
		// call-type flags default to true, so all types are requested when no filters are saved.
		// count is the stored string, 50 by default.
		mGetCallsTask.execute(getActivity(), getString(R.string.call_webservice_url), 
				"http://services.sample.example/Call/1/0/GetRecentCalls",
				Web.getSecureSoapHeader(getActivity(), "http://services.sample.example/Call/1/0") +
				String.format(
                "    <GetRecentCalls           xmlns=\"http://services.sample.example/Call/1/0/WSDL\">\n" + 
                "      <accountId>%s</accountId>\n" + 
                "      <groupId>%s</groupId>\n" +
                "      <dateRange>%s</dateRange>\n" +
                "      <utcOffset>%s</utcOffset>\n" +
                "      <getInbound>%s</getInbound>\n" +
                "      <getClickToTalk>%s</getClickToTalk>\n" +
                "      <getOutbound>%s</getOutbound>\n" +
                "      <getClickToCall>%s</getClickToCall>\n" +
                "      <count>%s</count>\n" +
                "    </GetRecentCalls>\n",
                mPrefs.getString("react_account_id", ""),
                mPrefs.getString("react_group_id", ""),
                days, offset, 
                mPrefs.getBoolean("react_get_inbound", true),
                mPrefs.getBoolean("react_get_clickable", true),
                mPrefs.getBoolean("react_get_outbound", true),
                mPrefs.getBoolean("react_get_click_to_call", true),
                mPrefs.getString("react_count", "50")) + 
        		"  </soap:Body>\n" +
        		"</soap:Envelope>");
	}
	
	private void showSortText() {
		// Four labels cover indexes 0 to 3; any other stored index leaves the text as it was.
		switch (mPrefs.getInt("react_sort", 0)) {
		case 0:
			mTextSort.setText("Sorted - Newest to Oldest");
			break;
		case 1:
			mTextSort.setText("Sorted - Call Type");
			break;
		case 2:
			mTextSort.setText("Sorted - " + getString(R.string.campaign));
			break;
		case 3:
			mTextSort.setText("Sorted - " + getString(R.string.agent));
			break;
		}
	}

}
