/*
 * A Refer-To header (RFC 3515): the address that a REFER sends the call to.
 */
package com.smile.telephony.sip.header;

public class ReferToHeader extends AddressHeader
{
	public static final String NAME = "Refer-To";

	public ReferToHeader()
	{
		super();
		setHeaderName(NAME);
	}
}
