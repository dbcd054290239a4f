/*
 * A Contact header: one address with its parameters (expires, q...); a list holds several. The
 * wildcard "*" parses as an address without scheme.
 */
package com.smile.telephony.sip.header;

public class ContactHeader extends AddressHeader
{
	public static final String NAME = "Contact";

	public ContactHeader()
	{
		super();
		setHeaderName(NAME);
	}
}
