/*
 * Exposes a list of Integers to ksoap2 as a KvmSerializable whose properties are the list
 * elements, each named "int" with integer type; values set during deserialization are appended in
 * arrival order.
 */
package com.alneno.callbright.helper;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class KvmSerializableIntArrayList extends ArrayList<Integer> implements KvmSerializable {
    private static final long serialVersionUID = 3006835077408642289L;

    @Override
    public Object getProperty(int index) {
        return this.get(index);
    }

    @Override
    public int getPropertyCount() {
        return this.size();
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
        info.name = "int";
        info.type = PropertyInfo.INTEGER_CLASS;
    }

    @Override
    public void setProperty(int index, Object value) {
        // The index is ignored and each value is appended, so values must arrive in order.
        this.add((Integer) value);
    }
}
