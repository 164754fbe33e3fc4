// Stands in for ksoap2's SoapObject: an element with named properties in document order.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	private final String mNamespace;
	private final String mName;
	private final ArrayList<PropertyInfo> mProperties = new ArrayList<PropertyInfo>();

	public SoapObject() {
		this("", "");
	}

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getName() {
		return mName;
	}

	public SoapObject addProperty(PropertyInfo info) {
		mProperties.add(info);
		return this;
	}

	public int getPropertyCount() {
		return mProperties.size();
	}

	public Object getProperty(int index) {
		return mProperties.get(index).getValue();
	}

	/** Value of the first property with this name; throws when there is none. */
	public Object getProperty(String name) {
		for (PropertyInfo p : mProperties) {
			if (name.equals(p.name))
				return p.getValue();
		}
		throw new RuntimeException("illegal property: " + name);
	}

	/**
	 * Copies only the name, type and value in this stub, while ksoap2 also copies the namespace,
	 * flags and element type.
	 */
	public void getPropertyInfo(int index, PropertyInfo info) {
		PropertyInfo p = mProperties.get(index);
		info.name = p.name;
		info.type = p.type;
		info.setValue(p.getValue());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(mName).append('{');
		for (PropertyInfo p : mProperties)
			sb.append(p.name).append('=').append(p.getValue()).append("; ");
		return sb.append('}').toString();
	}
}
