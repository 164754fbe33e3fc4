/*
 * Shows the call filter and missed-call filter settings screens. It first refreshes the current
 * account's group list from a SOAP search service and caches it in shared preferences, then builds
 * the preference fragment. onCreate sets the static preference handle, the progress dialog and the
 * task list; refreshSettings runs a CallTask whose completion calls showSettings to attach
 * FilterPreferenceFragment. The fragment reads the static preferences and binds one shared change
 * listener, which keeps at least one option per filter group checked, maps a chosen group name
 * back to its id and reports changes through the activity result. Choosing another account runs
 * saveAccount, which chains a group search and, when needed, an account lookup before sending
 * missed-call notification settings through registerForMissed.
 */
package com.alneno.callbright.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.dialog.SearchListPreference;
import com.alneno.callbright.helper.CallTask;
import com.alneno.callbright.helper.WebServiceCall;
import com.alneno.callbright.helper.XmlHelpers;
import com.alneno.callbright.model.GetAccountInformationItem;
import com.alneno.callbright.model.SearchGroupItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The starting intent's EXTRA_MISSED and EXTRA_ACCOUNT_ONLY extras choose which screen the
 * fragment builds. The result becomes RESULT_OK once a filter change is accepted or the account
 * changes.
 */
public class FiltersActivity extends PreferenceActivity
{
    /**
     * Request code for ReactAccountActivity, matched again in the fragment's onActivityResult.
     */
    public static final int REQUEST_CODE_ACCOUNT = 1;
    public static final String EXTRA_MISSED = "missed";
    public static final String EXTRA_ACCOUNT_ONLY = "accountOnly";
    /**
     * Static so the fragment and the nested task callbacks can reach it. Each onCreate replaces it
     * with a dialog whose owner is the new activity.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Set in onCreate before the fragment can be created; every listener and task reads and writes
     * filter state through it.
     */
    private static SharedPreferences mPrefs;
    /**
     * Held statically, like the account row below, so saveAccount's callbacks can update the group
     * entries and summaries after the fragment's onCreate has returned.
     */
    private static SearchListPreference mGroupPreference;
    private static Preference mPrefCompleted;
    private static Preference mAccountPreference;
    /**
     * Every CallTask started from this screen, so onDestroy can cancel them. The fragment adds its
     * own tasks through the activity.
     */
    private List<CallTask> mWebServiceCalls;

