/*
 * Builds the app's settings screen: the activity stores the shared preferences in a static field
 * and hosts one preference fragment that builds its entries from XML resources. Which entries
 * appear depends on stored flags and the user's rescue role. Summaries track values through a
 * shared change listener and setSummary. Two entries open other screens, a multi-choice dialog of
 * rescue types and the missed-notification activity. Their answers return through the fragment's
 * onActivityResult, which sends the chosen settings to a web service; the static mRescueTypes
 * array links the dialog's indices back to type names.
 */
package com.alneno.callbright.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;
import com.alneno.callbright.dialog.MultiChoiceDialog;
import com.alneno.callbright.dialog.UpdateDialog;
import com.alneno.callbright.helper.KvmSerializableIntArrayList;
import com.alneno.callbright.helper.WebServiceCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

public class SettingsActivity extends PreferenceActivity implements UpdateDialog.OnUpdateSelectedListener {
	/**
	 * Assigned in onCreate before the fragment transaction is committed, then read by the static
	 * helpers and the nested fragment, so the fragment must not be created before the activity's
	 * onCreate has run.
	 */
	private static SharedPreferences mPrefs;

	/**
	 * Sorted type names last shown in the rescue-type dialog; saveSelectedTypes reads the dialog's
	 * boolean array by these same indices, so the dialog must have been opened before a result is
	 * saved.
	 */
	private static String[] mRescueTypes;

	/**
	 * Request codes let onActivityResult tell the missed-notification screen's result from the
	 * rescue-type dialog's answer.
	 */
	public static final int REQUEST_CODE_MISSED_NOTIFICATIONS = 1;
	public static final int REQUEST_CODE_RESCUE_NOTIFICATIONS = 2;

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// take a screenshot (QA)
		if (BuildConfig.FLAVOR.contains(getString(R.string.qa))) {
			// In QA flavors the long press captures the content view and is consumed by returning
			// true.
			BaseApplication.takeScreenshot(this, findViewById(android.R.id.content));
			return true;
		}

