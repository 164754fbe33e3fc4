// Stands in for ksoap2's Transport: keeps the service URL and turns envelopes into bytes and back.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class Transport {
	public boolean debug;
	public String requestDump;
	public String responseDump;
	protected int timeout = 20000;
	private final String mUrl;

	// The proxy is not used: connections are opened directly
	public Transport(Proxy proxy, String url) {
		mUrl = url;
	}

	public Transport(String url, int timeout) {
		mUrl = url;
		this.timeout = timeout;
	}

	public Transport(Proxy proxy, String url, int timeout) {
		this(url, timeout);
	}

	public String getHost() {
		return URI.create(mUrl).getHost();
	}

	public int getPort() {
		return URI.create(mUrl).getPort();
	}

	public String getPath() {
		return URI.create(mUrl).getRawPath();
	}

	protected byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer xw = new KXmlSerializer();
		xw.setOutput(bos, encoding);
		envelope.write(xw);
		xw.flush();
		// ksoap2 appends CR LF after the envelope; here the bytes end at its closing tag.
		return bos.toByteArray();
	}

	protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
		XmlPullParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(is, null);
		// ksoap2 closes the stream after parsing; this stub leaves it open.
		envelope.parse(parser);
	}
}
