/*
 * Shows one call record on a pull-to-refresh screen and lets permitted users edit it. onCreateView
 * binds the views, reads the edit permissions from preferences and starts getCallDetails. That
 * SOAP response fills mCallDetails; when the rep may be edited, getAgentsList then loads the
 * account's users, and after that refreshViews draws every field and populateRecentActivity lists
 * the related calls and notes. Each edit (rep, reviewed flag, contact or note) goes out as its own
 * request, and a successful reply calls refreshDetails, so the screen is redrawn from a fresh
 * server copy. mIsMissed comes from the arguments and switches between the missed-call layout and
 * the regular layout.
 */
package com.alneno.callbright.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.dialog.AddNotesDialog;
import com.alneno.callbright.dialog.EditContactDialog;
import com.alneno.callbright.helper.CallTask;
import com.alneno.callbright.helper.XmlHelpers;
import com.alneno.callbright.model.ReactItem;
import com.alneno.callbright.model.RecentActivityItem;
import com.alneno.callbright.view.MyMediaController;
import com.alneno.callbright.view.PopupTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class ReactDetailFragment extends CallDetailFragment {

    /**
     * Request code that comes back with the edit-contact dialog's result; it must differ from
     * REQUEST_CODE_ADD_NOTES so that onActivityResult can tell the two dialogs apart.
     */
    private static final int REQUEST_CODE_EDIT_CONTACT = 5;

    private TextView mTextViewType;
    private TextView mTextViewDate;
    private TextView mTextViewStatus;
    private TextView mTextViewAccount;
    private TextView mTextViewCampaign;
    private TextView mTextViewRedirect;
    private TextView mTextViewNumber;
    private TextView mTextViewDnc;
    private TextView mTextViewResult;

    private LinearLayout mFollowUpLayout;
    private View mFollowUpLoadingLayout;
    private TextView mTextViewNoFollowUp;

    private CheckBox mCheckInvalid;
    private CheckBox mCheckAppt;
    private CheckBox mCheckReviewed;
    private TextView mTextInvalid;
    private TextView mTextAppt;
    private TextView mTextReviewed;

    private ImageButton mButtonCall;
    private ImageButton mButtonNotes;

    private TextView mLabelRep;
    private PopupTextView mSpinnerRep;
    private TextView mTextRep;
    private TextView mTextCaller;

    /**
     * Permission flags read from preferences in onCreateView; they decide whether the notes
     * button, the caller editor and the rep picker are offered.
     */
    private boolean mCanEditCaller;
    private boolean mCanEditRep;

    /**
     * Parallel lists filled by getAgentsList: one index gives an agent's display name and its id,
     * and index 0 is the no-agent entry with an empty id. They stay null unless mCanEditRep is
     * set.
     */
    private ArrayList<String> mAgentNameList;
    private ArrayList<String> mAgentIdList;

    /**
     * Argument key under which newInstance stores the missed-call flag that onCreateView reads
     * back.
     */
    private static final String EXTRA_IS_MISSED = "type";
    protected boolean mIsMissed;

    private static final int REQUEST_CODE_ADD_NOTES = 4;

    /**
     * Stores the call id and the missed flag in the arguments, so a fragment re-created by the
     * system still knows which call to load and which layout to use.
     */
    public static ReactDetailFragment newInstance(String callId, boolean isMissed) {
        ReactDetailFragment f = new ReactDetailFragment();

        Bundle args = new Bundle();
        args.putString("call_id", callId);
        args.putBoolean(EXTRA_IS_MISSED, isMissed);
        f.setArguments(args);

        return f;
    }

    /**
     * When the menu becomes visible again and details were already loaded, clears mStopMedia and
     * reloads, so coming back to the screen shows current data. Before the first load mCallDetails
     * is null and nothing happens.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (isVisible() && visible && mCallDetails != null) {
            mStopMedia = false;
            refreshDetails();
        }
    }

    //Create UI
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read before setUpActionButtons, which uses both flags to decide which buttons to show.
        mCanEditCaller = mPrefs.getBoolean("react_can_edit_caller", false);
        mCanEditRep = mPrefs.getBoolean("react_can_edit_rep", false);

        mView = inflater.inflate(R.layout.fragment_react_details, container, false);

        mLoadingLayout = mView.findViewById(R.id.loading_layout);
        mScrollView = (StickyScrollView) mView.findViewById(R.id.scrollview);

        mTextViewType = (TextView) mView.findViewById(R.id.type);
        mTextViewDate = (TextView) mView.findViewById(R.id.date);
        // The call-id long-press is only wired when the qa string resource is contained in
        // the flavor name.
        if (BuildConfig.FLAVOR.contains(getString(R.string.qa))) {
            mTextViewDate.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (mCallDetails != null) {
                        Crouton.makeText(mActivity, String.valueOf(mCallDetails.mCallId), Style.INFO).show();
                        return true;
                    }
                    return false;

                }
            });
        }
        mTextViewStatus = (TextView)  mView.findViewById(R.id.status);
        mTextViewAccount = (TextView) mView.findViewById(R.id.account);
        mTextViewCampaign = (TextView) mView.findViewById(R.id.campaign);
        // Kept as a local because it is only toggled once below, according to mIsMissed.
        TextView labelRedirect = (TextView)  mView.findViewById(R.id.label_redirect);
        mTextViewRedirect = (TextView)  mView.findViewById(R.id.redirect);
        mLabelRep = (TextView)  mView.findViewById(R.id.label_rep);
        mSpinnerRep = (PopupTextView)  mView.findViewById(R.id.rep);
        mTextRep = (TextView) mView.findViewById(R.id.rep_text);
        mTextCaller = (TextView)  mView.findViewById(R.id.caller);
        mTextViewNumber = (TextView) mView.findViewById(R.id.number);
        mTextViewDnc = (TextView) mView.findViewById(R.id.dnc);
        TextView labelResult = (TextView) mView.findViewById(R.id.label_result);
        mTextViewResult = (TextView) mView.findViewById(R.id.result);

        mFollowUpLoadingLayout = mView.findViewById(R.id.recent_activity_loading_layout);
        mFollowUpLayout = (LinearLayout) mView.findViewById(R.id.recent_activity_layout);
        mTextViewNoFollowUp = (TextView) mView.findViewById(R.id.TextViewNoFollowUp);

        mTextReviewed = (TextView)  mView.findViewById(R.id.label_reviewed);
        mCheckReviewed = (CheckBox)  mView.findViewById(R.id.reviewed);
        mTextAppt = (TextView)  mView.findViewById(R.id.label_appt);
        mCheckAppt = (CheckBox) mView.findViewById(R.id.appt);
        mTextInvalid = (TextView)  mView.findViewById(R.id.label_invalid);
        mCheckInvalid = (CheckBox)  mView.findViewById(R.id.invalid);

        mMediaController = (MyMediaController) mView.findViewById(R.id.media_controller);
        mMediaController.setAnchorView((ViewGroup) mView.findViewById(R.id.relativeLayout1));
        // This fragment acts both as the playing listener and as the player the controller drives.
        mMediaController.setOnPlayingListener(this);
        mMediaController.setMediaPlayer(this);
        mMediaController.setEnabled(true);
        mButtonPlay = (ImageButton) mView.findViewById(R.id.button_play);

        mPullToRefreshLayout = (PullToRefreshLayout) mView.findViewById(R.id.ptr_layout);

        // Any child can start a pull, and onRefreshStarted receives it.
        ActionBarPullToRefresh.from(mActivity)
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        setUpActionButtons();

        // Set here, before the first refreshViews, which runs only after the asynchronous load
        // below finishes.
        mIsMissed = getArguments().getBoolean(EXTRA_IS_MISSED);

        // Missed calls show the redirect and result rows in place of the type line.
        if (mIsMissed) {
            mTextViewType.setVisibility(View.GONE);
            labelRedirect.setVisibility(View.VISIBLE);
            mTextViewRedirect.setVisibility(View.VISIBLE);
            labelResult.setVisibility(View.VISIBLE);
            mTextViewResult.setVisibility(View.VISIBLE);
        } else {
            mTextViewType.setVisibility(View.VISIBLE);
            labelRedirect.setVisibility(View.GONE);
            mTextViewRedirect.setVisibility(View.GONE);
            labelResult.setVisibility(View.GONE);
            mTextViewResult.setVisibility(View.GONE);
        }

        String callId = getArguments().getString("call_id");
        // Starts the asynchronous load; the content stays behind the loading layout until
        // refreshViews reveals it.
        getCallDetails(callId);

        return mView;
    }

    private void setUpActionButtons() {

        // Shared long-press handler that shows the button's content description as a toast at the
        // button's top-left screen position, giving icon-only buttons a tooltip.
        View.OnLongClickListener olcl = new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                int location[] = new int[2];
                v.getLocationOnScreen(location);
                Toast t = Toast.makeText(mActivity, v.getContentDescription(), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.TOP | Gravity.LEFT, location[0], location[1]);
                t.show();
                return true;
            }
        };

        mButtonCall = (ImageButton) mView.findViewById(R.id.call);
        mButtonCall.setOnLongClickListener(olcl);
        mButtonCall.setOnClickListener(new View.OnClickListener() {

            // Each click listener keeps its own last-click time, so the call and notes buttons are
            // debounced separately.
            private long mLastClickTime = 0;

            public void onClick(View v) {
                // prevent double click
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Clicks within one second of the last accepted click are ignored. For example,
                // after a click accepted at 5000 ms, a click at 5600 is dropped (600 < 1000) and
                // one at 6100 is accepted.
                if (elapsedRealtime - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = elapsedRealtime;

                makeClickToCall(false);

            }
        });

        mButtonNotes = (ImageButton) mView.findViewById(R.id.notes);

        // Notes can be added by a user who may edit either the caller or the rep.
        if (mCanEditCaller || mCanEditRep) {
            mButtonNotes.setVisibility(View.VISIBLE);

            mButtonNotes.setOnLongClickListener(olcl);
            mButtonNotes.setOnClickListener(new View.OnClickListener() {

                private long mLastClickTime = 0;

                public void onClick(View v) {
                    // prevent double click
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    if (elapsedRealtime - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = elapsedRealtime;

                    showNotesDialog();

                }
            });
        } else {
            mButtonNotes.setVisibility(View.GONE);
        }

        // Only the initial state; refreshViews shows or hides the call button again once it knows
        // whether the caller id is callable.
        if (!mHasCTC) {
            mButtonCall.setVisibility(View.GONE);
        } else {
            mButtonCall.setVisibility(View.VISIBLE);
        }

        // With no button to show, the whole button bar is hidden.
        if (!mHasCTC && !mCanEditCaller && !mCanEditRep) {
            mView.findViewById(R.id.button_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        refreshDetails();
    }

    @Override
    protected void refreshDetails() {
        mPullToRefreshLayout.setRefreshing(true);
        mInitialLoad = false;
        getCallDetails(mCallDetails.mCallId);
    }

    private void getCallDetails(final String callId) {
        CallTask<ReactItem> detailsTask = new CallTask<ReactItem>() {

            @Override
            protected ReactItem parseSpecificXml(XmlPullParser parser) throws XmlPullParserException, IOException {
                if (parser.getName().equals("GetCallDetailWithRecentActivityResponse")) {

                    parser.require(XmlPullParser.START_TAG, null, "GetCallDetailWithRecentActivityResponse");
                    // The loop ends at the first END_TAG it meets, so each non-matching child must
                    // be consumed whole by XmlHelpers.skip for that tag to be the response's own
                    // closing tag.
                    while (parser.next() != XmlPullParser.END_TAG) {

                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        if (parser.getName().equals("GetCallDetailWithRecentActivityResult")) {
                            return new ReactItem(parser, "GetCallDetailWithRecentActivityResult");
                        } else {
                            XmlHelpers.skip(parser);
                        }
                    }
                } else {
                    XmlHelpers.skip(parser);
                }
                return new ReactItem();

            }

            @Override
            protected void onPostExecute(ReactItem result) {

                // A null result is treated as failure. On the first load there is nothing to show,
                // so the activity (which must implement SuicidalFragmentListener) is told to
                // remove the fragment; on later reloads the old details stay on screen.
                if (result == null) {
                    if (mInitialLoad) {
                        ((SuicidalFragmentListener) mActivity).onFragmentSuicide();
                    }
                    return;
                } else {
                    mCallDetails = result;
                }

                // When the rep may be edited, the agent lists must exist before refreshViews fills
                // the picker, so drawing waits for getAgentsList.
                if (mCanEditRep) {
                    getAgentsList();
                } else {
                    refreshViews();
                }
            }
        };

        String action = "http://services.vendor.example/Call/1/0/GetCallDetailWithRecentActivity";
        String url = getString(R.string.call_webservice_url);
        String header = Web.getSecureSoapHeader(mActivity, "http://services.vendor.example/Call/1/0");

        // Request element carrying the call id and the account id from preferences; the account id
        // is an empty string when that preference is missing.
        String request  = "    <GetCallDetailWithRecentActivity           xmlns=\"http://services.vendor.example/Call/1/0/WSDL\">\n" +
                "      <callId>%s</callId>\n" +
                "      <accountId>%s</accountId>\n" +
                "    </GetCallDetailWithRecentActivity>\n";

        String xmlVal = String.format(request,
                callId,
                mPrefs.getString("react_account_id", ""));

        // The footer closes only soap:Body and soap:Envelope, so the header from
        // Web.getSecureSoapHeader has to open both.
        String footer = "  </soap:Body>\n" +
                "</soap:Envelope>";

        String body = header + xmlVal + footer;

        // The running task is recorded in mWebServiceCalls together with the fragment's other
        // requests.
        mWebServiceCalls.add(detailsTask.execute(mActivity, url, action, body));
    }

    /**
     * Loads the users of the call's account to fill the rep picker, then draws the screen. It
     * needs mCallDetails from getCallDetails for the account id, so it only runs from that
     * request's success path.
     */
    private void getAgentsList() {

        CallTask<ArrayList<Pair<String,String>>> agentsTask = new CallTask<ArrayList<Pair<String,String>>>() {

            @Override
            protected ArrayList<Pair<String, String>> parseSpecificXml(XmlPullParser parser) throws XmlPullParserException, IOException {
                // The pairs are used below with the id in first and the display name in second.
                if (parser.getName().equals("GetUsersByAccountResponse")) {
                    return XmlHelpers.parseGetUsersByAccount(parser);
                } else {
                    XmlHelpers.skip(parser);
                    return new ArrayList<Pair<String, String>> ();
                }

            }

            @Override
            protected void onPostExecute(ArrayList<Pair<String, String>> result) {

                if (result == null) {
                    if (mInitialLoad) {
                        ((SuicidalFragmentListener) mActivity).onFragmentSuicide();
                    }
                    return;
                }

                // Sorts by name with String.compareTo, which is case-sensitive, so "Zoe" sorts
                // before "al".
                Collections.sort(result, new Comparator<Pair<String,String>>() {

                    @Override
                    public int compare(Pair<String, String> o1, Pair<String, String> o2) {
                        return o1.second.compareTo(o2.second);
                    }
                    
                });

                // The lists are rebuilt on every load. For example, the result ("7","Zoe"),
                // ("3","Al") gives names [no agent, Al, Zoe] and ids ["", "3", "7"], so index 2
                // maps Zoe to id 7.
                mAgentNameList = new ArrayList<String>();
                mAgentIdList = new ArrayList<String>();

                mAgentNameList.add(getString(R.string.no_agent));
                mAgentIdList.add("");

                for (Pair<String,String> agent : result) {
                    mAgentNameList.add(agent.second);
                    mAgentIdList.add(agent.first);
                }

                refreshViews();
            }
        };

        String action = "http://services.vendor.example/User/1/0/GetUsersByAccount";
        String url = getString(R.string.user_webservice_url);
        String header = Web.getSecureSoapHeader(getActivity(), "http://services.vendor.example/User/1/0");

        String request  = "    <GetUsersByAccount           xmlns=\"http://services.vendor.example/User/1/0/WSDL\">\n" +
                "      <accountId>%s</accountId>\n" +
                "    </GetUsersByAccount>\n";

        String xmlVal = String.format(request,
                mCallDetails.mAccountId);

        String footer = "  </soap:Body>\n" +
                "</soap:Envelope>";

        String body = header + xmlVal + footer;

        mWebServiceCalls.add(agentsTask.execute(getActivity(), url, action, body));
    }

    /**
     * Draws every field from mCallDetails, which must be a ReactItem. It runs after each load, so
     * each listener it sets replaces the one set on the previous pass.
     */
    private void refreshViews() {

        final ReactItem details = (ReactItem)mCallDetails;

        // Playback needs the react_can_playback preference; when it is missing or false, the media
        // controller is hidden.
        boolean disablePlayback = !mPrefs.getBoolean("react_can_playback", false);

        setPlayButton(details.mAudioURL, disablePlayback);

        if (disablePlayback) {
            mMediaController.setVisibility(View.GONE);
        }

        // Only calls with an audio URL get an icon, and the icon shows whether the recording was
        // already listened to.
        if (!TextUtils.isEmpty(details.mAudioURL)) {
            if (details.mIsListenedTo) {
                mButtonPlay.setImageResource(R.drawable.ic_play_listened_to);
            } else {
                mButtonPlay.setImageResource(R.drawable.ic_play_not_listened_to);
            }
        }

        mTextViewType.setText(details.mServiceTextResId);
        mTextViewDate.setText(details.getFormattedDate());

        String status = getString(details.mStatusTextResId);

        // Missed calls show the plain status, with " - After Hours" added when flagged. Other
        // calls show green text when the status equals the in-progress string; otherwise the text
        // is red and reads status, ", ", the duration string and " mins".
        if (mIsMissed) {
            mTextViewStatus.setTextColor(getResources().getColor(android.R.color.primary_text_light));

            if (details.mIsAfterHours) {
                mTextViewStatus.setText(status + " - After Hours");
            } else {
                mTextViewStatus.setText(status);
            }
        } else {
            if (status.equals(getString(R.string.in_progress))) {
                mTextViewStatus.setText(status);
                mTextViewStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
            } else {
                mTextViewStatus.setText(status + ", " + BaseApplication.getDurationString(details.mDuration) + " mins");
                mTextViewStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
        }

        mTextViewAccount.setText(details.mAccountName);
        // The campaign line is the formatted campaign number, " - " and the name, or just the name
        // when there is no number.
        if (TextUtils.isEmpty(details.mCampaignNum)) {
            mTextViewCampaign.setText(details.mCampaignName);
        } else {
            mTextViewCampaign.setText(BaseApplication.formatPhoneNumber(details.mCampaignNum) + " - " + details.mCampaignName);
        }


        // The redirect is formatted and set only when one exists.
        if (!TextUtils.isEmpty(details.mRedirect)) {
            String formattedNumber = BaseApplication.formatPhoneNumber(details.mRedirect);
            mTextViewRedirect.setText(formattedNumber);
        }

        String callerId = details.mCallerId;

        // Only 10-character caller ids are formatted and callable. Any other length, such as a
        // 7-digit id, is shown raw and sets mCallDisabled on the shared item, which hides the call
        // button below.
        if (callerId.length() != 10) {
            details.mCallDisabled = true;
        } else {
            callerId = BaseApplication.formatPhoneNumber(callerId);
        }

        mTextViewNumber.setText(callerId);

        // The call button and the tappable number both need a callable id and click-to-call
        // enabled.
        if (!details.mCallDisabled && mHasCTC) {
            mButtonCall.setVisibility(View.VISIBLE);

            // Setting the movement method makes the TextView keep its text as a Spannable, which
            // the cast below depends on, and lets the span respond to taps.
            mTextViewNumber.setMovementMethod(LinkMovementMethod.getInstance());

            final Spannable span = (Spannable) mTextViewNumber.getText();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Clearing the selection keeps the tapped number from staying highlighted.
                    Selection.setSelection(span, 0);

                    showClickToCallDialog(mTextViewNumber.getText().toString());
                }
            };

            // The span covers the whole number. It has to be attached after setText above, because
            // new text would replace it.
            span.setSpan(clickableSpan, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            mButtonCall.setVisibility(View.GONE);
        }

        // Caller editing is offered only with permission and never while the call is in progress.
        // The dialog gets the current item and targets this fragment, so its result arrives in
        // onActivityResult under REQUEST_CODE_EDIT_CONTACT.
        if (mCanEditCaller && ((ReactItem)mCallDetails).mStatusTextResId != R.string.in_progress) {
            mTextCaller.setEnabled(true);
            mTextCaller.setOnClickListener(new View.OnClickListener() {

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onClick(View v) {
                    DialogFragment dialog = new EditContactDialog();

                    Bundle args = new Bundle();
                    args.putParcelable("details", details);
                    dialog.setArguments(args);

                    dialog.setTargetFragment(ReactDetailFragment.this, REQUEST_CODE_EDIT_CONTACT);
                    dialog.show(getFragmentManager(), "edit_contact");
                }
            });
        } else {
            // Without edit rights the caller field loses its click handler, padding and
            // background, so it reads as plain text. setBackground needs API 16; older versions
            // use setBackgroundDrawable.
            mTextCaller.setOnClickListener(null);
            mTextCaller.setPadding(0, 0, 0, 0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mTextCaller.setBackground(null);
            } else {
                mTextCaller.setBackgroundDrawable(null);
            }
        }

        mTextCaller.setText(details.mLead.getName());
        mTextViewDnc.setText(details.mLead.mDNC);

        // The result row, shown only for missed calls, reads "called back" in green or "no action"
        // in the plain color.
        mTextViewResult.setText(details.mIsCalledBack ? R.string.called_back : R.string.no_action);
        mTextViewResult.setTextColor(details.mIsCalledBack ? getResources().getColor(android.R.color.holo_green_dark) : getResources().getColor(android.R.color.primary_text_light));

        // Set before the listener below is attached again. A listener from a previous pass may
        // still fire here, but the value equals mIsReviewed, so it does not save.
        mCheckReviewed.setChecked(details.mIsReviewed);

        if (!mIsMissed) {


            // The rep picker appears only with rep permission and outside an in-progress call;
            // that is also the only case in which getAgentsList filled the agent lists.
            if (mCanEditRep && ((ReactItem)mCallDetails).mStatusTextResId != R.string.in_progress) {          
                if (!mAgentNameList.isEmpty()) {
                    // Preselects the name at the index whose id equals mRepId, so an empty rep id
                    // selects the no-agent entry at index 0. When no id matches, setItems is not
                    // called.
                    for (int i = 0; i < mAgentIdList.size(); i++) {
                        if (mAgentIdList.get(i).equals(details.mRepId)) {
                            mSpinnerRep.setItems(
                                    mAgentNameList,
                                    mAgentNameList.get(i),
                                    true
                            );
                            break;
                        }
                    }
                } else {
                    mSpinnerRep.setVisibility(View.GONE);
                }

                // Maps the shown name back to its id through the first equal entry in the name
                // list. It saves only when that id differs from mRepId, so text set to the current
                // rep causes no save.
                mSpinnerRep.setTextWatcher(new TextWatcher() {

                    public void onTextChanged(CharSequence s,
                                              int start, int before,
                                              int count) {}

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        for (int i = 0; i < mAgentNameList.size(); i++) {
                            if (mAgentNameList.get(i).equals(s.toString())) {
                                if (!((ReactItem)mCallDetails).mRepId.equals(mAgentIdList.get(i))) {
                                    ((ReactItem)mCallDetails).mRepId = mAgentIdList.get(i);
                                    saveCallDetails();
                                }
                                break;
                            }
                        }

                    }
                });

                mSpinnerRep.setVisibility(View.VISIBLE);
                mTextRep.setVisibility(View.GONE);

                // The checkboxes are enabled only in the same case as the rep picker.
                mCheckAppt.setEnabled(true);
                mCheckInvalid.setEnabled(true);
                mCheckReviewed.setEnabled(true);

            } else {
                mTextRep.setText(TextUtils.isEmpty(details.mRepName) ? getString(R.string.no_agent) : details.mRepName);
                mSpinnerRep.setVisibility(View.GONE);
                mTextRep.setVisibility(View.VISIBLE);

                mCheckAppt.setEnabled(false);
                mCheckInvalid.setEnabled(false);
                mCheckReviewed.setEnabled(false);

            }

            // For regular calls only the reviewed checkbox is shown; appointment and invalid stay
            // hidden.
            mTextAppt.setVisibility(View.GONE);
            mCheckAppt.setVisibility(View.GONE);
            mTextInvalid.setVisibility(View.GONE);
            mCheckInvalid.setVisibility(View.GONE);
            mTextReviewed.setVisibility(View.VISIBLE);
            mCheckReviewed.setVisibility(View.VISIBLE);

            // Saves only a real change of the reviewed flag; a successful save reloads the
            // details.
            mCheckReviewed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (((ReactItem)mCallDetails).mIsReviewed != isChecked) {
                        ((ReactItem)mCallDetails).mIsReviewed = isChecked;
                        saveCallDetails();
                    }

                }
            });
        } else {
            // Missed calls hide the rep row and every checkbox row, including their labels.
            mSpinnerRep.setVisibility(View.GONE);
            mTextRep.setVisibility(View.GONE);
            mLabelRep.setVisibility(View.GONE);
            mTextAppt.setVisibility(View.GONE);
            mCheckAppt.setVisibility(View.GONE);
            mTextInvalid.setVisibility(View.GONE);
            mCheckInvalid.setVisibility(View.GONE);
            mTextReviewed.setVisibility(View.GONE);
            mCheckReviewed.setVisibility(View.GONE);
        }

        // The content is revealed only now, so it is never shown half-filled.
        mLoadingLayout.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);

        populateRecentActivity();
    }

    /**
     * Rebuilds the recent-activity list from mCallDetails.mRecentActivity on each pass and ends
     * the pull-to-refresh started by refreshDetails.
     */
    private void populateRecentActivity() {
        List<RecentActivityItem> followUps = mCallDetails.mRecentActivity;

        if (followUps.size() == 0) {
            mTextViewNoFollowUp.setVisibility(View.VISIBLE);
        } else {
            mTextViewNoFollowUp.setVisibility(View.GONE);
        }

        // Old rows are removed first, because rows are appended below on every refresh.
        mFollowUpLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < followUps.size(); i++) {
            final RecentActivityItem item = followUps.get(i);

            if (item.mType.equals("Call")) {

                // Inflating with attachToRoot set to true returns the parent itself, so
                // mFollowUpLayout keeps pointing at the same layout and the new row is its last
                // child.
                mFollowUpLayout = (LinearLayout) inflater.inflate(R.layout.row_recent_call_react, mFollowUpLayout, true);
                ViewGroup child = (ViewGroup)mFollowUpLayout.getChildAt(mFollowUpLayout.getChildCount() - 1);

                // A long-press that shows the row's call id is wired only in the qa flavor, as for
                // the date above.
                if (BuildConfig.FLAVOR.contains(getString(R.string.qa))) {
                    child.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {

                            Crouton.makeText(mActivity, item.mCallId, Style.INFO).show();

                            return true;
                        }
                    });
                }

                ImageButton buttonPlay = (ImageButton) child.findViewById(R.id.button_play);

                ProgressBar progressAudio = (ProgressBar) child.findViewById(R.id.progress_audio);

                // Uses the same playback preference as the main play button.
                boolean disablePlayback = !mPrefs.getBoolean("react_can_playback", false);

                addPlayButton(buttonPlay, progressAudio, item.mAudioURL, disablePlayback);

                TextView selectedCall = (TextView) child.findViewById(R.id.selected_call);
                // The row for the call shown on this screen gets a label. On the missed screen the
                // label tells whether the call was missed, after hours or both; otherwise it just
                // marks the selected call.
                if (mCallDetails.mId.equals(item.mCallId)) {
                    if (mIsMissed) {

                        ReactItem react = ((ReactItem)mCallDetails);

                        if (react.mIsMissed && react.mIsAfterHours) {
                            selectedCall.setText(R.string.missed_and_after_hours_call);
                            selectedCall.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                        } else if (react.mIsMissed) {
                            selectedCall.setText(R.string.missed_call);
                            selectedCall.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        } else {
                            selectedCall.setText(R.string.after_hours_call);
                            selectedCall.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                        }

                    } else {
                        selectedCall.setText(R.string.selected_call);

                        selectedCall.setTextColor(getResources().getColor(R.color.brand_light));
                    }

                    selectedCall.setVisibility(View.VISIBLE);
                } else {
                    selectedCall.setVisibility(View.GONE);
                }

                ((TextView)child.findViewById(R.id.date)).setText(item.getFormattedDate());
                ((TextView)child.findViewById(R.id.TextViewCallDescription)).setText(item.mDescription);

                TextView status = (TextView) child.findViewById(R.id.TextViewStatus);

                // A completed call with zero duration is shown as in progress and its duration
                // fields are hidden. Otherwise the status is shown as received, with the duration
                // followed by " mins".
                if ((item.mStatus.equals(getString(R.string.completed))) && (item.mDuration == 0)) {
                    status.setText(R.string.in_progress);
                    status.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

                    child.findViewById(R.id.TextViewLabelDuration).setVisibility(View.GONE);
                    child.findViewById(R.id.TextViewDuration).setVisibility(View.GONE);
                } else {
                    status.setText(item.mStatus);
                    status.setTextColor(getResources().getColor(android.R.color.primary_text_light));
                    ((TextView)child.findViewById(R.id.TextViewDuration)).setText(BaseApplication.getDurationString(item.mDuration) + " " + getString(R.string.mins));
                }

            } else {
                // Any type other than "Call" is drawn as a note row with its date, description and
                // note text.
                mFollowUpLayout = (LinearLayout) inflater.inflate(R.layout.row_recent_note, mFollowUpLayout, true);
                RelativeLayout child = (RelativeLayout)mFollowUpLayout.getChildAt(mFollowUpLayout.getChildCount() - 1);

                ((TextView)child.findViewById(R.id.date)).setText(item.getFormattedDate());
                ((TextView)child.findViewById(R.id.TextViewNotesDescription)).setText(item.mDescription);
                ((TextView)child.findViewById(R.id.TextViewNotes)).setText(item.mNotes);
            }
            // Separators go only between rows, so n items get n-1 separators.
            if (i != followUps.size() - 1) {
                inflater.inflate(R.layout.list_separator, mFollowUpLayout, true);
            }
        }
        mFollowUpLoadingLayout.setVisibility(View.GONE);
        mFollowUpLayout.setVisibility(View.VISIBLE);

        // Ends the pull indicator started by refreshDetails; the first load also reaches this
        // call.
        mPullToRefreshLayout.setRefreshComplete();
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // Handles results from the two dialogs this fragment targets; any other request code goes
        // to the base class.
        switch (requestCode) {
            case REQUEST_CODE_ADD_NOTES:
                if (resultCode == Activity.RESULT_OK) {
                    addNote(data.getStringExtra("notes"));
                }
                break;
            case REQUEST_CODE_EDIT_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    // The edited item returned by the dialog replaces the current one, and the
                    // details are then reloaded from the server.
                    mCallDetails = data.getParcelableExtra("details");

                    Crouton.makeText(mActivity, "Saved", Style.CONFIRM).show();

                    refreshDetails();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The dialog sends the entered text back through onActivityResult under
     * REQUEST_CODE_ADD_NOTES.
     */
    private void showNotesDialog() {
        DialogFragment dialog = new AddNotesDialog();
        dialog.setTargetFragment(this, REQUEST_CODE_ADD_NOTES);
        dialog.show(getFragmentManager(), "add_notes");
    }

    private void addNote(String notes) {
        addJournalNote(notes);
    }

    private void addJournalNote(String notes) {
        // Posts a note for the current call. The reply's content is skipped, and any non-null
        // result counts as success: it shows "Note Added" and reloads so the note appears in
        // recent activity. On failure nothing is shown.
        CallTask<Boolean> saveTask = new CallTask<Boolean>() {

            @Override
            protected Boolean parseSpecificXml(XmlPullParser parser) throws XmlPullParserException, IOException {
                XmlHelpers.skip(parser);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (result == null) {
                    return;
                } else {

                    Crouton.makeText(mActivity, "Note Added", Style.CONFIRM).show();

                    refreshDetails();
                }
            }
        };

        String action = "http://services.vendor.example/Call/1/0/AddJournalNote";
        String url = getString(R.string.call_webservice_url);
        String header = Web.getSecureSoapHeader(mActivity, "http://services.vendor.example/Call/1/0");

        String request  = "    <AddJournalNote           xmlns=\"http://services.vendor.example/Call/1/0/WSDL\">\n" +
                "      <callId>%s</callId>\n" +
                "      <note>%s</note>\n" +
                "    </AddJournalNote>\n";

        // the note is user text, so escape it for the XML body
        String xmlVal = String.format(request,
                mCallDetails.mCallId,
                notes != null ? TextUtils.htmlEncode(notes) : null);

        String footer = "  </soap:Body>\n" +
                "</soap:Envelope>";

        String body = header + xmlVal + footer;

        mWebServiceCalls.add(saveTask.execute(mActivity, url, action, body));
    }

    /**
     * Package-private so the checkbox listener classes in this package can call it. Sends the
     * account id and the item's XML from getXML; on success it shows "Saved" and reloads,
     * redrawing the screen from the stored values.
     */
    final void saveCallDetails() {
        CallTask<Boolean> saveTask = new CallTask<Boolean>() {

            @Override
            protected Boolean parseSpecificXml(XmlPullParser parser) throws XmlPullParserException, IOException {
                XmlHelpers.skip(parser);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (result == null) {
                    return;
                } else {

                    Crouton.makeText(mActivity, "Saved", Style.CONFIRM).show();

                    refreshDetails();
                }
            }
        };

        String action = "http://services.vendor.example/Call/1/0/SaveCallDetailMinimal";
        String url = getString(R.string.call_webservice_url);
        String header = Web.getSecureSoapHeader(mActivity, "http://services.vendor.example/Call/1/0");

        String request  = "<SaveCallDetailMinimal xmlns=\"http://services.vendor.example/Call/1/0/WSDL\">" +
                "   <accountId>%s</accountId>" +
                "   %s" +
                "</SaveCallDetailMinimal>";

        // Reads the item at call time, so the request includes the change the caller just made to
        // mCallDetails.
        ReactItem details = (ReactItem)mCallDetails;

        String xmlVal = String.format(request,
                mPrefs.getString("react_account_id", ""),
                details.getXML());

        String footer = "  </soap:Body>\n" +
                "</soap:Envelope>";

        String body = header + xmlVal + footer;

        mWebServiceCalls.add(saveTask.execute(mActivity, url, action, body));
    }
}