		// In other flavors the long press is not consumed, so default key handling still applies.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = BaseApplication.getInstance().getPrefs();
		// commitAllowingStateLoss lets the fragment be added even if the activity state was
		// already saved, at the cost of that change not being restored.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferenceFragment()).commitAllowingStateLoss();
	}

	/**
	 * Sets a preference value change listener that updates the preference's
	 * summary to reflect its new value.
	 */
	private static void bindPreferenceSummaryToValue(final Activity activity, Preference preference) {
		// Set the listener to watch for value changes
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				setSummary(activity, preference, value.toString());

				// Returning true lets the preference store the new value; the summary has already
				// been updated from its string form.
				return true;
			}
		});
	}

	/**
	 * Phone-number keys show formatted text, the ringtone key shows the title resolved from its
	 * URI, and every other key shows the value's string as is.
	 */
	private static void setSummary(Context context, Preference preference, Object value) {
		if (preference.getKey().equals("ctc_number") || preference.getKey().equals("caller_id")) {
			preference.setSummary(BaseApplication.formatPhoneNumber(value.toString()));
		} else if (preference.getKey().equals("ringtone")) {
			Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(value.toString()));

			// When no ringtone can be resolved for the URI, the summary is left as it was.
			if (ringtone != null) {
				preference.setSummary(ringtone.getTitle(context));
			}
		} else {
			preference.setSummary(value.toString());
		}
	}

	@Override
	public void onUpdateSelected(int which) {
		// The user is logged out for either answer; only the positive button goes on to start the
		// update.
		BaseApplication.getInstance().logout(this);

		if (which == Dialog.BUTTON_POSITIVE) BaseApplication.update(this);
	}

	/**
	 * Shows the general preferences and, depending on the user's role and
	 * options, the notification preferences.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			final PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general");
			// Role defaults to 0 when none is stored; it decides below whether the notification
			// section and the rescue entry appear.
			int role = mPrefs.getInt("role", 0);

			Preference username = findPreference("username");
			bindPreferenceSummaryToValue(getActivity(), username);
			// Summaries are filled once from stored values here, because the change listener only
			// fires on later edits.
			setSummary(getActivity(), username, mPrefs.getString("username", ""));

			Preference ctcNumber = findPreference("ctc_number");
			Preference callerId = findPreference("caller_id");
			// The ctc_number and caller ID entries stay only when has_ctc is set; otherwise both
			// are removed from the general category.
			if (mPrefs.getBoolean("has_ctc", false)) {
				bindPreferenceSummaryToValue(getActivity(), ctcNumber);
				bindPreferenceSummaryToValue(getActivity(), callerId);
				setSummary(getActivity(), ctcNumber, mPrefs.getString("ctc_number", ""));
				setSummary(getActivity(), callerId, mPrefs.getString("caller_id", ""));
			} else {
				generalCategory.removePreference(ctcNumber);
				generalCategory.removePreference(callerId);
			}

			// Users with no rescue role and no missed-call feature see only the general section,
			// so the notifications XML is loaded only past this check.
			if (role == BaseApplication.RescueRole.NONE && !mPrefs.getBoolean("has_missed", false)) return;
			else addPreferencesFromResource(R.xml.pref_notifications);

			PreferenceCategory notificationsCategory = (PreferenceCategory) findPreference("notifications");

			Preference rescueNotifications = findPreference("rescue_notifications");
			// Only managers keep the rescue notifications entry; for all other roles it is
			// removed.
			if (role == BaseApplication.RescueRole.MANAGER) {
				rescueNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// get subscribed rescue types
						final Set<String> subscribedSet = mPrefs.getStringSet("rescue_type_values", new HashSet<String>());

						Set<String> typeSet = mPrefs.getStringSet("rescue_type_entries", new HashSet<String>());
						// Arrays.asList gives a fixed-size list backed by the array, which
						// Collections.sort can still reorder in place.
						List<String> typeList = Arrays.asList(typeSet.toArray(new String[typeSet.size()]));
						// Names are ordered by their lower-case form, so "beta" sorts before
						// "Gamma".
						Collections.sort(typeList, new Comparator<String>() {
							@Override
							public int compare(String lhs, String rhs) {
								return lhs.toLowerCase(Locale.getDefault()).compareTo(rhs.toLowerCase());
							}
						});
						// save sorted type list
						mRescueTypes = typeList.toArray(new String[typeList.size()]);
						// Each checkbox starts checked when its name is in rescue_type_values, the
						// set saved after the last successful upload.
						boolean[] selected = new boolean[typeList.size()];
						for (int i = 0; i < typeList.size(); i++) {
							selected[i] = subscribedSet.contains(typeList.get(i));
						}

						DialogFragment dialog = new MultiChoiceDialog();
						Bundle args = new Bundle();
						args.putInt(MultiChoiceDialog.EXTRA_TITLE, R.string.rescue_types_dialog_title);
						args.putInt(MultiChoiceDialog.EXTRA_YES_BUTTON, android.R.string.ok);
						args.putInt(MultiChoiceDialog.EXTRA_NO_BUTTON, android.R.string.cancel);
						args.putStringArray(MultiChoiceDialog.EXTRA_ITEMS, mRescueTypes);
						args.putBooleanArray(MultiChoiceDialog.EXTRA_SELECTED, selected);
						dialog.setArguments(args);
						// Target fragment and request code route the dialog's answer to
						// onActivityResult below, where REQUEST_CODE_RESCUE_NOTIFICATIONS leads to
						// saveSelectedTypes.
						dialog.setTargetFragment(GeneralPreferenceFragment.this, REQUEST_CODE_RESCUE_NOTIFICATIONS);
						dialog.show(getFragmentManager(), "types");

						return true;
					}
				});
			} else {
				notificationsCategory.removePreference(rescueNotifications);
			}

			Preference missedNotifications = findPreference("missed_notifications");
			// The missed notifications entry stays only when has_missed is set.
			if (mPrefs.getBoolean("has_missed", false)) {
				missedNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent misNotificationIntent = new Intent(getActivity(), MissedNotificationsActivity.class);

						// The result returns to onActivityResult, and only RESULT_OK triggers
						// saveMissedSettings.
						startActivityForResult(misNotificationIntent, REQUEST_CODE_MISSED_NOTIFICATIONS);

						return true;
					}
				});
			} else {
				notificationsCategory.removePreference(notificationsCategory.findPreference("missed_notifications"));
			}

			// The ringtone entry is kept whenever the notification section is shown, with its
			// summary showing the ringtone title.
			Preference ringtone = notificationsCategory.findPreference("ringtone");
			bindPreferenceSummaryToValue(getActivity(), ringtone);
			setSummary(getActivity(), ringtone, mPrefs.getString("ringtone", ""));
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == REQUEST_CODE_MISSED_NOTIFICATIONS && resultCode == Activity.RESULT_OK) {
				saveMissedSettings();
			} else if (requestCode == REQUEST_CODE_RESCUE_NOTIFICATIONS && resultCode == Activity.RESULT_OK) {
				boolean[] selected = data.getBooleanArrayExtra(MultiChoiceDialog.EXTRA_SELECTED);

				saveSelectedTypes(selected);
			} else {
				// Other results, including cancelled ones, fall through to the default handling.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		/**
		 * Maps dialog indices to server ids by matching names. For example, with mRescueTypes[2] =
		 * "Fire", selected[2] = true and a stored entry "7|Fire", id 7 is sent and "Fire" is
		 * recorded; several entries sharing one name all contribute their ids.
		 */
		private void saveSelectedTypes(boolean[] selected) {
			// get full rescue type list stored locally
			Set<String> types = mPrefs.getStringSet("rescue_type_list", new HashSet<String>());

			final Set<String> typesSelected = new HashSet<>();
			List<String> typeList = Arrays.asList(types.toArray(new String[types.size()]));
			final KvmSerializableIntArrayList rescueTypeIds = new KvmSerializableIntArrayList();

			for (int i = 0; i < mRescueTypes.length; i++) {
				for (String typeAndIdPair : typeList) {
					// Each stored entry is "id|name"; the pipe is escaped because split takes a
					// regular expression.
					String id = typeAndIdPair.split("\\|")[0];
					String type = typeAndIdPair.split("\\|")[1];

					if (mRescueTypes[i].equals(type) && selected[i]) {
						rescueTypeIds.add(Integer.parseInt(id));
						typesSelected.add(type);
					}
				}
			}

			// save rescue types that user subscribes to
			WebServiceCall call = new WebServiceCall() {
				@Override
				protected void onPostExecute(SoapObject result) {
					// A null result leaves the local subscription set unchanged, so the dialog
					// keeps pre-checking the previous choices.
					if (result == null) return;

					mPrefs.edit().putStringSet("rescue_type_values", new HashSet<>(typesSelected)).commit();
				}
			};
			call.execute(getActivity(), "SaveSubscribedRescueTypes", "rescueTypeIds", rescueTypeIds);
		}

		private void saveMissedSettings() {
			NotificationManager notificationMgr = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Any showing missed-call notification is removed before the new settings are sent.
			notificationMgr.cancel(BaseApplication.NotificationType.MISSED_CALL);

			String reactGroupId = mPrefs.getString("react_group_id", "");

			// save the missed call notification settings
			WebServiceCall call = new WebServiceCall() {
				@Override
				protected void onPostExecute(SoapObject result) {}
			};
			// Each flag defaults to true when never stored, and an empty group id is sent as 0
			// instead of an empty string; the service response is ignored.
			call.execute(
					getActivity(),
					"SaveMissedCallNotificationSettings",
					"pushMissed",
					mPrefs.getBoolean("missed_get_missed_notif", true),
					"pushAfterHours",
					mPrefs.getBoolean("missed_get_after_hours_notif", true),
					"pushAbandoned",
					mPrefs.getBoolean("missed_get_abandoned_notif", true),
					"pushBusy",
					mPrefs.getBoolean("missed_get_busy_notif", true),
					"pushCompleted",
					mPrefs.getBoolean("missed_get_completed_notif", true),
					"pushNoAnswer",
					mPrefs.getBoolean("missed_get_no_answer_notif", true),
					"reactAccount",
					mPrefs.getString("react_account_id", ""),
					"reactGroup",
					TextUtils.isEmpty(reactGroupId) ? 0 : reactGroupId);
		}
	}
}
