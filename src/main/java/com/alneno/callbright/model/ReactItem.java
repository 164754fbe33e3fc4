/*
 * Models one call record that can be built from two XML response shapes, moved between Android
 * components as a Parcel, and written back out as an XML fragment. The XML constructor sends a
 * call-summary element to parseListXml and a call-detail element to parseDetailsXml. Both parsers
 * walk child elements in a streaming loop and fill inherited and local fields. After the loop they
 * derive the display string and icon resource ids from the parsed enums. writeToParcel and the
 * Parcel constructor must handle fields in the same order, and getXML emits the editable lead and
 * review fields as a flat run of sibling elements.
 */
package com.alneno.callbright.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.helper.XmlHelpers;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("unused")
public class ReactItem extends CallDetailsItem implements Parcelable {
    /**
     * Android uses this factory to rebuild items from a Parcel, so it must call the Parcel
     * constructor, which reads fields in the order writeToParcel wrote them.
     */
    public static final Creator<ReactItem> CREATOR = new Creator<ReactItem>() {
        @Override
        public ReactItem createFromParcel(Parcel in) {
            return new ReactItem(in);
        }

        @Override
        public ReactItem[] newArray(int size) {
            return new ReactItem[size];
        }
    };

    /**
     * Lead details; the list parser fills it field by field, while the detail parser replaces it
     * with a Lead parsed from its own element.
     */
    public Lead mLead;
    public String mRepId;
    /**
     * Built by appending the First and Last texts with a single space between them, so it must
     * start empty before parsing.
     */
    public String mRepName;
    public TerminationCause mTerminationCause;
    public String mCampaignNum;
    public boolean mIsMissed;
    public boolean mIsAfterHours;
    public boolean mIsCalledBack;
    public boolean mIsReviewed;
    public boolean mHasAppointment;
    public boolean mIsInvalid;
    public boolean mIsListenedTo;
    public String mRedirect;
    public String mNotes;
    public CdrStatus mStatus;
    /**
     * A string resource id computed by getStatusTextResId once parsing ends; the Parcel carries it
     * as stored rather than recomputing it.
     */
    public int mStatusTextResId;
    /**
     * Call length in minutes, rounded to two decimal places by both parsers.
     */
    public float mDuration;
    public ServiceType mServiceType;
    /**
     * Drawable and string resource ids derived from the service name in the same step that sets
     * mServiceType.
     */
    public int mServiceIconResId;
    public int mServiceTextResId;


    // region CONSTRUCTORS
    public ReactItem() {
        // Every field gets a non-null starting value, so the XML parsers can append to mRepName
        // and assign into mLead without null checks. mStatusTextResId starts as the completed text
        // even though the status is Unknown; the XML parsers overwrite it at the end.
        mLead = new Lead();
        mRepId = "";
        mRepName = "";
        mTerminationCause = TerminationCause.None;
        mStatus = CdrStatus.Unknown;
        mStatusTextResId = R.string.completed;
        mDuration = 0f;
        mCampaignNum = "";
        mServiceType = ServiceType.None;
        mServiceTextResId = 0;
        mServiceIconResId = 0;
        mRedirect = "";
        mNotes = "";
        mIsMissed = false;
        mIsAfterHours = false;
        mIsCalledBack = false;
        mIsReviewed = false;
        mHasAppointment = false;
        mIsInvalid = false;
        mIsListenedTo = false;
    }

    /**
     * Does not chain to the no-argument constructor, so every field comes from the Parcel.
     * super(in) must run first because the base class wrote its fields first.
     */
    public ReactItem(Parcel in) {
        super(in);

        mLead = in.readParcelable(Lead.class.getClassLoader());
        mRepId = in.readString();
        mRepName = in.readString();
        mTerminationCause = (TerminationCause) in.readSerializable();
        mStatus = (CdrStatus) in.readSerializable();
        mStatusTextResId = in.readInt();
        mDuration = in.readFloat();
        mCampaignNum = in.readString();
        mServiceType = (ServiceType) in.readSerializable();
        mServiceTextResId = in.readInt();
        mServiceIconResId = in.readInt();
        mRedirect = in.readString();
        mNotes = in.readString();
        // Booleans travel as single bytes; any non-zero byte reads back as true.
        mIsMissed = in.readByte() != 0;
        mIsAfterHours = in.readByte() != 0;
        mIsCalledBack = in.readByte() != 0;
        mIsReviewed = in.readByte() != 0;
        mHasAppointment = in.readByte() != 0;
        mIsInvalid = in.readByte() != 0;
        mIsListenedTo = in.readByte() != 0;
    }

