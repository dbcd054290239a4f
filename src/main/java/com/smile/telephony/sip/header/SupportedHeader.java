/*
 * Models a Supported header holding one option tag in the inherited stringValue, so ValueHeader
 * does all its parsing, encoding and comparison.
 */
package com.smile.telephony.sip.header;

public class SupportedHeader extends ValueHeader
{
	public static final String NAME = "Supported";

	public SupportedHeader()
	{
		super();

		setHeaderName(NAME);
	}

	/**
	 * @param value a <code>String</code> value
	 */
	public SupportedHeader(final String value)
	{
		this();
		stringValue = value;
	}

	public void setOptionTag(final String optionTag)
	{
		stringValue = optionTag;
	}

	public String getOptionTag()
	{
		return stringValue;
	}
}
