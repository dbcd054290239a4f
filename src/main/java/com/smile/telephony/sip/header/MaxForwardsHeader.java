/*
 * A Max-Forwards header: the hop count of a request, kept as written.
 */
package com.smile.telephony.sip.header;

public class MaxForwardsHeader extends ValueHeader
{
	public static final String NAME = "Max-Forwards";

	public MaxForwardsHeader()
	{
		super();
		setHeaderName(NAME);
	}
}
