/*
 * Picks the start screen for the user and swaps screens inside one container. On first creation it
 * reads feature flags and the role from preferences and counts the features the user has. With two
 * or more it shows a button grid; otherwise it jumps straight to the one screen. Grid buttons and
 * the report-type dialog call back into this activity, which replaces the container and pushes
 * each screen on the back stack, so Back returns to the grid. With an empty back stack, Back must
 * be pressed twice within 1.5 seconds to leave.
 */
package com.alneno.callbright.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.dialog.SingleChoiceDialog;
import com.alneno.callbright.fragment.DialerFragment;
import com.alneno.callbright.fragment.HomeButtonsFragment;
import com.alneno.callbright.fragment.MissedListFragment;
import com.alneno.callbright.fragment.MissedReportsFragment;
import com.alneno.callbright.fragment.ReactListFragment;
import com.alneno.callbright.fragment.ReportsFragment;
import com.alneno.callbright.fragment.RescueHomeFragment;
import com.alneno.callbright.fragment.RescueReportsFragment;

/**
 * Receives button clicks from HomeButtonsFragment and the answer from SingleChoiceDialog as
 * listener calls on this activity.
 */
public class HomeActivity extends BaseActivity implements HomeButtonsFragment.OnButtonClickedListener, SingleChoiceDialog.OnSelectedListener
{
  /**
   * Boolean intent extra, read only on the multi-feature path; when true, the missed-call list
   * opens on top of the grid.
   */
  public static final String EXTRA_MISSED_CALL_NOTIFICATION = "missedCall";
  /**
   * Passed to the report-type dialog and checked in onSelected to recognise its answer.
   */
  private static final int REQUEST_CODE_REPORT_TYPE = 1;

  /**
   * True during the 1.5-second window after a first Back press on an empty back stack; a second
   * press inside that window leaves.
   */
  private boolean mDoubleBackToExitPressedOnce;
  /**
   * Created on each first press and kept so that a leaving second press can cancel the pending
   * reset.
   */
  private Handler mExitHandler;
  private Toast mPressBackToast;

  @Override
  protected void onCreate( Bundle theStateBundle )
  {
    super.onCreate( theStateBundle );

    // Set up press back toast
    mPressBackToast = Toast.makeText( this, getString( R.string.press_back ), Toast.LENGTH_LONG );

    // A recreated activity keeps the screens and back stack it restored.
    if( theStateBundle != null )
      return;

    // Each feature counts as 0 or 1, so the sum below is the number of feature cards.
    int aReactAccess = 0;
    int aMissedAccess = 0;
    int aRescueAccess = 0;
    int aReportsAccess = 0;
    int aDialerAccess = 0;
    boolean aHasReact = mPrefs.getBoolean( "has_react", true );
    boolean aHasMissed = mPrefs.getBoolean( "has_missed", true );
    boolean aHasRescue = mPrefs.getInt( "role", 0 ) != BaseApplication.RescueRole.NONE;
    // Reports is available to a manager or to anyone with missed-call access.
    boolean aHasReports = mPrefs.getInt( "role", 0 ) == BaseApplication.RescueRole.MANAGER || aHasMissed;
    boolean aHasDialer = mPrefs.getBoolean( "has_ctc", true );

    if( aHasReact )
      aReactAccess = 1;
    if( aHasMissed )
      aMissedAccess = 1;
    if( aHasRescue )
      aRescueAccess = 1;
    if( aHasReports )
      aReportsAccess = 1;
    if( aHasDialer )
      aDialerAccess = 1;

    // For example, react and dialer on and the other three off gives 1 + 0 + 0 + 0 + 1 = 2, so the
    // grid is shown. When every flag is off, no branch below matches and nothing is placed in the
    // container.
    int aTotalNumCards = aReactAccess + aMissedAccess + aRescueAccess + aReportsAccess + aDialerAccess;

    // Determine which screen to show based on user's permissions
    if( aTotalNumCards > 1 )
    {
      // The grid goes in without a back stack entry, so a screen opened from a notification lands
      // on top of it and Back returns to the grid.
      getFragmentManager().beginTransaction().replace( R.id.fragment_container, new HomeButtonsFragment() ).commit();

      // See if user got here from rescue queue notification
      String aQueueId = getIntent().getStringExtra( "queue" );
      // A rescue queue id wins over the missed-call flag when an intent carries both.
      if( !TextUtils.isEmpty( aQueueId ) )
        addRescueQueueFragment( getFragmentManager().beginTransaction(), aQueueId, true ).commit();
      else if( getIntent().getBooleanExtra( EXTRA_MISSED_CALL_NOTIFICATION, false ) )
        addMissedFragment( getFragmentManager().beginTransaction(), true ).commit();
    }
    else
    {
      // Go directly to react screen
      if( aHasReact )
        getFragmentManager().beginTransaction().replace( R.id.fragment_container, new ReactListFragment() ).commit();

        // Go directly to missed screen
      else if( aHasMissed )
        addMissedFragment( getFragmentManager().beginTransaction(), false ).commit();

        // See if user got here from rescue queue notification
      else if( aHasRescue )
      {
        // On the single-feature path nothing is pushed on the back stack. With a queue id from a
        // notification, the rescue screen opens on that queue; otherwise it opens its default
        // view.
        String aQueueId = getIntent().getStringExtra( "queue" );
        if( !TextUtils.isEmpty( aQueueId ) )
          addRescueQueueFragment( getFragmentManager().beginTransaction(), aQueueId, false ).commit();
        else
          getFragmentManager().beginTransaction().replace( R.id.fragment_container, new RescueHomeFragment() ).commit();
      }

      // Go directly to dialer screen
      else if( aHasDialer )
        getFragmentManager().beginTransaction().replace( R.id.fragment_container, new DialerFragment() ).commit();
    }
  }

