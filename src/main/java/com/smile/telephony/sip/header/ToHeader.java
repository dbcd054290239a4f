/*
 * Models the required To header as an address header whose tag is an ordinary parameter named
 * "tag" that the tag methods read, test, set and drop.
 */
package com.smile.telephony.sip.header;

/**
 * To header.
 */
public final class ToHeader extends AddressHeader
{
	public static final String NAME = "To";

	public ToHeader()
	{
		super();

		setHeaderName(NAME);
		required = true;
	}

	/**
	 * @param header a <code>FromHeader</code> value
	 */
	public ToHeader(final FromHeader header)
	{
		this();
		// Takes the From header's address and all its parameters, including any tag it carries.
		setAddress(header.address);
		setParameters(header.getParameters());
	}

	public String getTag()
	{
		return getParameter("tag");
	}

	public boolean hasTag()
	{
		return hasParameter("tag");
	}

	public void removeTag()
	{
		removeParameter("tag");
	}

	public void setTag(final String tag)
	{
		setParameter("tag", tag);
	}
}
