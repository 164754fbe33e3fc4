// Stands in for ksoap2's HeaderProperty: one HTTP header name and value.
package org.ksoap2;

public class HeaderProperty {
	private final String mKey;
	private final String mValue;

	public HeaderProperty(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
