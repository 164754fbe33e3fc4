// Stands in for ksoap2's SoapEnvelope: writes Envelope/Header/Body and finds the reply's Body.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
	public static final int VER12 = 120;
	public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public int version;
	public Element[] headerOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	protected String envNamespace() {
		return version == VER12 ? ENV12 : ENV11;
	}

	public void write(XmlSerializer xw) throws IOException {
		String env = envNamespace();
		xw.setPrefix("i", XSI);
		xw.setPrefix("v", env);
		xw.startTag(env, "Envelope");
		xw.startTag(env, "Header");
		if (headerOut != null) {
			for (Element header : headerOut)
				header.write(xw);
		}
		xw.endTag(env, "Header");
		xw.startTag(env, "Body");
		writeBody(xw);
		xw.endTag(env, "Body");
		xw.endTag(env, "Envelope");
	}

	/** Reads the reply up to its Body start tag (skipping any Header), then hands over to parseBody. */
	public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		String env = envNamespace();
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		parser.nextTag();
		// The Header's content is skipped and kept nowhere, unlike ksoap2, whose parse reads the
		// header elements into headerIn.
		if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())
				&& env.equals(parser.getNamespace())) {
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > 2) {
				if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
					throw new XmlPullParserException("unterminated Header");
			}
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, env, "Body");
		parseBody(parser);
	}

	protected void writeBody(XmlSerializer xw) throws IOException {
	}

	protected void parseBody(XmlPullParser parser) throws XmlPullParserException, IOException {
	}
}