    /**
     * tagName must be the name of the element the parser is currently positioned on. Any other
     * name leaves the defaults in place and the parser unmoved, so a caller iterating siblings
     * would then need to skip that element itself.
     */
    public ReactItem(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        this();

        if (tagName.equals("CallSummary") || tagName.equals("MissedCallSummary")) {
            parseListXml(parser, tagName);
        } else if (tagName.equals("GetCallDetailWithRecentActivityResult")) {
            parseDetailsXml(parser);
        }
    }
    // endregion

    // region ENUMS
    public enum ServiceType {
        /**
         * Constant names must match the service text in the XML exactly, because
         * ServiceType.valueOf maps it and throws IllegalArgumentException on any other spelling.
         */
        None,
        IncomingCall,
        AutoAttendant,
        LeadTrackerCall,
        IndirectCall,
        TimeOfDayRouting,
        CallerEnteredDataRouting,
        PercentageRouting,
        CallInToRecord,
        RoundRobinRouting,
        AddToInternalRegistry,
        BroadcastCall,
        ClickableCall,
        ClickToCall,
        LeadChaserCall,
        MonitoredNumberCall
    }

    /**
     * Filled with TerminationCause.valueOf, so the XML text must equal a constant name, including
     * case and underscores as in DNC_FederalNPANotRegistered. An unknown cause throws out of the
     * constructor.
     */
    public enum TerminationCause {
        None,
        User,
        Lead,
        Service,
        System,
        UserBusy,
        LeadBusy,
        UserNoAnswer,
        LeadNoAnswer,
        MissingLiveCallGreeting,
        MissingAnsweringMachineGreeting,
        MissingGreetings,
        UnknownNpaNxx,
        TimeNotAllowedForState,
        DayNotAllowedForState,
        DoNotCallStateList,
        DoNotCallFederalList,
        NotRegisteredForNpaOnFederalDoNotCallList,
        NotRegisteredForFederalDoNotCallList,
        DoNotCallInternalList,
        DoNotCallCanadianList,
        DNC_FederalNPANotRegistered,
        Abandoned
    }

    /**
     * Mapped to a display string by getStatusTextResId; Unknown falls through to the unknown text.
     */
    public enum CdrStatus {
        Unknown,
        Completed,
        NoAnswer,
        AbandonedVoiceView,
        Busy,
        DncBlocked
    }

    /**
     * A five-value enum whose names repeat entries of ServiceType.
     */
    public enum ServiceTypeSort {
        None,
        IncomingCall,
        ClickableCall,
        IndirectCall,
        ClickToCall
    }
    // endregion

