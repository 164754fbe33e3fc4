/*
 * Lets the user search accounts by number and name and return one as this activity's result. A
 * search starts from the button or the keyboard's custom action. It sends a SOAP
 * SearchAccountsByPage request through CallTask, parses the reply into SearchAccountItem records
 * and splits them into parallel lists of ids and names. The names appear in a single-choice list.
 * Tapping a row records its name and position and enables Save; Save returns accountId and
 * accountName with RESULT_OK, and each new search disables Save until a row is tapped again.
 */
package com.alneno.callbright.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.helper.CallTask;
import com.alneno.callbright.helper.XmlHelpers;
import com.alneno.callbright.model.SearchAccountItem;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReactAccountActivity extends Activity
{
  private ArrayAdapter<String> mAdapter;
  /**
   * Parallel to mAccountNames: index i of both lists holds the same account. Both lists are
   * replaced after each non-null search result.
   */
  private ArrayList<String> mAccountIds;
  private ArrayList<String> mAccountNames;
  private ListView mListView;
  private ProgressDialog mProgressDialog;
  private TextView mEmpty;
  /**
   * Read by onPrepareOptionsMenu to enable Save; a row tap sets it and each search clears it.
   */
  private boolean mSaveEnabled;
  private String mSelectedName;
  /**
   * Row index of the selection, used on save to look up the id in mAccountIds.
   */
  private int mSelectedPosition;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_react_account );

    mProgressDialog = new ProgressDialog( this );
    mProgressDialog.setMessage( getString( R.string.searching ) );
    mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
    // Tapping outside closes the spinner.
    mProgressDialog.setCanceledOnTouchOutside( true );

    final RadioButton aStartsWith = (RadioButton) findViewById( R.id.starts_with );
    final EditText aName = (EditText) findViewById( R.id.account_name );
    final EditText aNumber = (EditText) findViewById( R.id.account_number );
    // The starts-with option is on by default and is sent as nameStartsWith.
    aStartsWith.setChecked( true );

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction( TextView theTextView, int theActionId, KeyEvent theEvent )
      {
        // Only handle the app's custom IME action
        if( theActionId == getResources().getInteger( R.integer.unique_ime_action_id ) )
        {
          // Close keyboard
          InputMethodManager aInputManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
          aInputManager.hideSoftInputFromWindow( theTextView.getWindowToken(), 0 );

          // Both fields and the option are read when the action fires, so a search always uses
          // their current values.
          searchAccounts( aNumber.getText().toString(), aName.getText().toString(), aStartsWith.isChecked() );
          return true;
        }
        return false;
      }
    };
    aName.setOnEditorActionListener( editorActionListener );
    aNumber.setOnEditorActionListener( editorActionListener );

    findViewById( R.id.search ).setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View theView )
      {
        // Close keyboard
        InputMethodManager aInputManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        aInputManager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0 );

        searchAccounts( aNumber.getText().toString(), aName.getText().toString(), aStartsWith.isChecked() );
      }
    } );

    // Set up list view
    mListView = (ListView) findViewById( R.id.list );
    mEmpty = (TextView) findViewById( R.id.empty );
    mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick( AdapterView<?> adapter, View view, int position, long arg )
      {
        // The name and the row are kept; the id is looked up by row on save.
        mSelectedName = mListView.getItemAtPosition( position ).toString();
        mSelectedPosition = position;
        mSaveEnabled = true;
        // Rebuilds the menu so that onPrepareOptionsMenu enables Save.
        invalidateOptionsMenu();
      }
    } );
  }

  @Override
  public boolean onPrepareOptionsMenu( Menu theMenu )
  {
    MenuItem aSaveItem = theMenu.findItem( R.id.action_save );
    aSaveItem.setEnabled( mSaveEnabled );
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu( Menu theMenu )
  {
    getMenuInflater().inflate( R.menu.select_account, theMenu );
    return true;
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem theItem )
  {
    // Handle action bar item clicks here.
    int aId = theItem.getItemId();

    switch( aId )
    {
      case android.R.id.home:
        // The up arrow behaves like Back, which finishes without setting a result.
        onBackPressed();
        return true;

      case R.id.action_save:
        // Save does nothing until a row with a non-empty name has been tapped.
        if( !TextUtils.isEmpty( mSelectedName ) )
        {
          // The id of the tapped row, also when several accounts share its name. If that row no
          // longer holds the selected name, the id is an empty string.
          String aAccountId = "";
          // For example, a tap on row 2 followed by a search returning one account leaves position
          // 2 past the end, so the id stays empty.
          if( mSelectedPosition < mAccountNames.size() && mAccountNames.get( mSelectedPosition ).equals( mSelectedName ) )
            aAccountId = mAccountIds.get( mSelectedPosition );
          Intent aResultIntent = new Intent();
          aResultIntent.putExtra( "accountId", aAccountId );
          aResultIntent.putExtra( "accountName", mSelectedName );
          setResult( RESULT_OK, aResultIntent );
          finish();
        }
        return true;
    }

    return super.onOptionsItemSelected( theItem );
  }

  private void searchAccounts( String theAccountNumber, String theAccountName, boolean theNameStartsWith )
  {
    // Hides the old results and the empty message and disables Save while the request runs.
    mSaveEnabled = false;
    mListView.setVisibility( View.GONE );
    mEmpty.setVisibility( View.GONE );
    invalidateOptionsMenu();

    // The request passed to execute fills customerNumber and customerName with HTML-escaped input,
    // so characters such as < and & cannot break the XML. The starts-with flag is formatted as
    // true or false.
    new CallTask<ArrayList<SearchAccountItem>>()
    {
      @Override
      protected void onPreExecute()
      {
        // Avoids showing the spinner a second time when a search starts while it is still up.
        if( !mProgressDialog.isShowing() )
          mProgressDialog.show();
      }

      @Override
      protected ArrayList<SearchAccountItem> parseSpecificXml( XmlPullParser theParser ) throws XmlPullParserException, IOException
      {
        // Only the expected response element is parsed. Any other element is skipped and yields an
        // empty list, which ends with the empty message shown.
        if( theParser.getName().equals( "SearchAccountsByPageResponse" ) )
          return XmlHelpers.parseSearchAccounts( theParser );
        else
          XmlHelpers.skip( theParser );

        return new ArrayList<>();
      }

      @Override
      protected void onPostExecute( ArrayList<SearchAccountItem> theSearchDetails )
      {
        mProgressDialog.dismiss();

        // A null result leaves both the list and the empty message hidden and keeps the previous
        // lists.
        if( theSearchDetails == null )
          return;

        // Fresh lists for each result, so earlier accounts never mix into the new ones.
        mAccountIds = new ArrayList<>();
        mAccountNames = new ArrayList<>();

        for( SearchAccountItem s : theSearchDetails )
        {
          mAccountIds.add( s.mAccountId );
          mAccountNames.add( s.mAccountName );
        }

        // The adapter is built on mAccountNames, so list positions match indices in both lists.
        mAdapter = new ArrayAdapter<>( ReactAccountActivity.this, R.layout.select_dialog_singlechoice, mAccountNames );
        mListView.setAdapter( mAdapter );
        // With zero accounts the list shows mEmpty in its place.
        mListView.setEmptyView( mEmpty );
        mListView.setVisibility( View.VISIBLE );
      }
    }.execute( this,
            getString( R.string.search_webservice_url ),
            "http://services.appvendor.example/Search/1/0/SearchAccountsByPage",
            Web.getSecureSoapHeader( this, "http://services.appvendor.example/Search/1/0"
                    ) +
                    String.format(
                            "    <SearchAccountsByPage           xmlns=\"http://services.appvendor.example/Search/1/0/WSDL\">\n" +
                                    "      <customerNumber>%s</customerNumber>\n" +
                                    "      <customerName>%s</customerName>\n" +
                                    "      <nameStartsWith>%s</nameStartsWith>\n" +
                                    "      <pageNumber>1</pageNumber>\n" +
                                    "      <pageSize>0</pageSize>\n" +
                                    "      <fromMobile>true</fromMobile>\n" +
                                    "    </SearchAccountsByPage>\n",
                            TextUtils.htmlEncode( theAccountNumber ), TextUtils.htmlEncode( theAccountName ), theNameStartsWith ) +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>" );
  }
}
