/*
 * A header that has no class of its own (Diversion, Record-Route, Session-Expires...): its name
 * and its body as one string.
 */
package com.smile.telephony.sip.header;

public class ExtensionHeader extends ValueHeader
{
	public ExtensionHeader(final String name)
	{
		super();
		setHeaderName(name);
	}
}
