/*
 * A named repository resource: its entries by name, in the order they were stored.
 */
package com.smile.security;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RepositoryResource {

	private final String name;
	/**
	 * Entry names in first-stored order, because the Hashtable keeps none.
	 */
	private final Vector keys = new Vector();
	private final Hashtable entries = new Hashtable();

	public RepositoryResource(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Enumeration getKeysEnumeration() {
		return keys.elements();
	}

	public ResourceEntry getResourceEntry(String key) {
		return (ResourceEntry) entries.get(key);
	}

	/**
	 * Repository calls this for each properties key, so a class named by several keys gets one
	 * entry, listed once at its first key's place.
	 */
	ResourceEntry getOrCreateEntry(String key) {
		ResourceEntry e = getResourceEntry(key);
		if (e == null) {
			e = new ResourceEntry();
			entries.put(key, e);
			keys.addElement(key);
		}
		return e;
	}
}
