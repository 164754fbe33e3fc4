// Stands in for ksoap2's PropertyInfo: a property's name and value (type is kept, not used).
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class<Integer> INTEGER_CLASS = Integer.class;

	public String name;
	public Object type;
	private Object mValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return mValue;
	}

	public void setValue(Object value) {
		mValue = value;
	}
}
