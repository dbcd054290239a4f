/*
 * A Call-Info header: an address ("<http://...>") and parameters such as purpose or answer-after.
 */
package com.smile.telephony.sip.header;

public class CallInfoHeader extends AddressHeader
{
	public static final String NAME = "Call-Info";

	public CallInfoHeader()
	{
		super();
		setHeaderName(NAME);
	}
}
