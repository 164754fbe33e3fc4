package com.alneno.callbright.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "url" extra in a WebView inside the app.
 */
public class BrowserActivity extends Activity
{
  @Override
  protected void onCreate( Bundle theStateBundle )
  {
    super.onCreate( theStateBundle );
    WebView aWebView = new WebView( this );
    // Keeps links and redirects in this view instead of an outside browser
    aWebView.setWebViewClient( new WebViewClient() );
    setContentView( aWebView );
    aWebView.loadUrl( getIntent().getStringExtra( "url" ) );
  }
}
