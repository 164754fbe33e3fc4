/*
 * Runs one SOAP 1.2 call to the mobile web service on a background thread and returns the reply as
 * a SoapObject, or null when the network is down, the call fails or the reply reports an error.
 * The caller passes the Activity, the method name and then name/value pairs. Login and
 * ValidateUserAccess take their first two pairs as credentials; other methods use the stored
 * username and password. Both go into an authentication header with product and session id. Error
 * codes in the reply become UI reactions posted through mActivity, so doInBackground must set it
 * before any helper runs.
 */
package com.alneno.callbright.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.activity.CallDetailPagerActivity;
import com.alneno.callbright.activity.LoginActivity;
import com.alneno.callbright.dialog.UpdateDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;

public class WebServiceCall extends AsyncTask<Object, Void, SoapObject> {
	/**
	 * Namespace of the request body element; the header uses the next two.
	 */
	private static final String NAMESPACE = "http://services.callbright.com/MobileApp/1/0/WSDL";
	private static final String AUTH_NAMESPACE = "http://services.callbright.com/MobileApp/1/0";
	private static final String AUTH_PROP_NAMESPACE = "http://services.callbright.com/AuthenticationHeader/1/0";
	
	/**
	 * Values of the reply's ErrorCode field; codes without a constant here, such as 7, reach the
	 * default branch of the switch.
	 */
	private static final int NO_ERROR = 0;
	private static final int ERROR_SYSTEM = 1;
	private static final int ERROR_NO_ACCESS = 2;
	private static final int ERROR_NOT_LOGGED_IN = 3;
	private static final int ERROR_CREDENTIALS = 4;
	private static final int ERROR_ACCOUNT_NOT_AUTHORIZED = 5;
	private static final int ERROR_USER_NOT_AUTHORIZED = 6;
	private static final int ERROR_UPDATE_REQUIRED = 8;
	
	private SharedPreferences mPrefs;
	/**
	 * Set at the start of doInBackground and used by every helper to reach the UI thread.
	 */
	private Activity mActivity;
	
	@Override
	protected SoapObject doInBackground(Object... params) {
		// params[0] must be an Activity, and it is cast before the network check because
		// isNetworkConnected reads mActivity.
		mActivity = (Activity) params[0];
		
		if (!isNetworkConnected()) {
			sendErrorToast(mActivity.getString(R.string.error_network));
			return null;
		}
				
		mPrefs = BaseApplication.getInstance().getPrefs();
		
		String method = params[1].toString();
		String url = mActivity.getString(R.string.mobile_webservice_url);
		String product = mActivity.getString(R.string.webservice_product);
		
		PropertyInfo authProp1 = new PropertyInfo();
		PropertyInfo authProp2 = new PropertyInfo();
		// Index where the extra name/value pairs begin: 2 after activity and method, or 6 once two
		// credential pairs have been taken.
		int paramEnd = 2;
		
		// If the method is "Login" or "ValidateUserAccess", we use the passed-in parameters for login
		if (method.equals("ValidateUserAccess") || method.equals("Login")) {
			// The caller supplies both element names and values, e.g. ("Username", u, "Password",
			// p), which become the first two header children.
			authProp1.setName(params[2].toString());
			authProp1.setValue(params[3].toString());
			authProp2.setName(params[4].toString());
			authProp2.setValue(params[5].toString());
			paramEnd = 6;
		}
		else {
			// default username = "" and password = ""
			String username = mPrefs.getString("username", "");
			authProp1.setName("Username");
			authProp1.setValue(username);
			
			String password = mPrefs.getString("password", "");
			authProp2.setName("Password");
			authProp2.setValue(password);
		}
		
		PropertyInfo authProp3 = new PropertyInfo();
		authProp3.setName("Product");
		authProp3.setValue(product);
		PropertyInfo authProp4 = new PropertyInfo();
		authProp4.setName("SessionId");
		// With no stored session, -1 is sent as the text "-1".
		authProp4.setValue(mPrefs.getInt("session_id", -1));
		
		ArrayList<PropertyInfo> props = new ArrayList<PropertyInfo>();
		// Pairs are read two at a time, so the count after paramEnd must be even; e.g. 8 params
		// with paramEnd 2 gives pairs at 2-3, 4-5 and 6-7.
		for (int i = paramEnd; i < params.length; i += 2) {
			PropertyInfo property = new PropertyInfo();
			property.setName(params[i].toString());
			property.setValue(params[i + 1]);
			props.add(property);
		}
		
		SoapObject request = new SoapObject(NAMESPACE, method);
		
		for (PropertyInfo p : props)
			request.addProperty(p);		
		
		// For Logout the local logout runs before the request is sent, and the reply is never read
		// because of the check further down.
		if (method.equals("Logout")) {
			BaseApplication.getInstance().logout(mActivity);
		}		
		
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);	// SOAP 1.2	SoapEnvelope.VER11 for SOAP 1.1
		soapEnvelope.dotNet = true;	// .NET style encoding
		soapEnvelope.setOutputSoapObject(request);
		
