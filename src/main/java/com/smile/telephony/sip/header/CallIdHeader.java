/*
 * The required Call-ID header: the call identifier as one string.
 */
package com.smile.telephony.sip.header;

public class CallIdHeader extends ValueHeader
{
	public static final String NAME = "Call-ID";

	public CallIdHeader()
	{
		super();
		setHeaderName(NAME);
	}

	public String getCallId()
	{
		return stringValue;
	}

	public void setCallId(final String callId)
	{
		stringValue = callId;
	}
}
