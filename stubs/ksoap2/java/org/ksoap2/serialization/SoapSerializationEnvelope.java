// Stands in for ksoap2's SoapSerializationEnvelope: writes a SoapObject as the Body and reads the reply into SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	private Object mBodyOut;
	private SoapObject mBodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		mBodyOut = soapObject;
	}

	/**
	 * The single child of the Body's response element: null when it has none; a Fault, an
	 * empty Body or more than one child throws.
	 */
	public Object getResponse() throws SoapFault {
		if (mBodyIn == null || mBodyIn.getPropertyCount() == 0)
			throw new SoapFault("empty Body");
		Object response = mBodyIn.getProperty(0);
		if (!(response instanceof SoapObject))
			throw new SoapFault("no response element: " + response);
		SoapObject element = (SoapObject) response;
		if (element.getName().equals("Fault") && element.getNamespace().equals(envNamespace()))
			throw new SoapFault(element.toString());
		if (element.getPropertyCount() > 1)
			throw new SoapFault("more than one result: " + element);
		return element.getPropertyCount() == 0 ? null : element.getProperty(0);
	}

	@Override
	protected void writeBody(XmlSerializer xw) throws IOException {
		SoapObject request = (SoapObject) mBodyOut;
		// The request element binds its namespace as the default, so its children are in it too
		xw.setPrefix("", request.getNamespace());
		writeElement(xw, request.getNamespace(), request.getName(), request);
	}

	private void writeElement(XmlSerializer xw, String ns, String name, Object value) throws IOException {
		xw.startTag(ns, name);
		if (value == null) {
			xw.attribute(XSI, "nil", "true");
		} else if (value instanceof SoapObject) {
			SoapObject obj = (SoapObject) value;
			for (int i = 0; i < obj.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				obj.getPropertyInfo(i, info);
				writeElement(xw, ns, info.name, info.getValue());
			}
		} else if (value instanceof KvmSerializable) {
			KvmSerializable items = (KvmSerializable) value;
			for (int i = 0; i < items.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				items.getPropertyInfo(i, null, info);
				writeElement(xw, ns, info.name, items.getProperty(i));
			}
		} else {
			xw.text(value.toString());
		}
		xw.endTag(ns, name);
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws XmlPullParserException, IOException {
		Object body = readElement(parser);
		mBodyIn = body instanceof SoapObject ? (SoapObject) body : null;
	}

	/**
	 * Reads the element at the parser's start tag: child elements give a SoapObject, text alone
	 * gives a String, nothing (or only whitespace) gives an empty SoapObject.
	 */
	private Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		SoapObject obj = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				PropertyInfo info = new PropertyInfo();
				info.name = parser.getName();
				info.setValue(readElement(parser));
				obj.addProperty(info);
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		if (obj.getPropertyCount() == 0 && text.toString().trim().length() > 0)
			return text.toString();
		return obj;
	}
}
