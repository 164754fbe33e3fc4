/*
 * Lets the user pick one account from a filterable single-choice list and makes it the active
 * account on the server. The account names come from the arguments. OK acts only once a name is
 * chosen: it looks up that name's ID in the stored account_list and calls ChangeAccount. On
 * success it saves the account, clears three notifications and, for the manager role, reloads and
 * stores the rescue types through GetRescueTypeList. doneSelecting then reports success, while
 * Cancel or back reports a cancel. Each report goes to the target fragment if one is set,
 * otherwise to the host activity as OnAccountSelectedListener.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.adapter.SelectAccountAdapter;
import com.alneno.callbright.helper.WebServiceCall;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

public class RescueAccountDialog extends DialogFragment {

    public static final String EXTRA_ACCOUNT_LIST = "accounts";
    public static final String EXTRA_FORCE_SELECTION = "forceSelection";
    public static final String EXTRA_SELECTED_ACCOUNT = "selected";

    private SharedPreferences mPrefs;
    private ProgressDialog mProgressDialog;
    private ListView mListView;

    /**
     * Name of the chosen account. Null or empty means nothing is chosen, and OK clicks are then
     * ignored.
     */
    private String mSelected;
    private ArrayAdapter<String> mAdapter;
    private boolean mForceSelection;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPrefs = BaseApplication.getInstance().getPrefs();

        // Created once here and shown on OK. Each outcome of saveRescueAccount dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.saving));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot close it while a web call is running.
        mProgressDialog.setCancelable(false);

        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_rescue_account, null);
        mListView = (ListView) content.findViewById(R.id.ListAccounts);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Bundle args = getArguments();
        String[] accounts = args.getStringArray(EXTRA_ACCOUNT_LIST);
        String selectedAccount = args.getString(EXTRA_SELECTED_ACCOUNT);
        mForceSelection = args.getBoolean(EXTRA_FORCE_SELECTION);

        mAdapter = new SelectAccountAdapter(getActivity(), R.layout.select_dialog_singlechoice, accounts);
        mListView.setAdapter(mAdapter);

        // getPosition returns -1 when the preselected name is absent or null. In that case nothing
        // is checked and mSelected stays null.
        int position = mAdapter.getPosition(selectedAccount);
        if (position != -1) {
            mListView.setItemChecked(position, true);
            mSelected = selectedAccount;
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the name from the adapter, which reflects any active filter, and enables
                // OK.
                mSelected = mListView.getItemAtPosition(position).toString();
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        EditText editSearch = (EditText) content.findViewById(R.id.EditSearch);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering shifts row positions, so an old checked position could mark a
                // different account. The choice is cleared and OK is disabled until a new pick.
                mSelected = "";
                mListView.clearChoices();
                mAdapter.getFilter().filter(s);
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        // Both buttons get null listeners here; the real handlers are attached in onStart once the
        // buttons exist.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_rescue_account)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Button listeners are set after super.onStart has shown the dialog. Replacing them
        // directly stops AlertDialog from closing on click, so the dialog stays up during the
        // save.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards the case where OK is still enabled but no account is checked, such as
                    // opening with no preselection.
                    if (!TextUtils.isEmpty(mSelected)) {
                        positive.setEnabled(false);
                        mProgressDialog.show();
                        saveRescueAccount();
                    }
                }
            });

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a target fragment the host activity must implement
                    // OnAccountSelectedListener, or this cast throws.
                    Fragment fragment = getTargetFragment();
                    if (fragment != null) {
                        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    } else {
                        ((OnAccountSelectedListener) getActivity()).onAccountSelected(mForceSelection);
                    }
                    // dismiss does not trigger onCancel, so the listener receives only the single
                    // call above.
                    RescueAccountDialog.this.dismiss();
                }
            });
        }
    }

    private void saveRescueAccount() {
        // Entries are stored as "id|name". The last entry containing the chosen name sets the ID,
        // and with no match the ID stays empty. Example: "42|Main" with Main chosen gives "42".
        // The bar is escaped because split takes a regular expression, in which a bare bar means
        // alternation.
        Set<String> accountList = BaseApplication.getInstance().getPrefs().getStringSet("account_list", new HashSet<String>());
        String accountId = "";
        List<String> accounts = Arrays.asList(accountList.toArray(new String[accountList.size()]));
        for (String account : accounts) {
            if (account.contains(mSelected)) {
                accountId = account.split("\\|")[0];
            }
        }
        // A final copy so the anonymous callback can read the ID.
        final String finalSelectedId = accountId;
        new WebServiceCall() {
            @Override
            protected void onPostExecute(SoapObject result) {
                // A null result means the change failed. The spinner is hidden, OK is re-enabled
                // for a retry and no preference is written.
                if (result == null) {
                    mProgressDialog.dismiss();
                    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    return;
                }

                // Written only after the server has accepted the change. commit writes
                // synchronously.
                mPrefs.edit()
                        .putString("account", finalSelectedId)
                        .putString("account_name", mSelected)
                        .commit();

                // clear notifications 0 to 2
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(BaseApplication.NotificationType.RESCUE_ADDED);
                notificationManager.cancel(BaseApplication.NotificationType.RESCUE_ASSIGNED);
                notificationManager.cancel(BaseApplication.NotificationType.RESCUE_REMINDER);

                // An unset role reads as 0. Only the manager role reloads the rescue types; every
                // other role finishes at once.
                if (mPrefs.getInt("role", 0) == BaseApplication.RescueRole.MANAGER) {
                    new WebServiceCall() {
                        @Override
                        protected void onPostExecute(SoapObject result) {
                            // Dismissed before the result is checked, so the spinner closes on
                            // both success and failure.
                            mProgressDialog.dismiss();
                            // As after a failed change, OK is re-enabled so a retry also reloads the types.
                            if (result == null) {
                                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                return;
                            }

                            // Sets drop duplicates, so two types with the same name yield one
                            // entry and one value.
                            Set<String> typeEntries = new HashSet<String>();
                            Set<String> typeValues = new HashSet<String>();
                            Set<String> typeList = new HashSet<String>();

                            // Each child has Id, Name and IsSubscribed. Example: Id 7, Name Fire,
                            // IsSubscribed "true" adds "7|Fire" to the list and Fire to both name
                            // sets. parseBoolean gives false for anything but "true", ignoring
                            // case.
                            SoapObject rescueTypeCollection = (SoapObject)result.getProperty("RescueTypeCollection");
                            for (int i = 0; i < rescueTypeCollection.getPropertyCount(); i++) {
                                SoapObject rescueType = (SoapObject)rescueTypeCollection.getProperty(i);
                                String id = Web.getXml(rescueType, "Id");
                                String name = Web.getXml(rescueType, "Name");
                                typeList.add(id + "|" + name);
                                typeEntries.add(name);
                                if (Boolean.parseBoolean(Web.getXml(rescueType, "IsSubscribed"))) {
                                    typeValues.add(name);
                                }
                            }

                            // Replaces the three stored sets completely, so types missing from
                            // this response are dropped.
                            mPrefs.edit()
                                    .putStringSet("rescue_type_entries", typeEntries)
                                    .putStringSet("rescue_type_values", typeValues)
                                    .putStringSet("rescue_type_list", typeList)
                                    .commit();

                            // Success is reported only after the types are stored.
                            doneSelecting();
                        }
                    }.execute(getActivity(), "GetRescueTypeList");
                }
                else {
                    mProgressDialog.dismiss();
                    doneSelecting();
                }
            }
        }.execute(getActivity(), "ChangeAccount", "accountId", accountId);
    }

    private void doneSelecting() {
        // The fragment gets RESULT_OK with no data. The activity gets false because an account was
        // actually chosen.
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        else {
            ((OnAccountSelectedListener) getActivity()).onAccountSelected(false);
        }
        // Dismisses only while the dialog still exists, also after the activity saved its state.
        if (getDialog() != null) {
            this.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press is reported like the Cancel button, passing the forceSelection argument on
        // to the activity.
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
        else {
            ((OnAccountSelectedListener) getActivity()).onAccountSelected(mForceSelection);
        }
    }

    /**
     * force is the forceSelection argument on a cancel and false after a successful change.
     */
    public interface OnAccountSelectedListener {
        void onAccountSelected(boolean force);
    }
}
