/*
 * A Content-Disposition header: a disposition type (session, render...) and its parameters.
 */
package com.smile.telephony.sip.header;

public class ContentDispositionHeader extends ValueParametersHeader
{
	public static final String NAME = "Content-Disposition";

	public ContentDispositionHeader()
	{
		super();
		setHeaderName(NAME);
	}
}