  /**
   * Builds but does not commit the transaction; the caller commits. The queue id travels as the
   * fragment's "queue" argument. A back stack entry named "rescue home" is added only when
   * theBackStack is true, which is on the grid path.
   */
  private FragmentTransaction addRescueQueueFragment( FragmentTransaction theTransaction, String theQueueId, boolean theBackStack )
  {
    Bundle aArgs = new Bundle();
    aArgs.putString( "queue", theQueueId );
    RescueHomeFragment aRescueHomeFragment = new RescueHomeFragment();
    aRescueHomeFragment.setArguments( aArgs );
    theTransaction = theTransaction.replace( R.id.fragment_container, aRescueHomeFragment );
    if( theBackStack )
      theTransaction.addToBackStack( "rescue home" );
    return theTransaction;
  }

  /**
   * Same pattern as addRescueQueueFragment: the caller commits, and the entry named "missed" is
   * added only when theBackStack is true.
   */
  private FragmentTransaction addMissedFragment( FragmentTransaction theTransaction, boolean theBackStack )
  {
    MissedListFragment aMissedListFragment = new MissedListFragment();
    theTransaction = theTransaction.replace( R.id.fragment_container, aMissedListFragment );
    if( theBackStack )
      theTransaction.addToBackStack( "missed" );
    return theTransaction;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Shows the title without the logo, the reverse of the login screen, and reapplies this on
    // every resume.
    getActionBar().setDisplayUseLogoEnabled( false );
    getActionBar().setDisplayShowTitleEnabled( true );
  }

  @Override
  public void onBackPressed()
  {
    // Pushed screens are popped normally; the double-press rule applies only on the bottom screen.
    if( getFragmentManager().getBackStackEntryCount() > 0 )
      super.onBackPressed();
    else
    {
      if( mDoubleBackToExitPressedOnce )
      {
        // Second press inside the window: leave, drop the pending reset and hide the toast so it
        // does not linger after exit.
        super.onBackPressed();
        mExitHandler.removeCallbacksAndMessages( null );
        mPressBackToast.cancel();
        return;
      }
      mDoubleBackToExitPressedOnce = true;
      mPressBackToast.show();
      // The Handler is bound to this thread's looper, so after 1500 ms the reset runs there,
      // ending the window and hiding the toast.
      mExitHandler = new Handler();
      mExitHandler.postDelayed( new Runnable()
      {
        @Override
        public void run()
        {
          mDoubleBackToExitPressedOnce = false;
          mPressBackToast.cancel();
        }
      }, 1500 );
    }
  }

