/*
 * Models a User-Agent header whose product text is the inherited stringValue that ValueHeader
 * parses and encodes.
 */
package com.smile.telephony.sip.header;

public class UserAgentHeader extends ValueHeader
{
	public static final String NAME = "User-Agent";

	public UserAgentHeader()
	{
		super();
		setHeaderName(NAME);
	}

	public String getProduct()
	{
		return stringValue;
	}

	public void setProduct(final String product)
	{
		stringValue = product;
	}
}