		// e only serves as a factory; header1 gets four children in the auth property namespace,
		// each named after a PropertyInfo and holding its value as text.
		Element e = new Element();
		Element header1 = e.createElement(AUTH_NAMESPACE, "AuthenticationHeader");
		Element header2 = e.createElement(AUTH_PROP_NAMESPACE, authProp1.getName());
		header2.addChild(Element.TEXT, authProp1.getValue().toString());
		header1.addChild(Element.ELEMENT, header2);
		header2 = e.createElement(AUTH_PROP_NAMESPACE, authProp2.getName());
		header2.addChild(Element.TEXT, authProp2.getValue().toString());
		header1.addChild(Element.ELEMENT, header2);
		header2 = e.createElement(AUTH_PROP_NAMESPACE, authProp3.getName());
		header2.addChild(Element.TEXT, authProp3.getValue().toString());
		header1.addChild(Element.ELEMENT, header2);
		header2 = e.createElement(AUTH_PROP_NAMESPACE, authProp4.getName());
		header2.addChild(Element.TEXT, authProp4.getValue().toString());
		header1.addChild(Element.ELEMENT, header2);
		
		soapEnvelope.headerOut = new Element[1];
		soapEnvelope.headerOut[0] = header1;
		
		// Timeout of 30000 ms.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(url, 30000);
		
		SoapObject result = null;
		
		try {			
			androidHttpTransport.call(url, soapEnvelope, null);
			
			// A cancelled task or a Logout call skips the reply, so result stays null.
			if (!isCancelled() && !method.equals("Logout")) {
				result = (SoapObject) soapEnvelope.getResponse();
				
				if (result == null) {
					Log.i(getClass().getSimpleName(), mActivity.getString(R.string.error_network));
					sendErrorToast(mActivity.getString(R.string.error_network));
					return null;
				}
				
				Log.d(method, result.toString());
				
				// A missing or non-numeric ErrorCode throws here and lands in the catch block as a
				// server error.
				int errorCode = Integer.parseInt(Web.getXml(result, "ErrorCode"));
				
				if (errorCode != NO_ERROR) {
					String errorMessage = Web.getXml(result, "ErrorMessage");
					
					switch (errorCode) {
						// These errors close the call detail screen and show an error message
						case ERROR_SYSTEM:
						case ERROR_NO_ACCESS:
							if (mActivity instanceof CallDetailPagerActivity)
								mActivity.finish();
							
							sendErrorToast(errorMessage);
							break;
						// These errors can be possibly corrected based on user input, so allow retries
						case ERROR_CREDENTIALS:
						case ERROR_NOT_LOGGED_IN:
							// The break sits inside this if, so outside LoginActivity, or with its
							// action bar hidden, credential errors fall through and log the user
							// out.
							if (mActivity instanceof LoginActivity && mActivity.getActionBar().isShowing()) {
								int attempts = mPrefs.getInt("login_attempts", 0) + 1;				
								
								mPrefs.edit().putInt("login_attempts", attempts).commit();
								
								// Lockout fires only when the count reaches exactly 5; the counter
								// is not reset here, so a sixth failure does not lock out again.
								if (attempts == 5) {
									mPrefs.edit().putLong("lockout_time", Calendar.getInstance().getTimeInMillis()).commit();
									mActivity.runOnUiThread(new Runnable() {
										public void run() {
											((LoginActivity) mActivity).lockOutApp();
										}
									});
								}
								
								sendErrorCrouton(errorMessage);
								break;
							}							
						// These errors log the user out and show an error message
						case ERROR_ACCOUNT_NOT_AUTHORIZED:
						case ERROR_USER_NOT_AUTHORIZED:
							BaseApplication.getInstance().logout(mActivity);
							sendErrorToast(errorMessage);
							break;
						// This error requires an update before trying again
						case ERROR_UPDATE_REQUIRED:
							UpdateDialog dialog = new UpdateDialog();
							dialog.show(mActivity.getFragmentManager(), "update");
							break;
						// Unknown codes land here too.
						default:
							// If the preference screen is open or the window has no focus, show a toast instead of a Crouton
							if (!(mActivity instanceof PreferenceActivity) && mActivity.hasWindowFocus())
								sendErrorCrouton(errorMessage);
							else
								sendErrorToast(errorMessage);
							break;
					}					
					
					// Every non-zero code yields null after its UI reaction.
					return null;
				}
				else {
					// Rebuild the result, skipping the first two properties
					SoapObject newResult = new SoapObject();
					// Starting at index 2 drops the first two properties; a reply with 5
					// properties yields a nameless SoapObject holding the original indices 2, 3
					// and 4.
					for (int i = 2; i < result.getPropertyCount(); ++i) {
						PropertyInfo propInfo = new PropertyInfo();
						result.getPropertyInfo(i, propInfo);
						newResult.addProperty(propInfo);
					}
								
					result = newResult;
				}
			}			
		} catch (Exception ex) {
			// Any failure, including a reply that is not a SoapObject, becomes a server-error
			// message and a null result.
			sendErrorToast(mActivity.getString(R.string.error_server));
			ex.printStackTrace();
			// A failure after the response was read is no result either
			result = null;
		}		
		
		return result;
	}
	
	private void sendErrorCrouton(final String message) {
		// A cancelled task shows nothing; otherwise the Crouton is built on the UI thread, since
		// doInBackground runs off it.
		if (!isCancelled()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Crouton.makeText(mActivity, message, Style.ALERT).show();
				}					
			});
		}
	}
	
	private void sendErrorToast(final String message) {
		if (!isCancelled()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// We are in LoginActivity and the action bar isn't showing, show the retry dialog
					if (mActivity instanceof LoginActivity && !mActivity.getActionBar().isShowing() && mActivity.hasWindowFocus())
						((LoginActivity) mActivity).showRetryDialog(message);
					else
						Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		// No active network, or one that is not connected, counts as offline.
		return activeNetwork != null && activeNetwork.isConnected();	// Return true if connection is up
	}
}
