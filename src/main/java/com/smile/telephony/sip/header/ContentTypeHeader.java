/*
 * The Content-Type header: "type/subtype" with parameters such as charset, whose quotes
 * getCharset drops.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public class ContentTypeHeader extends ValueParametersHeader
{
	public static final String NAME = "Content-Type";
	protected String contentType;
	protected String contentSubType;

	public ContentTypeHeader()
	{
		super();
		setHeaderName(NAME);
	}

	public ContentTypeHeader(final String contentType, final String contentSubType)
	{
		this();
		this.contentType = contentType;
		this.contentSubType = contentSubType;
		// Keeps the combined value in step with the parts, as parseValue does.
		stringValue = contentType + "/" + contentSubType;
	}

	@Override
	protected void parseValue(final String value) throws ParseException
	{
		final int slash = value.indexOf('/');
		if (slash == -1)
			throw new ParseException(value, 0);
		stringValue = value.trim();
		contentType = value.substring(0, slash).trim();
		contentSubType = value.substring(slash + 1).trim();
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getContentSubType()
	{
		return contentSubType;
	}

	public String getCharset()
	{
		final String charset = getParameter("charset");
		// Every quote is dropped, so charset="UTF-8" gives UTF-8; without the parameter the result
		// is null.
		return charset == null ? null : charset.replace("\"", "");
	}
}
