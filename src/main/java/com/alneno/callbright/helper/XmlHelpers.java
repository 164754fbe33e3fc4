package com.alneno.callbright.helper;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.model.BarItem;
import com.alneno.callbright.model.ReactItem;
import com.alneno.callbright.model.ReactLoginResult;
import com.alneno.callbright.model.RecentActivityItem;
import com.alneno.callbright.model.ReportItem;
import com.alneno.callbright.model.RescueItem;
import com.alneno.callbright.model.SearchAccountItem;
import com.alneno.callbright.model.SearchGroupItem;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers that turn React SOAP and XML responses into model objects. The pull parsers
 * expect the parser on the response start tag and return with it on the matching end tag.
 */
public class XmlHelpers
{

	public static String readText(XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		String result = "";
		if (xmlParser.next() == XmlPullParser.TEXT)
		{
			result = Html.fromHtml(xmlParser.getText()).toString(); // <- expands html escape and html tags.
			// Moves to this element's end tag, so the caller's loop does not take that end tag as
			// its own and stop early. When there is no text, as in an empty element, the parser is
			// already on the end tag and "" is returned.
			xmlParser.nextTag();
		}
		return result;
	}

	/**
	 * Skip the current XML start tag together with everything up to its
	 * matching end tag.
	 *
	 * @param xmlParser        The XmlPullParser to use to skip over the tag.
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws IllegalStateException if the parser is not positioned on a start tag.
	 */
	public static void skip(XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		// skip must start on a start tag. Otherwise the depth count would be off by one and could
		// run past the parent element.
		if (xmlParser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
		// Depth counts open elements, starting at 1 for the current tag. The loop ends on the
		// matching end tag, so callers resume right after this element. Text events do not change
		// the depth.
		int depth = 1;
		while (depth != 0)
		{
			switch (xmlParser.next())
			{
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Parse a React XML recent calls list.
	 *
	 * @param xmlParser The parser positioned on the GetRecentCallsResponse start tag.
	 * @return A list of ReactItem objects containing the parsed values.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ArrayList<ReactItem> parseGetRecentCalls(final XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		ArrayList<ReactItem> list = new ArrayList<>();

		xmlParser.require(XmlPullParser.START_TAG, null, "GetRecentCallsResponse");
		// The first END_TAG seen here is the response's own end tag. This holds only while every
		// child start tag is consumed up to its matching end tag, either by skip or by the item
		// constructor.
		while (xmlParser.next() != XmlPullParser.END_TAG)
		{
			// Whitespace text and other non-start events between child elements are ignored.
			if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = xmlParser.getName();
			if (name.equals("GetRecentCallsResult"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "GetRecentCallsResult");
				while (xmlParser.next() != XmlPullParser.END_TAG)
				{
					if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;
					name = xmlParser.getName();
					if (name.equals("CallSummary"))
					{
						list.add(new ReactItem(xmlParser, "CallSummary"));
					}
					else
					{
						skip(xmlParser);
					}
				}
			}
			else
			{
				skip(xmlParser);
			}
		}

		return list;
	}

	/**
	 * Parse a React XML Missed calls list.
	 *
	 * @param xmlParser The parser positioned on the GetMissedAndAfterHoursCallsResponse start tag.
	 * @return A list of ReactItem objects containing the parsed values.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ArrayList<ReactItem> parseGetMissedCalls(final XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		ArrayList<ReactItem> list = new ArrayList<>();

		xmlParser.require(XmlPullParser.START_TAG, null, "GetMissedAndAfterHoursCallsResponse");
		while (xmlParser.next() != XmlPullParser.END_TAG)
		{
			if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = xmlParser.getName();
			if (name.equals("GetMissedAndAfterHoursCallsResult"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "GetMissedAndAfterHoursCallsResult");
				while (xmlParser.next() != XmlPullParser.END_TAG)
				{
					if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;
					name = xmlParser.getName();
					if (name.equals("MissedCallSummary"))
					{
						list.add(new ReactItem(xmlParser, "MissedCallSummary"));
					}
					else
					{
						skip(xmlParser);
					}
				}
			}
			else
			{
				skip(xmlParser);
			}
		}

		return list;
	}

	/**
	 * Parse a React SOAP rescue summary collection.
	 *
	 * @param context Used to look up the "unassigned" label.
	 * @param xmlObject The SOAP object holding the RescueSummaryCollection property.
	 * @return A list of RescueItems objects containing the parsed values.
	 */
	public static ArrayList<RescueItem> parseGetRescueList(final Context context, final SoapObject xmlObject)
	{
		ArrayList<RescueItem> list = new ArrayList<>();
		RescueItem item;

		SoapObject collection = (SoapObject) xmlObject.getProperty("RescueSummaryCollection");
		// Each child of the collection must be a SoapObject, or the cast throws
		// ClassCastException.
		for (int i = 0; i < collection.getPropertyCount(); i++)
		{
			SoapObject info = (SoapObject) collection.getProperty(i);
			item = new RescueItem();
			item.mId = Web.getXml(info, "Id");
			item.mType = Web.getXml(info, "SubType");
			item.mDate = BaseApplication.stringToLongDate(Web.getXml(info, "StartedOn"), "yyyy-MM-dd'T'HH:mm:ss");
			item.mReason = Web.getXml(info, "Reason");
			item.setAction(BaseApplication.splitCapWords(Web.getXml(info, "Result")));
			item.mFollowUp = Web.getXml(info, "FollowUpStatus");
			// parseBoolean is true only for "true", ignoring case. Any other value, including
			// null, shows the unassigned label.
			if (Boolean.parseBoolean(Web.getXml(info, "IsAssigned")))
			{
				item.mAssigned = Web.getXml(info, "UserFirstName") + " " + Web.getXml(info, "UserLastName");
			}
			else
			{
				item.mAssigned = context.getString(R.string.unassigned);
			}

			item.mDetail = Web.getXml(info, "Note");

			list.add(item);
		}

		return list;
	}

	/**
	 * Parse a React SOAP rescue detail object.
	 *
	 * @param xmlObject The SOAP object holding the rescue detail properties.
	 * @return A RescueItem object and all the parsed values.
	 */
	public static RescueItem parseGetRescueDetail(final SoapObject xmlObject)
	{
		RescueItem item = new RescueItem();
		item.mId = Web.getXml(xmlObject, "Id");
		item.mCallId = Web.getXml(xmlObject, "CallId");
		item.mType = Web.getXml(xmlObject, "SubType");
		item.mDate = BaseApplication.stringToLongDate(Web.getXml(xmlObject, "StartedOn"), "yyyy-MM-dd'T'HH:mm:ss");
		item.mReason = Web.getXml(xmlObject, "Reason");
		// With no assignment, mAssigned is left as RescueItem initialised it. No "unassigned"
		// label is set here, unlike in the list parser.
		if (Boolean.parseBoolean(Web.getXml(xmlObject, "IsAssigned")))
		{
			item.mAssigned = Web.getXml(xmlObject, "UserFirstName") + " " + Web.getXml(xmlObject, "UserLastName");
		}

		item.mFollowUp = Web.getXml(xmlObject, "FollowUpStatus");
		item.setAction(BaseApplication.splitCapWords(Web.getXml(xmlObject, "Result")));
		item.mDetail = Web.getXml(xmlObject, "Note");
		// Combined as the formatted phone number, " - ", then the campaign name.
		item.mCampaignName = BaseApplication.formatPhoneNumber(Web.getXml(xmlObject, "CampaignPhoneNumber")) + " - " + Web.getXml(xmlObject, "CampaignName");
		item.mAccountName = Web.getXml(xmlObject, "AccountName");
		item.setRep(Web.getXml(xmlObject, "CallEvalRep"));
		item.setCustomer(Web.getXml(xmlObject, "LeadFirstName"), Web.getXml(xmlObject, "LeadLastName"));
		item.mCallerId = Web.getXml(xmlObject, "LeadPhoneNumber");
		item.mDnc = Web.getXml(xmlObject, "DncStatus");
		item.mCallDisabled = Boolean.parseBoolean(Web.getXml(xmlObject, "CallDisable"));
		item.mAudioURL = Web.getXml(xmlObject, "AudioUrl");
		item.mIsTrainingOpp = Boolean.parseBoolean(Web.getXml(xmlObject, "IsTrainingOpportunity"));

		SoapObject collection = (SoapObject) xmlObject.getProperty("FollowUpActivities");
		for (int i = 0; i < collection.getPropertyCount(); i++)
		{
			SoapObject info = (SoapObject) collection.getProperty(i);
			RecentActivityItem activity = new RecentActivityItem();
			activity.mId = Web.getXml(info, "Id");
			activity.mRescueId = Web.getXml(info, "RescueId");
			activity.mCallId = Web.getXml(info, "CallId");
			activity.mDescription = Web.getXml(info, "CallDescription");
			activity.mDate = BaseApplication.stringToLongDate(Web.getXml(info, "OccurredOn"), "yyyy-MM-dd'T'HH:mm:ss");
			activity.mUserId = Web.getXml(info, "UserId");
			activity.mNotes = Web.getXml(info, "Note");
			// A non-numeric duration throws NumberFormatException, which is not caught here, so
			// the whole detail parse fails.
			activity.mDuration = Float.parseFloat(Web.getXml(info, "DurationInMinutes"));
			activity.mStatus = Web.getXml(info, "CallStatus");
			activity.mResult = Web.getXml(info, "ActivityResult");
			activity.mAudioURL = Web.getXml(info, "AudioUrl");
			activity.mType = Web.getXml(info, "Type");
			item.mRecentActivity.add(activity);
		}

		return item;
	}

	/**
	 * Parse a React XML GetUserInformation response.
	 *
	 * @param xmlParser The parser positioned on the GetUserInformationResponse start tag.
	 * @return A ReactLoginResult object.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ReactLoginResult parseGetUserInformation(final XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		// If the response has no GetUserInformationResult, this empty result is returned.
		ReactLoginResult item = new ReactLoginResult();

		xmlParser.require(XmlPullParser.START_TAG, null, "GetUserInformationResponse");
		while (xmlParser.next() != XmlPullParser.END_TAG)
		{
			if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = xmlParser.getName();
			if (name.equals("GetUserInformationResult"))
			{
				// A later result element would replace an earlier one.
				item = new ReactLoginResult(xmlParser);
			}
			else
			{
				skip(xmlParser);
			}
		}

		return item;
	}

	/**
	 * Parse the xmlParser to return a user list for the account
	 *
	 * @param xmlParser The parser positioned on the GetUsersByAccountResponse start tag.
	 * @return ArrayList of (id, full name) pairs whose toString() is the full name.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ArrayList<Pair<String, String>> parseGetUsersByAccount(final XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		ArrayList<Pair<String, String>> list = new ArrayList<>();

		xmlParser.require(XmlPullParser.START_TAG, null, "GetUsersByAccountResponse");
		while (xmlParser.next() != XmlPullParser.END_TAG)
		{
			if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = xmlParser.getName();
			if (name.equals("GetUsersByAccountResult"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "GetUsersByAccountResult");
				while (xmlParser.next() != XmlPullParser.END_TAG)
				{
					if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

					name = xmlParser.getName();
					if (name.equals("UserInformation"))
					{
						xmlParser.require(XmlPullParser.START_TAG, null, "UserInformation");
						// Reset for each UserInformation so that values never carry over from the
						// previous user.
						String fullName = "";
						String id = "";

						while (xmlParser.next() != XmlPullParser.END_TAG)
						{
							if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

							name = xmlParser.getName();
							if (name.equals("Id"))
							{
								id = readText(xmlParser);
							}
							else if (name.equals("Name"))
							{
								xmlParser.require(XmlPullParser.START_TAG, null, "Name");
								while (xmlParser.next() != XmlPullParser.END_TAG)
								{
									if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

									name = xmlParser.getName();
									if (name.equals("First"))
									{
										// First replaces fullName and Last appends to it. If Last
										// came before First, the last name would be overwritten.
										// An entry with only Last gives " Lee", which trim() later
										// turns into "Lee".
										fullName = readText(xmlParser);
									}
									else if (name.equals("Last"))
									{
										// For example, First "Ann" followed by Last "Lee" gives
										// "Ann Lee".
										fullName = fullName + " " + readText(xmlParser);
									}
									else
									{
										skip(xmlParser);
									}
								}
							}
							else
							{
								skip(xmlParser);
							}
						}

						// Only valid entries ...
						if (!TextUtils.isEmpty(fullName) && !TextUtils.isEmpty(id))
						{
							// toString() returns the name, so anything that renders items with
							// toString() shows the name while first keeps the id. Entries missing
							// either the id or the name are dropped.
							list.add(new Pair<String, String>(id, fullName.trim()) { @Override public String toString() { return second; } });
						}
					}
					else
					{
						skip(xmlParser);
					}
				}
			}
			else
			{
				skip(xmlParser);
			}
		}

		return list;
	}

	/**
	 * Parse the xmlParser to return a list of SearchGroupItems
	 *
	 * @param xmlParser The parser positioned on the SearchGroupsByPageResponse start tag.
	 * @return Calls a SearchGroupItem constructor and returns an ArrayList of groups.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ArrayList<SearchGroupItem> parseSearchGroups(final XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		ArrayList<SearchGroupItem> list = new ArrayList<>();

		xmlParser.require(XmlPullParser.START_TAG, null, "SearchGroupsByPageResponse");
		while (xmlParser.next() != XmlPullParser.END_TAG)
		{
			if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = xmlParser.getName();
			if (name.equals("SearchGroupsByPageResult"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "SearchGroupsByPageResult");
				while (xmlParser.next() != XmlPullParser.END_TAG)
				{
					if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;
					name = xmlParser.getName();
					if (name.equals("GroupSearchResult"))
					{
						list.add(new SearchGroupItem(xmlParser));
					}
					else
					{
						skip(xmlParser);
					}
				}
			}
			else
			{
				skip(xmlParser);
			}
		}

		return list;
	}

	/**
	 * Parse the xmlParser to return a list of SearchAccount items.
	 *
	 * @param xmlParser The parser positioned on the SearchAccountsByPageResponse start tag.
	 * @return Calls SearchAccountItem constructor and returns the ArrayList.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ArrayList<SearchAccountItem> parseSearchAccounts(final XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		ArrayList<SearchAccountItem> list = new ArrayList<>();

		xmlParser.require(XmlPullParser.START_TAG, null, "SearchAccountsByPageResponse");
		while (xmlParser.next() != XmlPullParser.END_TAG)
		{
			if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = xmlParser.getName();
			if (name.equals("SearchAccountsByPageResult"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "SearchAccountsByPageResult");
				while (xmlParser.next() != XmlPullParser.END_TAG)
				{
					if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

					name = xmlParser.getName();
					if (name.equals("AccountSearchResult"))
					{
						list.add(new SearchAccountItem(xmlParser));
					}
					else
					{
						skip(xmlParser);
					}
				}
			}
			else
			{
				skip(xmlParser);
			}
		}

		return list;
	}

	/**
	 * Parse a React XML missed and after hours reports response.
	 *
	 * @param xmlParser The parser positioned on the response start tag.
	 * @return A list of ReportItem objects containing the parsed values.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ArrayList<ReportItem> parseReports(final XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		ArrayList<ReportItem> list = new ArrayList<>();

		// Unlike the other parsers, this one does not require the response tag. Any other start
		// tag is skipped whole and an empty list is returned.
		String name = xmlParser.getName();
		if (name.equals("GetMissedAndAfterHoursReportsResponse"))
		{
			xmlParser.require(XmlPullParser.START_TAG, null, "GetMissedAndAfterHoursReportsResponse");
			while (xmlParser.next() != XmlPullParser.END_TAG)
			{
				if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

				name = xmlParser.getName();
				if (name.equals("GetMissedAndAfterHoursReportsResult"))
				{
					xmlParser.require(XmlPullParser.START_TAG, null, "GetMissedAndAfterHoursReportsResult");
					while (xmlParser.next() != XmlPullParser.END_TAG)
					{
						if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;

						name = xmlParser.getName();
						if (name.equals("DailyReports"))
						{
							xmlParser.require(XmlPullParser.START_TAG, null, "DailyReports");
							// The period codes are 0 daily, 1 weekly and 2 monthly. They decide
							// which items the max-value and date pass updates.
							parseReportCollection(0, xmlParser, list);
						}
						else if (name.equals("WeeklyReports"))
						{
							xmlParser.require(XmlPullParser.START_TAG, null, "WeeklyReports");
							parseReportCollection(1, xmlParser, list);
						}
						else if (name.equals("MonthlyReports"))
						{
							xmlParser.require(XmlPullParser.START_TAG, null, "MonthlyReports");
							parseReportCollection(2, xmlParser, list);
						}
						else
						{
							skip(xmlParser);
						}
					}
				}
				else
				{
					skip(xmlParser);
				}
			}
		}
		else
		{
			skip(xmlParser);
		}

		return list;
	}

	/**
	 * Parse ReportItem objects for one report period.
	 *
	 *
	 * @param time         The report period: 0 daily, 1 weekly, 2 monthly.
	 * @param xmlParser    The XMLParser input stream
	 * @param list         The output list to add items.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static void parseReportCollection(final int time, final XmlPullParser xmlParser, final ArrayList<ReportItem> list) throws IOException, XmlPullParserException
	{
		String startDate = "";
		String endDate = "";
		int count = 0;
		int maxValue = 0;

		// This stops at the end tag of the period element. Each handled child must therefore leave
		// the parser on its own end tag. StartDate and EndDate may come before or after the
		// reports, because the dates are applied only after this loop.
		while (xmlParser.next() != XmlPullParser.END_TAG)
		{
			if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = xmlParser.getName();
			if (name.equals("StartDate"))
			{
				startDate = readText(xmlParser);
			}
			else if (name.equals("EndDate"))
			{
				endDate = readText(xmlParser);
			}
			else if (name.equals("MissedByCampaignReport"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "MissedByCampaignReport");
				// count numbers the listed items within this period only, starting at 0. Each
				// listed report type takes the next number.
				ReportItem item = new ReportItem(count++, time, xmlParser);
				// The total bar goes in at index 0 with id -1, so it comes before the per-campaign
				// bars.
				item.mBars.add(0, new BarItem(-1, BaseApplication.Constants.TOTAL_MISSED_CALLS, item.getTotal()));
				list.add(item);
				// Tracks the largest value across the whole period, so it can be shared in the
				// loop below.
				if (item.mMaxValue > maxValue) maxValue = item.mMaxValue;
			}
			else if (name.equals("AfterHoursByCampaignReport"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "AfterHoursByCampaignReport");
				ReportItem item = new ReportItem(count++, time, xmlParser);
				item.mBars.add(0, new BarItem(-1, BaseApplication.Constants.TOTAL_AFTER_HOUR_CALLS, item.getTotal()));
				list.add(item);
				if (item.mMaxValue > maxValue) maxValue = item.mMaxValue;
			}
			else if (name.equals("HourlyReport"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "HourlyReport");
				ReportItem item = new ReportItem(count++, time, xmlParser);
				list.add(item);
				if (item.mMaxValue > maxValue) maxValue = item.mMaxValue;
			}
			else if (name.equals("MissedResultsReport"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "MissedResultsReport");
				ReportItem item = new ReportItem(count++, time, xmlParser);
				item.mBars.add(0, new BarItem(-1, BaseApplication.Constants.TOTAL_MISSED_CALLS, item.getTotal()));
				list.add(item);
				if (item.mMaxValue > maxValue) maxValue = item.mMaxValue;
			}
			else if (name.equals("AfterHoursResultsReport"))
			{
				xmlParser.require(XmlPullParser.START_TAG, null, "AfterHoursResultsReport");
				// Parsed only to consume the element; the report is not listed.
				new ReportItem(count, time, xmlParser);
			}
			else
			{
				skip(xmlParser);
			}
		}

		// Every item of this period gets the period's largest mMaxValue, so its charts share one
		// scale. For example, item maxima of 4, 9 and 6 all become 9. Items from periods parsed
		// earlier are skipped by the mTime check and keep their own values.
		for (ReportItem item : list)
		{
			if (item.mTime == time)
			{
				item.mMaxValue = maxValue;

				// Both dates default to "", so a missing StartDate or EndDate throws
				// ParseException and leaves the dates unset. If only EndDate fails, mStartDate is
				// already set and mEndDate is not. The format uses the device's default time zone.
				try
				{
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					// The Calendar round trip yields a new Date with the same millisecond value,
					// one for each item.
					Calendar cal = Calendar.getInstance(Locale.getDefault());
					cal.setTimeInMillis(formatter.parse(startDate).getTime());
					item.mStartDate = cal.getTime();
					cal.setTimeInMillis(formatter.parse(endDate).getTime());
					item.mEndDate = cal.getTime();
				}
				catch (ParseException e)
				{
					// Parse failures are only logged at debug level, and the items are still kept
					// in the list.
					Log.d(SimpleDateFormat.class.toString(), "StartDate:" + startDate + ", EndDate:" + endDate, e);
				}
			}
		}
	}

}
