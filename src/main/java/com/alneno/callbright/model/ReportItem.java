/*
 * Models one report as a list of bars with labels, counts and colors, plus a date range and the
 * largest count, parsed from XML or built from ready values. The XML constructor stores mType and
 * mTime, then parseXml reads each ReportItem child into a BarItem, tracks mMaxValue as it goes,
 * and finally assigns colors by position. getTotal, isEmpty and getFormattedDate only read the
 * finished fields.
 */
package com.alneno.callbright.model;

import android.graphics.Color;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.helper.XmlHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReportItem {

	public int mType;
	public int mTime;
	public Date mStartDate;
	public Date mEndDate;
	public ArrayList<BarItem> mBars;
	public int mMaxValue;

	public ReportItem() {
		mType = 0;
		mTime = 0;
		mStartDate = new Date();
		mEndDate = new Date();
		mBars = new ArrayList<BarItem>();
		mMaxValue = 0;
	}


	/**
	 * Stores the given list itself, so later changes the caller makes to it show up in mBars.
	 */
	public ReportItem(int type, int time, Date startDate, Date endDate, ArrayList<BarItem> bars, int maxValue) {
		mType = type;
		mTime = time;
		mStartDate = startDate;
		mEndDate = endDate;
		mBars = bars;
		mMaxValue = maxValue;
	}


	public ReportItem(int type, int time, XmlPullParser parser) throws XmlPullParserException, IOException {
		this();
		mType = type;
		mTime = time;
		parseXml(parser);
	}


	public String getFormattedDate() {

		// An mTime of 0 shows only the start date, as the full month name and day. Any other value
		// joins the start and end dates with " - ".
		if (mTime == 0) {
			SimpleDateFormat formatter = new SimpleDateFormat("MMMM d", Locale.getDefault());
			return formatter.format(mStartDate);
		}
		else {
			return new SimpleDateFormat("MMMM d", Locale.getDefault()).format(mStartDate) + " - " + new SimpleDateFormat("MMMM d", Locale.getDefault()).format(mEndDate);
		}
	}


	public int getTotal() {

		int total = 0;
		for (BarItem item : mBars) {
			total += item.mCount;
		}

		return total;
	}


	/**
	 * True when there are no bars or no count is above zero. Bars with counts 0 and 0 make an
	 * empty report, even though mBars has two entries.
	 */
	public boolean isEmpty() {
		for (BarItem item : mBars) {
			if (item.mCount > 0) {
				return false;
			}
		}

		return true;
	}


	/**
	 * There is no require call here, so the parser may be on any start tag. The loop consumes that
	 * element's children up to its own END_TAG.
	 */
	private void parseXml(XmlPullParser parser) throws IOException, XmlPullParserException {

		BarItem item;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			if (parser.getName().equals("ReportItem")) {

				item = new BarItem();

				parser.require(XmlPullParser.START_TAG, null, "ReportItem");
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String name = parser.getName();

					if (name.equals("Label")) {
						item.mLabel = XmlHelpers.readText(parser);
					}
					else if (name.equals("Count")) {
						item.mCount = Integer.parseInt(XmlHelpers.readText(parser));
						// mMaxValue starts at 0, so it stays 0 when every count is zero or
						// negative.
						if (item.mCount > mMaxValue) {
							mMaxValue = item.mCount;
						}
					}
					else {
						XmlHelpers.skip(parser);
					}
				}

				// Add the bar to the result
				mBars.add(item);
			}
			else {
				XmlHelpers.skip(parser);
			}
		}

		// configure Colors
		String[] colors = BaseApplication.Constants.REPORT_COLORS;
		// Colors cycle by index. With three colors and five bars, bars 3 and 4 reuse colors 0 and
		// 1. Color.parseColor throws IllegalArgumentException on a string it cannot read.
		for (int i = 0; i < mBars.size(); i++) {
			mBars.get(i).mColor = Color.parseColor(colors[i % colors.length]);
		}
	}
}
