/*
 * Builds a user's default account, default number group and permission flags from a
 * GetUserInformationResult XML element read through an XmlPullParser. The parsing constructor sets
 * the field defaults first and then runs parseXml, so any element the response leaves out keeps
 * its field at "", false or 0. parseXml walks the top-level children, goes down into Permissions,
 * and goes down once more into SectionAccess, where flags are picked by a child's position rather
 * than its name. Each loop stops at the next END_TAG it meets, so each branch has to leave the
 * parser at the end of the child it handled.
 */
package com.alneno.callbright.model;

import com.alneno.callbright.helper.XmlHelpers;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReactLoginResult {

	public String mDefaultAccountId = "";
	public String mDefaultGroupId = "";
	public String mDefaultGroupName = "";
	public boolean mHasReact = false;
	public boolean mHasMissed = false;
	public int mNumberOfAccounts = 0;
	public boolean mCanViewAllAccounts = false;
	public boolean mCanViewChildAccounts = false;
	public boolean mCanViewResellerAccounts = false;
	public boolean mIsResellerAccount = false;
	public boolean mCanPlayAudio = false;
	public boolean mCanEditContact = false;
	public boolean mCanEditRep = false;
	public boolean mCanViewDetails = false;

	public ReactLoginResult() {
	}

	public ReactLoginResult(XmlPullParser parser) throws XmlPullParserException, IOException {
		this();
		parseXml(parser);
	}


	private void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {

		// The parser has to be on the GetUserInformationResult start tag. Otherwise require throws
		// XmlPullParserException before any field is set.
		parser.require(XmlPullParser.START_TAG, null, "GetUserInformationResult");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			// Names are matched case-sensitively with String.equals, so an element whose name
			// differs only in case goes to skip.
			if (name.equals("DefaultAccountId")) {
				mDefaultAccountId = XmlHelpers.readText(parser);
			}
			else if (name.equals("DefaultNumberGroupId")) {
				mDefaultGroupId = XmlHelpers.readText(parser);
			}
			else if (name.equals("DefaultNumberGroupName")) {
				mDefaultGroupName = XmlHelpers.readText(parser);
			}
			else if (name.equals("Permissions")) {

				parser.require(XmlPullParser.START_TAG, null, "Permissions");
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					name = parser.getName();

					if (name.equals("CanViewMissed")) {
						// Boolean.parseBoolean gives true only for "true" in any letter case. "1",
						// "yes" or empty text all give false.
						mHasMissed = Boolean.parseBoolean(XmlHelpers.readText(parser));
					}
					else if (name.equals("NumberOfAccounts")) {
						// Integer.parseInt throws NumberFormatException on empty or non-numeric
						// text, and the exception leaves the constructor, so no object is
						// returned.
						mNumberOfAccounts = Integer.parseInt(XmlHelpers.readText(parser));
					}
					else if (name.equals("CanViewAllAccounts")) {
						mCanViewAllAccounts = Boolean.parseBoolean(XmlHelpers.readText(parser));
					}
					else if (name.equals("CanViewChildAccounts")) {
						mCanViewChildAccounts = Boolean.parseBoolean(XmlHelpers.readText(parser));
					}
					else if (name.equals("CanViewResellerAccounts")) {
						mCanViewResellerAccounts = Boolean.parseBoolean(XmlHelpers.readText(parser));
					}
					else if (name.equals("IsResellerAccount")) {
						mIsResellerAccount = Boolean.parseBoolean(XmlHelpers.readText(parser));
					}
					else if (name.equals("AllowCallPlayback")) {
						mCanPlayAudio = Boolean.parseBoolean(XmlHelpers.readText(parser));
					}
					else if (name.equals("CanEditCallerInfo")) {
						mCanEditContact = Boolean.parseBoolean(XmlHelpers.readText(parser));
					}
					else if (name.equals("CanEditRepInfo")) {
						mCanEditRep = Boolean.parseBoolean(XmlHelpers.readText(parser));
					}
					else if (name.equals("SectionAccess")) {

						// sections are identified by their position in the list
						int access = 0;

						parser.require(XmlPullParser.START_TAG, null, "SectionAccess");
						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}

							if (parser.getName().equals("AccessLevel")) {

								String accessLevel = XmlHelpers.readText(parser);

								// The position alone picks the flag. Index 2 sets mCanViewDetails,
								// index 3 sets mHasReact, and the levels at indexes 0, 1 and past
								// 3 are read but not kept. Any value other than the exact text
								// "None" turns the flag on.
								switch (access) {
									case 2:
										mCanViewDetails = !accessLevel.equals("None");
										break;
									case 3:
										mHasReact = !accessLevel.equals("None");
										break;
								}
							}
							else {
								XmlHelpers.skip(parser);
							}

							// The counter advances on every child start tag, skipped ones
							// included. For children AccessLevel "Full", an unknown element,
							// AccessLevel "None", AccessLevel "Read", index 2 sets mCanViewDetails
							// false and index 3 sets mHasReact true.
							access++;
						}
					}
					else {
						XmlHelpers.skip(parser);
					}
				}
			}
			else {
				XmlHelpers.skip(parser);
			}
		}
	}
}
