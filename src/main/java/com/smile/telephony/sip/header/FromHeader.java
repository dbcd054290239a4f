/*
 * The required From header: an address whose tag is the parameter "tag".
 */
package com.smile.telephony.sip.header;

public final class FromHeader extends AddressHeader
{
	public static final String NAME = "From";

	public FromHeader()
	{
		super();
		setHeaderName(NAME);
	}

	public String getTag()
	{
		return getParameter("tag");
	}

	public boolean hasTag()
	{
		return hasParameter("tag");
	}
}
