/*
 * A P-Asserted-Identity header (RFC 3325): the asserted address of the remote party.
 */
package com.smile.telephony.sip.header;

public class PAssertedIdentityHeader extends AddressHeader
{
	public static final String NAME = "P-Asserted-Identity";

	public PAssertedIdentityHeader()
	{
		super();
		setHeaderName(NAME);
	}
}
