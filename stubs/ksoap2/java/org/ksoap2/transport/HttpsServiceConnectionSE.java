// Stands in for ksoap2's HttpsServiceConnectionSE: one request over HttpsURLConnection to https://host:port/file.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.HeaderProperty;

public class HttpsServiceConnectionSE implements ServiceConnection {
	private final HttpsURLConnection mConnection;

	public HttpsServiceConnectionSE(String host, int port, String file, int timeout) throws IOException {
		mConnection = (HttpsURLConnection) new URL("https", host, port, file).openConnection();
		mConnection.setConnectTimeout(timeout);
		mConnection.setReadTimeout(timeout);
		mConnection.setUseCaches(false);
		mConnection.setDoOutput(true);
		mConnection.setDoInput(true);
	}

	public void setRequestProperty(String key, String value) {
		mConnection.setRequestProperty(key, value);
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		mConnection.setFixedLengthStreamingMode(contentLength);
	}

	public void setSSLSocketFactory(SSLSocketFactory factory) {
		mConnection.setSSLSocketFactory(factory);
	}

	public void setRequestMethod(String method) throws IOException {
		mConnection.setRequestMethod(method);
	}

	public OutputStream openOutputStream() throws IOException {
		return mConnection.getOutputStream();
	}

	public int getResponseCode() throws IOException {
		return mConnection.getResponseCode();
	}

	/** One HeaderProperty per header value; the status line comes with a null key. */
	public List<HeaderProperty> getResponseProperties() {
		List<HeaderProperty> list = new ArrayList<HeaderProperty>();
		for (Map.Entry<String, List<String>> header : mConnection.getHeaderFields().entrySet()) {
			for (String value : header.getValue())
				list.add(new HeaderProperty(header.getKey(), value));
		}
		return list;
	}

	public InputStream openInputStream() throws IOException {
		return mConnection.getInputStream();
	}

	public InputStream getErrorStream() {
		return mConnection.getErrorStream();
	}

	public void disconnect() {
		mConnection.disconnect();
	}
}
