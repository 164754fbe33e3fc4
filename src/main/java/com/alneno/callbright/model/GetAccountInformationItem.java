/*
 * Reads an account's id, name and default number-group id from a GetAccountInformationResponse XML
 * element through a pull parser. The constructor first sets every field to an empty string, so any
 * element missing from the response stays empty. Parsing walks the response's children, goes into
 * GetAccountInformationResult, and hands every other element to XmlHelpers.skip.
 */
package com.alneno.callbright.model;

import com.alneno.callbright.helper.XmlHelpers;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetAccountInformationItem {

    public String mAccountId;
    public String mAccountName;
    public String mDefaultGroupId;

    public GetAccountInformationItem() {
        mAccountId = "";
        mAccountName = "";
        mDefaultGroupId = "";
    }

    public GetAccountInformationItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        this();
        parseXml(parser);
    }

    private void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws unless the parser is already positioned on the response's start tag, so the
        // caller must advance it there first.
        parser.require(XmlPullParser.START_TAG, null, "GetAccountInformationResponse");
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and other events that are not start tags, such as whitespace between elements,
            // are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("GetAccountInformationResult")) {
                parser.require(XmlPullParser.START_TAG, null, "GetAccountInformationResult");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    name = parser.getName();
                    // Only these three child names are read, and every other child of the result
                    // is skipped.
                    if (name.equals("Id")) {
                        mAccountId = XmlHelpers.readText(parser);
                    } else if (name.equals("Name")) {
                        mAccountName = XmlHelpers.readText(parser);
                    } else if (name.equals("DefaultNumberGroupId")) {
                        mDefaultGroupId = XmlHelpers.readText(parser);
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else {
                XmlHelpers.skip(parser);
            }
        }
    }
}
