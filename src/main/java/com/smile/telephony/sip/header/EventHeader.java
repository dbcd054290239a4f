/*
 * An Event header (RFC 6665): the event package, such as "refer" or "talk", and its parameters.
 */
package com.smile.telephony.sip.header;

public class EventHeader extends ValueParametersHeader
{
	public static final String NAME = "Event";

	public EventHeader()
	{
		super();
		setHeaderName(NAME);
	}

	public String getEventType()
	{
		return stringValue;
	}
}
