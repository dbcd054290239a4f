/*
 * An Allow-Events header: one event package that the sender accepts; a list holds several.
 */
package com.smile.telephony.sip.header;

public class AllowEventsHeader extends ValueHeader
{
	public static final String NAME = "Allow-Events";

	public AllowEventsHeader()
	{
		super();
		setHeaderName(NAME);
	}

	public String getEventType()
	{
		return stringValue;
	}
}
