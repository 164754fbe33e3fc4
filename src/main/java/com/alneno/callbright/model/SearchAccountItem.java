/*
 * Reads one AccountSearchResult XML element into an account id and name. The parser must start on
 * that element's start tag, other children are skipped, and a missing AccountId or AccountName
 * leaves its field as "".
 */
package com.alneno.callbright.model;

import com.alneno.callbright.helper.XmlHelpers;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchAccountItem {

	public String mAccountId;
	public String mAccountName;


	public SearchAccountItem() {
		mAccountId = "";
		mAccountName = "";
	}


	public SearchAccountItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		this();
		parseXml(parser);
	}


	private void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "AccountSearchResult");
		// The loop ends at the first END_TAG it meets at this level. That is AccountSearchResult's
		// own end tag once each child has been read or skipped.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("AccountId")) {
				mAccountId = XmlHelpers.readText(parser);
			}
			else if (name.equals("AccountName")) {
				mAccountName = XmlHelpers.readText(parser);
			}
			else {
				XmlHelpers.skip(parser);
			}
		}
	}
}