  @Override
  public void onButtonClicked( BaseApplication.Screen theId )
  {
    // Each screen button replaces the container and adds an unnamed back stack entry. Settings
    // instead starts a separate activity and leaves the stack alone.
    switch( theId )
    {
      case React:
        getFragmentManager().beginTransaction().replace( R.id.fragment_container, new ReactListFragment() ).addToBackStack( null ).commit();
        break;

      case Missed:
        getFragmentManager().beginTransaction().replace( R.id.fragment_container, new MissedListFragment() ).addToBackStack( null ).commit();
        break;

      case Rescue:
        getFragmentManager().beginTransaction().replace( R.id.fragment_container, new RescueHomeFragment() ).addToBackStack( null ).commit();
        break;

      case Reports:

        // Show dialog to choose rescue or missed reports if user has role 2 and access to missed
        if( mPrefs.getInt( "role", -1 ) == BaseApplication.RescueRole.MANAGER && mPrefs.getBoolean( "has_missed", true ))
        {
          // A manager with missed-call access gets to choose. The first item is preselected, and
          // the answer returns through onSelected with REQUEST_CODE_REPORT_TYPE.
          SingleChoiceDialog aSingleChoiceDialog = new SingleChoiceDialog();
          Bundle aArgs = new Bundle();
          aArgs.putInt( SingleChoiceDialog.REQUEST_CODE, REQUEST_CODE_REPORT_TYPE );
          aArgs.putInt( SingleChoiceDialog.EXTRA_TITLE, R.string.select_report );
          aArgs.putInt( SingleChoiceDialog.EXTRA_YES_BUTTON, android.R.string.ok );
          aArgs.putInt( SingleChoiceDialog.EXTRA_NO_BUTTON, android.R.string.cancel );
          aArgs.putInt( SingleChoiceDialog.EXTRA_ITEMS_RES_ID, R.array.reports_select );
          aArgs.putInt( SingleChoiceDialog.EXTRA_SELECTED, 0 );
          aSingleChoiceDialog.setArguments( aArgs );
          aSingleChoiceDialog.show( getFragmentManager(), "select_reports" );
        }

        // User has rescue access but not missed
        else if( mPrefs.getInt( "role", -1 ) == BaseApplication.RescueRole.MANAGER )
          goToReport( BaseApplication.ReportType.RESCUE ); // Rescue report

        // User just has missed access
        else if( mPrefs.getBoolean( "has_missed", true ) )
          goToReport( BaseApplication.ReportType.MISSED ); // Missed report

        break;

      case Dialer:
        getFragmentManager().beginTransaction().replace( R.id.fragment_container, new DialerFragment() ).addToBackStack( null ).commit();
        break;

      case Settings:
        startActivity( new Intent( this, SettingsActivity.class ) );
        break;
    }
  }

  @Override
  public void onSelected( int theRequestCode, int theResult, int theSelected )
  {
    // Only an OK answer acts. The selected index is used as the report type: the item whose index
    // equals ReportType.MISSED opens missed reports, and any other index opens rescue reports.
    if( theRequestCode == REQUEST_CODE_REPORT_TYPE && theResult == Activity.RESULT_OK )
      goToReport( theSelected );
  }

  /**
   * Go to missed or rescue report screen
   *
   * @param theType 0 = missed; otherwise rescue
   */
  private void goToReport( int theType )
  {
    // Both report screens are ReportsFragment types, so a single transaction shows either one with
    // an unnamed back stack entry.
    ReportsFragment aReportFragment;

    if( theType == BaseApplication.ReportType.MISSED )
      aReportFragment = new MissedReportsFragment();
    else
      aReportFragment = new RescueReportsFragment();

    getFragmentManager().beginTransaction().replace( R.id.fragment_container, aReportFragment ).addToBackStack( null ).commit();
  }

  @Override
  protected int getLayout()
  {
    return R.layout.activity_home;
  }
}
