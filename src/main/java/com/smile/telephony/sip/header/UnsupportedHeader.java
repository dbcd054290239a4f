/*
 * Models an Unsupported header carrying one option tag in the inherited stringValue, which
 * ValueHeader parses, encodes and compares.
 */
package com.smile.telephony.sip.header;

public class UnsupportedHeader extends ValueHeader
{
	public static final String NAME = "Unsupported";

	public UnsupportedHeader()
	{
		super();
		setHeaderName(NAME);
	}

	public UnsupportedHeader(final String value)
	{
		this();
		stringValue = value;
	}

	public String getOptionTag()
	{
		return stringValue;
	}

	public void setOptionTag(final String optionTag)
	{
		stringValue = optionTag;
	}
}
