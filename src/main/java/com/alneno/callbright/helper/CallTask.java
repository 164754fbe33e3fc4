package com.alneno.callbright.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import com.alneno.callbright.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts a raw SOAP 1.1 request off the UI thread. params are the Activity, the URL, the SOAPAction
 * and the request XML. parseSpecificXml gets the parser on the first element inside soap:Body.
 * The result is null on any error, on a SOAP Fault or once cancelled.
 */
public abstract class CallTask<T> extends AsyncTask<Object, Void, T> {
	private Activity mActivity;

	protected abstract T parseSpecificXml(XmlPullParser parser) throws XmlPullParserException, IOException;

	@Override
	protected T doInBackground(Object... params) {
		mActivity = (Activity) params[0];

		// Same network check and message as WebServiceCall
		NetworkInfo network = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			sendErrorToast(R.string.error_network);
			return null;
		}

		HttpsURLConnection connection = null;
		try {
			byte[] request = params[3].toString().getBytes("UTF-8");
			connection = (HttpsURLConnection) new URL(params[1].toString()).openConnection();
			connection.setSSLSocketFactory(new CustomSSLSocketFactory());
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + params[2] + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			// An HTTP error status (a fault comes with 500) throws here
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(connection.getInputStream(), null);
			while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals("Body")) {
				if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
					throw new XmlPullParserException("No soap:Body");
			}
			if (parser.nextTag() != XmlPullParser.START_TAG || parser.getName().equals("Fault"))
				throw new XmlPullParserException("SOAP Fault or empty Body");

			T result = parseSpecificXml(parser);
			return isCancelled() ? null : result;
		} catch (Exception e) {
			e.printStackTrace();
			sendErrorToast(R.string.error_server);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Posts to the UI thread; nothing is shown once the task is cancelled.
	 */
	private void sendErrorToast(final int message) {
		if (!isCancelled()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
