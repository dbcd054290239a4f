/*
 * A Server header: the product text of the answering side, as User-Agent is for the asking side.
 */
package com.smile.telephony.sip.header;

public class ServerHeader extends ValueHeader
{
	public static final String NAME = "Server";

	public ServerHeader()
	{
		super();
		setHeaderName(NAME);
	}

	public String getProduct()
	{
		return stringValue;
	}
}
