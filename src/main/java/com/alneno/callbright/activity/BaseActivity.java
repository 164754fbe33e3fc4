package com.alneno.callbright.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;
import com.alneno.callbright.fragment.AboutFragment;
import com.alneno.callbright.fragment.HelpFragment;
import com.alneno.callbright.helper.WebServiceCall;

/**
 * Base of the sign-in and home screens: the layout from getLayout(), the shared preferences and,
 * once signed in, the About, Help and Log out menu.
 */
public abstract class BaseActivity extends Activity
{
  protected SharedPreferences mPrefs;

  @Override
  protected void onCreate( Bundle theStateBundle )
  {
    super.onCreate( theStateBundle );
    mPrefs = BaseApplication.getInstance().getPrefs();
    setContentView( getLayout() );
  }

  protected abstract int getLayout();

  @Override
  public boolean onKeyLongPress( int theKeyCode, KeyEvent theEvent )
  {
    // Only works for QA testing
    if( BuildConfig.FLAVOR.contains( getString( R.string.qa ) ) )
    {
      BaseApplication.takeScreenshot( this, findViewById( android.R.id.content ) );
      return true;
    }
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu( Menu theMenu )
  {
    // No menu on the sign-in screen. Each item's id is its title's string id.
    if( this instanceof LoginActivity )
      return false;
    theMenu.add( Menu.NONE, R.string.about, Menu.NONE, R.string.about );
    theMenu.add( Menu.NONE, R.string.help_and_support, Menu.NONE, R.string.help_and_support );
    theMenu.add( Menu.NONE, R.string.log_out, Menu.NONE, R.string.log_out );
    return true;
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem theItem )
  {
    if( theItem.getItemId() == R.string.about )
      getFragmentManager().beginTransaction().replace( R.id.fragment_container, new AboutFragment() ).addToBackStack( null ).commit();
    else if( theItem.getItemId() == R.string.help_and_support )
      getFragmentManager().beginTransaction().replace( R.id.fragment_container, new HelpFragment() ).addToBackStack( null ).commit();
    else if( theItem.getItemId() == R.string.log_out )
      // WebServiceCall logs out locally before it sends the request
      new WebServiceCall().execute( this, "Logout" );
    else
      return super.onOptionsItemSelected( theItem );
    return true;
  }
}
