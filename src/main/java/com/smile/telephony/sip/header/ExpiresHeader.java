/*
 * An Expires header: the lifetime in seconds, kept as written.
 */
package com.smile.telephony.sip.header;

public class ExpiresHeader extends ValueHeader
{
	public static final String NAME = "Expires";

	public ExpiresHeader()
	{
		super();
		setHeaderName(NAME);
	}
}
