/*
 * Reads one GroupSearchResult XML element into a group id and name. The parser must start on that
 * element's start tag, other children are skipped, and a missing NumberGroupId or NumberGroupName
 * leaves its field as "".
 */
package com.alneno.callbright.model;

import com.alneno.callbright.helper.XmlHelpers;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchGroupItem {

	public String mGroupId;
	public String mGroupName;


	public SearchGroupItem() {
		mGroupId = "";
		mGroupName = "";
	}


	public SearchGroupItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		this();
		parseXml(parser);
	}


	private void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "GroupSearchResult");
		// The loop ends at the first END_TAG it meets at this level. That is GroupSearchResult's
		// own end tag once each child has been read or skipped.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("NumberGroupId")) {
				mGroupId = XmlHelpers.readText(parser);
			}
			else if (name.equals("NumberGroupName")) {
				mGroupName = XmlHelpers.readText(parser);
			}
			else {
				XmlHelpers.skip(parser);
			}
		}
	}

}
