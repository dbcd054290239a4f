/*
 * What is known of a call as it is routed from port to port: the routing label of the port it
 * came from, the calling and called numbers, and the "cti.*" attributes a port reports (see
 * Port.getCallInfo). Diversion entries are built from the redirecting attributes.
 */
package com.smile.telephony;

import java.util.Hashtable;
import java.util.Vector;

public class CallInfo {

	private String label;
	private String callingNumber = "";
	private String calledNumber = "";
	private Hashtable attributes = new Hashtable();

	public CallInfo(String label) {
		this.label = label;
	}

	public void setCallingNumber(String number) {
		callingNumber = number == null ? "" : number;
	}

	public void setCalledNumber(String number) {
		calledNumber = number == null ? "" : number;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** A null value removes the attribute. */
	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	/** The attributes are copied in; existing ones with other names stay. */
	public void setAttributes(Hashtable values) {
		if (values != null)
			attributes.putAll(values);
	}

	public Hashtable getAttributes() {
		return attributes;
	}

	/**
	 * Diversions as "number:reason" entries, oldest first: the original called number, then the
	 * last redirecting number. A missing reason is 0 (unknown).
	 */
	public Vector getDiversionInfo() {
		Vector v = new Vector();
		addDiversion(v, "cti.OriginalCalledNumber", "cti.OriginalRedirectingReason");
		addDiversion(v, "cti.RedirectingNumber", "cti.RedirectingReason");
		return v;
	}

	private void addDiversion(Vector v, String number, String reason) {
		Object n = attributes.get(number);
		if (n == null || n.toString().length() == 0)
			return;
		Object r = attributes.get(reason);
		int code = 0;
		try {
			code = r == null ? 0 : Integer.parseInt(r.toString().trim());
		} catch (NumberFormatException e) {
		}
		String entry = n + ":" + code;
		if (!v.contains(entry))
			v.addElement(entry);
	}

	public String toString() {
		return label + " calling=" + callingNumber + " called=" + calledNumber + " " + attributes;
	}
}
