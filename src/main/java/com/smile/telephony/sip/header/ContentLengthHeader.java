/*
 * The Content-Length header: the body size in bytes.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public class ContentLengthHeader extends Header
{
	public static final String NAME = "Content-Length";
	protected int contentLength;

	public ContentLengthHeader()
	{
		super();
		setHeaderName(NAME);
	}

	@Override
	protected int parse(final String string, final int start) throws ParseException
	{
		try
		{
			// The whole trimmed rest must be one int: "349" gives 349, while "349 bytes" or a
			// value past int range ends in ParseException.
			contentLength = Integer.parseInt(string.substring(start).trim());
		}
		catch (final NumberFormatException e)
		{
			throw new ParseException(string, start);
		}
		// The whole body is consumed, so this header is never a list.
		return string.length();
	}

	@Override
	protected String encodeBody()
	{
		return String.valueOf(contentLength);
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(final int contentLength)
	{
		this.contentLength = contentLength;
	}

	@Override
	public boolean equals(final Object other)
	{
		// Besides the name and class, only the length decides equality.
		return super.equals(other) && contentLength == ((ContentLengthHeader) other).contentLength;
	}
}
