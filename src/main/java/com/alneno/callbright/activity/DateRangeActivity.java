package com.alneno.callbright.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;

/**
 * Used to modify the date range
 */
public class DateRangeActivity extends PreferenceActivity {
    /**
     * Static and set in the activity's onCreate before super.onCreate, so the fragment's onCreate
     * can read it, also when super.onCreate restores the fragment from saved state.
     */
    private static SharedPreferences mPrefs;

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value.
     */
    private static void bindPreferenceSummaryToValue(final Activity activity, Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the preference store newValue. RESULT_OK tells the caller
                // that at least one value changed.
                preference.setSummary(newValue.toString());
                activity.setResult(RESULT_OK);

                return true;
            }
        });
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Screenshot on long press only when the qa string occurs within the flavor name. Otherwise
        // the event is not consumed.
        if (BuildConfig.FLAVOR.contains(getString(R.string.qa))) {
            BaseApplication.takeScreenshot(this, this.findViewById(android.R.id.content));

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPrefs = BaseApplication.getInstance().getPrefs();

        super.onCreate(savedInstanceState);

        DateRangePreferenceFragment preferenceFragment = new DateRangePreferenceFragment();
        Bundle args = new Bundle();

        // The missed flag passes from the intent to the fragment arguments. If it is absent, the
        // react preferences are shown.
        args.putBoolean(CallDetailPagerActivity.EXTRA_CALL_TYPE_MISSED, getIntent().getBooleanExtra(CallDetailPagerActivity.EXTRA_CALL_TYPE_MISSED, false));
        preferenceFragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(android.R.id.content, preferenceFragment).commit();
    }

    /**
     * Fragment for settings
     */
    public static class DateRangePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();

            if (args.getBoolean(CallDetailPagerActivity.EXTRA_CALL_TYPE_MISSED)) {
                // Missed calls
                addPreferencesFromResource(R.xml.pref_range_missed);

                Preference rangePref = findPreference("missed_date_range");
                Preference countPref = findPreference("missed_count");

                // The listener fires only on change, so the first summary comes from the stored
                // value, or from the day string when none is stored.
                rangePref.setSummary(mPrefs.getString("missed_date_range", getString(R.string.day)));
                bindPreferenceSummaryToValue(getActivity(), rangePref);
                // Count defaults to "50" when nothing is stored.
                countPref.setSummary(mPrefs.getString("missed_count", "50"));
                bindPreferenceSummaryToValue(getActivity(), countPref);
            } else {
                // React-assisted rescues
                addPreferencesFromResource(R.xml.pref_range);

                Preference rangePref = findPreference("react_date_range");
                Preference countPref = findPreference("react_count");

                rangePref.setSummary(mPrefs.getString("react_date_range", getString(R.string.day)));
                bindPreferenceSummaryToValue(getActivity(), rangePref);
                countPref.setSummary(mPrefs.getString("react_count", "50"));
                bindPreferenceSummaryToValue(getActivity(), countPref);
            }
        }
    }
}
