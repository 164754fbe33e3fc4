/*
 * Hosts the login form and prepares the device before it. On creation it requests any phone-state,
 * call, storage and, on newer systems, phone-number permissions that are not yet granted. It then
 * creates the default notification channel and decides from a stored key whether login runs
 * automatically, passing that flag to LoginFragment. lockOutApp and showRetryDialog are public so
 * other code can raise the lockout and retry dialogs; the retry answer is routed to the login
 * fragment.
 */
package com.alneno.callbright.activity;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.dialog.OkDialog;
import com.alneno.callbright.dialog.YesNoDialog;
import com.alneno.callbright.fragment.LoginFragment;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity
{
  /**
   * True when a stored password key exists; it also hides the action bar and is passed to the
   * fragment as "isAutoLogin".
   */
  private boolean mIsAutoLogin;
  /**
   * Kept so the retry dialog can target this fragment instance for its result.
   */
  private LoginFragment mLoginFragment;
  private SharedPreferences mPrefs;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // Runtime permissions for Marshmallow devices
    if( Build.VERSION.SDK_INT >= 23 )
    {
      // Collects only the permissions not yet granted, so one request with code 0 covers them all.
      List<String> aPermissions = new ArrayList<>();

      // Check for some permissions we need to run
      if( checkSelfPermission( android.Manifest.permission.READ_PHONE_STATE )!= PackageManager.PERMISSION_GRANTED )
      {
        aPermissions.add( android.Manifest.permission.READ_PHONE_STATE );
      }

      // Check for some permissions we need to run
      if( checkSelfPermission( android.Manifest.permission.CALL_PHONE )!= PackageManager.PERMISSION_GRANTED )
      {
        aPermissions.add( android.Manifest.permission.CALL_PHONE );
      }

      // Check for some permissions we need to run
      if( checkSelfPermission( android.Manifest.permission.WRITE_EXTERNAL_STORAGE )!= PackageManager.PERMISSION_GRANTED )
      {
        aPermissions.add( android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
      }

      // Check for some permissions we need to run
      if( Build.VERSION.SDK_INT >= 26 && checkSelfPermission( Manifest.permission.READ_PHONE_NUMBERS )!= PackageManager.PERMISSION_GRANTED )
      {
        // This permission exists only from API 26, hence the extra version check.
        aPermissions.add( Manifest.permission.READ_PHONE_NUMBERS );
      }

      // No request is made when everything is already granted.
      if( aPermissions.size() > 0 )
      {
        requestPermissions( aPermissions.toArray( new String[aPermissions.size()] ), 0 );
      }

      // Create notification channel for Android O and higher
      if( Build.VERSION.SDK_INT >= 26 )
      {
        String aChannelId = getString( R.string.default_notification_channel_id );
        String aChannelName = getString( R.string.default_notification_channel_name );
        NotificationManager aNotificationManager = getSystemService( NotificationManager.class );
        // Calling this again with the same id does not create a second channel, so running it on
        // every launch adds nothing.
        aNotificationManager.createNotificationChannel( new NotificationChannel( aChannelId, aChannelName, NotificationManager.IMPORTANCE_LOW ) );
      }
    }

    // See if we should auto-login
    mPrefs = BaseApplication.getInstance().getPrefs();

    // The presence of the key alone decides auto-login, whatever value it holds.
    if( mPrefs.contains( "plain_password" ) )
    {
      mIsAutoLogin = true;
      getActionBar().hide();
    }
    else
    {
      mIsAutoLogin = false;
      getActionBar().show();
    }

    // Start with login fragment
    Bundle aArgs = new Bundle();
    aArgs.putBoolean( "isAutoLogin", mIsAutoLogin );
    mLoginFragment = new LoginFragment();
    mLoginFragment.setArguments( aArgs );
    // Runs even when the activity is restored from saved state, so any restored fragment is
    // replaced by a fresh one carrying the current flag.
    getFragmentManager().beginTransaction().replace( R.id.fragment_container, mLoginFragment ).commit();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Shows the logo without a title, the reverse of the home screen.
    getActionBar().setDisplayUseLogoEnabled( true );
    getActionBar().setDisplayShowTitleEnabled( false );
  }

  @Override
  protected int getLayout()
  {
    // Shares the home layout, which provides the fragment_container used above.
    return R.layout.activity_home;
  }

    /**
     * Show dialog saying that user has no access
     */
    public void lockOutApp()
    {
      // Uses the LockoutDialog subclass so that dismissing the dialog also closes this activity.
      OkDialog aLockout = new LockoutDialog();

      Bundle aArgs = new Bundle();
      aArgs.putString( "title", getString( R.string.lockout ) );
      aArgs.putString( "message", getString( R.string.lockout_message ) );
      aLockout.setArguments( aArgs );
      aLockout.show( getFragmentManager(), "lockout" );
    }

  /** The lockout dialog; a named class, as the fragment manager refuses anonymous fragments. */
  public static class LockoutDialog extends OkDialog
  {
    @Override
    public void onDismiss( DialogInterface dialog )
    {
      // Skipped when the dialog is no longer attached; otherwise the activity finishes however the
      // dialog was closed.
      if( getActivity() != null )
        getActivity().finish();
    }
  }

  /**
   * Show dialog with retry option
   */
  public void showRetryDialog( String theMessage )
  {
    YesNoDialog aYesNoDialog = new YesNoDialog();
    Bundle aArgs = new Bundle();
    aArgs.putString( "title", getString( R.string.error ) );
    aArgs.putString( "message", theMessage );
    aArgs.putString( "yesButton", getString( R.string.retry ) );
    aArgs.putString( "noButton", getString( android.R.string.cancel ) );
    aYesNoDialog.setArguments( aArgs );
    // The target fragment and REQUEST_CODE_RETRY route the retry or cancel answer to the login
    // fragment.
    aYesNoDialog.setTargetFragment( mLoginFragment, LoginFragment.REQUEST_CODE_RETRY );
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.add( aYesNoDialog, "retry" );
    // Committing with state loss allowed lets this run after the activity has saved its state,
    // where a plain commit would throw; the dialog may then be lost if the activity is recreated.
    ft.commitAllowingStateLoss();
  }
}