    /**
     * Installs a change listener on the preference. The listener keeps at
     * least one option of each filter group checked, stores the selected
     * group, updates the summary of other preferences to their new value and
     * marks the activity result as changed.
     */
    private static void bindPreferenceSummaryToValue(final Activity activity,
                                                     Preference preference)
    {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(new Preference
                .OnPreferenceChangeListener()
        {
            // Called before the new value is saved, so mPrefs still holds the old values.
            // Returning false rejects the change and leaves the checkbox as it was.
            @Override
            public boolean onPreferenceChange(Preference preference, Object
                    value)
            {
                // The four react_get options form one group. A change is refused only when it
                // unchecks the one option that is still checked.
                if (preference.getKey().equals("react_get_inbound") ||
                        preference.getKey().equals("react_get_clickable") ||
                        preference.getKey().equals("react_get_outbound") ||
                        preference.getKey().equals("react_get_click_to_call"))
                {
                    boolean inbound = mPrefs.getBoolean("react_get_inbound",
                            false);
                    boolean clickable = mPrefs.getBoolean
                            ("react_get_clickable", false);
                    boolean outbound = mPrefs.getBoolean("react_get_outbound",
                            false);
                    boolean clickToCall = mPrefs.getBoolean
                            ("react_get_click_to_call", false);
                    // Example: only click_to_call is checked and the user unchecks it. The other
                    // three read false and value is false, so the change is refused and
                    // click_to_call stays on.
                    if (!inbound && !clickable && !outbound && preference.getKey()
                            .equals("react_get_click_to_call") && !((Boolean) value))
                    {
                        return false;
                    }
                    if (!inbound && !outbound && !clickToCall && preference.getKey()
                            .equals("react_get_clickable") && !((Boolean) value))
                    {
                        return false;
                    }
                    if (!inbound && !clickable && !clickToCall && preference.getKey()
                            .equals("react_get_outbound") && !((Boolean) value))
                    {
                        return false;
                    }
                    if (!clickable && !outbound && !clickToCall && preference.getKey()
                            .equals("react_get_inbound") && !((Boolean) value))
                    {
                        return false;
                    }
                }
                else if (preference.getKey().equals("missed_get_abandoned") ||
                        preference.getKey().equals("missed_get_busy") ||
                        preference.getKey().equals("missed_get_completed") ||
                        preference.getKey().equals("missed_get_no_answer"))
                {
                    // Same rule for the four missed-call status options: each block checks whether
                    // the three other options are all off, and if so refuses unchecking the
                    // remaining one.
                    if (!mPrefs.getBoolean("missed_get_abandoned", false) &&
                            !mPrefs.getBoolean("missed_get_busy", false) &&
                            !mPrefs.getBoolean("missed_get_completed", false))
                    {
                        if (preference.getKey().equals("missed_get_no_answer"))
                        {
                            if (!((Boolean) value)) return false;
                        }
                    }
                    if (!mPrefs.getBoolean("missed_get_abandoned", false) &&
                            !mPrefs.getBoolean("missed_get_busy", false) &&
                            !mPrefs.getBoolean("missed_get_no_answer", false))
                    {
                        if (preference.getKey().equals("missed_get_completed"))
                        {
                            if (!((Boolean) value)) return false;
                        }
                    }
                    if (!mPrefs.getBoolean("missed_get_abandoned", false) &&
                            !mPrefs.getBoolean("missed_get_completed", false) &&
                            !mPrefs.getBoolean("missed_get_no_answer", false))
                    {
                        if (preference.getKey().equals("missed_get_busy"))
                        {
                            if (!((Boolean) value)) return false;
                        }
                    }
                    if (!mPrefs.getBoolean("missed_get_busy", false) &&
                            !mPrefs.getBoolean("missed_get_completed", false) &&
                            !mPrefs.getBoolean("missed_get_no_answer", false))
                    {
                        if (preference.getKey().equals("missed_get_abandoned"))
                        {
                            if (!((Boolean) value)) return false;
                        }
                    }
                }
                else if (preference.getKey().equals("missed_get_called_back") ||
                        preference.getKey().equals("missed_get_no_action"))
                {
                    // Called back and no action form a pair; neither may be unchecked while the
                    // other is off.
                    if (!mPrefs.getBoolean("missed_get_called_back", false))
                    {
                        if (preference.getKey().equals("missed_get_no_action"))
                        {
                            if (!((Boolean) value)) return false;
                        }
                    }
                    if (!mPrefs.getBoolean("missed_get_no_action", false))
                    {
                        if (preference.getKey().equals("missed_get_called_back"))
                        {
                            if (!((Boolean) value)) return false;
                        }
                    }
                }
                else if (preference.getKey().equals("react_group_name"))
                {
                    // The list's values are group names, so the id is recovered from the cached
                    // id|name strings. Example: choosing Sales with a stored entry 12|Sales stores
                    // id 12. A name with no match leaves the id empty, which registerForMissed
                    // sends as group 0. With duplicate names, the first match in set order wins.
                    Set<String> groupSet = mPrefs.getStringSet("react_group_list",
                            new HashSet<String>());
                    String groupId = "";
                    for (String group : groupSet)
                    {
                        String[] idName = group.split("\\|");
                        if (idName[1].equals(value))
                        {
                            groupId = idName[0];
                            break;
                        }
                    }

                    // Committed before registerForMissed, which reads react_group_id back from
                    // preferences rather than taking it as an argument.
                    mPrefs.edit()
                            .putString("react_group_id", groupId)
                            .commit();

                    // Clears the missed-call notification and sends the settings with the newly
                    // chosen group.
                    registerForMissed(activity);

                    // Set the summary to reflect the new value.
                    preference.setSummary(value.toString());
                }
                else if (!(value instanceof Boolean))
                {
                    // Set the summary to reflect the new value. A checkbox keeps its own.
                    preference.setSummary(value.toString());
                }

                // Set the result of Activity so that the caller knows a
                // preference has changed.
                activity.setResult(Activity.RESULT_OK);

                // Any change that reaches here is accepted. This includes missed_get_missed and
                // missed_get_after_hours, which match none of the branches above and so only set
                // the result.
                return true;
            }
        });
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // Screenshots are taken only when the qa string resource occurs within the flavor name.
        // Otherwise false is returned so the long press gets its normal handling.
        if (BuildConfig.FLAVOR.contains(getString(R.string.qa)))
        {
            BaseApplication.takeScreenshot(this,
                    this.findViewById(android.R.id.content));
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Used for global preference access. Set before super.onCreate, which may restore the
        // fragment from saved state, and the fragment's onCreate reads it.
        mPrefs = BaseApplication.getInstance().getPrefs();

        super.onCreate(savedInstanceState);

        // Created before refreshSettings, which adds its task to this list.
        mWebServiceCalls = new ArrayList<CallTask>();

        // Replaces the static dialog, so callbacks of tasks started earlier now show and dismiss
        // this activity's dialog.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading_settings));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the spinner, for example with Back, closes the screen instead of leaving it
        // empty while the groups load.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                FiltersActivity.this.finish();
            }
        });

        // The preference fragment is attached only after this request ends, whether or not it
        // succeeds.
        refreshSettings();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops pending requests so their callbacks do not touch preferences, views or the dialog
        // after the screen is gone.
        for (CallTask task : mWebServiceCalls)
        {
            task.cancel(true);
        }

        // The dialog is static; a newer screen's own is left open.
        if (mProgressDialog.getOwnerActivity() == this)
        {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Fetches the group list for the stored account. It caches the list as react_group_list, made
     * of id|name pairs, and as react_group_entries, made of names only, then shows the
     * preferences.
     */
    private void refreshSettings()
    {
        CallTask task = new CallTask<ArrayList<SearchGroupItem>>
                ()
        {
            @Override
            protected void onPreExecute()
            {
                // The check avoids a second show when the dialog is already visible.
                if (!mProgressDialog.isShowing())
                {
                    mProgressDialog.show();
                }
            }

            @Override
            protected ArrayList<SearchGroupItem> parseSpecificXml(
                    XmlPullParser parser) throws XmlPullParserException,
                    IOException
            {
                // Only the SearchGroupsByPageResponse element is parsed; any other element is
                // skipped and yields an empty list.
                if (parser.getName().equals("SearchGroupsByPageResponse"))
                {
                    return XmlHelpers.parseSearchGroups(parser);
                }

                XmlHelpers.skip(parser);
                return new ArrayList<SearchGroupItem>();
            }

            @Override
            protected void onPostExecute(ArrayList<SearchGroupItem> result)
            {
                // A null result still shows the settings, built from whatever groups were cached
                // earlier.
                if (result == null)
                {
                    showSettings();
                    return;
                }

                Set<String> groupIdNames = new HashSet<String>();
                Set<String> groupNames = new HashSet<String>();
                for (SearchGroupItem group : result)
                {
                    // Example: id 12 and name Sales give the entry 12|Sales, which the change
                    // listener later splits on the pipe.
                    groupIdNames.add(group.mGroupId + "|" + group.mGroupName);
                    groupNames.add(group.mGroupName);

                    // Refreshes the stored name of the selected group in case the service now
                    // reports a different name for the same id.
                    if (mPrefs.getString("react_group_id", "").equals(group.mGroupId))
                    {
                        mPrefs.edit()
                                .putString("react_group_name", group.mGroupName)
                                .commit();
                    }
                }

                // Both sets replace the cached ones, so groups no longer returned drop out of the
                // list.
                mPrefs.edit()
                        .putStringSet("react_group_list", groupIdNames)
                        .putStringSet("react_group_entries", groupNames)
                        .commit();

                showSettings();
            }
        };

        mWebServiceCalls.add(task);

        // Arguments are the context, the search service URL, the operation's action URI and the
        // request envelope. The header text opens the envelope and body, which are closed at the
        // end. The account number comes from react_account_id and is empty when none is stored.
        task.execute(this, getString(R.string.search_webservice_url),
                "http://services.phonelog.example/Search/1/0/SearchGroupsByPage",
                Web.getSecureSoapHeader(this, "http://services.phonelog" +
                        ".example/Search/1/0") + String.format("    <SearchGroupsByPage           xmlns=\"http://services" +
                        ".phonelog.example/Search/1/0/WSDL\">\n" +
                        "      <accountNumber>%s</accountNumber>\n" +
                        "      <pageNumber>1</pageNumber>\n" +
                        "      <pageSize>0</pageSize>\n" +
                        "    </SearchGroupsByPage>\n", mPrefs.getString("react_account_id", "")) + "  </soap:Body>\n" +
                "</soap:Envelope>");
    }

    private void showSettings()
    {
        // A new fragment is built each time. The intent's extras are copied into its arguments,
        // which the framework hands back when it recreates the fragment.
        PreferenceFragment fragment = new FilterPreferenceFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_MISSED, getIntent().getBooleanExtra(EXTRA_MISSED, false));
        args.putBoolean(EXTRA_ACCOUNT_ONLY, getIntent().getBooleanExtra(EXTRA_ACCOUNT_ONLY, false));
        fragment.setArguments(args);

        // commitAllowingStateLoss lets this run from a network callback that can arrive after the
        // activity has saved its state, where a plain commit throws.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss();

        // Hides the loading spinner once the screen has content.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Clears the missed-call notification, then sends the current notification flags, account and
     * group to the SaveMissedCallNotificationSettings operation as name and value pairs. The reply
     * is ignored. Each flag counts as true when it has never been stored.
     */
    private static void registerForMissed(Context context)
    {
        // Cancel the current notification.
        NotificationManager mgr =
                (NotificationManager) context.getSystemService(Context
                        .NOTIFICATION_SERVICE);
        mgr.cancel(BaseApplication.NotificationType.MISSED_CALL);

        // Read after the caller has committed any new group. An empty id is sent as 0 rather than
        // as an empty string.
        String groupId = mPrefs.getString("react_group_id", "");
        new WebServiceCall()
        {
            @Override
            protected void onPostExecute(SoapObject result)
            {}
        }.execute(context, "SaveMissedCallNotificationSettings",
                "pushMissed", mPrefs.getBoolean("missed_get_missed_notif", true),
                "pushAfterHours", mPrefs.getBoolean("missed_get_after_hours_notif", true),
                "pushAbandoned", mPrefs.getBoolean("missed_get_abandoned_notif", true),
                "pushBusy", mPrefs.getBoolean("missed_get_busy_notif", true),
                "pushCompleted", mPrefs.getBoolean("missed_get_completed_notif", true),
                "pushNoAnswer", mPrefs.getBoolean("missed_get_no_answer_notif", true),
                "reactAccount", mPrefs.getString("react_account_id", ""),
                "reactGroup", TextUtils.isEmpty(groupId) ? 0 : groupId);
    }

    /**
     * Shows the call filter or missed call filter preferences.
     */
    public static class FilterPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Arguments come from showSettings; a restored fragment gets the same ones back.
            boolean missed = getArguments().getBoolean(EXTRA_MISSED);
            boolean accountOnly = getArguments().getBoolean(EXTRA_ACCOUNT_ONLY);
            if (missed)
            {
                // The missed-call resource holds the rows removed or bound below, as well as the
                // account and group rows looked up at the end.
                addPreferencesFromResource(R.xml.pref_filters_missed);
                PreferenceScreen screen = (PreferenceScreen) findPreference("screen");
                if (accountOnly)
                {
                    // In account-only mode the missed-call category, status and result rows are
                    // dropped, and no checkbox listener is bound.
                    screen.removePreference(findPreference("missed_category"));
                    screen.removePreference(findPreference("missed_call_status"));
                    screen.removePreference(findPreference("missed_result"));
                }
                else
                {
                    PreferenceCategory prefMissedStatus = (PreferenceCategory) findPreference("missed_call_status");
                    mPrefCompleted = findPreference("missed_get_completed");
                    // The completed option is enabled only if after-hours calls were selected when
                    // the screen was built.
                    mPrefCompleted.setEnabled(mPrefs.getBoolean("missed_get_after_hours", false));

                    // Every checkbox bound here shares the one listener, which holds the
                    // at-least-one rules and sets the result.
                    bindPreferenceSummaryToValue(getActivity(), findPreference("missed_get_missed"));
                    bindPreferenceSummaryToValue(getActivity(), findPreference("missed_get_after_hours"));
                    bindPreferenceSummaryToValue(getActivity(), mPrefCompleted);
                    bindPreferenceSummaryToValue(getActivity(), findPreference("missed_get_abandoned"));
                    bindPreferenceSummaryToValue(getActivity(), findPreference("missed_get_busy"));
                    bindPreferenceSummaryToValue(getActivity(), findPreference("missed_get_no_answer"));
                    bindPreferenceSummaryToValue(getActivity(), findPreference("missed_get_called_back"));
                    bindPreferenceSummaryToValue(getActivity(), findPreference("missed_get_no_action"));
                }
            }
            else
            {
                // Regular call filter screen; only the four react_get options get the listener
                // with their at-least-one rule.
                addPreferencesFromResource(R.xml.pref_filters);

                bindPreferenceSummaryToValue(getActivity(), findPreference("react_get_inbound"));
                bindPreferenceSummaryToValue(getActivity(), findPreference("react_get_clickable"));
                bindPreferenceSummaryToValue(getActivity(), findPreference("react_get_outbound"));
                bindPreferenceSummaryToValue(getActivity(), findPreference("react_get_click_to_call"));
            }

            // Both resources contain the account row, which shows the stored account name.
            mAccountPreference = findPreference("react_account");
            mAccountPreference.setSummary(mPrefs.getString("react_account_name", ""));

            // Choosing another account is allowed for enterprise users, users with more than one
            // account, users who can view all or child accounts, and users who can view reseller
            // accounts while not being a reseller account themselves. Otherwise the row is
            // disabled.
            if (mPrefs.getBoolean("is_enterprise", false) ||
                    mPrefs.getInt("react_number_of_accounts", 0) > 1 ||
                    mPrefs.getBoolean("react_can_view_all_accounts", false) ||
                    mPrefs.getBoolean("react_can_view_child_accounts", false) ||
                    (mPrefs.getBoolean("react_can_view_reseller_accounts", false) && !mPrefs.getBoolean
                            ("react_is_reseller_account", false)))
            {
                mAccountPreference.setEnabled(true);
                mAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        Intent accountIntent = new Intent(getActivity(), ReactAccountActivity.class);
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult.
                        startActivityForResult(accountIntent, REQUEST_CODE_ACCOUNT);
                        return true;
                    }
                });
            }
            else
            {
                mAccountPreference.setEnabled(false);
            }

            mGroupPreference = (SearchListPreference) findPreference("react_group_name");
            // Entries and values are both group names, so the stored react_group_name is a name
            // and the listener maps it back to an id. Equal names collapse into one entry because
            // of the set.
            Set<String> groups = mPrefs.getStringSet("react_group_entries", new HashSet<String>());
            CharSequence[] groupOptions = groups.toArray(new CharSequence[groups.size()]);
            mGroupPreference.setEntries(groupOptions);
            mGroupPreference.setEntryValues(groupOptions);

            // Bound so a new choice stores the group id and sends the missed-call settings.
            bindPreferenceSummaryToValue(getActivity(), mGroupPreference);
            // Set after binding, because binding only updates the summary on later changes.
            mGroupPreference.setSummary(mPrefs.getString("react_group_name", ""));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Any other result, including a cancelled account picker, goes to the default
            // handling.
            if (requestCode == REQUEST_CODE_ACCOUNT && resultCode == Activity.RESULT_OK)
            {
                // Set the Activity's result to indicate that the React account
                // filter has been changed.
                getActivity().setResult(Activity.RESULT_OK);

                // The picker returns the chosen account in the accountId and accountName extras.
                String accountId = data.getStringExtra("accountId");
                String accountName = data.getStringExtra("accountName");
                // The new account is stored only once its group list has been fetched.
                saveAccount(accountId, accountName);
            }
            else
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Fetches the chosen account's groups, then stores the account, its groups and a group
         * choice. The default account restores the stored default group; any other account needs a
         * second request for its default group. The missed-call settings are sent last.
         */
        private void saveAccount(final String accountId, final String accountName)
        {
            CallTask task = new CallTask<ArrayList<SearchGroupItem>>
                    ()
            {
                @Override
                protected void onPreExecute()
                {
                    // Reuses the activity's static dialog with a saving message.
                    mProgressDialog.setMessage(getString(R.string.saving));
                    mProgressDialog.show();
                }

                @Override
                protected ArrayList<SearchGroupItem> parseSpecificXml(
                        XmlPullParser parser) throws IOException,
                        XmlPullParserException
                {
                    if (parser.getName().equals("SearchGroupsByPageResponse"))
                    {
                        return XmlHelpers.parseSearchGroups(parser);
                    }

                    XmlHelpers.skip(parser);
                    return new ArrayList<SearchGroupItem>();
                }

                @Override
                protected void onPostExecute(ArrayList<SearchGroupItem> result)
                {
                    // If the group search fails, nothing is saved and the previous account stays
                    // selected.
                    if (result == null)
                    {
                        mProgressDialog.dismiss();
                        return;
                    }

                    final Set<String> groupIdNames = new HashSet<String>();
                    Set<String> groupNames = new HashSet<String>();
                    for (SearchGroupItem group : result)
                    {
                        groupIdNames.add(group.mGroupId + "|" + group.mGroupName);
                        groupNames.add(group.mGroupName);
                    }

                    // Names for the list preference, taken from the set, so duplicate names are
                    // already gone.
                    String[] groupOptions = groupNames.toArray(new String[groupNames.size()]);

                    mPrefs.edit()
                            .putString("react_account_id", accountId)
                            .putString("react_account_name", accountName)
                            .putStringSet("react_group_list", groupIdNames)
                            .putStringSet("react_group_entries", groupNames)
                            // The old account's group is not one of the new account's; no group
                            // (all groups) until the new account's group is known below.
                            .putString("react_group_id", "")
                            .putString("react_group_name", "")
                            .commit();

                    // The group list now holds the new account's groups and shows no selection
                    // until a group is known.
                    mGroupPreference.setEntries(groupOptions);
                    mGroupPreference.setEntryValues(groupOptions);
                    mAccountPreference.setSummary(accountName);
                    mGroupPreference.setSummary("");

                    // For the user's default account, the stored default group is restored without
                    // asking the service. Its name comes from the fetched list when the id is
                    // found there; otherwise the stored default name is used.
                    if (accountId.equals(mPrefs.getString("react_default_account_id", "")))
                    {
                        String groupId = mPrefs.getString("react_default_group_id", "");
                        String groupName = mPrefs.getString("react_default_group_name", "");

                        for (SearchGroupItem resultGroup : result)
                        {
                            if (resultGroup.mGroupId.equals(groupId))
                            {
                                groupName = resultGroup.mGroupName;
                                break;
                            }
                        }

                        mPrefs.edit().putString("react_group_id", groupId)
                                .putString("react_group_name", groupName)
                                .commit();

                        // Sent after the group is committed, because registerForMissed reads it
                        // from preferences.
                        registerForMissed(getActivity());
                        mGroupPreference.setSummary(groupName);

                        mProgressDialog.dismiss();
                    }
                    else
                    {
                        // Other accounts need a second call to learn their default group; the
                        // dialog stays up until it finishes.
                        CallTask task = new CallTask<GetAccountInformationItem>
                                ()
                        {
                            @Override
                            protected GetAccountInformationItem
                            parseSpecificXml(XmlPullParser parser)
                                    throws XmlPullParserException,
                                    IOException
                            {
                                // Only the GetAccountInformationResponse element is parsed;
                                // anything else is skipped and gives an empty item.
                                if (parser.getName().equals
                                        ("GetAccountInformationResponse"))
                                {
                                    return new GetAccountInformationItem
                                            (parser);
                                }

                                XmlHelpers.skip(parser);
                                return new GetAccountInformationItem();
                            }

                            @Override
                            protected void
                            onPostExecute(GetAccountInformationItem result)
                            {
                                // If the lookup fails, the settings are sent with the cleared
                                // group, which goes out as 0.
                                if (result == null)
                                {
                                    registerForMissed(getActivity());
                                    mProgressDialog.dismiss();
                                    return;
                                }

                                // The pipe is escaped because split takes a regular expression. If
                                // the default group id is not in the fetched list, no group is
                                // stored. Either way the settings are sent for the new account.
                                for (String group : groupIdNames)
                                {
                                    String[] accountGroup = group.split("\\|");
                                    // Example: a default group id of 7 matching the entry
                                    // 7|Support stores id 7 and the name Support.
                                    if (accountGroup[0].equals(result.mDefaultGroupId))
                                    {
                                        mPrefs.edit()
                                                .putString("react_group_id", accountGroup[0])
                                                .putString("react_group_name", accountGroup[1])
                                                .commit();

                                        mGroupPreference.setSummary(accountGroup[1]);
                                        break;
                                    }
                                }

                                registerForMissed(getActivity());
                                mProgressDialog.dismiss();
                            }
                        };

                        ((FiltersActivity) getActivity()).mWebServiceCalls.add(task);
                        // Tracked in the activity's list so onDestroy cancels it. The account id
                        // goes into the request envelope.
                        task.execute(getActivity(), getActivity().getString
                                        (R.string.account_webservice_url),
                                "http://services.phonelog" +
                                        ".example/Account/1/0/GetAccountInformation",
                                Web.getSecureSoapHeader(getActivity(),
                                        "http://services.phonelog.example/Account/1/0")
                                        + String.format("    <GetAccountInformation           xmlns=\"http://" +
                                        "services" +
                                        ".phonelog.example/Account/1/0/WSDL\">\n" +
                                        "      <accountId>%s</accountId>\n" +
                                        "    </GetAccountInformation>\n", accountId)
                                        + "  </soap:Body>\n" +
                                        "</soap:Envelope>");
                    }
                }
            };

            ((FiltersActivity) getActivity()).mWebServiceCalls.add(task);
            // The same search request as refreshSettings, but for the chosen account id instead of
            // the stored one.
            task.execute(getActivity(), getActivity().getString
                    (R.string.search_webservice_url),
                    "http://services.phonelog" +
                            ".example/Search/1/0/SearchGroupsByPage",
                    Web.getSecureSoapHeader(getActivity(), "http://services" +
                            ".phonelog.example/Search/1/0")
                            + String.format("    <SearchGroupsByPage           xmlns=\"http://services" +
                            ".phonelog.example/Search/1/0/WSDL\">\n" +
                            "      <accountNumber>%s</accountNumber>\n" +
                            "      <pageNumber>1</pageNumber>\n" +
                            "      <pageSize>0</pageSize>\n" +
                            "    </SearchGroupsByPage>\n", accountId) + "  </soap:Body>\n" +
                    "</soap:Envelope>");
        }
    }
}
