/*
 * One entry of a repository resource: values by key, in the order they were stored.
 */
package com.smile.security;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceEntry {

	private final Vector keys = new Vector();
	private final Hashtable values = new Hashtable();

	public Enumeration getKeysEnumeration() {
		return keys.elements();
	}

	public Object get(String key) {
		return values.get(key);
	}

	void put(String key, Object value) {
		if (!values.containsKey(key))
			keys.addElement(key);
		values.put(key, value);
	}
}