    // region PUBLIC API
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first, then this class's fields in exactly the order the Parcel
        // constructor reads them. Adding or reordering a field here without the same change there
        // shifts every later read.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mLead, flags);
        dest.writeString(mRepId);
        dest.writeString(mRepName);
        // Enums are written as Serializable objects, which keeps any null value intact across the
        // round trip.
        dest.writeSerializable(mTerminationCause);
        dest.writeSerializable(mStatus);
        dest.writeInt(mStatusTextResId);
        dest.writeFloat(mDuration);
        dest.writeString(mCampaignNum);
        dest.writeSerializable(mServiceType);
        dest.writeInt(mServiceTextResId);
        dest.writeInt(mServiceIconResId);
        dest.writeString(mRedirect);
        dest.writeString(mNotes);
        dest.writeByte((byte) (mIsMissed ? 1 : 0));
        dest.writeByte((byte) (mIsAfterHours ? 1 : 0));
        dest.writeByte((byte) (mIsCalledBack ? 1 : 0));
        dest.writeByte((byte) (mIsReviewed ? 1 : 0));
        dest.writeByte((byte) (mHasAppointment ? 1 : 0));
        dest.writeByte((byte) (mIsInvalid ? 1 : 0));
        dest.writeByte((byte) (mIsListenedTo ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }
    // endregion

    // region PRIVATE
    private int getServiceTextResId(String type) {
        // valueOf throws IllegalArgumentException for an unrecognised name. Only four service
        // types get their own label, and every other value, including None, maps to the inbound
        // text.
        ServiceType serviceType = ServiceType.valueOf(type);
        switch (serviceType) {
            case ClickToCall:
                return R.string.click_to_call;

            case IndirectCall:
                return R.string.outbound;

            case ClickableCall:
                return R.string.clickable;

            case BroadcastCall:
                return R.string.broadcast;

            default:
                return R.string.inbound;
        }
    }

    /**
     * This has one case fewer than the text mapping. BroadcastCall has no icon branch, so it gets
     * the broadcast label but the inbound icon.
     */
    private int getServiceIconResId(String type) {
        ServiceType serviceType = ServiceType.valueOf(type);
        switch (serviceType) {
            case ClickToCall:
                return R.drawable.ic_click_to_call;

            case IndirectCall:
                return R.drawable.ic_outbound;

            case ClickableCall:
                return R.drawable.ic_clickable;

            default:
                return R.drawable.ic_inbound;
        }
    }

    private int getStatusTextResId() {
        // A call with no termination cause and zero duration counts as still running, whatever
        // mStatus holds. For example, Completed with a duration of 0 and cause None shows in
        // progress, while the same status with 1.5 minutes shows completed.
        if (mTerminationCause == TerminationCause.None && mDuration == 0f) {
            return R.string.in_progress;
        }
        switch (mStatus) {
            case AbandonedVoiceView:
                return R.string.abandoned;

            case Busy:
                return R.string.busy;

            case Completed:
                return R.string.completed;

            case NoAnswer:
                return R.string.no_answer;

            case DncBlocked:
                return R.string.dnc_blocked;

            default:
                return R.string.unknown;
        }
    }

    private void parseListXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        // Checks that the parser sits on the opening summary tag before reading. The loop then
        // handles each child start tag and ends at the first END_TAG it reaches at this level.
        parser.require(XmlPullParser.START_TAG, null, tagName);
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace events between child elements are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("CallId")) {
                mCallId = XmlHelpers.readText(parser);
            } else if (name.equals("CallerPhoneNumber")) {
                // The caller number is trimmed, so surrounding whitespace in the response does not
                // reach mCallerId.
                mCallerId = XmlHelpers.readText(parser).trim();
            } else if (name.equals("CallerIsBusiness")) {
                mLead.mIsBusiness = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("CallerBusinessName")) {
                mLead.mBusinessName = XmlHelpers.readText(parser);
            } else if (name.equals("CallerName")) {
                // CallerName holds nested First and Last elements that go straight into the lead.
                // Any other child is skipped so the inner loop stays level with CallerName's end
                // tag.
                parser.require(XmlPullParser.START_TAG, null, "CallerName");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    if (name2.equals("First")) {
                        mLead.mFirst = XmlHelpers.readText(parser);
                    } else if (name2.equals("Last")) {
                        mLead.mLast = XmlHelpers.readText(parser);
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else if (name.equals("RepName")) {
                parser.require(XmlPullParser.START_TAG, null, "RepName");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    if (name2.equals("First")) {
                        // Appends rather than assigns. The space goes in only when something
                        // precedes Last, so a Last-only name has no leading space; for example,
                        // First "Ann" and Last "Lee" give "Ann Lee".
                        mRepName += XmlHelpers.readText(parser);
                    } else if (name2.equals("Last")) {
                        if (!TextUtils.isEmpty(mRepName)) {
                            mRepName += " ";
                        }
                        mRepName += XmlHelpers.readText(parser);
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else if (name.equals("TerminationCause")) {
                String termCauseText = XmlHelpers.readText(parser);
                mTerminationCause = TerminationCause.valueOf(termCauseText);
            } else if (name.equals("CdrStatus")) {
                mStatus = CdrStatus.valueOf(XmlHelpers.readText(parser));
            } else if (name.equals("CallDurationInMinutes")) {
                // The text is parsed as a float and rounded half-up to two decimals, so "3.456"
                // becomes 3.46. Non-numeric text throws NumberFormatException out of the
                // constructor.
                mDuration = BigDecimal.valueOf(Float.parseFloat(XmlHelpers.readText(parser)))
                        .setScale(2, BigDecimal.ROUND_HALF_UP)
                        .floatValue();
            } else if (name.equals("Service")) {
                // One lookup string drives three fields, so the enum, label and icon always agree
                // for a given service.
                String service = XmlHelpers.readText(parser);
                mServiceType = ServiceType.valueOf(service);
                mServiceTextResId = getServiceTextResId(service);
                mServiceIconResId = getServiceIconResId(service);
            } else if (name.equals("ServiceNumberLabel") || name.equals("CampaignName")) {
                mCampaignName = XmlHelpers.readText(parser);
            } else if (name.equals("ServiceNumberPhone") || name.equals("CampaignNumber")) {
                mCampaignNum = XmlHelpers.readText(parser);
            } else if (name.equals("CallMadeOn")) {
                // The timestamp is converted by BaseApplication using its LONG format into the
                // inherited date field.
                mDate = BaseApplication.stringToLongDate(XmlHelpers.readText(parser), BaseApplication.DateFormat.LONG);
            } else if (name.equals("Redirect")) {
                mRedirect = XmlHelpers.readText(parser);
            } else if (name.equals("IsMissed")) {
                mIsMissed = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("IsAfterHours")) {
                mIsAfterHours = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("IsCalledBack")) {
                mIsCalledBack = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("HasAudio")) {
                // Only the flag is present in the summary. When it is true, mAudioURL gets a fixed
                // non-empty string; when it is false, mAudioURL keeps its previous value.
                boolean hasAudio = Boolean.parseBoolean(XmlHelpers.readText(parser));
                if (hasAudio) {
                    mAudioURL = "dummy";
                }
            } else if (name.equals("IsListenedTo")) {
                mIsListenedTo = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else {
                // Unrecognised children are skipped whole, so new elements in the response do not
                // break the loop.
                XmlHelpers.skip(parser);
            }
        }
        // Runs after the loop, so it overrides any label parsed from the XML, whatever the element
        // order.
        if (mServiceType == ServiceType.ClickToCall) {
            mCampaignName = "Click To Calls";
        }
        // Must come after the loop, because it reads both mTerminationCause and mDuration, which
        // may appear in any order.
        mStatusTextResId = getStatusTextResId();
    }

    private void parseDetailsXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Unlike the list parser, this one insists on the fixed detail element name.
        parser.require(XmlPullParser.START_TAG, null, "GetCallDetailWithRecentActivityResult");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("Account")) {
                // Only the account Id and Name are kept; any other child of Account is skipped.
                parser.require(XmlPullParser.START_TAG, null, "Account");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    if (name2.equals("Id")) {
                        mAccountId = XmlHelpers.readText(parser);
                    } else if (name2.equals("Name")) {
                        mAccountName = XmlHelpers.readText(parser);
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else if (name.equals("Id")) {
                mId = XmlHelpers.readText(parser);
            } else if (name.equals("VoiceServerCallId")) {
                mCallId = XmlHelpers.readText(parser);
            } else if (name.equals("Comments")) {
                mNotes = XmlHelpers.readText(parser);
            } else if (name.equals("AudioUrl")) {
                mAudioURL = XmlHelpers.readText(parser);
            } else if (name.equals("Lead")) {
                // The Lead parser consumes the whole Lead element. The caller id is then copied
                // from the lead's phone rather than read from its own tag.
                mLead = new Lead(parser);
                mCallerId = mLead.mPhone;
            } else if (name.equals("Rep")) {
                parser.require(XmlPullParser.START_TAG, null, "Rep");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    if (name2.equals("Id")) {
                        mRepId = XmlHelpers.readText(parser);
                    } else if (name2.equals("Name")) {
                        // The rep name is nested one level deeper here than in the summary, inside
                        // Rep/Name, but it is built with the same append-and-space rule.
                        parser.require(XmlPullParser.START_TAG, null, "Name");
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String name3 = parser.getName();
                            if (name3.equals("First")) {
                                mRepName += XmlHelpers.readText(parser);
                            } else if (name3.equals("Last")) {
                                if (!TextUtils.isEmpty(mRepName)) {
                                    mRepName += " ";
                                }
                                mRepName += XmlHelpers.readText(parser);
                            } else {
                                XmlHelpers.skip(parser);
                            }
                        }
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else if (name.equals("TerminationCause")) {
                mTerminationCause = TerminationCause.valueOf(XmlHelpers.readText(parser));
            } else if (name.equals("CallStatus")) {
                mStatus = CdrStatus.valueOf(XmlHelpers.readText(parser));
            } else if (name.equals("ServiceNumber")) {
                // The service number's label, external number and destination map onto the same
                // campaign and redirect fields that the summary fills from flat tags.
                parser.require(XmlPullParser.START_TAG, null, "ServiceNumber");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    if (name2.equals("Label")) {
                        mCampaignName = XmlHelpers.readText(parser);
                    } else if (name2.equals("ExternalPhoneNumber")) {
                        mCampaignNum = XmlHelpers.readText(parser);
                    } else if (name2.equals("DestinationPhoneNumber")) {
                        mRedirect = XmlHelpers.readText(parser);
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else if (name.equals("ServiceType")) {
                String service = XmlHelpers.readText(parser);
                mServiceType = ServiceType.valueOf(service);
                mServiceTextResId = getServiceTextResId(service);
                mServiceIconResId = getServiceIconResId(service);
            } else if (name.equals("CallTimePeriod")) {
                parser.require(XmlPullParser.START_TAG, null, "CallTimePeriod");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    if (name2.equals("StartedOn")) {
                        mDate = BaseApplication.stringToLongDate(XmlHelpers.readText(parser), BaseApplication.DateFormat.LONG);
                    } else if (name2.equals("Duration")) {
                        // The duration comes as clock text. For example, "01:02:30" becomes 1*60 +
                        // 2 + 30/60 = 62.5 minutes, stored as 62.50. Seconds are divided as a
                        // float so they are not lost to integer division. A new formatter is built
                        // for each element, which keeps the parse free of shared formatter state.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
                        try {
                            Date duration = sdf.parse(XmlHelpers.readText(parser));
                            mDuration = BigDecimal.valueOf(duration.getHours() * 60 + duration.getMinutes() + (duration.getSeconds() / 60f))
                                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                                    .floatValue();
                        } catch (ParseException e) {
                            // Unparseable duration text falls back to zero minutes instead of
                            // failing the whole parse, which also lets getStatusTextResId report
                            // in progress when no termination cause was given.
                            mDuration = 0f;
                        }
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else if (name.equals("IsReviewed")) {
                mIsReviewed = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("HasAppointment")) {
                mHasAppointment = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("IsInvalid")) {
                mIsInvalid = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("IsMissed")) {
                mIsMissed = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("IsAfterHours")) {
                mIsAfterHours = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("IsCalledBack")) {
                mIsCalledBack = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("IsListenedTo")) {
                mIsListenedTo = Boolean.parseBoolean(XmlHelpers.readText(parser));
            } else if (name.equals("RecentActivity")) {
                // The outer and inner elements share the name RecentActivity. Each inner one
                // becomes a RecentActivityItem appended to the inherited list, so parsing the same
                // object twice would duplicate entries.
                parser.require(XmlPullParser.START_TAG, null, "RecentActivity");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    if (name2.equals("RecentActivity")) {
                        mRecentActivity.add(new RecentActivityItem(parser));
                    } else {
                        XmlHelpers.skip(parser);
                    }
                }
            } else {
                XmlHelpers.skip(parser);
            }
        }
        // As in the list parser, this is applied after every child has been read.
        if (mServiceType == ServiceType.ClickToCall) {
            mCampaignName = "Click To Calls";
        }
        // Both inputs are final only here, after TerminationCause, CallStatus and CallTimePeriod
        // have all been read.
        mStatusTextResId = getStatusTextResId();
    }

    public String getXML() {
        // Produces sibling elements with no enclosing root and no XML declaration. For example,
        // the output begins with a voiceServerCallId element followed by optional agentId and lead
        // fields, for a caller to embed in a larger request body.
        final XmlSerializer xmlSerializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startTag("", "voiceServerCallId");
            xmlSerializer.text(mCallId);
            xmlSerializer.endTag("", "voiceServerCallId");
            // The agent element is left out entirely when no rep id was parsed, rather than being
            // sent empty.
            if (!TextUtils.isEmpty(mRepId)) {
                xmlSerializer.startTag("", "agentId");
                xmlSerializer.text(mRepId);
                xmlSerializer.endTag("", "agentId");
            }
            xmlSerializer.startTag("", "leadFirstName");
            xmlSerializer.text(mLead.mFirst);
            xmlSerializer.endTag("", "leadFirstName");
            xmlSerializer.startTag("", "leadLastName");
            xmlSerializer.text(mLead.mLast);
            xmlSerializer.endTag("", "leadLastName");
            xmlSerializer.startTag("", "leadStreet");
            xmlSerializer.text(mLead.mStreet);
            xmlSerializer.endTag("", "leadStreet");
            xmlSerializer.startTag("", "leadCity");
            xmlSerializer.text(mLead.mCity);
            xmlSerializer.endTag("", "leadCity");
            xmlSerializer.startTag("", "leadState");
            xmlSerializer.text(mLead.mState);
            xmlSerializer.endTag("", "leadState");
            xmlSerializer.startTag("", "leadZip");
            xmlSerializer.text(mLead.mZip);
            xmlSerializer.endTag("", "leadZip");
            xmlSerializer.startTag("", "leadZipPlus4");
            xmlSerializer.text(mLead.mZipPlus4);
            xmlSerializer.endTag("", "leadZipPlus4");
            xmlSerializer.startTag("", "leadEmail");
            xmlSerializer.text(mLead.mEmail);
            xmlSerializer.endTag("", "leadEmail");
            xmlSerializer.startTag("", "leadIsBusiness");
            // Booleans are written as the strings "true" or "false", the same form
            // Boolean.parseBoolean accepts when reading.
            xmlSerializer.text(String.valueOf(mLead.mIsBusiness));
            xmlSerializer.endTag("", "leadIsBusiness");
            xmlSerializer.startTag("", "leadBusinessName");
            xmlSerializer.text(mLead.mBusinessName);
            xmlSerializer.endTag("", "leadBusinessName");
            xmlSerializer.startTag("", "isReviewed");
            xmlSerializer.text(String.valueOf(mIsReviewed));
            xmlSerializer.endTag("", "isReviewed");
            xmlSerializer.startTag("", "isInvalid");
            xmlSerializer.text(String.valueOf(mIsInvalid));
            xmlSerializer.endTag("", "isInvalid");
            xmlSerializer.startTag("", "hasAppointment");
            xmlSerializer.text(String.valueOf(mHasAppointment));
            xmlSerializer.endTag("", "hasAppointment");
            xmlSerializer.startTag("", "comments");
            // The comments element takes the note chosen by the inherited getSelectedCallNote, not
            // the mNotes text parsed from Comments.
            xmlSerializer.text(getSelectedCallNote());
            xmlSerializer.endTag("", "comments");
            // Flushing pushes buffered output into the StringWriter; without it the returned
            // string could be cut short.
            xmlSerializer.flush();
        } catch (IOException e) {
            // On an IOException the error is logged and whatever was already written is returned,
            // so callers can get a truncated fragment rather than an exception.
            Log.d(getClass().toString(), "error writing XML", e);
        }
        return writer.toString();
    }
    //endregion
}
