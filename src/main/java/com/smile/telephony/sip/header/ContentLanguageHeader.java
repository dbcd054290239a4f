/*
 * A Content-Language header: one language tag; a list holds several.
 */
package com.smile.telephony.sip.header;

public class ContentLanguageHeader extends ValueHeader
{
	public static final String NAME = "Content-Language";

	public ContentLanguageHeader()
	{
		super();
		setHeaderName(NAME);
	}
}
