package com.alneno.callbright.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;

/**
 * Edits missed call notification settings in place. OK keeps them. Cancel and Back write back the
 * values captured when the screen opened.
 */
public class MissedNotificationsActivity extends PreferenceActivity
{
  /**
   * Static so the static nested fragment and the static helpers can reach them. The values are
   * shared by every instance of this activity.
   */
  private static SharedPreferences mPrefs;
  private static boolean mChanged;
  private static boolean mCaptured;
  private static boolean mInitMissed;
  private static boolean mInitAfterHours;
  private static boolean mInitAbandoned;
  private static boolean mInitBusy;
  private static boolean mInitCompleted;
  private static boolean mInitNoAnswer;

  /**
   * Attach a change listener that records that a setting was changed.
   */
  private static void bindPreferenceSummaryToValue( Preference thePreference )
  {
    // Set the listener to watch for value changes.
    thePreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue )
      {
        // Returning true lets the preference store the new value. OK sets RESULT_OK only if some
        // listener fired.
        mChanged = true;
        return true;
      }
    } );
  }

  private static void revertSettings()
  {
    // commit() writes synchronously, so the reverted values are stored before finish() runs.
    SharedPreferences.Editor aEditor = mPrefs.edit();

    aEditor.putBoolean( "missed_get_missed_notif", mInitMissed )
        .putBoolean( "missed_get_after_hours_notif", mInitAfterHours )
        .putBoolean( "missed_get_abandoned_notif", mInitAbandoned )
        .putBoolean( "missed_get_busy_notif", mInitBusy )
        .putBoolean( "missed_get_completed_notif", mInitCompleted )
        .putBoolean( "missed_get_no_answer_notif", mInitNoAnswer );

    aEditor.commit();
  }

  @Override
  public void onBackPressed()
  {
    // Back counts as cancel.
    revertSettings();
    super.onBackPressed();
  }

  @Override
  public boolean onKeyLongPress( int theKeyCode, KeyEvent theEvent )
  {
    // Only works for QA testing
    if( BuildConfig.FLAVOR.contains( getString( R.string.qa ) ) )
    {
      BaseApplication.takeScreenshot( this, findViewById( android.R.id.content ) );
      return true;
    }
    else
      return false;
  }

  @Override
  protected void onCreate( Bundle theStateBundle )
  {
    super.onCreate( theStateBundle );

    mPrefs = BaseApplication.getInstance().getPrefs();

    // Display the fragment as the main content. A recreated activity keeps the one it restored.
    if( theStateBundle == null )
      getFragmentManager().beginTransaction()
          .replace( android.R.id.content, new MissedNotificationPreferenceFragment() )
          .commitAllowingStateLoss();
  }

  /**
   * Shows the missed call notification preferences with OK and cancel buttons.
   */
  public static class MissedNotificationPreferenceFragment extends PreferenceFragment
  {
    /**
     * Captures the current values, with nothing changed yet, when the screen opens; a view rebuilt
     * from saved state (e.g. after rotation) keeps them, unless a new process lost them. The
     * defaults here apply when a key was never stored.
     */
    @Override
    public View onCreateView( LayoutInflater theInflater, ViewGroup theContainer, Bundle theStateBundle )
    {
      // Store initial values
      if( theStateBundle == null || !mCaptured )
      {
        mCaptured = true;
        mChanged = false;
        mInitMissed = mPrefs.getBoolean( "missed_get_missed_notif", true );
        mInitAfterHours = mPrefs.getBoolean( "missed_get_after_hours_notif", false );
        mInitAbandoned = mPrefs.getBoolean( "missed_get_abandoned_notif", true );
        mInitBusy = mPrefs.getBoolean( "missed_get_busy_notif", true );
        mInitCompleted = mPrefs.getBoolean( "missed_get_completed_notif", false );
        mInitNoAnswer = mPrefs.getBoolean( "missed_get_no_answer_notif", true );
      }

      // The button bar is inflated into the view PreferenceFragment returns, which this cast
      // requires to be a LinearLayout.
      LinearLayout aLayout = (LinearLayout) super.onCreateView( theInflater, theContainer, theStateBundle );
      View aButtons = theInflater.inflate( R.layout.buttonbar, aLayout, true );
      aButtons.findViewById( R.id.ok ).setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View view )
        {
          // Set result
          if( mChanged )
            getActivity().setResult( Activity.RESULT_OK );

          getActivity().finish();
        }
      } );
      aButtons.findViewById( R.id.cancel ).setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View view )
        {
          revertSettings();
          getActivity().finish();
        }
      } );
      return aLayout;
    }

    @Override
    public void onCreate( Bundle theStateBundle )
    {
      super.onCreate( theStateBundle );

      addPreferencesFromResource( R.xml.pref_missed_notifications );
      PreferenceCategory aMissedNotifCallStatus = (PreferenceCategory) findPreference( "missed_notif_call_status" );

      // Track changes to the notification preferences
      bindPreferenceSummaryToValue( findPreference( "missed_get_missed_notif" ) );
      bindPreferenceSummaryToValue( findPreference( "missed_get_after_hours_notif" ) );
      bindPreferenceSummaryToValue( findPreference( "missed_get_abandoned_notif" ) );
      bindPreferenceSummaryToValue( findPreference( "missed_get_busy_notif" ) );
      bindPreferenceSummaryToValue( findPreference( "missed_get_completed_notif" ) );
      bindPreferenceSummaryToValue( findPreference( "missed_get_no_answer_notif" ) );

    }
  }
}
