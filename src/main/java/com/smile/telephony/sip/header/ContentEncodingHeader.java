/*
 * A Content-Encoding header: one content coding; a list holds several.
 */
package com.smile.telephony.sip.header;

public class ContentEncodingHeader extends ValueHeader
{
	public static final String NAME = "Content-Encoding";

	public ContentEncodingHeader()
	{
		super();
		setHeaderName(NAME);
	}
}
